package com.mellario.payment.android.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;

import com.mellario.pay.ByteCodec;
import com.mellario.pay.app.PayApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DataProcessTest {

    @Test
    public void encryptedTextDecryptsBackAfterPayStartUp() throws Exception {
        new PayApplication().applicationOnCreat(RuntimeEnvironment.getApplication());
        String text = "订单 orderId=42&price=100";

        String sealed = DataProcess.encryptText(text);

        assertNotNull(sealed);
        // Without the native cipher in between, the text would only be Base64 twice over.
        String base64 = ByteCodec.encode(text.getBytes("utf-8"));
        assertNotEquals(ByteCodec.encode(base64.getBytes("utf-8")), sealed);
        assertEquals(text, DataProcess.decryptText(sealed));
    }
}
