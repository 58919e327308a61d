/*
 * Builds signed JWTs for a device, with a random id, the device id as subject and the caller's
 * claims.
 */
package com.caltevex.velrabex.http.out;

import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.security.Keys;

import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.Map;
import java.util.UUID;

import javax.crypto.SecretKey;

public class JwtUtil {
    public static String secretKey = "YOUR_JWT_SECRET_KEY_PLACEHOLDER_0000";
    /**
     * Derived once at class load, so later changes to secretKey do not alter the signing key.
     */
    public static SecretKey key = Keys.hmacShaKeyFor(secretKey.getBytes(StandardCharsets.UTF_8));

    private static final long EXPIRATION_TIME = 86400000;

    public static String generateToken(Map<String, Object> claims, Integer deviceId) {
        // Issue and not-before times are one minute in the past, so a verifier clock that lags is
        // tolerated; expiry is 86400000 ms (24 hours) after that instant.
        long nowMillis = System.currentTimeMillis() - 60*1000;
        Date now = new Date(nowMillis);
        nowMillis += EXPIRATION_TIME;
        Date exp = new Date(nowMillis);

        return Jwts.builder()
                .id(UUID.randomUUID().toString())
                .subject(deviceId+"")
                .claims(claims)
                .issuedAt(now)
                .expiration(exp)
                .notBefore(now)
                .signWith(key)
                .compact();
    }
}
