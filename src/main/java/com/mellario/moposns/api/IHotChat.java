package com.mellario.moposns.api;

import android.content.Context;

public interface IHotChat {
    /**
     * <pre>
     * launchHotChatUI:启动HotChatUI
     * 
     * 参数:
     * @param context
     * @return void
     * @exception
     */
    void launchHotChatUI(Context context);
}
