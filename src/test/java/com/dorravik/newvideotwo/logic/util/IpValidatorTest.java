/*
 * Checks IpValidator.isIpAddress against dotted IPv4 text with an optional port.
 */
package com.dorravik.newvideotwo.logic.util;

import org.junit.Test;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** A literal address is used as is; anything else goes to the name lookup. */
public class IpValidatorTest {

    @Test
    public void tellsLiteralAddressesFromNames() {
        for (String ip : new String[]{"127.0.0.1:8080", "10.0.0.1", "255.255.255.255:65535"}) {
            assertTrue(ip, IpValidator.isIpAddress(ip));
        }
        // Each of these is rejected for one reason: a host name, an octet above 255, only three
        // parts, an empty port, a port above 65535, or a leading zero.
        for (String name : new String[]{"epg.server.example", "epg.server.example:80", "256.1.1.1",
                "1.2.3", "1.2.3.4:", "1.2.3.4:65536", "01.2.3.4"}) {
            assertFalse(name, IpValidator.isIpAddress(name));
        }
    }
}
