package com.tallatix.android.view.browser;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The pop-up browser loads web and file pages itself and hands other schemes to the system. */
@RunWith(RobolectricTestRunner.class)
public class UrlUtilTest {
    @Test
    public void webPagesStayInTheBrowserOtherSchemesLeaveIt() {
        assertTrue(UrlUtil.isSafeUrl("HTTPS://m.example.com/book/1"));
        assertTrue(UrlUtil.isSafeUrl("file:///android_asset/help.html"));
        assertTrue(UrlUtil.isSafeUrl("book/1.html"));
        assertFalse(UrlUtil.isSafeUrl("tel:10086"));
        assertFalse(UrlUtil.isSafeUrl("weixin://dl/business"));
        assertFalse(UrlUtil.isSafeUrl(""));
    }
}
