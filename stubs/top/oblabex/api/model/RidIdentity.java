/*
 * Stand-in for the DID SDK's RidIdentity: a relying party's RID, rid:example:<identifier>.
 */
package top.oblabex.api.model;

public class RidIdentity {
    private final String identifier;

    public RidIdentity(String identifier) {
        this.identifier = identifier;
    }

    @Override
    public String toString() {
        return "rid:example:" + identifier;
    }
}
