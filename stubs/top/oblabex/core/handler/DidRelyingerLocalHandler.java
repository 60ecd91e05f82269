/*
 * Stand-in for the DID SDK's DidRelyingerLocalHandler, the base class of local relying-party
 * features. Nothing on it is called here, so it is empty.
 */
package top.oblabex.core.handler;

public class DidRelyingerLocalHandler {
}
