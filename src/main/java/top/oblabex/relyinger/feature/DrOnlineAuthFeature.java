/*
 * Binds token operations to the RID and short DID fixed at construction, and works on the shared
 * DrSessionTokenContext store. Login finds the stored session token, records the login user on it
 * and writes it back. The two logout methods find a token and remove it using this instance's RID
 * and the token's short session token. The finders return the store's lookup result directly. The
 * other methods check their inputs first and throw DidIllegalArgumentException,
 * DidNotFoundException or DidInvalidValueException rather than returning null.
 */
package top.oblabex.relyinger.feature;

import lombok.extern.slf4j.Slf4j;

import top.oblabex.api.exception.DidIllegalArgumentException;
import top.oblabex.api.exception.DidInvalidValueException;
import top.oblabex.api.exception.DidNotFoundException;
import top.oblabex.api.model.DidLoginModel;
import top.oblabex.api.model.DidSessionToken;
import top.oblabex.core.handler.DidRelyingerLocalHandler;
import top.oblabex.relyinger.DidRelyingerAuth;
import top.oblabex.relyinger.context.DrSessionTokenContext;

/**
 * Online network-based authentication feature implementation.
 *
 */
@Slf4j
public final class DrOnlineAuthFeature extends DidRelyingerLocalHandler implements DidRelyingerAuth {

    /**
     * Set only in the constructor and may be null or blank; each method checks just the key it
     * needs.
     */
    private String iRid;
    private String iShortDid;

    public DrOnlineAuthFeature(String rid, String shortDid) {
        super();

        this.iRid = rid;
        this.iShortDid = shortDid;
    }

    @Override
    public String login(DidLoginModel loginModel) {
        if (loginModel == null) {
            throw new DidIllegalArgumentException("Null login model!");
        }

        DidSessionToken sessionToken = null;

        // RID is tried first and short DID second, so when both are given the DID result replaces
        // the RID result. For example, RID "r1" found but short DID "d1" missing still throws.
        if (iRid != null && !iRid.trim().isEmpty()) {
            sessionToken = DrSessionTokenContext.findTokenByRid(iRid);
            if (sessionToken == null) {
                throw new DidNotFoundException("Not found session token by RID[" + iRid + "]!");
            }
        }

        if (iShortDid != null && !iShortDid.trim().isEmpty()) {
            sessionToken = DrSessionTokenContext.findTokenByDid(iShortDid);
            if (sessionToken == null) {
                throw new DidNotFoundException("Not found session token by short DID[" + iShortDid + "]!");
            }
        }

        // This is reached with a null token only when both the RID and the short DID are null or
        // blank.
        if (sessionToken == null) {
            throw new DidNotFoundException("Not found session token by short DID[" + iShortDid + "] or RID[" + iRid + "]!");
        }

        sessionToken.setLoginUserId(loginModel.getLoginUserId());
        sessionToken.setLoginUserName(loginModel.getLoginUserName());
        // Both keys are overwritten with this instance's values, so a token found by RID alone
        // gets a null or blank short DID stored.
        sessionToken.setRid(iRid);
        sessionToken.setShortDid(iShortDid);

        // The edited token is written back through the context so that later lookups by login ID,
        // RID or DID see the login user.
        DrSessionTokenContext.updateToken(sessionToken);

        return sessionToken.getLoginUserId();
    }

    @Override
    public void logout() {
        // Checks run in order: DID, token lookup, short session token, then RID, so a blank RID is
        // only rejected after the lookup succeeds.
        if (iShortDid == null || iShortDid.trim().isEmpty()) {
            throw new DidIllegalArgumentException("Null or empty short DID!");
        }

        DidSessionToken sessionToken = DrSessionTokenContext.findTokenByDid(iShortDid);
        if (sessionToken == null) {
            throw new DidNotFoundException("Not found token info by short DID[" + iShortDid + "]!");
        }

        String shortSessionToken = sessionToken.getShortSessionToken();
        if (shortSessionToken == null || shortSessionToken.trim().isEmpty()) {
            throw new DidInvalidValueException("Null or empty shortSessionToken found by short DID[" + iShortDid + "]!");
        }

        if (iRid == null || iRid.trim().isEmpty()) {
            throw new DidIllegalArgumentException("Null or empty RID!");
        }

        // Removal uses this instance's RID, not the RID stored on the token.
        DrSessionTokenContext.removeToken(iRid, shortSessionToken);
    }

    @Override
    public void logoutByLoginUserId(String loginUserId) {
        if (loginUserId == null || loginUserId.trim().isEmpty()) {
            throw new DidIllegalArgumentException("Null or empty loginUserId!");
        }

        // The token is found by login user ID instead of the instance's short DID, but it is still
        // removed under the instance's RID.
        DidSessionToken sessionToken = DrSessionTokenContext.findTokenByLoginId(loginUserId);
        if (sessionToken == null) {
            throw new DidNotFoundException("Not found token info by loginUserId[" + loginUserId + "]!");
        }

        String shortSessionToken = sessionToken.getShortSessionToken();
        if (shortSessionToken == null || shortSessionToken.trim().isEmpty()) {
            throw new DidInvalidValueException("Null or empty shortSessionToken found by short DID[" + iShortDid + "]!");
        }

        if (iRid == null || iRid.trim().isEmpty()) {
            throw new DidIllegalArgumentException("Null or empty RID!");
        }

        DrSessionTokenContext.removeToken(iRid, shortSessionToken);
    }

    @Override
    public DidSessionToken findTokenByDid() {
        if (iShortDid == null || iShortDid.trim().isEmpty()) {
            throw new DidIllegalArgumentException("Null or empty short DID!");
        }

        // May return null, unlike login and the logout methods, which throw when nothing is found.
        return DrSessionTokenContext.findTokenByDid(iShortDid);
    }

    /**
     * Not part of the DidRelyingerAuth overrides, and like the DID finder it can return null.
     */
    public DidSessionToken findTokenByRid() {
        if (iRid == null || iRid.trim().isEmpty()) {
            throw new DidIllegalArgumentException("Null or empty RID!");
        }

        return DrSessionTokenContext.findTokenByRid(iRid);
    }
}
