package com.mellario.moposns.api;

public interface IEmulator {
    /**
     * 
     * stopEmulator:停止模拟器运行
     * 
     * 参数:
     */
    void stopEmulator();

    /**
     * 
     * getScreenSize:得到屏幕的大小
     * 
     * 参数: @return
     */
    String getScreenSize();

    /**
     * 
     * getEmulatorWorkPath:模拟器的目录
     * 
     * 参数: @return
     */
    String getEmulatorWorkPath();

    /**
     * 
     * closeEmulatorActivity:模拟器的进程退出
     * 
     * 参数:
     */
    void closeEmulatorActivity();

    /**
     * <pre>
     * showEmuPreferenceActivity:显示模拟器设置窗口
     * 
     * 参数: @return void
     *     @exception
     */
    void showEmuPreferenceActivity();

    /**
     * <pre>
     * setCanRefreshScreen:设置是否可以刷新屏幕
     * 
     * 参数: @param nCanRefresh
     * @return void
     * @exception
     */
    void setCanRefreshScreen(boolean nCanRefresh);
    
    /**
     * <pre>
     * getEmulatorSDPath:得到模拟器中的sd路径
     * 
     * 参数: @return
     */
    String getEmulatorSDPath();
}
