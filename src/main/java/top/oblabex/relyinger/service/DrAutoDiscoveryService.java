/*
 * Answers a prepare-authentication request by describing this relying party from its own wallet.
 * prepareAuth checks the caller's short DID through the inherited helper and then reads the wallet
 * from DidRelyingerPortal. It copies the wallet's short DID, rid, domain and two auth URLs into a
 * DonPrepareAuthResponse alongside the caller's DID.
 */
package top.oblabex.relyinger.service;

import lombok.NoArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

import top.oblabex.api.dto.relyinger.DonPrepareAuthRequest;
import top.oblabex.api.dto.relyinger.DonPrepareAuthResponse;
import top.oblabex.api.model.DidIdentity;
import top.oblabex.api.model.DidWallet;
import top.oblabex.api.model.RidIdentity;
import top.oblabex.core.service.DidRelyingerService;
import top.oblabex.relyinger.DidRelyingerPortal;

@Slf4j
@Service
@NoArgsConstructor
public class DrAutoDiscoveryService extends DidRelyingerService {
    public DonPrepareAuthResponse prepareAuth(DonPrepareAuthRequest request) {
        String shortDid = request.getShortDid();
        // The check runs before the wallet is read, so any exception it raises ends the call
        // before a response is built.
        super.checkShortDid(shortDid);

        DidWallet wallet = DidRelyingerPortal.myWallet();

        String targetShortDid = null;
        DidIdentity identity = wallet.getDid();
        // A wallet without a DID leaves targetShortDid null in the response instead of failing,
        // and the rid below is handled the same way.
        if(identity!=null){
            targetShortDid = identity.toShortDidString();
        }

        String targetShortRid = null;
        RidIdentity ridIdentity = wallet.getRid();
        if(ridIdentity!=null){
            targetShortRid = ridIdentity.toString();
        }

        String targetDomain = wallet.getPiDomain();

        // Both URLs are taken as the wallet reports them, with no null or format check here.
        String authCertifierUrl = wallet.authFindCertifierUrl();
        String authTokenUrl = wallet.authValidateTokenUrl();

        return DonPrepareAuthResponse.builder()
                .shortDid(shortDid)
                .targetRid(targetShortRid)
                .targetShortDid(targetShortDid)
                .targetDomain(targetDomain)
                .authFindCertifierUrl(authCertifierUrl)
                .authValidateTokenUrl(authTokenUrl)
                .build();
    }
}
