/*
 * Stand-in for the DID SDK's HttpTokenType: the schemes of an HTTP Authorization header.
 */
package top.oblabex.api.enums;

public enum HttpTokenType {
    BEARER;

    /**
     * @return the token of a "Bearer &lt;token&gt;" header, or null for a missing, blank or other header
     */
    public static String extractToken(String authorization) {
        String prefix = "Bearer ";
        if (authorization == null || !authorization.regionMatches(true, 0, prefix, 0, prefix.length())) {
            return null;
        }
        String token = authorization.substring(prefix.length()).trim();
        return token.isEmpty() ? null : token;
    }
}
