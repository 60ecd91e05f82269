/*
 * Validates an access token presented to this relying party and, when every check passes, issues
 * session tokens for it. validateAccessToken first rejects a blank subject, audience, domain or
 * token, or a missing device type. It then decodes the token through inherited helpers, compares
 * the token's subject, audience and domain with the request, and checks expiry. On success it
 * generates a short session token and validates it back to obtain a login device id. It then
 * records a DidSessionToken in DrSessionTokenContext and builds the complete session token. Every
 * outcome is returned as a DonTokenValidateResponse from the two private factories rather than
 * thrown.
 */
package top.oblabex.relyinger.service;

import java.util.Date;

import lombok.NoArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

import top.oblabex.api.dto.certifier.DonTokenValidateRequest;
import top.oblabex.api.dto.certifier.DonTokenValidateResponse;
import top.oblabex.api.enums.LoginDeviceType;
import top.oblabex.api.enums.TokenErrorType;
import top.oblabex.api.model.DidAccessToken;
import top.oblabex.api.model.DidSessionToken;
import top.oblabex.core.service.DidRelyingerService;
import top.oblabex.relyinger.context.DrSessionTokenContext;

@Slf4j
@Service
@NoArgsConstructor
public class DrAccessTokenService extends DidRelyingerService {

    /**
     * Checks run in a fixed order and the first failure wins, so a request with several problems
     * reports only the earliest one. rid and targetRid are only checked for blankness, while
     * shortDid, targetShortDid and targetDomain are also matched against the decoded token.
     */
    public DonTokenValidateResponse validateAccessToken(DonTokenValidateRequest request) {
        String rid = request.getRid();
        String shortDid = request.getShortDid();
        // A value made only of spaces counts as missing because of trim().
        if(rid==null || rid.trim().isEmpty() || shortDid==null || shortDid.trim().isEmpty()) {
            return createErrorResponse(shortDid, request.getTargetShortDid(), TokenErrorType.INVALID_SUBJECT.getMessageForAccessToken());
        }
        String targetRid = request.getTargetRid();
        String targetShortDid = request.getTargetShortDid();
        if (targetRid == null || targetRid.trim().isEmpty() || targetShortDid == null || targetShortDid.trim().isEmpty()) {
            return createErrorResponse(shortDid, targetShortDid, TokenErrorType.INVALID_AUDIENCE.getMessageForAccessToken());
        }
        String targetDomain = request.getTargetDomain();
        if(targetDomain==null || targetDomain.trim().isEmpty()) {
            return createErrorResponse(shortDid, targetShortDid, TokenErrorType.INVALID_DOMAIN.getMessageForAccessToken());
        }
        String accessToken = request.getAccessToken();
        if (accessToken == null || accessToken.trim().isEmpty()) {
            return createErrorResponse(shortDid, targetShortDid, TokenErrorType.INVALID_ACCESS_TOKEN.getMessageForAccessToken());
        }

        LoginDeviceType loginDeviceType = request.getLoginDeviceType();
        if(loginDeviceType == null) {
            return createErrorResponse(shortDid, targetShortDid, TokenErrorType.INVALID_LOGIN_DEVICE_TYPE.getMessageForAccessToken());
        }

        try{
            // 检查AccessToken是否合法
            DidAccessToken didAccessToken = super.tokValidateAccessToken(accessToken);
            // A null result from the inherited check is reported as an incorrect token, distinct
            // from the blank-token error above.
            if(didAccessToken == null) {
                return createErrorResponse(shortDid, targetShortDid, TokenErrorType.INCORRECT_ACCESS_TOKEN.getMessageForAccessToken());
            }

            // 检查从AccessToken解析得到的DID与请求参数中的Did是否一致
            String didInToken = didAccessToken.toDid();
            // The comparison ignores case, so "DID:X" matches "did:x". A null DID decoded from the
            // token never matches and yields the mismatch error.
            if(!shortDid.equalsIgnoreCase(didInToken)){
                log.error("Inconsistent subject: InRequest[{}] vs. InAccessToken[{}]",
                        shortDid, didInToken);
                return createErrorResponse(shortDid, targetShortDid, TokenErrorType.INCONSISTENT_SUBJECT.getMessageForAccessToken());
            }

            // 检查从AccessToken解析得到的TargetDID与请求参数中的TargetDid是否一致
            String targetDidInToken = didAccessToken.toTargetDid();
            if(!targetShortDid.equalsIgnoreCase(targetDidInToken)){
                log.error("Inconsistent audience: InRequest[{}] vs. InAccessToken[{}]",
                        targetShortDid, targetDidInToken);
                return createErrorResponse(shortDid, targetShortDid, TokenErrorType.INCONSISTENT_AUDIENCE.getMessageForAccessToken());
            }

            // 检查从AccessToken解析得到的targetDomain与请求参数中的targetDomain是否一致
            String targetDomainInToken = didAccessToken.getTargetDomain();
            if(!targetDomain.equalsIgnoreCase(targetDomainInToken)){
                log.error("Inconsistent domain: InRequest[{}] vs. InAccessToken[{}]",
                        targetDomain, targetDomainInToken);
                return createErrorResponse(shortDid, targetShortDid, TokenErrorType.INCONSISTENT_DOMAIN.getMessageForAccessToken());
            }

            //Check date
            Date expirationDate = didAccessToken.getExpiration();
            // A token with no expiration is treated as expired, as is one whose expiration lies
            // before the current instant.
            if(expirationDate == null || expirationDate.before(new Date())){
                log.error("Expired date: {}", expirationDate);
                return createErrorResponse(shortDid, targetShortDid, TokenErrorType.EXPIRED_ACCESS_TOKEN.getMessageForAccessToken());
            }

            // This single instant fills both createdAt and lastAccessAt. expiresAt comes from a
            // separate clock read below, so it can be a few milliseconds later than now plus the
            // lifetime.
            Date now = new Date();

            //Calculate expiration date
            long sessionTokenExpiration = super.tokGetSessionTokenExpiration() * 1000L;
            // The configured lifetime is multiplied by 1000L, so the product is a long in
            // milliseconds. For example, a lifetime of 3600 becomes 3,600,000 ms added to the
            // current time.
            sessionTokenExpiration = sessionTokenExpiration + System.currentTimeMillis();
            Date expiration = new Date(sessionTokenExpiration);

            //Generate shortSessionToken
            String shortSessionToken = super.tokGenShortSessionToken(loginDeviceType, rid, targetRid);

            //Validate shortSessionToken
            DidSessionToken shortSessionTokenObj = super.tokValidateSessionToken(shortSessionToken);

            //Instantiation
            DidSessionToken didSessionToken = DidSessionToken.builder()
                    .loginDeviceId(shortSessionTokenObj.getLoginDeviceId())
                    .loginDeviceType(loginDeviceType)
                    .rid(rid)
                    .targetRid(targetRid)
                    .shortDid(shortDid)
                    .targetShortDid(targetShortDid)
                    .targetDomain(targetDomain)
                    .createdAt(now)
                    .expiresAt(expiration)
                    .lastAccessAt(now)
                    .shortSessionToken(shortSessionToken)
                    .build();

            //Add to DrSessionTokenContext
            DrSessionTokenContext.addToken(didSessionToken);

            //Generate complete sessionToken
            String completeSessionToken = super.tokGenSessionToken(shortSessionTokenObj.getLoginDeviceId(),
                    loginDeviceType, rid, shortDid, targetRid, targetShortDid, targetDomain);

            // A success response echoes the caller's access token next to both session tokens. The
            // short one is also the token stored in the context entry.
            return createSuccessResponse(shortDid, targetShortDid,
                    accessToken, shortSessionToken, completeSessionToken);
        }catch(Exception ex){
            // Any exception from the inherited token helpers or the context is caught here. It is
            // returned as an invalid response carrying only the exception message.
            return createErrorResponse(shortDid, targetShortDid, ex.getMessage());
        }
    }

    /**
     * Builds a response with valid set to false and only the identifiers and message filled,
     * leaving every token field unset.
     */
    private DonTokenValidateResponse createErrorResponse(String did, String targetDid, String errorMsg){
        return DonTokenValidateResponse.builder()
                .shortDid(did)
                .targetShortDid(targetDid)
                .valid(false)
                .errorMsg(errorMsg)
                .build();
    }

    /**
     * Builds a response with valid set to true and no error message. sessionToken receives the
     * complete token and shortSessionToken the short one.
     */
    private DonTokenValidateResponse createSuccessResponse(String did, String targetDid, String accessToken,
                                                           String shortSessionToken, String sessionToken){
        return DonTokenValidateResponse.builder()
                .shortDid(did)
                .targetShortDid(targetDid)
                .accessToken(accessToken)
                .shortSessionToken(shortSessionToken)
                .sessionToken(sessionToken)
                .valid(true)
                .build();
    }
}
