/*
 * Unchecked exception that reports TLV encoding and decoding failures, so codec methods need no
 * throws clauses. Each constructor passes its message and cause straight up.
 */
package com.mellario.commons.codec.bean;

public class TLVException extends RuntimeException {

    public TLVException() {
    }

    public TLVException(String message) {
        super(message);
    }

    public TLVException(String message, Throwable throwable) {
        super(message, throwable);
    }

    public TLVException(Throwable throwable) {
        super(throwable);
    }

    /** @serial */
    private static final long serialVersionUID = 3257284738459775545L;

}
