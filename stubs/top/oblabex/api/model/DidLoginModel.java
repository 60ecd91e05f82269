/*
 * Stand-in for the DID SDK's DidLoginModel: the JSON body that binds a login user to a session.
 */
package top.oblabex.api.model;

import lombok.Data;

@Data
public class DidLoginModel {
    private String rid;
    private String shortDid;
    private String loginUserId;
    private String loginUserName;
}
