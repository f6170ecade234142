/*
 * Filled from the JSON reply by field name; absent fields stay null.
 */
package com.dorravik.newvideotwo.api;

/**
 * The auth server's reply to a login request: code "0" is success, info a text.
 */
public class LoginResult {
    public String code;
    public String info;
}
