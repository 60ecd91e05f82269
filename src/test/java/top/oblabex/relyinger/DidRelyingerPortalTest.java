/*
 * Checks the static portal calls after one shared initialisation through
 * TestTokens.initPortalAsMain. The wallet must carry the configured domain and both auth
 * endpoints, and the wallet, the card and a refreshed wallet must all report one short DID.
 * newDidAuth must accept a valid RID and DID pair, but throw DidInvalidValueException for a blank
 * RID or a null DID.
 */
package top.oblabex.relyinger;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import top.oblabex.api.enums.ServiceType;
import top.oblabex.api.exception.DidInvalidValueException;
import top.oblabex.api.model.DidWallet;

class DidRelyingerPortalTest {

    @BeforeAll
    static void initPortal() {
        TestTokens.initPortalAsMain();
    }

    @Test
    void startRegistersWalletWithBothAuthServices() {
        DidWallet wallet = DidRelyingerPortal.myWallet();
        assertEquals(TestTokens.DOMAIN, wallet.getPiDomain());
        // These URLs are the same literals that initPortalAsMain passes in, so changing either
        // place means changing the other.
        assertEquals("http://127.0.0.1:8083/api/v1/auth/callback",
                wallet.getDocument().findServiceByType(ServiceType.AUTH_VALIDATE_TOKEN));
        assertEquals("http://127.0.0.1:8082/api/v1/auth/oneWay",
                wallet.getDocument().findServiceByType(ServiceType.AUTH_TRUSTED_CERTIFIER));
    }

    @Test
    void portalCallsAgreeOnDidAndNewDidAuthRejectsBlankIds() {
        String did = DidRelyingerPortal.myWallet().getDid().toShortDidString();
        assertEquals(did, DidRelyingerPortal.myCard().getDidIdentity().toShortDidString());
        assertEquals(did, DidRelyingerPortal.refreshMyWallet().getDid().toShortDidString());
        assertNotNull(DidRelyingerPortal.newDidAuth("rid:example:x", did));
        assertThrows(DidInvalidValueException.class, () -> DidRelyingerPortal.newDidAuth(" ", did));
        assertThrows(DidInvalidValueException.class, () -> DidRelyingerPortal.newDidAuth("rid:example:x", null));
    }
}
