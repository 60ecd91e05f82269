/*
 * Stand-in for the DID SDK's DidIdentity: a DID whose short form is did:example:<32 hex digits>.
 */
package top.oblabex.api.model;

import java.util.regex.Pattern;

public class DidIdentity {
    public static final Pattern SHORT_DID = Pattern.compile("did:example:[0-9a-f]{32}");

    private final String id;

    public DidIdentity(String id) {
        this.id = id;
    }

    public String toShortDidString() {
        return "did:example:" + id;
    }

    @Override
    public String toString() {
        return toShortDidString();
    }
}
