package com.mellario.moposns.activitymanager.datapoint;

import android.util.Log;

import com.alibaba.fastjson.JSONObject;
import com.mellario.moposns.activitymanager.datapoint.base.BasePoint;

/**
 * 客户端操作数据点
 *
 */
public class ClientOperationPoint extends BasePoint {

    private long actionType;
    private long actionStyle;
    private String errorReason;

    public long getActionStyle() {
        return actionStyle;
    }

    public long getActionType() {
        return actionType;
    }

    public String getErrorReason() {
        return errorReason;
    }

    @Override
    public JSONObject getJsonObj() {
        JSONObject jsonObject = super.getJsonObj();
        jsonObject.put("ACTION_TYPE", getActionType());
        jsonObject.put("ACTION_STYLE", getActionStyle());
        putStringValue(jsonObject, "ERROR_DESC", getErrorReason());
        jsonObject.put("@LogCategory", "sns.client.action");
        Log.i("DEBUG", "client.action:" + jsonObject.toString());
        return jsonObject;
    }

    /**
     * <pre>
     * 参数设置 结构体
     *
     * 参数:
     * 所属字段: actionStyle
     * @param actionStyle
     * @return ClientOperationPoint
     * 返回对象本身
     * @exception
     */
    public ClientOperationPoint setActionStyle(long actionStyle) {
        this.actionStyle = actionStyle;
        return this;
    }

    /**
     * <pre>
     * 参数设置 结构体
     *
     * 参数:
     * 所属字段: actionType
     * @param actionType
     * @return ClientOperationPoint
     * 返回对象本身
     * @exception
     */
    public ClientOperationPoint setActionType(long actionType) {
        this.actionType = actionType;
        return this;
    }

    /**
     * <pre>
     * 参数设置 结构体
     *
     * 参数:
     * 所属字段: errorReason
     * @param errorReason
     * @return ClientOperationPoint
     * 返回对象本身
     * @exception
     */
    public ClientOperationPoint setErrorReason(String errorReason) {
        this.errorReason = errorReason;
        return this;
    }

}
