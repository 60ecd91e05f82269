/*
 * Builds the tokens and fixtures the tests share: a random short DID, a JWT signed with an HMAC
 * key made from DidRelyingerService.TOKEN_SECRET, an access token naming caller, target and
 * domain, and the one portal setup whose domain and URLs the tests assert.
 */
package top.oblabex.relyinger;

import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.Map;
import java.util.UUID;

import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.security.Keys;

import top.oblabex.core.service.DidRelyingerService;

/**
 * Signs tokens the way a certifier would, with the key the token stand-in reads.
 */
public final class TestTokens {

    public static final String DOMAIN = "www.domain.com";

    public static String freshDid() {
        // A UUID string is 32 lowercase hex digits once its four hyphens are removed, so the
        // result has the did:example:<32 hex> shape. The tests take substring(12) to get those
        // digits back.
        return "did:example:" + UUID.randomUUID().toString().replace("-", "");
    }

    public static String sign(Map<String, ?> claims, long expiresInSeconds) {
        return Jwts.builder()
                .claims(claims)
                .expiration(new Date(System.currentTimeMillis() + expiresInSeconds * 1000L))
                .signWith(Keys.hmacShaKeyFor(DidRelyingerService.TOKEN_SECRET.getBytes(StandardCharsets.UTF_8)))
                .compact();
    }

    public static String accessToken(String shortDid, String targetShortDid, String targetDomain, long expiresInSeconds) {
        return sign(Map.of("sub", shortDid, "aud", targetShortDid, "targetDomain", targetDomain), expiresInSeconds);
    }

    public static void initPortalAsMain() {
        DidRelyingerPortal.initPortal("demo", DOMAIN,
                "http://127.0.0.1:8083/api/v1/auth/callback",
                "http://127.0.0.1:8082/api/v1/auth/oneWay");
    }

    private TestTokens() {}
}
