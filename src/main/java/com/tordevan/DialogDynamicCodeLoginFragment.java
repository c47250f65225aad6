/*
 * Runs the code-entry step of a code-based login inside the dialog login activity. The phone
 * number and area code come from the fragment arguments. A countdown starts on the resend button
 * as soon as the view is wired, and the user types the received code. Resend posts the number and
 * area code to login/checkcode and restarts the countdown once the server accepts. Commit checks
 * the code locally and then posts it with the number to login/dynamic. On success the number is
 * saved as the remembered user name, the user id goes to LoginFragment, and both the hosting and
 * dialog login activities close.
 */
package com.tordevan;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.Response;
import com.tordevan.base.ActivityManager;
import com.tordevan.base.CheckedCodeHandler;
import com.tordevan.base.Debuger;
import com.tordevan.base.GlobalInfo;
import com.tordevan.base.network.BaseCommDataParser;
import com.tordevan.base.network.PostRequestHelper;
import com.tordevan.base.ui.InformationBox;

import org.json.JSONObject;

public class DialogDynamicCodeLoginFragment extends DynamicCodeLoginFragment {


    /**
     * The resend button's text is driven by CheckedCodeHandler. The countdown is restarted when
     * the UI is built and after each accepted resend.
     */
    private TextView tvGetCode;
    private TextView tvComplete;
    private EditText etCode;

    private View layoutBack;
    private View layoutClose;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        // Arguments are optional. Without them, the inherited phone number and area code keep
        // whatever the superclass set, and both requests send those values.
        if(bundle != null) {
            mPhoneNum = bundle.getString("phone");
            mCountryCode = bundle.getString("areaCode");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_dialog_dynamic_login, container,
                false);

        setRootView(root);

        return root;
    }


    /**
     * The views are looked up from mRootView before initListener runs, because the listeners
     * dereference these fields. Calling initListener first would throw a NullPointerException on
     * the first click.
     */
    protected void initUI() {

        FooterBar.hideFooterBar(getActivity());

        etCode = (EditText) mRootView.findViewById(R.id.et_input_code);

        tvGetCode = (TextView) mRootView.findViewById(R.id.btn_get_code);
        tvComplete = (TextView) mRootView.findViewById(R.id.btn_commit_dynamic_login);

        layoutBack = mRootView.findViewById(R.id.img_back);
        layoutClose = mRootView.findViewById(R.id.layout_close);

        CheckedCodeHandler codeHandler = new CheckedCodeHandler(getActivity());
        codeHandler.startCountdown(tvGetCode);

        initListener();

    }

    private void initListener(){

        tvGetCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getRegisterCode(mPhoneNum);

            }
        });

        tvComplete.setOnClickListener(new CommitLoginOnClickListener());

        layoutBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Pops this fragment off the back stack, returning to the previous screen in the
                // same activity.
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });

        layoutClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ActivityManager.getActivityUtil().finish(DialogLoginActivity.class);
            }
        });

    }

    /**
     * The catch is empty, so a failed put leaves that key out and the request is still sent. The
     * method returns 0 on every path.
     */
    public int getRegisterCode(String phoneNumber) {

        JSONObject object = new JSONObject();
        try {
            object.put("username", phoneNumber);
            object.put("areaCode", mCountryCode);
        } catch (Exception e) {

        }

        // Switches the resend button to its loading state before the request. The response
        // listener dismisses the loading dialog.
        showGetCodeLoadingButton();

        PostRequestHelper.postJsonInfo(1, "login/checkcode", new GetCodeRequestListener(), object,
                new DynamicCodeLoginFragment.GetCodeRequestErrorListener(getActivity()), false,
                mDialogLoadingDataView);

        return 0;
    }


    private class PostDialogLoginRequestListener implements Response.Listener<JSONObject> {

        @Override
        public void onResponse(JSONObject response) {
            try {
                Debuger.printfLog(">>> PostLoginRequestListener");
                BaseCommDataParser baseParser = new BaseCommDataParser();
                // A non-zero parse result counts as failure: the server message is toasted and
                // nothing else happens.
                if (baseParser.parse(response) != 0) {
                    baseParser.getErrorCode();
                    InformationBox.getInstance().Toast(getActivity(), baseParser.getMessage());
                } else {
                    InformationBox.getInstance().Toast(getActivity(), baseParser.getMessage());
                    // The user id is read as an int from data.userId and turned into a string. If
                    // data or userId is missing, the JSONException lands in the catch below after
                    // the toast has already shown, and nothing is saved.
                    String userId = String.valueOf(response.getJSONObject("data").getInt("userId"));
                    GlobalInfo.getInstance();

                    GlobalInfo.setSharePreference(getActivity(), "userName", mPhoneNum);

                    LoginFragment.onLoginSuccess(userId, mPhoneNum);

                    // Finishes the activity hosting this fragment, then asks ActivityManager to
                    // finish DialogLoginActivity as well.
                    getActivity().finish();
                    ActivityManager.getActivityUtil().finish(DialogLoginActivity.class);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private class CommitLoginOnClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {


            String checkedCode = etCode.getText().toString();
            // Code validation is inherited. On failure, a box titled with the app name shows the
            // prompt string and no request is sent.
            if(!isAvailableCheckCode(checkedCode)) {
                String prompt = getActivity().getString(R.string.dynamic_code_checkcode_prompt);
                InformationBox.getInstance().showBox(getActivity(),
                        prompt, GlobalInfo.getInstance().getAppName());
                return;
            }

            JSONObject object = new JSONObject();
            try {
                object.put("username", mPhoneNum);
                object.put("checkCode", checkedCode);
                object.put("rememberMe", "on");
            } catch (Exception e) {

            }
            PostRequestHelper.postJsonInfo(1, "login/dynamic", new PostDialogLoginRequestListener(), object,
                    new RegisterFragment.PostCheckedCodeRequestErrorListener(getActivity()), false,
                    mDialogLoadingDataView);
        }
    }

    private class GetCodeRequestListener implements Response.Listener<JSONObject> {

        @Override
        public void onResponse(JSONObject response) {
            // The loading dialog is dismissed before parsing, so it closes on both success and
            // failure.
            InformationBox.getInstance().dismissLoadingDialog();

            BaseCommDataParser baseParser = new BaseCommDataParser();
            if (baseParser.parse(response) != 0) {
                baseParser.getErrorCode();
                InformationBox.getInstance().Toast(getActivity(), baseParser.getMessage());
            } else {
                InformationBox.getInstance().Toast(getActivity(), baseParser.getMessage());

                // The countdown restarts only after the server accepts the resend. On failure the
                // button is left as it was.
                CheckedCodeHandler codeHandler = new CheckedCodeHandler(getActivity());
                codeHandler.startCountdown(tvGetCode);
            }
        }
    }
}
