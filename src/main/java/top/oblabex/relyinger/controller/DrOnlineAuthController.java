/*
 * Serves the DID authentication endpoints under /api/v1/auth. Prepare and validate delegate to the
 * injected discovery and access-token services. Test and logout read the optional ss-token header
 * and look up the session token in the shared DrSessionTokenContext. Login and logout build a
 * DidRelyingerAuth through DidRelyingerPortal.newDidAuth from a RID and short DID and then call
 * it. Validate maps a missing token to 400 and a service exception to 401, echoing the caller's
 * DIDs in both cases.
 */
package top.oblabex.relyinger.controller;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.validation.Valid;

import java.util.Map;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

import top.oblabex.api.dto.certifier.DonTokenValidateRequest;
import top.oblabex.api.dto.certifier.DonTokenValidateResponse;
import top.oblabex.api.dto.relyinger.DonPrepareAuthRequest;
import top.oblabex.api.dto.relyinger.DonPrepareAuthResponse;
import top.oblabex.api.enums.HttpTokenType;
import top.oblabex.api.enums.TokenErrorType;
import top.oblabex.api.model.DidLoginModel;
import top.oblabex.api.model.DidSessionToken;
import top.oblabex.api.util.JsonPrettyUtil;
import top.oblabex.relyinger.DidRelyingerAuth;
import top.oblabex.relyinger.DidRelyingerPortal;
import top.oblabex.relyinger.context.DrSessionTokenContext;
import top.oblabex.relyinger.service.DrAccessTokenService;
import top.oblabex.relyinger.service.DrAutoDiscoveryService;

/**
 * REST controller for DID authentication.
 *
 */
@RestController
@RequestMapping("/api/v1/auth")
@Tag(name = "Authentication", description = "DID authentication operations")
@RequiredArgsConstructor
@Slf4j
public class DrOnlineAuthController {

    /**
     * Both services are final and are injected through the constructor that Lombok's
     * RequiredArgsConstructor generates.
     */
    private final DrAutoDiscoveryService autoDiscoveryService;
    private final DrAccessTokenService accessTokenService;

    @Operation(summary = "Prepare authentication", description = "Prepare for DID authentication")
    @PostMapping("/prepare")
    public ResponseEntity<DonPrepareAuthResponse> prepareAuth(@Valid @RequestBody DonPrepareAuthRequest request) {
        log.info("REST request to prepareAuth auth for the DID[{}].", request.getShortDid());
        
        // The service builds the response, and it is always sent with status 200; this method maps
        // no error case.
        DonPrepareAuthResponse response = autoDiscoveryService.prepareAuth(request);
        return ResponseEntity.ok(response);
    }

    @PostMapping("/validate")
    @Operation(summary = "Validate access token", description = "Validates a JWT token and returns its claims")
    public ResponseEntity<DonTokenValidateResponse> validateAccessToken(@RequestHeader("Authorization") String authorization,
                                                                        @Valid @RequestBody DonTokenValidateRequest request) {
        log.info("REST request to validate access token.");
        
        // A null result from extractToken means the header held no usable token, so the request is
        // rejected with 400 before the service is called.
        String accessToken = HttpTokenType.extractToken(authorization);
        String shortDid = request.getShortDid();
        String shortTargetDid = request.getTargetShortDid();
        if (accessToken == null) {
            // The body's short DID and target short DID are echoed back so the caller can match
            // the failure to its request.
            DonTokenValidateResponse invalidResponse = DonTokenValidateResponse.builder()
                    .shortDid(shortDid)
                    .targetShortDid(shortTargetDid)
                    .valid(false)
                    .errorMsg(TokenErrorType.INVALID_AUTHORIZATION_HEADER.getMessageForAccessToken())
                    .build();
            return ResponseEntity.badRequest().body(invalidResponse);
        }

        ResponseEntity responseEntity = null;
        try {
            // The token always comes from the header and overwrites any token the body carried, so
            // the service sees the header value together with the body's DIDs.
            request.setAccessToken(accessToken);
            DonTokenValidateResponse response = accessTokenService.validateAccessToken(request);
            // Whatever the service returns is sent with 200, including a response whose valid flag
            // is false.
            responseEntity = ResponseEntity.ok(response);
        } catch (Exception ex) {
            DonTokenValidateResponse errorResponse = DonTokenValidateResponse.builder()
                    .shortDid(shortDid)
                    .targetShortDid(shortTargetDid)
                    .valid(false)
                    .errorMsg(ex.getMessage())
                    .build();
            responseEntity = ResponseEntity.status(HttpStatus.UNAUTHORIZED).body(errorResponse);
        }
        return responseEntity;

    }

    @PostMapping("/test")
    @Operation(summary = "Test", description = "Tests short session token")
    public ResponseEntity<DidSessionToken> test(@RequestHeader(value = "ss-token", required = false) String shortSessionToken) {
        log.info("REST request to test for shortSessionToken header.");

        // The header is optional, so a request without it passes null straight to findToken, and
        // the result is serialized and returned as is.
        DidSessionToken sessionToken = DrSessionTokenContext.findToken(shortSessionToken);

        log.info(JsonPrettyUtil.jsonPretty(sessionToken));

        return ResponseEntity.ok(sessionToken);
    }

    @PostMapping("/login")
    @Operation(summary = "login", description = "Logs in the current user")
    public ResponseEntity<String> login(@Valid @RequestBody DidLoginModel request) {
        log.info("REST request to login for LoginModule: {}", JsonPrettyUtil.jsonPretty(request));

        String ret =  null;
        if (request != null) {
            // The RID and short DID come from the request body, and the String that login returns
            // becomes the response body.
            DidRelyingerAuth authFeature = DidRelyingerPortal.newDidAuth(request.getRid(), request.getShortDid());
            ret = authFeature.login(request);
        }
        return ResponseEntity.ok(ret);
    }

    @PostMapping("/logout")
    @Operation(summary = "Logout", description = "Logs out the current user")
    public ResponseEntity<Void> logout(@RequestHeader(value = "ss-token", required = false) String shortSessionToken) {
        log.info("REST request to logout for shortSessionToken header.");

        // Without the header nothing is looked up or removed, and the response is still 204.
        if (shortSessionToken != null) {
            DidSessionToken sessionToken = DrSessionTokenContext.findToken(shortSessionToken);
            // The RID and short DID are read from the stored session token, not from the request.
            DidRelyingerAuth authFeature = DidRelyingerPortal.newDidAuth(sessionToken.getRid(), sessionToken.getShortDid());

            authFeature.logout();
        }

        return ResponseEntity.noContent().build();
    }

    @GetMapping("/health")
    @Operation(summary = "Health check", description = "Check if auth service is healthy")
    public ResponseEntity<Map<String, String>> health() {
        // Returns a fixed payload without checking either service or the token store.
        return ResponseEntity.ok(Map.of("status", "UP", "service", "DID Authentication Service"));
    }
}
