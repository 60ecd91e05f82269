/*
 * Stand-in for the DID SDK's ServiceType: the kinds of service a DID document lists.
 */
package top.oblabex.api.enums;

public enum ServiceType {
    AUTH_VALIDATE_TOKEN,
    AUTH_TRUSTED_CERTIFIER
}
