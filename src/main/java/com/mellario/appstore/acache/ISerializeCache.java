package com.mellario.appstore.acache;

/**
 * 可序列化缓存
 */
public interface ISerializeCache {

    /**
     * 从文件中反序列化缓存映射关系
     * 
     * @param filepath 所要读取的文件路径
     * @return 反序列化是否成功，true成功，false失败
     */
    boolean deserializationCache(String filepath);

    /**
     * 将映射关系序列化到指定文件
     * 
     * @param filepath 所要保存的文件路径
     */
    void serializationCache(String filepath);

}
