/*
 * Filled from the JSON reply by field name; a field missing from the reply stays null.
 */
package com.dorravik.newvideotwo.api;

/**
 * The auth server's reply to a activate request: code "0" is success, info a text.
 */
public class ActivateResult {
    public String code;
    public String info;
}
