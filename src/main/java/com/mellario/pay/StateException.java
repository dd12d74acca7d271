/*
 * Thrown when the device state the pay SDK asks for (such as the network) can't be read.
 */
package com.mellario.pay;

public class StateException extends Exception {

    public StateException(String message) {
        super(message);
    }
}
