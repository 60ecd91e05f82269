/*
 * Stand-in for the DID SDK's DonTokenValidateRequest: the JSON body of an access-token validation.
 */
package top.oblabex.api.dto.certifier;

import lombok.Data;

import top.oblabex.api.enums.LoginDeviceType;

@Data
public class DonTokenValidateRequest {
    private String rid;
    private String shortDid;
    private String targetRid;
    private String targetShortDid;
    private String targetDomain;
    private LoginDeviceType loginDeviceType;
    private String accessToken;
}
