/*
 * Finishes password recovery in the dialog login flow, reusing the register confirmation screen
 * with its own layout. Getting a code posts the number to retakePwd/mobile/verifyCode. On commit,
 * the new password and the code are validated locally, then the code is sent to retakePwd/check.
 * Only if that succeeds is the new password posted to retakePwd/update. A successful update clears
 * the stored login info, sets the login mode to user login, logs in again with the number and new
 * password, and closes the hosting and dialog login activities.
 */
package com.tordevan;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.android.volley.Response;
import com.tordevan.base.ActivityManager;
import com.tordevan.base.Debuger;
import com.tordevan.base.GlobalInfo;
import com.tordevan.base.network.BaseCommDataParser;
import com.tordevan.base.network.PostRequestHelper;
import com.tordevan.base.ui.InformationBox;
import com.tordevan.video.PersonalCenterFragment;

import org.json.JSONObject;

public class DialogForgetPasswordConfirmFragment extends DialogRegisterConfirmFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_dialog_forget_password_confirm, container,
                false);

        setRootView(root);

        return root;
    }

    /**
     * The inherited listeners stay in place. Only the complete button's handler is replaced, with
     * the check-then-update chain below.
     */
    @Override
    protected void initListener() {
        super.initListener();

        tvComplete.setOnClickListener(new CommitChangePasswordOnClickListener());

    }

    @Override
    public int getRegisterCode(String phoneNumber) {

        Debuger.printfLog(">>> getRegisterCode");
        JSONObject object = new JSONObject();
        try {
            // This endpoint takes the number under the key mobile, while the check and update
            // requests send it as username.
            object.put("mobile", phoneNumber);
        } catch (Exception e) {

        }

        InformationBox.getInstance().showLoadingDialog(getActivity());

        PostRequestHelper.postJsonInfo(1, "retakePwd/mobile/verifyCode", new DialogRegisterConfirmFragment.GetCodeRequestListener(), object,
                new RegisterFragment.PostCheckedCodeRequestErrorListener(getActivity()), mDialogLoadingDataView);


        return 0;
    }

    private class ChangePasswordResponseListener implements Response.Listener<JSONObject> {

        @Override
        public void onResponse(JSONObject response) {
            BaseCommDataParser baseParser = new BaseCommDataParser();
            if (baseParser.parse(response) != 0) {
                baseParser.getErrorCode();
                // Failure is shown in a box rather than a toast, and the screen stays open so the
                // user can retry.
                InformationBox.getInstance().showBox(getActivity(), baseParser.getMessage());
            } else {
                String prompt = getActivity().getString(R.string.account_password_prompt_success);
                InformationBox.getInstance().Toast(getActivity(), prompt);

                // 清除缓存
                PersonalCenterFragment.clearLoginInfo(getActivity());
                // Order: drop the stored login state, mark the mode as user login, then post a
                // login with the phone number and the password currently in the field.
                LoginFragment.LoginStatusManager.getInstance().setAutoLoginStatus(LoginFragment.LoginStatusManager.LOGIN_MODE_BY_USER);
                LoginFragment.postLoginRequest(getActivity(), phoneNumber, tvPassword.getText().toString());

                getActivity().finish();
                ActivityManager.getActivityUtil().finish(DialogLoginActivity.class);

            }
        }
    }

    private class VerifyCodeResponseListener implements Response.Listener<JSONObject> {

        @Override
        public void onResponse(JSONObject response) {
            try {
                GlobalInfo.getInstance().getApplicationContext();
                BaseCommDataParser baseParser = new BaseCommDataParser();
                if(baseParser.parse(response) != 0) {
                    baseParser.getErrorCode();
                    InformationBox.getInstance().Toast(getActivity(), baseParser.getMessage());
                } else {
                    // This is the second request of the chain, sent only after the server accepts
                    // the code. The password is read from the field again at this point, so any
                    // edit made while the check was pending is what gets saved.
                    JSONObject object = new JSONObject();
                    try {
                        object.put("newPassword", tvPassword.getText().toString());
                        object.put("username", phoneNumber);
                    } catch (Exception e) {

                    }
                    PostRequestHelper.postJsonInfo(1, "retakePwd/update", new ChangePasswordResponseListener(), object,
                            new RegisterFragment.PostCheckedCodeRequestErrorListener(getActivity()), false, mDialogLoadingDataView);

                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    private class CommitChangePasswordOnClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {

            String password = tvPassword.getText().toString();
            // Both checks return without a message from this method. Any prompt is left to the
            // inherited validators.
            if(!isAvailablePassword(password))
                return;

            String checkNum = etCode.getText().toString();
            if(!isAvailableCheckedCode(checkNum))
                return;

            JSONObject jobj = new JSONObject();
            try {
                jobj.put("username", phoneNumber);
                jobj.put("verifyCode", checkNum);
            } catch (Exception e) {

            }

            // No error listener is passed here. On success, VerifyCodeResponseListener starts the
            // update request.
            PostRequestHelper.postJsonInfo(1, "retakePwd/check", new VerifyCodeResponseListener(), jobj,
                    null, true, mDialogLoadingDataView);
        }
    }

}
