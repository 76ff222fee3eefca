package com.tallatix.xiangcunread.wxapi;

import static com.tallatix.android.host.AccountHost.lastToast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.tallatix.android.common.application.ApplicationData;
import com.tallatix.android.common.application.WeChatPayManager;
import com.tencent.mm.opensdk.modelpay.PayResp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** WeChat's answer to a payment reaches the waiting callback: the order on success, the extra otherwise. */
@RunWith(RobolectricTestRunner.class)
public class WXPayEntryActivityTest {

    private static List<Object> pay(int errCode) {
        List<Object> answers = new ArrayList<>();
        WeChatPayManager pay = ApplicationData.instance.getPayInfo();
        pay.setCallback(answers::add);
        pay.getPayHandler().setOrderValue("order-7");
        pay.getPayHandler().setPayExtra("extra-7");
        WXPayEntryActivity entry = Robolectric.buildActivity(WXPayEntryActivity.class).setup().get();
        PayResp resp = new PayResp();
        resp.errCode = errCode;
        entry.onResp(resp);
        assertTrue(entry.isFinishing());
        assertNull(pay.getCallBack());
        return answers;
    }

    @Test
    public void paidHandsOnTheOrderCancelledTheExtra() {
        assertEquals("[order-7]", pay(0).toString());
        assertEquals("[extra-7]", pay(-2).toString());
        assertEquals("支付已取消", lastToast());
    }
}
