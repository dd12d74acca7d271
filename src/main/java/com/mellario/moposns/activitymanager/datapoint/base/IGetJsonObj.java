package com.mellario.moposns.activitymanager.datapoint.base;

import com.alibaba.fastjson.JSONObject;

public interface IGetJsonObj {
    /**
     * <pre>
     * getJsonObj:得到JSONObject
     *
     * 参数:
     * @return JSONObject
     * @exception
     */
    JSONObject getJsonObj();
}
