/*
 * A singleton EncContextFactory; each EncContext it makes keeps only the object, and the type and
 * description are dropped.
 */
package com.mellario.commons.codec.transport.factory;

import com.mellario.commons.codec.bean.bytebean.core.ByteFieldDesc;
import com.mellario.commons.codec.bean.bytebean.core.EncContext;
import com.mellario.commons.codec.bean.bytebean.core.EncContextFactory;

/**
 * 接入协议的编码上下文工厂.
 */
public final class AccessEncContextFactory implements EncContextFactory {
    private static final AccessEncContextFactory INSTANCE = new AccessEncContextFactory();

    /**
     * The private constructor makes getInstance the only way to obtain this factory.
     */
    private AccessEncContextFactory() {
    }

    public static AccessEncContextFactory getInstance() {
        return INSTANCE;
    }

    @Override
    public EncContext createEncContext(Object encObject, Class<?> type, ByteFieldDesc desc) {
        return new EncContext(encObject);
    }
}
