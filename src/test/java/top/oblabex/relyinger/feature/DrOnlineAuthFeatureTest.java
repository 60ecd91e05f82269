/*
 * Adds a session token to DrSessionTokenContext directly, then drives DidRelyingerAuth for the
 * same RID and DID. login binds a user, both finders return that session, and logout by login user
 * id removes the session from the context.
 */
package top.oblabex.relyinger.feature;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

import top.oblabex.api.enums.LoginDeviceType;
import top.oblabex.api.model.DidLoginModel;
import top.oblabex.api.model.DidSessionToken;
import top.oblabex.core.service.DidRelyingerService;
import top.oblabex.relyinger.DidRelyingerAuth;
import top.oblabex.relyinger.DidRelyingerPortal;
import top.oblabex.relyinger.TestTokens;
import top.oblabex.relyinger.context.DrSessionTokenContext;

class DrOnlineAuthFeatureTest {

    @Test
    void loginFindAndLogoutByLoginUserId() {
        String did = TestTokens.freshDid();
        // The RID is built from the 32 hex digits after did:example:, so it is unique to this
        // fresh DID.
        String rid = "rid:example:" + did.substring(12);
        String shortToken = new DidRelyingerService().tokGenShortSessionToken(LoginDeviceType.WEB, rid, "rid:example:demo");
        // The short token is generated but never persisted, so only the context holds this
        // session, and the finders and logout work from it.
        DrSessionTokenContext.addToken(DidSessionToken.builder().loginDeviceId("d1").loginDeviceType(LoginDeviceType.WEB)
                .rid(rid).shortDid(did).shortSessionToken(shortToken).build());

        DidRelyingerAuth auth = DidRelyingerPortal.newDidAuth(rid, did);
        DidLoginModel login = new DidLoginModel();
        login.setLoginUserId("user-" + did);
        login.setLoginUserName("Bob");
        assertEquals(login.getLoginUserId(), auth.login(login));
        assertEquals("Bob", auth.findTokenByDid().getLoginUserName());
        // findTokenByRid is not reached through the DidRelyingerAuth type, so the test casts,
        // which requires newDidAuth to return a DrOnlineAuthFeature.
        assertEquals(shortToken, ((DrOnlineAuthFeature) auth).findTokenByRid().getShortSessionToken());

        auth.logoutByLoginUserId(login.getLoginUserId());
        // After logout the DID lookup must give null rather than throw.
        assertNull(auth.findTokenByDid());
        assertFalse(DrSessionTokenContext.hasToken(shortToken));
    }
}
