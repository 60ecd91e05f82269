/*
 * Stand-in for the DID SDK's DidSessionToken: a session of a login device, with its subject,
 * audience, login user and lifetime.
 */
package top.oblabex.api.model;

import java.util.Date;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import top.oblabex.api.enums.LoginDeviceType;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class DidSessionToken {
    private String loginDeviceId;
    private LoginDeviceType loginDeviceType;
    private String rid;
    private String targetRid;
    private String shortDid;
    private String targetShortDid;
    private String targetDomain;
    private Date createdAt;
    private Date expiresAt;
    private Date lastAccessAt;
    private String shortSessionToken;
    private String loginUserId;
    private String loginUserName;

    public boolean beExpired() {
        return expiresAt != null && expiresAt.before(new Date());
    }
}
