/*
 * Tagged logger of the pay SDK. Each class keeps one in a static field, made by whichever of the
 * three factories its author used; all three give the same kind of logger for the tag.
 */
package com.mellario.pay;

public class Logger {

    private final String tag;

    private Logger(String tag) {
        this.tag = tag;
    }

    public static Logger getLogger(String tag) {
        return new Logger(tag);
    }

    public static Logger forTag(String tag) {
        return new Logger(tag);
    }

    public static Logger create(String tag) {
        return new Logger(tag);
    }
}
