/*
 * Contract for relying-party login, logout per session or login user, and session-token lookup.
 */
package top.oblabex.relyinger;

import top.oblabex.api.model.DidLoginModel;
import top.oblabex.api.model.DidSessionToken;

public interface DidRelyingerAuth {

    String login(DidLoginModel loginModel);

    void logout();

    void logoutByLoginUserId(String loginUserId);

    DidSessionToken findTokenByDid();
}
