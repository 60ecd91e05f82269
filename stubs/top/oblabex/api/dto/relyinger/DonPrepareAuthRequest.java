/*
 * Stand-in for the DID SDK's DonPrepareAuthRequest: the JSON body of a prepare-authentication call.
 */
package top.oblabex.api.dto.relyinger;

import lombok.Data;

@Data
public class DonPrepareAuthRequest {
    private String shortDid;
}
