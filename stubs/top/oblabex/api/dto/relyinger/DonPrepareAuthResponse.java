/*
 * Stand-in for the DID SDK's DonPrepareAuthResponse: what a caller needs to authenticate here.
 */
package top.oblabex.api.dto.relyinger;

import lombok.Builder;
import lombok.Data;

@Data
@Builder
public class DonPrepareAuthResponse {
    private String shortDid;
    private String targetRid;
    private String targetShortDid;
    private String targetDomain;
    private String authFindCertifierUrl;
    private String authValidateTokenUrl;
}
