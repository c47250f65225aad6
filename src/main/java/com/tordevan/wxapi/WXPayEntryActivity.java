/*
 * Receives WeChat payment results: onCreate and onNewIntent hand the delivering intent to
 * IWXAPI.handleIntent, which calls back onReq or onResp on this activity. onResp shows a debug
 * toast, and for pay responses notifies the server on success and opens the payment success
 * screen, or on cancel or error shows a message and opens the orders list. Each outcome sets the
 * next fragment on FragmentSwitcher just before starting ModuleActivity. Responses of other types
 * only get the debug toast.
 */
package com.tordevan.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.tordevan.OrderFillingFragment;
import com.tordevan.OrdersListFragment;
import com.tordevan.PaymentSuccessFragment;
import com.tordevan.R;
import com.tordevan.base.Debuger;
import com.tordevan.base.ui.BaseFragment;
import com.tordevan.base.ui.FragmentSwitcher;
import com.tordevan.base.ui.InformationBox;
import com.tordevan.base.ui.ModuleActivity;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {
	
	private static final String TAG = "MicroMsg.SDKSample.WXPayEntryActivity";
	
    private IWXAPI mWechatApi;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.order_filling_wechat_pay_interlude);

        mWechatApi = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID");
        mWechatApi.handleIntent(getIntent(), this);
    }

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Replacing the stored intent makes later getIntent calls return this one rather than the
		// launching intent.
		setIntent(intent);
        mWechatApi.handleIntent(intent, this);
	}

	@Override
	public void onReq(BaseReq req) {
	}

	@Override
	public void onResp(BaseResp resp) {
        String finishMsg = ">>>>>>>>> onPayFinish, errCode = " + resp.errCode;
        Debuger.Toast(this, finishMsg);
    	
		// 5 is the WeChat pay response type
		if (resp.getType() == 5) {
			// errCode 0 is success.
			if (0 == resp.errCode) {
				
				// The server is told of the payment before the success screen is opened.
				OrderFillingFragment.PostJsonNoticeServer();
				
				BaseFragment fragment = new PaymentSuccessFragment();
				Intent startIntent = new Intent(this, ModuleActivity.class);
				// Clears any activities above an existing ModuleActivity in the task, so the flow
				// returns to it instead of stacking another copy.
				startIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				FragmentSwitcher.getInstance().setNextFragment(fragment);
				this.startActivity(startIntent);
				
			} else if (-2 == resp.errCode) {
				// errCode -2 is shown with the cancellation message; any other non-zero code falls
				// to the error branch.
				finishMsg = this.getString(R.string.order_confirmation_payment_cancel);
				InformationBox.getInstance().Toast(this, finishMsg);
				
		        Intent startIntent = new Intent(this, ModuleActivity.class);
		        startIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		        FragmentSwitcher.getInstance().setNextFragment(new OrdersListFragment());
		        this.startActivity(startIntent);
			} else {
				finishMsg = this.getString(R.string.order_confirmation_payment_error);
				InformationBox.getInstance().Toast(this, finishMsg);
				
		        Intent startIntent = new Intent(this, ModuleActivity.class);
		        startIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		        FragmentSwitcher.getInstance().setNextFragment(new OrdersListFragment());
		        this.startActivity(startIntent);
			}
		}
	}
}
