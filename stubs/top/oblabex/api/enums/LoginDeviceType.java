/*
 * Stand-in for the DID SDK's LoginDeviceType: the kind of device a session is opened from.
 */
package top.oblabex.api.enums;

public enum LoginDeviceType {
    WEB,
    APP
}
