package com.mellario.moposns.api;

public interface IPioSupport {
    /**
     * <pre>
     * getEncryptedBytesA:根据名称解密出 bytes[]
     *
     * 参数:
     * @param bytes
     * @return byte[]
     * @exception
     */
    byte[] getEncryptedBytesA(byte[] bytes);

    /**
     * <pre>
     * getEncryptedBytesE:根据名称和密码加密出bytes[]
     *
     * 参数:
     * @param key
     * @param bytes
     * @return byte[]
     * @exception
     */
    byte[] getEncryptedBytesE(byte[] key, byte[] bytes);
}
