/*
 * Stand-in for the DID SDK's DidInvalidValueException.
 */
package top.oblabex.api.exception;

public class DidInvalidValueException extends RuntimeException {
    public DidInvalidValueException(String message) {
        super(message);
    }
}
