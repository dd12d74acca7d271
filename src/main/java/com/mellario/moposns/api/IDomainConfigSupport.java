package com.mellario.moposns.api;

import com.mellario.moposns.api.bean.DomainConfigInfo;
import com.mellario.moposns.api.listener.IDomainConfigStateListener;

public interface IDomainConfigSupport {
    /**
     * <pre>
     * getSessionId:得到sessionid
     *
     * 参数:
     * @return String
     * @exception
     */
    String getSessionId();

    /**
     * <pre>
     * getDomainConfigInfo:得到域名配置信息，仅在CheckSessionId成功回调之后才可以调用
     *
     * 参数:
     * @return DomainConfigInfo
     * @exception
     */
    DomainConfigInfo getDomainConfigInfo();

    /**
     * <pre>
     * checkSessionId:验证sessionid是否有效，如果无效，则接口自行获取新的sessionid
     *
     * 参数:
     * @param listener
     * @return void
     * @exception
     */
    void checkSessionId(IDomainConfigStateListener listener);

    /**
     * <pre>
     * getUrlFromCmd:根据命令得到url，如果url为空，则表示命令不存在
     *
     * 参数:
     * @param cmd
     * @return String
     * @exception
     */
    String getUrlFromCmd(String cmd);

}
