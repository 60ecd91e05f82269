/*
 * Stand-in for the DID SDK's DidTokenException: a refused token with the reason's type.
 */
package top.oblabex.api.exception;

import lombok.Getter;

import top.oblabex.api.enums.TokenErrorType;

@Getter
public class DidTokenException extends RuntimeException {
    private final TokenErrorType errorType;

    public DidTokenException(String message, TokenErrorType errorType) {
        super(message);
        this.errorType = errorType;
    }
}
