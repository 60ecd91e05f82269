/*
 * Stand-in for the DID SDK's DidRelyingerSide and the DID adapter server it talks to: wallets are
 * registered in this process only, in one map keyed by RID identifier.
 */
package top.oblabex.core.side;

import java.security.SecureRandom;
import java.util.HexFormat;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import top.oblabex.api.enums.ServiceType;
import top.oblabex.api.model.DidCard;
import top.oblabex.api.model.DidDocument;
import top.oblabex.api.model.DidIdentity;
import top.oblabex.api.model.DidWallet;
import top.oblabex.api.model.RidIdentity;

public class DidRelyingerSide {
    private static final Map<String, DidWallet> WALLETS = new ConcurrentHashMap<>();
    private static final SecureRandom RANDOM = new SecureRandom();

    /**
     * @return the registered wallet, or null when none is registered
     */
    public DidWallet myWallet(String ridIdentifier) {
        return WALLETS.get(ridIdentifier);
    }

    /**
     * Registers a wallet with a newly generated DID and an empty document.
     */
    public DidWallet regUpdateWallet(String ridIdentifier) {
        byte[] id = new byte[16];
        RANDOM.nextBytes(id);
        DidWallet wallet = new DidWallet(new DidIdentity(HexFormat.of().formatHex(id)),
                new RidIdentity(ridIdentifier), null, new DidDocument());
        WALLETS.put(ridIdentifier, wallet);
        return wallet;
    }

    public DidCard myCard(String ridIdentifier) {
        DidWallet wallet = WALLETS.get(ridIdentifier);
        return wallet == null ? null : new DidCard(wallet.getRid(), wallet.getDid());
    }

    public boolean hasServiceByType(String ridIdentifier, ServiceType type) {
        DidWallet wallet = WALLETS.get(ridIdentifier);
        return wallet != null && wallet.getDocument().findServiceByType(type) != null;
    }

    public void addServiceOfAuthCallback(String ridIdentifier, String url) {
        WALLETS.get(ridIdentifier).getDocument().getServices().put(ServiceType.AUTH_VALIDATE_TOKEN, url);
    }

    public void addServiceOfTrustedCertifier(String ridIdentifier, String url) {
        WALLETS.get(ridIdentifier).getDocument().getServices().put(ServiceType.AUTH_TRUSTED_CERTIFIER, url);
    }
}
