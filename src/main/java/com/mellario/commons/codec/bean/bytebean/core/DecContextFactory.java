/*
 * Builds a DecContext from the bytes, target type, owner and field description.
 */
package com.mellario.commons.codec.bean.bytebean.core;

public interface DecContextFactory {
    DecContext createDecContext(byte[] decBytes, Class<?> type, Object owner, ByteFieldDesc desc);
}
