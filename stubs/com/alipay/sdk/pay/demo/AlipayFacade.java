// Stand-in for the Alipay demo facade (com.alipay.sdk.pay.demo): there is no Alipay here, so a
// payment is never made. pay() reports, on the main thread, a result whose status is "6001" (the
// user cancelled). Only a test may choose another reply, with setPayResultForTesting.
package com.alipay.sdk.pay.demo;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

public class AlipayFacade {

    /** Message.what of a pay result; Message.obj is the raw result string, read with Result. */
    public static final int SDK_PAY_FLAG = 1;

    static final String RESULT_CANCELLED = "resultStatus={6001};memo={用户取消};result={}";

    private static String sPayResult = RESULT_CANCELLED;

    public interface ResultListener {
        void onPayResult(Message msg);
    }

    /** The trade to pay; totalFee in yuan, e.g. "19.99". */
    public static class TradeInfo {
        public final String subject;
        public final String body;
        public final String outTradeNo;
        public final String totalFee;

        public TradeInfo(String subject, String body, String outTradeNo, String totalFee) {
            this.subject = subject;
            this.body = body;
            this.outTradeNo = outTradeNo;
            this.totalFee = totalFee;
        }
    }

    private final Activity mActivity;
    private ResultListener mListener;

    public AlipayFacade(Activity activity) {
        mActivity = activity;
    }

    public void setResultListener(ResultListener listener) {
        mListener = listener;
    }

    public void pay(TradeInfo trade) {
        final Message msg = Message.obtain();
        msg.what = SDK_PAY_FLAG;
        msg.obj = sPayResult;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (mListener != null) {
                    mListener.onPayResult(msg);
                }
            }
        });
    }

    /** For tests only: the raw result string that pay() reports; null restores "cancelled". */
    public static void setPayResultForTesting(String rawResult) {
        sPayResult = rawResult != null ? rawResult : RESULT_CANCELLED;
    }
}
