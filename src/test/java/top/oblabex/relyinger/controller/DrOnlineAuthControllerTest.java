/*
 * Exercises the endpoints under /api/v1/auth over HTTP, with a full Spring context on a random
 * port. The flow is prepare, then validate with a Bearer access token, then login, test, health
 * and logout. TestTokens signs each access token for a fresh caller DID and aims it at this
 * party's own DID and domain, so each case can break exactly one claim. The portal is initialised
 * once before any request, and every test reads this party's DID through myDid. A refused call
 * returns a JSON map in which valid is false and errorMsg holds the TokenErrorType message.
 */
package top.oblabex.relyinger.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static top.oblabex.relyinger.TestTokens.DOMAIN;
import static top.oblabex.relyinger.TestTokens.accessToken;
import static top.oblabex.relyinger.TestTokens.freshDid;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;

import top.oblabex.api.dto.certifier.DonTokenValidateRequest;
import top.oblabex.api.enums.LoginDeviceType;
import top.oblabex.api.enums.TokenErrorType;
import top.oblabex.relyinger.DidRelyingerPortal;
import top.oblabex.relyinger.TestTokens;
import top.oblabex.relyinger.service.DrAccessTokenService;

@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class DrOnlineAuthControllerTest {

    @Autowired
    private TestRestTemplate rest;

    @Autowired
    private DrAccessTokenService accessTokenService;

    @BeforeAll
    static void initPortal() {
        TestTokens.initPortalAsMain();
    }

    private static String myDid() {
        return DidRelyingerPortal.myWallet().getDid().toShortDidString();
    }

    private static Map<String, Object> validateBody(String shortDid) {
        Map<String, Object> body = new HashMap<>();
        // substring(12) drops the 12-character did:example: prefix, so did:example:ab12… becomes
        // rid:example:ab12…, and each fresh DID gets its own RID.
        body.put("rid", "rid:example:" + shortDid.substring(12));
        body.put("shortDid", shortDid);
        // The target fields match what prepare reports for this party, so a correctly signed token
        // passes every consistency check.
        body.put("targetRid", "rid:example:demo");
        body.put("targetShortDid", myDid());
        body.put("targetDomain", DOMAIN);
        body.put("loginDeviceType", "WEB");
        return body;
    }

    /**
     * A null header name sends no header at all. The raw Map response type lets the tests read any
     * JSON field by key.
     */
    private ResponseEntity<Map> post(String path, String header, String value, Object body) {
        HttpHeaders headers = new HttpHeaders();
        if (header != null) {
            headers.add(header, value);
        }
        return rest.exchange("/api/v1/auth" + path, HttpMethod.POST, new HttpEntity<>(body, headers), Map.class);
    }

    private ResponseEntity<Map> validate(String accessToken, Map<String, Object> body) {
        return post("/validate", "Authorization", "Bearer " + accessToken, body);
    }

    /**
     * The body is dereferenced directly, so a refused call must still return a JSON body that
     * holds valid and errorMsg.
     */
    private static void assertRefused(String errorMsg, ResponseEntity<Map> response) {
        assertEquals(false, response.getBody().get("valid"));
        assertEquals(errorMsg, response.getBody().get("errorMsg"));
    }

    @Test
    void prepareDescribesThisParty() {
        String caller = freshDid();
        // prepare is sent without an ss-token. It must echo the caller's shortDid and fill in this
        // party's RID, DID and domain plus the two URLs given at initialisation.
        Map<?, ?> body = post("/prepare", null, null, Map.of("shortDid", caller)).getBody();
        assertEquals(caller, body.get("shortDid"));
        assertEquals(myDid(), body.get("targetShortDid"));
        assertEquals("rid:example:demo", body.get("targetRid"));
        assertEquals(DOMAIN, body.get("targetDomain"));
        assertEquals("http://127.0.0.1:8082/api/v1/auth/oneWay", body.get("authFindCertifierUrl"));
        assertEquals("http://127.0.0.1:8083/api/v1/auth/callback", body.get("authValidateTokenUrl"));
    }

    @Test
    void wholeFlowFromValidateToLogout() {
        String me = freshDid();
        Map<String, Object> body = validateBody(me);
        // A 600-second lifetime keeps the token valid for the whole test. A valid answer carries
        // both a complete and a short session token, and the short one serves as the ss-token for
        // the rest of the flow.
        Map<?, ?> validated = validate(accessToken(me, myDid(), DOMAIN, 600), body).getBody();
        assertEquals(true, validated.get("valid"));
        assertNotNull(validated.get("sessionToken"));
        String ss = (String) validated.get("shortSessionToken");

        HttpHeaders headers = new HttpHeaders();
        headers.add("ss-token", ss);
        // rid and shortDid match the validated session. The login endpoint answers with the bound
        // loginUserId as plain text.
        Map<String, String> login = Map.of("rid", (String) body.get("rid"), "shortDid", me,
                "loginUserId", "u1", "loginUserName", "Alice");
        assertEquals("u1", rest.exchange("/api/v1/auth/login", HttpMethod.POST,
                new HttpEntity<>(login, headers), String.class).getBody());
        // test returns the session as JSON, now holding the login user bound just above.
        Map<?, ?> token = post("/test", "ss-token", ss, null).getBody();
        assertEquals("u1", token.get("loginUserId"));
        assertEquals(me, token.get("shortDid"));
        assertEquals("UP", rest.exchange("/api/v1/auth/health", HttpMethod.GET,
                new HttpEntity<>(headers), Map.class).getBody().get("status"));
        // Logout answers 204, and the same ss-token is then refused with 401, so logout must end
        // the session.
        assertEquals(204, post("/logout", "ss-token", ss, null).getStatusCode().value());
        assertEquals(401, post("/test", "ss-token", ss, null).getStatusCode().value());
    }

    @Test
    void validateRefusesEachFailedCheck() {
        String me = freshDid();
        String good = accessToken(me, myDid(), DOMAIN, 600);

        // The same token sent under a Basic scheme must be refused with 400 and the header error.
        ResponseEntity<Map> noBearer = post("/validate", "Authorization", "Basic " + good, validateBody(me));
        assertEquals(400, noBearer.getStatusCode().value());
        assertRefused(TokenErrorType.INVALID_AUTHORIZATION_HEADER.getMessageForAccessToken(), noBearer);

        Map<String, TokenErrorType> blanks = Map.of("shortDid", TokenErrorType.INVALID_SUBJECT,
                "targetRid", TokenErrorType.INVALID_AUDIENCE, "targetDomain", TokenErrorType.INVALID_DOMAIN,
                "loginDeviceType", TokenErrorType.INVALID_LOGIN_DEVICE_TYPE);
        blanks.forEach((field, error) -> {
            Map<String, Object> body = validateBody(me);
            // loginDeviceType is an enum, so it is nulled rather than blanked. The other fields
            // get a single space, which must count as blank. Each refused body must still name
            // this party as targetShortDid.
            body.put(field, field.equals("loginDeviceType") ? null : " ");
            ResponseEntity<Map> response = validate(good, body);
            assertRefused(error.getMessageForAccessToken(), response);
            assertEquals(myDid(), response.getBody().get("targetShortDid"));
        });
        // The service is called directly with a single-space access token and no Authorization
        // header, and the blank-token message is expected.
        DonTokenValidateRequest blankToken = new DonTokenValidateRequest();
        blankToken.setRid("rid:example:a");
        blankToken.setShortDid(me);
        blankToken.setTargetRid("rid:example:demo");
        blankToken.setTargetShortDid(myDid());
        blankToken.setTargetDomain(DOMAIN);
        blankToken.setLoginDeviceType(LoginDeviceType.APP);
        blankToken.setAccessToken(" ");
        assertEquals(TokenErrorType.INVALID_ACCESS_TOKEN.getMessageForAccessToken(),
                accessTokenService.validateAccessToken(blankToken).getErrorMsg());

        Map<String, Object> body = validateBody(me);
        // The signature segment after the last dot is replaced with AAAA, so the header and claims
        // stay intact but verification fails.
        assertRefused(TokenErrorType.INCORRECT_ACCESS_TOKEN.getMessageForAccessToken(),
                validate(good.substring(0, good.lastIndexOf('.') + 1) + "AAAA", body));
        // Each of these tokens changes exactly one claim against the same body: another subject,
        // another audience, another domain, or an exp a minute in the past.
        assertRefused(TokenErrorType.INCONSISTENT_SUBJECT.getMessageForAccessToken(),
                validate(accessToken(freshDid(), myDid(), DOMAIN, 600), body));
        assertRefused(TokenErrorType.INCONSISTENT_AUDIENCE.getMessageForAccessToken(),
                validate(accessToken(me, freshDid(), DOMAIN, 600), body));
        assertRefused(TokenErrorType.INCONSISTENT_DOMAIN.getMessageForAccessToken(),
                validate(accessToken(me, myDid(), "other.com", 600), body));
        assertRefused(TokenErrorType.EXPIRED_ACCESS_TOKEN.getMessageForAccessToken(),
                validate(accessToken(me, myDid(), DOMAIN, -60), body));

        // The first good validation opens a session for this DID. Repeating it with the same token
        // must be refused as DUPLICATED_DID, with its plain message rather than the access-token
        // form.
        assertEquals(true, validate(good, body).getBody().get("valid"));
        assertRefused(TokenErrorType.DUPLICATED_DID.getMessage(), validate(good, body));
    }
}
