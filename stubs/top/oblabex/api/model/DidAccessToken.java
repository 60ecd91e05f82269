/*
 * Stand-in for the DID SDK's DidAccessToken: the decoded claims of an access token a certifier issued.
 */
package top.oblabex.api.model;

import java.util.Date;

import lombok.AllArgsConstructor;
import lombok.Getter;

@AllArgsConstructor
public class DidAccessToken {
    private final String did;
    private final String targetDid;
    @Getter
    private final String targetDomain;
    @Getter
    private final Date expiration;

    public String toDid() {
        return did;
    }

    public String toTargetDid() {
        return targetDid;
    }
}
