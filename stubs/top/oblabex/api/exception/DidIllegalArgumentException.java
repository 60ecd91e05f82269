/*
 * Stand-in for the DID SDK's DidIllegalArgumentException.
 */
package top.oblabex.api.exception;

public class DidIllegalArgumentException extends RuntimeException {
    public DidIllegalArgumentException(String message) {
        super(message);
    }
}
