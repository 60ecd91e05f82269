/*
 * Caches session tokens in memory, keyed by short session token, on top of the token storage
 * methods inherited from DidRelyingerService. Every public method is static and works on one
 * lazily created instance whose map is the cache. addToken and updateToken write the map and then
 * persist a complete token built from the object's fields; removals drop the map entry and, given
 * a RID, the stored copy. Lookups by short token fall back to storage on a miss, while lookups by
 * DID, RID or login id scan the map only. validateToken checks the short token, then the complete
 * one, removing entries on expiry.
 */
package top.oblabex.relyinger.context;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import lombok.extern.slf4j.Slf4j;

import top.oblabex.api.enums.TokenErrorType;
import top.oblabex.api.exception.DidIllegalArgumentException;
import top.oblabex.api.exception.DidNotFoundException;
import top.oblabex.api.exception.DidTokenException;
import top.oblabex.api.model.DidSessionToken;
import top.oblabex.core.service.DidRelyingerService;

/**
 * Session Token Context for Relyinger.
 */
@Slf4j
public final class DrSessionTokenContext extends DidRelyingerService {

    /**
     * Private so the only instance comes from getInstance.
     */
    private DrSessionTokenContext() {}

    /**
     * A ConcurrentHashMap lets the static methods read and write it without extra locking.
     */
    private final Map<String, DidSessionToken> tokenMap = new ConcurrentHashMap<>();

    //Unique self instance
    private static volatile DrSessionTokenContext uniqueInstance;

    //Get unique session token context for relyinger instance with thread-safe.
    private static DrSessionTokenContext getInstance() {
        // Double-checked locking: the volatile field makes the instance built inside the lock
        // visible to threads taking the unlocked first check, and the second check stops two
        // threads from each creating one.
        if (uniqueInstance == null) {
            synchronized (DrSessionTokenContext.class) {
                if (uniqueInstance == null) {
                    uniqueInstance = new DrSessionTokenContext();
                }
            }
        }
        return uniqueInstance;
    }

    /**
     * Add token.
     *
     * @param sessionToken Session Token Object
     */
    public static void addToken(DidSessionToken sessionToken) {
        if(sessionToken == null) {
            throw new DidIllegalArgumentException("Null sessionToken!");
        }
        // All three ids must be non-blank; the DID is needed to find an earlier token and the
        // short token is the map key.
        String loginDeviceId = sessionToken.getLoginDeviceId();
        if(loginDeviceId == null || loginDeviceId.trim().isEmpty()) {
            throw new DidIllegalArgumentException("Null or empty loginDeviceId!");
        }
        String shortDid = sessionToken.getShortDid();
        if(shortDid == null || shortDid.trim().isEmpty()) {
            throw new DidIllegalArgumentException("Null or empty did!");
        }
        String shortSessionToken = sessionToken.getShortSessionToken();
        if(shortSessionToken == null || shortSessionToken.trim().isEmpty()) {
            throw new DidIllegalArgumentException("Null or empty shortSessionToken!");
        }
        DrSessionTokenContext tokenContext = getInstance();
        // Only the cached map is searched, and only the first matching token for this DID is
        // replaced; tokens for the DID held only in storage are not looked up here.
        DidSessionToken existedToken = findTokenByDid(shortDid);
        // On a duplicate DID the old map entry is removed and the new token stored and persisted
        // before DUPLICATED_DID is thrown, so a caller that catches it still has the new token in
        // place. Example: DID d has token A; adding B for d leaves only B in the map, then throws.
        if(existedToken != null) {
            String existedShortSessionToken = existedToken.getShortSessionToken();
            if(existedShortSessionToken != null) {
                tokenContext.tokenMap.remove(existedShortSessionToken);
            }
            tokenContext.tokenMap.put(shortSessionToken, sessionToken);
            log.info("Put shortSessionToken associated with sessionToken for the DID[{}].", shortDid);
            toPersistSessionToken(tokenContext, sessionToken);
            throw new DidTokenException(TokenErrorType.DUPLICATED_DID.getMessage(), TokenErrorType.DUPLICATED_DID);
        } else {
            tokenContext.tokenMap.put(shortSessionToken, sessionToken);
            log.info("Put shortSessionToken associated with sessionToken for the DID[{}].", shortDid);
            toPersistSessionToken(tokenContext, sessionToken);
        }
    }

    //To persist the complete session token generated from the session token object.
    private static void toPersistSessionToken(DrSessionTokenContext tokenContext, DidSessionToken sessionToken) {
        // Builds the complete token string from the object's device, RID, DID, target and
        // login-user fields, then stores it under the RID and short token; addToken and
        // updateToken both end here.
        String completeSessionToken = tokenContext.tokGenSessionToken(
                sessionToken.getLoginDeviceId(),
                sessionToken.getLoginDeviceType(),
                sessionToken.getRid(),
                sessionToken.getShortDid(),
                sessionToken.getTargetRid(),
                sessionToken.getTargetShortDid(),
                sessionToken.getTargetDomain(),
                sessionToken.getLoginUserId(),
                sessionToken.getLoginUserName());
        tokenContext.tokPersistSessionToken(sessionToken.getRid(),
                sessionToken.getShortSessionToken(), completeSessionToken);
    }

    /**
     * Remove token by RID and short session token
     *
     * @param rid pRID string
     * @param shortSessionToken Short session token string
     */
    public static void removeToken(String rid, String shortSessionToken) {
        // The RID may be null or blank; then only the cached entry is dropped and storage is left
        // as is.
        if(shortSessionToken == null || shortSessionToken.trim().isEmpty()) {
            throw new DidIllegalArgumentException("Null or empty shortSessionToken!");
        }
        DrSessionTokenContext tokenContext = getInstance();
        toRemoveSessionToken(tokenContext, rid, shortSessionToken);
    }

    /**
     * Update token.
     *
     * @param sessionToken Session Token Object
     */
    public static void updateToken(DidSessionToken sessionToken) {
        if(sessionToken == null) {
            throw new DidIllegalArgumentException("Null sessionToken!");
        }
        String shortSessionToken = sessionToken.getShortSessionToken();
        if(shortSessionToken == null || shortSessionToken.trim().isEmpty()) {
            throw new DidIllegalArgumentException("Null or empty shortSessionToken!");
        }
        DrSessionTokenContext tokenContext = getInstance();
        // Only a token already in the map can be updated; one held only in storage throws
        // DidNotFoundException, even though findToken would load it. Persisting happens after the
        // map write.
        if(tokenContext.tokenMap.containsKey(shortSessionToken)) {
            tokenContext.tokenMap.put(shortSessionToken, sessionToken);
        } else {
            throw new DidNotFoundException("Not found token info by the shortSessionToken: " + shortSessionToken);
        }
        toPersistSessionToken(tokenContext, sessionToken);
    }

    /**
     * Whether has token.
     *
     * @param shortSessionToken Short session token string
     * @return Has session token
     */
    public static boolean hasToken(String shortSessionToken) {
        if(shortSessionToken == null || shortSessionToken.trim().isEmpty()) {
            throw new DidIllegalArgumentException("Null or empty shortSessionToken string!");
        }
        DrSessionTokenContext tokenContext = getInstance();
        // A map miss falls back to resolving the complete token from storage; a non-blank result
        // counts as present, but it is not added to the map here, unlike in findToken.
        DidSessionToken sessionToken = tokenContext.tokenMap.get(shortSessionToken);
        if(sessionToken == null) {
            String completeSessionToken = tokenContext.tokResolveSessionToken(shortSessionToken);
            return completeSessionToken != null && !completeSessionToken.trim().isEmpty();
        }
        return true;
    }

    /**
     * Whether has token by short DID.
     *
     * @param shortDid pDID id.
     * @return Has session token
     */
    public static boolean hasTokenByDid(String shortDid) {
        if(shortDid == null || shortDid.trim().isEmpty()) {
            throw new DidIllegalArgumentException("Null or empty short DID!");
        }
        DrSessionTokenContext tokenContext = getInstance();
        // Scans cached tokens only, so a DID whose token lives only in storage reports false.
        return tokenContext.tokenMap.values().stream().anyMatch(sessionToken ->
                sessionToken != null && shortDid.equals(sessionToken.getShortDid()));
    }

    /**
     * Whether has token by loginId.
     *
     * @param loginId Login user id
     * @return Has session token
     */
    public static boolean hasTokenByLoginId(String loginId) {
        if(loginId == null || loginId.trim().isEmpty()) {
            throw new DidIllegalArgumentException("Null or empty loginId!");
        }
        DrSessionTokenContext tokenContext = getInstance();
        // Same cache-only scan as hasTokenByDid, matching the login user id.
        return tokenContext.tokenMap.values().stream().anyMatch(sessionToken ->
                sessionToken != null && loginId.equals(sessionToken.getLoginUserId()));
    }

    /**
     * To find DID-SessionToken by short SessionToken.
     *
     * @param shortSessionToken Short session token string
     * @return Session Token Object
     */
    public static DidSessionToken findToken(String shortSessionToken) {
        if(shortSessionToken == null || shortSessionToken.trim().isEmpty()) {
            throw new DidIllegalArgumentException("Null or empty shortSessionToken!");
        }
        DrSessionTokenContext tokenContext = getInstance();
        // Map first; on a miss the object is resolved from storage and cached so later lookups and
        // the DID, RID and login scans can see it. Null when neither has it.
        DidSessionToken sessionToken = tokenContext.tokenMap.get(shortSessionToken);
        if(sessionToken == null){
            sessionToken = tokenContext.tokResolveSessionTokenObject(shortSessionToken);
            if(sessionToken != null){
                tokenContext.tokenMap.put(shortSessionToken, sessionToken);
            }
        }
        return sessionToken;
    }

    /**
     * To find DID-SessionToken by DID.
     *
     * @param shortDid pDID id
     * @return Session Token Object
     */
    public static DidSessionToken findTokenByDid(String shortDid) {
        if(shortDid == null || shortDid.trim().isEmpty()) {
            throw new DidIllegalArgumentException("Null or empty short DID!");
        }
        DrSessionTokenContext tokenContext = getInstance();
        // When several cached tokens share the DID, which one findFirst returns depends on the
        // map's iteration order.
        Optional<DidSessionToken> optToken = tokenContext.tokenMap.values().stream()
                .filter(sessionToken -> sessionToken != null && shortDid.equals(sessionToken.getShortDid()))
                .findFirst();
        // Returns null rather than throwing when no cached token matches.
        if(optToken.isPresent()) {
            return optToken.get();
        }
        return null;
    }

    /**
     * To find DID-SessionToken by RID.
     *
     * @param rid pRID id
     * @return Session Token Object
     */
    public static DidSessionToken findTokenByRid(String rid) {
        if(rid == null || rid.trim().isEmpty()) {
            throw new DidIllegalArgumentException("Null or empty RID!");
        }
        DrSessionTokenContext tokenContext = getInstance();
        // Cache-only scan on the token's RID; with many logins under one RID, any one of them may
        // be returned.
        Optional<DidSessionToken> optToken = tokenContext.tokenMap.values().stream()
                .filter(sessionToken -> sessionToken != null && rid.equals(sessionToken.getRid()))
                .findFirst();
        if(optToken.isPresent()) {
            return optToken.get();
        }
        return null;
    }

    /**
     * To find DID-SessionToken by login user id.
     *
     * @param loginId Login user id
     * @return Session Token Object
     */
    public static DidSessionToken findTokenByLoginId(String loginId) {
        if(loginId == null || loginId.trim().isEmpty()) {
            throw new DidIllegalArgumentException("Null or empty loginId!");
        }
        DrSessionTokenContext tokenContext = getInstance();
        // Cache-only scan on login user id; null when none matches.
        Optional<DidSessionToken> optToken = tokenContext.tokenMap.values().stream()
                .filter(sessionToken -> sessionToken != null && loginId.equals(sessionToken.getLoginUserId()))
                .findFirst();
        if(optToken.isPresent()) {
            return optToken.get();
        }
        return null;
    }

    /**
     * To validate short session token.
     *
     * @param shortSessionToken Short session token string
     * @return Session Token Object
     */
    public static DidSessionToken validateToken(String shortSessionToken) {
        if(shortSessionToken == null || shortSessionToken.trim().isEmpty()) {
            throw new DidIllegalArgumentException("Null or empty shortSessionToken string!");
        }
        DrSessionTokenContext tokenContext = getInstance();
        // Step one: the short token itself must validate and be unexpired. An invalid one is
        // dropped from the map only, since no RID is known; an expired one carries its RID, so its
        // stored copy is removed too.
        DidSessionToken shortSessionTokenObj = tokenContext.tokValidateSessionToken(shortSessionToken);
        if(shortSessionTokenObj == null) {
            log.warn("Invalid short session token!");
            toRemoveSessionToken(tokenContext, null, shortSessionToken);
            throw new DidTokenException(TokenErrorType.INVALID_SHORT_SESSION_TOKEN.getMessage(),
                    TokenErrorType.INVALID_SHORT_SESSION_TOKEN);
        } else {
            if(shortSessionTokenObj.beExpired()) {
                log.warn("Expired short session token: {}",
                        shortSessionTokenObj.getExpiresAt());
                toRemoveSessionToken(tokenContext, shortSessionTokenObj.getRid(), shortSessionToken);
                throw new DidTokenException(TokenErrorType.EXPIRED_SHORT_SESSION_TOKEN.getMessage(),
                        TokenErrorType.EXPIRED_SHORT_SESSION_TOKEN);
            }
            log.info("Unexpired short session token: {}",
                    shortSessionTokenObj.getExpiresAt());
        }
        // Step two: a complete token string must still be resolvable for the short token; a blank
        // result is treated as invalid, without removing anything.
        String completeSessionToken = tokenContext.tokResolveSessionToken(shortSessionToken);
        if(completeSessionToken == null || completeSessionToken.trim().isEmpty()) {
            log.warn("Invalid completed session token linked by short one!");
            throw new DidTokenException(TokenErrorType.INVALID_SESSION_TOKEN.getMessage(),
                    TokenErrorType.INVALID_SESSION_TOKEN);
        }
        // Step three: get the complete token object from the map or else from storage, caching
        // what storage returns.
        DidSessionToken completeSessionTokenObj =
                tokenContext.tokenMap.get(shortSessionToken);
        if(completeSessionTokenObj == null) {
            completeSessionTokenObj =
                    tokenContext.tokResolveSessionTokenObject(shortSessionToken);
            if (completeSessionTokenObj == null || completeSessionToken == null || completeSessionToken.trim().isEmpty()) {
                log.warn("Invalid completed session token object linked by short one!");
                throw new DidTokenException(TokenErrorType.INVALID_SESSION_TOKEN.getMessage(),
                        TokenErrorType.INVALID_SESSION_TOKEN);
            }
            tokenContext.tokenMap.put(shortSessionToken, completeSessionTokenObj);
        }
        // Step four: the complete token has its own expiry, checked separately from the short
        // token's; when it has passed, cache and storage entries are both removed under that
        // token's RID.
        if(completeSessionTokenObj.beExpired()) {
            log.warn("Expired complete session token: {}",
                    completeSessionTokenObj.getExpiresAt());
            toRemoveSessionToken(tokenContext, completeSessionTokenObj.getRid(), shortSessionToken);
            throw new DidTokenException(TokenErrorType.EXPIRED_SESSION_TOKEN.getMessage(),
                    TokenErrorType.EXPIRED_SESSION_TOKEN);
        }
        log.debug("Unexpired complete session token: {}",
                completeSessionTokenObj.getExpiresAt());
        // Only a token passing all four steps is returned; each failure after the argument check
        // is a DidTokenException carrying its TokenErrorType.
        return completeSessionTokenObj;
    }

    //To remove session token from the runtime cache, and from RocksDB when a RID is given.
    private static void toRemoveSessionToken(DrSessionTokenContext tokenContext, String rid, String shortSessionToken) {
        // Removing an absent key does nothing, so this also serves tokens that were never cached.
        tokenContext.tokenMap.remove(shortSessionToken);
        log.warn("Removed short session token from runtime cache.");
        if (rid != null && !rid.trim().isEmpty()) {
            tokenContext.tokAntiPersistSessionToken(rid, shortSessionToken);
            log.warn("Removed short session token for the RID[{}] from RocksDB.", rid);
        }
    }

}
