/*
 * Stand-in for the DID SDK's DonTokenValidateResponse: the outcome of an access-token validation.
 */
package top.oblabex.api.dto.certifier;

import lombok.Builder;
import lombok.Data;

@Data
@Builder
public class DonTokenValidateResponse {
    private String shortDid;
    private String targetShortDid;
    private boolean valid;
    private String errorMsg;
    private String accessToken;
    private String shortSessionToken;
    private String sessionToken;
}
