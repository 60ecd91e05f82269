/*
 * Stand-in for the DID SDK's TokenErrorType: why an access or session token was refused.
 */
package top.oblabex.api.enums;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public enum TokenErrorType {
    INVALID_SUBJECT("Null or empty subject RID or short DID"),
    INVALID_AUDIENCE("Null or empty target RID or target short DID"),
    INVALID_DOMAIN("Null or empty target domain"),
    INVALID_ACCESS_TOKEN("Null or empty access token"),
    INVALID_LOGIN_DEVICE_TYPE("Null login device type"),
    INCORRECT_ACCESS_TOKEN("Bad signature or format of the access token"),
    INCONSISTENT_SUBJECT("Subject in the token differs from the request's short DID"),
    INCONSISTENT_AUDIENCE("Audience in the token differs from the request's target short DID"),
    INCONSISTENT_DOMAIN("Domain in the token differs from the request's target domain"),
    EXPIRED_ACCESS_TOKEN("Expired access token"),
    INVALID_AUTHORIZATION_HEADER("Missing or non-Bearer Authorization header"),
    DUPLICATED_DID("A session token already exists for the DID"),
    INVALID_SHORT_SESSION_TOKEN("Bad signature or format of the short session token"),
    EXPIRED_SHORT_SESSION_TOKEN("Expired short session token"),
    INVALID_SESSION_TOKEN("No complete session token stored for the short session token"),
    EXPIRED_SESSION_TOKEN("Expired complete session token");

    private final String message;

    public String getCode() {
        return name();
    }

    public String getMessageForAccessToken() {
        return "Access token refused: " + message;
    }
}
