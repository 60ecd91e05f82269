/*
 * Stand-in for the DID SDK's DidRelyingerService: its token helpers (HS256 JWTs through jjwt, key
 * from the DID_TOKEN_SECRET environment variable or a local default) and its RocksDB-backed
 * session-token store, kept here in one process-wide in-memory map.
 */
package top.oblabex.core.service;

import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Date;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.SecretKey;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.ExpiredJwtException;
import io.jsonwebtoken.JwtException;
import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.security.Keys;

import top.oblabex.api.enums.LoginDeviceType;
import top.oblabex.api.exception.DidInvalidValueException;
import top.oblabex.api.model.DidAccessToken;
import top.oblabex.api.model.DidIdentity;
import top.oblabex.api.model.DidSessionToken;

public class DidRelyingerService {

    public static final String TOKEN_SECRET = System.getenv().getOrDefault("DID_TOKEN_SECRET",
            "local-did-token-secret-for-development-only");

    private static final SecretKey KEY = Keys.hmacShaKeyFor(TOKEN_SECRET.getBytes(StandardCharsets.UTF_8));

    private static final long SESSION_TOKEN_EXPIRATION = 3600;

    private static final ObjectMapper MAPPER = new ObjectMapper()
            .setSerializationInclusion(JsonInclude.Include.NON_NULL)
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    /**
     * Stored complete session tokens by short session token, shared by every instance.
     */
    private static final Map<String, String> STORE = new ConcurrentHashMap<>();

    public DidRelyingerService() {}

    /**
     * @return the decoded access token, or null for a bad signature or format; an expired one
     *         still decodes with its past expiration
     */
    public DidAccessToken tokValidateAccessToken(String accessToken) {
        Claims claims = parse(accessToken);
        if (claims == null) {
            return null;
        }
        Collection<String> audience = claims.getAudience();
        String targetDid = audience == null || audience.isEmpty() ? null : audience.iterator().next();
        return new DidAccessToken(claims.getSubject(), targetDid,
                claims.get("targetDomain", String.class), claims.getExpiration());
    }

    public long tokGetSessionTokenExpiration() {
        return SESSION_TOKEN_EXPIRATION;
    }

    public String tokGenShortSessionToken(LoginDeviceType loginDeviceType, String rid, String targetRid) {
        return sign(DidSessionToken.builder()
                .loginDeviceId(UUID.randomUUID().toString())
                .loginDeviceType(loginDeviceType)
                .rid(rid)
                .targetRid(targetRid)
                .build());
    }

    /**
     * @return the decoded session token, or null for a bad signature or format; an expired one
     *         still decodes with its past expiresAt
     */
    public DidSessionToken tokValidateSessionToken(String sessionToken) {
        Claims claims = parse(sessionToken);
        if (claims == null) {
            return null;
        }
        DidSessionToken token = MAPPER.convertValue(claims, DidSessionToken.class);
        token.setCreatedAt(claims.getIssuedAt());
        token.setExpiresAt(claims.getExpiration());
        return token;
    }

    public String tokGenSessionToken(String loginDeviceId, LoginDeviceType loginDeviceType, String rid,
            String shortDid, String targetRid, String targetShortDid, String targetDomain) {
        return tokGenSessionToken(loginDeviceId, loginDeviceType, rid, shortDid, targetRid, targetShortDid,
                targetDomain, null, null);
    }

    public String tokGenSessionToken(String loginDeviceId, LoginDeviceType loginDeviceType, String rid,
            String shortDid, String targetRid, String targetShortDid, String targetDomain,
            String loginUserId, String loginUserName) {
        return sign(new DidSessionToken(loginDeviceId, loginDeviceType, rid, targetRid, shortDid, targetShortDid,
                targetDomain, null, null, null, null, loginUserId, loginUserName));
    }

    public void tokPersistSessionToken(String rid, String shortSessionToken, String completeSessionToken) {
        STORE.put(shortSessionToken, completeSessionToken);
    }

    public String tokResolveSessionToken(String shortSessionToken) {
        return STORE.get(shortSessionToken);
    }

    public DidSessionToken tokResolveSessionTokenObject(String shortSessionToken) {
        DidSessionToken token = tokValidateSessionToken(STORE.get(shortSessionToken));
        if (token != null) {
            token.setShortSessionToken(shortSessionToken);
        }
        return token;
    }

    public void tokAntiPersistSessionToken(String rid, String shortSessionToken) {
        STORE.remove(shortSessionToken);
    }

    public void checkShortDid(String shortDid) {
        if (shortDid == null || !DidIdentity.SHORT_DID.matcher(shortDid).matches()) {
            throw new DidInvalidValueException("Invalid short DID: " + shortDid);
        }
    }

    private static String sign(DidSessionToken token) {
        long now = System.currentTimeMillis();
        return Jwts.builder()
                .claims(MAPPER.convertValue(token, new TypeReference<Map<String, Object>>() {}))
                .issuedAt(new Date(now))
                .expiration(new Date(now + SESSION_TOKEN_EXPIRATION * 1000L))
                .signWith(KEY)
                .compact();
    }

    private static Claims parse(String token) {
        try {
            return Jwts.parser().verifyWith(KEY).build().parseSignedClaims(token).getPayload();
        } catch (ExpiredJwtException ex) {
            return ex.getClaims();
        } catch (JwtException | IllegalArgumentException ex) {
            return null;
        }
    }
}
