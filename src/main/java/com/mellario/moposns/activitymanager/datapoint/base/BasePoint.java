package com.mellario.moposns.activitymanager.datapoint.base;

import com.alibaba.fastjson.JSONObject;

public class BasePoint implements IGetJsonObj {
    private String skyIdStr;
    private String accessPath;
    private String accessTime;

    public String getAccessPath() {
        return accessPath;
    }

    public String getAccessTime() {
        return accessTime;
    }

    public String getSkyIdStr() {
        return skyIdStr;
    }

    /**
     * <pre>
     * putStringValue:放入字符串，值为null时放入空字符串
     *
     * 参数:
     * @param obj
     * @param tag
     * @param value
     * @return void
     * @exception
     */
    public void putStringValue(JSONObject obj, String tag, String value) {
        if (obj != null && tag != null) {
            if (value == null) {
                obj.put(tag, "");
            } else {
                obj.put(tag, value);
            }
        }
    }

    @Override
    public JSONObject getJsonObj() {
        JSONObject object = new JSONObject();
        putStringValue(object, "ACCESS_PATH", getAccessPath());
        object.put("ACCESS_TIME", getAccessTime());
        putStringValue(object, "USER_ID", getSkyIdStr());
        return object;
    }

    /**
     * <pre>
     * 参数设置
     *
     * 参数:
     * 所属字段: accessPath
     * @param accessPath
     * @return BasePoint
     * 返回对象本身
     * @exception
     */
    public BasePoint setAccessPath(String accessPath) {
        this.accessPath = accessPath;
        return this;
    }

    /**
     * <pre>
     * 设置参数
     *
     * 参数:
     * 所属字段: accessTime
     * @param accessTime
     * @return BasePoint
     * 返回对象本身
     * @exception
     */
    public BasePoint setAccessTime(String accessTime) {
        this.accessTime = accessTime;
        return this;
    }

    /**
     * <pre>
     * 参数设置
     *
     * 参数:
     * 所属字段: skyIdStr
     * @param skyIdStr
     * @return BasePoint
     * 返回对象本身
     * @exception
     */
    public BasePoint setSkyIdStr(String skyIdStr) {
        this.skyIdStr = skyIdStr;
        return this;
    }
}
