/*
 * A singleton DecContextFactory; each call makes a new DecContext holding the four arguments as
 * given.
 */
package com.mellario.commons.codec.transport.factory;

import com.mellario.commons.codec.bean.bytebean.core.ByteFieldDesc;
import com.mellario.commons.codec.bean.bytebean.core.DecContext;
import com.mellario.commons.codec.bean.bytebean.core.DecContextFactory;

/**
 * 接入协议的解码上下文工厂.
 */
public final class AccessDecContextFactory implements DecContextFactory {
    private static final AccessDecContextFactory INSTANCE = new AccessDecContextFactory();

    /**
     * The private constructor makes getInstance the only way to obtain this factory.
     */
    private AccessDecContextFactory() {
    }

    public static AccessDecContextFactory getInstance() {
        return INSTANCE;
    }

    @Override
    public DecContext createDecContext(byte[] decBytes, Class<?> type, Object owner,
            ByteFieldDesc desc) {
        return new DecContext(decBytes, type, owner, desc);
    }
}
