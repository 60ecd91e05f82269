/*
 * Stand-in for the DID SDK's DidCard: the RID and DID identities of a wallet.
 */
package top.oblabex.api.model;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public class DidCard {
    private final RidIdentity ridIdentity;
    private final DidIdentity didIdentity;
}
