/*
 * Stand-in for the DID SDK's DidWallet: a party's DID, RID, public domain and DID document.
 */
package top.oblabex.api.model;

import lombok.AllArgsConstructor;
import lombok.Data;

import top.oblabex.api.enums.ServiceType;

@Data
@AllArgsConstructor
public class DidWallet {
    private DidIdentity did;
    private RidIdentity rid;
    private String piDomain;
    private DidDocument document;

    public String authValidateTokenUrl() {
        return document.findServiceByType(ServiceType.AUTH_VALIDATE_TOKEN);
    }

    public String authFindCertifierUrl() {
        return document.findServiceByType(ServiceType.AUTH_TRUSTED_CERTIFIER);
    }
}
