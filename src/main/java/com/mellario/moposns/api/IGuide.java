package com.mellario.moposns.api;

public interface IGuide {
    /**
     * <pre>
     * launchGuideUI:启动新手UI
     * 
     * @return void
     * @exception
     */
    void launchGuideUI();

    /**
     * <pre>
     * isNeedShowGuide:检查是否需要显示新手向导
     * 
     * 参数: @return boolean
     * @exception
     */
    boolean isNeedShowGuide();
}
