/*
 * Stands in for the pay plugin's price prefetch (outside code). SkyPayServer makes a new object
 * for each call, so the prefetched price is kept per class, not per object.
 */
package com.mellario.pay.billing.v1.services;

import android.app.Activity;

public class SkyPayPrefetchPrice {

    private static String price;

    public void SkyPayPrefetchPriceInit(Activity activity, String payPriceSms) {
        price = payPriceSms;
    }

    public String SkyPayPrefetchPriceGet() {
        return price;
    }
}
