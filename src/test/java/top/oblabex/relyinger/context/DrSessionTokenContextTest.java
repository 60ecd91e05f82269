/*
 * Drives DrSessionTokenContext.validateToken through each refusal it reports and checks the
 * TokenErrorType carried by the thrown DidTokenException. It also checks that updateToken rejects
 * a token that was never added. Short session tokens come from a DidRelyingerService, and a
 * complete token is stored under a short one through tokPersistSessionToken so that the context
 * can find it.
 */
package top.oblabex.relyinger.context;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.Test;

import top.oblabex.api.enums.LoginDeviceType;
import top.oblabex.api.enums.TokenErrorType;
import top.oblabex.api.exception.DidNotFoundException;
import top.oblabex.api.exception.DidTokenException;
import top.oblabex.api.model.DidSessionToken;
import top.oblabex.core.service.DidRelyingerService;
import top.oblabex.relyinger.TestTokens;

class DrSessionTokenContextTest {

    /**
     * The test expects the static context to see tokens persisted through this separate instance.
     */
    private final DidRelyingerService store = new DidRelyingerService();

    private static void assertRefused(TokenErrorType error, String shortSessionToken) {
        DidTokenException ex = assertThrows(DidTokenException.class,
                () -> DrSessionTokenContext.validateToken(shortSessionToken));
        assertEquals(error, ex.getErrorType());
    }

    @Test
    void validateTokenRefusesEachFailure() {
        String rid = "rid:example:ctx";
        assertRefused(TokenErrorType.INVALID_SHORT_SESSION_TOKEN, "not-a-token");
        // The token is signed with the shared key but expired a minute ago, so the signature
        // passes and only the expiry check fails.
        assertRefused(TokenErrorType.EXPIRED_SHORT_SESSION_TOKEN,
                TestTokens.sign(Map.of("rid", rid, "loginDeviceType", "WEB"), -60));

        // This short token is well formed and fresh, but nothing is persisted under it, so the
        // test expects it to fail the lookup rather than the signature or expiry check.
        String unstored = store.tokGenShortSessionToken(LoginDeviceType.WEB, rid, "rid:example:demo");
        assertRefused(TokenErrorType.INVALID_SESSION_TOKEN, unstored);

        String shortToken = store.tokGenShortSessionToken(LoginDeviceType.WEB, rid, "rid:example:demo");
        // The short token is fresh, but the complete token's exp is a minute in the past. After
        // the refusal the test expects hasToken to turn false, so an expired complete token is
        // dropped from the context.
        store.tokPersistSessionToken(rid, shortToken,
                TestTokens.sign(Map.of("rid", rid, "shortDid", TestTokens.freshDid()), -60));
        assertTrue(DrSessionTokenContext.hasToken(shortToken));
        assertRefused(TokenErrorType.EXPIRED_SESSION_TOKEN, shortToken);
        assertFalse(DrSessionTokenContext.hasToken(shortToken));
    }

    @Test
    void updateTokenRefusesUnknownToken() {
        String shortToken = store.tokGenShortSessionToken(LoginDeviceType.APP, "rid:example:u", "rid:example:demo");
        DidSessionToken token = DidSessionToken.builder().shortSessionToken(shortToken).build();
        // Only shortSessionToken is set, and the token was never added, so the test expects
        // DidNotFoundException rather than an insert.
        assertThrows(DidNotFoundException.class, () -> DrSessionTokenContext.updateToken(token));
    }
}
