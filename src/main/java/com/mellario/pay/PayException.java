/*
 * Failure of a pay SDK step such as downloading or checking the pay plugin. The code tells the
 * step that failed (3 no data, 4 write error, 5 missing file, 6 wrong length, 7 wrong md5, 139999
 * unknown) and the message is the text shown to the user.
 */
package com.mellario.pay;

public class PayException extends Exception {

    private final int errorCode;

    public PayException(int errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
