/*
 * Holds the relying party's identity as process-wide static state: the RID identifier and domain
 * set by initPortal, plus a lazily loaded wallet and card fetched through DidRelyingerSide.
 * initPortal must run first, because refreshMyWallet and refreshMyCard throw when no identifier is
 * set, and myWallet and myCard reach them on first use. initPortal also makes sure the
 * auth-callback and trusted-certifier service endpoints exist, checking the wallet's document when
 * it has one and otherwise asking the relyinger side. newDidAuth only validates its two ids and
 * builds a DrOnlineAuthFeature; it uses none of the static state.
 */
package top.oblabex.relyinger;

import lombok.extern.slf4j.Slf4j;

import top.oblabex.api.enums.ServiceType;
import top.oblabex.api.exception.DidInvalidValueException;
import top.oblabex.api.model.DidCard;
import top.oblabex.api.model.DidDocument;
import top.oblabex.api.model.DidWallet;
import top.oblabex.core.side.DidRelyingerSide;
import top.oblabex.relyinger.feature.DrOnlineAuthFeature;

/**
 * DID Relyinger Portal Entrance.
 */
@Slf4j
public final class DidRelyingerPortal {

    /**
     * Set only by initPortal; refreshMyWallet and refreshMyCard reject a null or blank value.
     */
    private static String MY_RID_IDENTIFIER;

    private static String MY_DOMAIN;

    /**
     * Cached wallet; null until the first refresh, and replaced on every refreshMyWallet call.
     */
    private static DidWallet iWallet;

    /**
     * Cached card, loaded separately from the wallet on the first myCard call.
     */
    private static DidCard iCard;

    /**
     * Initialize a portal for RID Relyinger.
     *
     * @param ridIdentifier The identifier part of RID
     * @param domain public domain
     * @param authValidateTokenUrl Callback url of the auth validate token service
     * @param authTrustedCertifierUrl Trusted certifier api endpoint for auth
     * @return DID Wallet
     */
    public static DidWallet initPortal(String ridIdentifier, String domain, String authValidateTokenUrl,
            String authTrustedCertifierUrl) {
        MY_RID_IDENTIFIER = ridIdentifier;
        MY_DOMAIN = domain;
        // An already loaded wallet is kept, so calling initPortal again with another identifier
        // does not reload the wallet for it.
        if(iWallet == null) {
            refreshMyWallet();
        }
        // The domain is written onto the wallet object on each call, even when the wallet was
        // cached.
        iWallet.setPiDomain(domain);
        DidRelyingerSide relyingerSide = new DidRelyingerSide();
        DidDocument document = iWallet.getDocument();
        boolean hasAuthToken = false, hasAuthCertifier = false;
        // Without a document on the wallet, service presence is asked of the relyinger side by
        // identifier instead.
        if(document != null) {
            hasAuthToken = document.findServiceByType(ServiceType.AUTH_VALIDATE_TOKEN) != null;
            hasAuthCertifier = document.findServiceByType(ServiceType.AUTH_TRUSTED_CERTIFIER) != null;
            log.info("Checked its service from DID Wallet: hasAuthToken={}, hasAuthCertifier={}",
                    hasAuthToken, hasAuthCertifier);
        } else {
            hasAuthToken = relyingerSide.hasServiceByType(ridIdentifier, ServiceType.AUTH_VALIDATE_TOKEN);
            hasAuthCertifier = relyingerSide.hasServiceByType(ridIdentifier, ServiceType.AUTH_TRUSTED_CERTIFIER);
            log.info("Checked its service from DID Adapter: hasAuthToken={}, hasAuthCertifier={}",
                    hasAuthToken, hasAuthCertifier);
        }
        // Each endpoint is added only when the check above did not find its service type.
        if(!hasAuthToken) { //Init Callback Service Point
            relyingerSide.addServiceOfAuthCallback(ridIdentifier, authValidateTokenUrl);
        }
        if(!hasAuthCertifier) { //Init Trusted Certifier Service Point
            relyingerSide.addServiceOfTrustedCertifier(ridIdentifier, authTrustedCertifierUrl);
        }
        return iWallet;
    }

    /**
     * Get my relyinger wallet.
     *
     * @return DID Wallet
     */
    public static DidWallet myWallet() {
        if(iWallet == null) {
            refreshMyWallet();
        }
        return iWallet;
    }

    /**
     * Get my relyinger card.
     *
     * @return DID Card
     */
    public static DidCard myCard() {
        if(iCard == null) {
            refreshMyCard();
        }
        return iCard;
    }

    /**
     * Generate DR-Auth component.
     *
     * @param rid pRID id
     * @param shortDid pDID id
     * @return DR-Auth component
     */
    public static DidRelyingerAuth newDidAuth(String rid, String shortDid) {
        if(rid == null || rid.trim().isEmpty()) {
            throw new DidInvalidValueException("Null or empty RID!");
        }
        if(shortDid == null || shortDid.trim().isEmpty()) {
            throw new DidInvalidValueException("Null or empty short DID!");
        }
        return new DrOnlineAuthFeature(rid, shortDid);
    }

    /**
     * Refresh my relyinger wallet.
     *
     * @return DID Wallet
     */
    public static DidWallet refreshMyWallet() {
        // Throws when initPortal has not yet supplied an identifier.
        if(MY_RID_IDENTIFIER == null || MY_RID_IDENTIFIER.trim().isEmpty()) {
            throw new DidInvalidValueException("Please specify RID identifier first!");
        }
        DidRelyingerSide relyingerSide = new DidRelyingerSide();
        iWallet = relyingerSide.myWallet(MY_RID_IDENTIFIER);
        // When no wallet exists for the identifier, one is registered and cached in its place.
        if(iWallet == null) {
            iWallet = relyingerSide.regUpdateWallet(MY_RID_IDENTIFIER);
            log.info("Registered my relyinger wallet[rid={}, did={}].",
                    iWallet.getRid().toString(),
                    iWallet.getDid().toShortDidString());
        } else {
            log.info("Queried my relyinger wallet[rid={}, did={}].",
                    iWallet.getRid().toString(),
                    iWallet.getDid().toShortDidString());
        }
        return iWallet;
    }

    /**
     * Refresh my relyinger card.
     *
     * @return DID Card
     */
    public static DidCard refreshMyCard() {
        if(MY_RID_IDENTIFIER == null || MY_RID_IDENTIFIER.trim().isEmpty()) {
            throw new DidInvalidValueException("Please specify RID identifier first!");
        }
        DidRelyingerSide relyingerSide = new DidRelyingerSide();
        iCard = relyingerSide.myCard(MY_RID_IDENTIFIER);
        log.info("Queried my relyinger card[rid={}, did={}].",
                iCard.getRidIdentity().toString(),
                iCard.getDidIdentity().toShortDidString());
        return iCard;
    }

    /**
     * Private constructor: the class is used only through its static methods.
     */
    private DidRelyingerPortal() {}
}
