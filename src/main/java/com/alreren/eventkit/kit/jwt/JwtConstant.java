/*
 * Constants that JwtVerifier uses to locate the certificate file and to strip the "Bearer " token
 * prefix.
 */
package com.alreren.eventkit.kit.jwt;

public class JwtConstant {
    public static final String PUBLIC_KEY_FILE_NAME = "server.crt";
    public static final String TOKEN_BEARER = "Bearer ";
    public static final int TOKEN_BEARER_LENGTH = TOKEN_BEARER.length();
    public static final String DEFAULT_SSL_DIR = "../";
}
