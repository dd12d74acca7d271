/*
 * Builds client-operation data points and passes their JSON form to the injected IDataPointSupport
 * sink. Each add call creates a new ClientOperationPoint and fills its base fields: the access
 * path, the current user id read from shared in-memory data, and a timestamp taken at that moment.
 * It then sets the action fields and appends the resulting JSON object. The two collaborators are
 * fixed at construction, and no other state is kept between calls.
 */
package com.mellario.moposns.activitymanager.datapoint.manager;

import android.util.Log;

import com.mellario.moposns.activitymanager.datapoint.ClientOperationPoint;
import com.mellario.moposns.activitymanager.datapoint.base.BasePoint;
import com.mellario.moposns.api.IDataPointSupport;
import com.mellario.moposns.api.IGlobalKeyDefine;
import com.mellario.moposns.api.IGlobalShareData;
import com.mellario.moposns.api.bean.AccountLoginInfo;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DataPointManager {
    private final IDataPointSupport _dataPointSupport;
    private final IGlobalShareData _shareData;

    public DataPointManager(IDataPointSupport dataPointSupport, IGlobalShareData shareData) {
        _dataPointSupport = dataPointSupport;
        _shareData = shareData;
    }

    /**
     * A new formatter is built on each call, so no SimpleDateFormat instance is shared between
     * threads. The output is local time to the second, in year-month-day hour:minute:second order.
     */
    private String getCurrentDataTimeString() {
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");// 设置日期格式

        return df.format(new Date());
    }

    private String getSkyIdStr() {
        // If no login info is stored under the current-account key, the user id becomes an empty
        // string rather than null.
        AccountLoginInfo accountLoginInfo = _shareData.getValueFromMemeory(IGlobalKeyDefine.KEY_REGLOGIN_CURRENTACCOUNTLOGININFO);
        if (accountLoginInfo != null) {
            return Long.toString(accountLoginInfo.getSkyId());
        } else {
            return "";
        }
    }

    /**
     * A null point is ignored. The chain works because each BasePoint setter returns the same
     * object.
     */
    private void setBasePointData(BasePoint basePoint, String accessPath, String skyId) {
        if (basePoint != null) {
            basePoint.setAccessPath(accessPath).setSkyIdStr(skyId).setAccessTime(getCurrentDataTimeString());
        }
    }

    /**
     * <pre>
     * testClienOperationPoint:测试操作点击记录
     *
     * 参数:
     * @return void
     * @exception
     */
    private void testClienOperationPoint() {
        // These are fixed sample points that share one path and one text. The style and type pairs
        // are (1,1), (2,2), (3,3) and (1,4).
        addClientOperationPoint(1, 1, "success", "hall/toolbar");
        addClientOperationPoint(2, 2, "success", "hall/toolbar");
        addClientOperationPoint(3, 3, "success", "hall/toolbar");
        addClientOperationPoint(1, 4, "success", "hall/toolbar");
    }

    /**
     * <pre>
     * addClientOperationPoint:添加客户端操作数据点
     *
     * 参数:
     * @param actionStyle
     * @param actionType
     * @param operation
     * @param accessPath
     * @return void
     * @exception
     */
    public void addClientOperationPoint(int actionStyle, int actionType, String operation, String accessPath) {
        ClientOperationPoint clientOperationPoint = new ClientOperationPoint();
        // The base fields are set first, in a separate step, because the BasePoint setters return
        // BasePoint, which has no action setters to chain on.
        setBasePointData(clientOperationPoint, accessPath, getSkyIdStr());
        // The operation text is stored as the error reason, so it is sent under ERROR_DESC. The
        // int arguments widen to long.
        clientOperationPoint.setActionStyle(actionStyle).setActionType(actionType).setErrorReason(operation);

        Log.i("DEBUG", "addClientOperationPoint");
        _dataPointSupport.append(clientOperationPoint.getJsonObj());
    }

    /**
     * <pre>
     * commitTestDataPoint:提交测试数据点
     *
     * 参数:
     * @return void
     * @exception
     */
    public void commitTestDataPoint() {
        Log.i("DEBUG", "mrpmangaer commitTestDataPoint start");
        testClienOperationPoint();
        Log.i("DEBUG", "mrpmangaer commitTestDataPoint end");
    }

}
