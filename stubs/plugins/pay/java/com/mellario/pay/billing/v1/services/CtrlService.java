/*
 * Stands in for the pay plugin's payment service (outside code) that SkyPayActivity runs. It reads
 * the order string (signature, then the query string of SkyPaySignerInfo), refuses an order that
 * lacks a needed field with ERROR_CODE_CTRL_SERVICE_ORDER_INFO_LACK_PARAM, else charges it through
 * the OrderBook, which answers not paid, and posts the result to the handler under the keys of
 * SkyPayServer.
 */
package com.mellario.pay.billing.v1.services;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.mellario.pay.ParamConverter;
import com.mellario.pay.billing.v1.common.util.OrderBook;
import com.mellario.pay.sdk.SkyPayServer;

import java.util.Map;

public class CtrlService {

    public void startPay(Activity activity, Handler handler, String orderInfo) {
        Map<String, String> order = ParamConverter.parseQuery(orderInfo);
        Bundle data = new Bundle();
        if (order == null || order.get("merchantId") == null || order.get("orderId") == null
                || order.get("price") == null) {
            data.putInt(SkyPayServer.PARAM_NAME_MSG_CODE, SkyPayServer.MSG_CODE_ERROR);
            data.putInt(SkyPayServer.PARAM_NAME_ERROR_CODE,
                    SkyPayServer.ERROR_CODE_CTRL_SERVICE_ORDER_INFO_LACK_PARAM);
        } else {
            boolean paid = OrderBook.charge(activity, order.get("orderId"));
            data.putInt(SkyPayServer.PARAM_NAME_MSG_CODE, SkyPayServer.MSG_CODE_PAY_RESULT);
            data.putString(SkyPayServer.PARAM_NAME_PAY_PRICE, order.get("price"));
            data.putInt(SkyPayServer.PARAM_NAME_PAY_STATUS, paid ? SkyPayServer.PAY_STATUS_SMS_SYN_FINISH
                    : SkyPayServer.PAY_STATUS_SMS_SYN_FAILED);
            data.putInt(SkyPayServer.PARAM_NAME_3RDPAY_STATUS, paid
                    ? SkyPayServer.THIRD_PAY_STATUS_PAY_SUCCESS : SkyPayServer.THIRD_PAY_STATUS_PAY_FAILED);
        }
        Message msg = handler.obtainMessage();
        msg.setData(data);
        handler.sendMessage(msg);
    }
}
