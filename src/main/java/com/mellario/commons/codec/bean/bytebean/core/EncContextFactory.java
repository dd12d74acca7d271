/*
 * Builds the EncContext for an object, given its type and field description.
 */
package com.mellario.commons.codec.bean.bytebean.core;

public interface EncContextFactory {
    EncContext createEncContext(Object encObject, Class<?> type, ByteFieldDesc desc);
}
