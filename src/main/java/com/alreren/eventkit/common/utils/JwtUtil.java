/*
 * Verifies a signed JWT against an RSA or similar public key and returns its claims.
 */
package com.alreren.eventkit.common.utils;

import com.alreren.eventkit.common.exception.ServiceException;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.JwtException;
import io.jsonwebtoken.Jwts;

import java.security.PublicKey;

public class JwtUtil {

    /**
     * 用公钥校验签名并解析 claims，签名不符或已过期时抛出 ServiceException。
     */
    public static Claims parseJWT(PublicKey publicKey, String token) {
        try {
            return Jwts.parser().setSigningKey(publicKey).parseClaimsJws(token).getBody();
        } catch (JwtException | IllegalArgumentException e) {
            throw new ServiceException("SY99999999", "invalid token, error:%s", e.getMessage());
        }
    }
}
