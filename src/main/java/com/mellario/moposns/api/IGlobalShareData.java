package com.mellario.moposns.api;

/**
 * 1. 主要完成所有对象的List Map的缓存
 * 2. 并通过从内存，直接到内存卡的动作，来实现缓存
 * 3. 实时发现有SDCARD变化，进行合适的缓存
 */

public interface IGlobalShareData {

    /**
     * <pre>
     * 存主要的内存为了应用内部的共享data取入口
     * 
     * 参数: @param key
     * @return T
     * @exception
     */
    <T> T getValueFromMemeory(String key);

    /**
     * <pre>
     * 存本地的变量到内存
     * 
     * 参数: @param key
     * 参数: @param value
     * @return boolean
     * @exception
     */
    <T> boolean putValue(String key, T value);

    /**
     * <pre>
     * 从缓存得到数据
     * 
     * 参数: @param key
     * @return T
     * @exception
     */
    <T> T getValueFromCache(String key);

    /**
     * <pre>
     * 存放数据到SD Card,使得可以在模拟器端访问
     * 
     * 参数: @param key
     * 参数: @param value
     * @return boolean
     * @exception
     */
    <T> boolean putValueToCard(String key, T value);

    /**
     * <pre>
     * 存放数据到提供给base层系统的配置的文件夹.使app可以通过对文件夹的挂接来访问数据
     * 如果SD卡不存在,存放到静态的内存中.
     * 
     * 参数: @param key
     * 参数: @param value
     * @return boolean
     * @exception
     */
    <T> boolean putValueToAppFolder(String key, T value);

    /**
     * <pre>
     * 清除所有的TCard的缓存
     * 
     * @return void
     * @exception
     */
    <T> void clearTCardCache();

    /**
     * <pre>
     * 清除所有的应用程序缓存
     * 
     * @return void
     * @exception
     */
    <T> void clearAppFolderCache();

    /**
     * <pre>
     * remove:多了就需要清除Remove
     * 
     * 参数: @param key
     * @return void
     * @exception
     */
    <T> void remove(String key);

}
