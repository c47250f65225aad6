// Stand-in for the simcpuxlib WeChat payment facade: WeChat is not installed here, so payment is
// reported unsupported and pay() sends nothing (the order stays unpaid). Only a test may report
// support, with setPaymentSupportedForTesting.
package net.sourceforge.simcpuxlib;

import android.app.Activity;
import android.util.Log;

public class WechatPaymentFacade {

    private static boolean sPaymentSupported = false;

    /** The trade to pay; totalFee in cents. */
    public static class WechatTradeInfo {
        public final String body;
        public final String detail;
        public final String outTradeNo;
        public final int totalFee;

        public WechatTradeInfo(String body, String detail, String outTradeNo, int totalFee) {
            this.body = body;
            this.detail = detail;
            this.outTradeNo = outTradeNo;
            this.totalFee = totalFee;
        }
    }

    private final Activity mActivity;

    public WechatPaymentFacade(Activity activity) {
        mActivity = activity;
    }

    public boolean isPaymentSupported() {
        return sPaymentSupported;
    }

    public void pay(WechatTradeInfo trade) {
        Log.w("WechatPaymentFacade", "WeChat pay unavailable; order " + trade.outTradeNo + " not paid");
    }

    /** For tests only. */
    public static void setPaymentSupportedForTesting(boolean supported) {
        sPaymentSupported = supported;
    }
}
