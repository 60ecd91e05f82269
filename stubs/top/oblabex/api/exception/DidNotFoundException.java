/*
 * Stand-in for the DID SDK's DidNotFoundException.
 */
package top.oblabex.api.exception;

public class DidNotFoundException extends RuntimeException {
    public DidNotFoundException(String message) {
        super(message);
    }
}
