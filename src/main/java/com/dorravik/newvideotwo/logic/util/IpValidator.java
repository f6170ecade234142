package com.dorravik.newvideotwo.logic.util;

import java.util.regex.Pattern;

/**
 * Tells a literal server address (dotted IPv4, optionally with :port) from a host name.
 */
public class IpValidator {
    /**
     * Accepts 0 to 255 without leading zeros, so 256 and 01 are both rejected.
     */
    private static final String OCTET = "(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)";
    /**
     * Accepts 1 to 65535, split into ranges by digit count; port 0 and 65536 fail.
     */
    private static final String PORT = "([1-9]\\d{0,3}|[1-5]\\d{4}|6[0-4]\\d{3}|65[0-4]\\d{2}|655[0-2]\\d|6553[0-5])";
    private static final Pattern IP = Pattern.compile(
            OCTET + "\\." + OCTET + "\\." + OCTET + "\\." + OCTET + "(:" + PORT + ")?");

    public static boolean isIpAddress(String address) {
        return address != null && IP.matcher(address).matches();
    }
}
