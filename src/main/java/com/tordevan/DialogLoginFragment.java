/*
 * Builds the dialog version of the password login screen on top of LoginFragment. onCreateView
 * inflates the layout, stores it as the root view and immediately runs initUI. initUI wires the
 * login button, the third-party login entries, the links to password recovery and code login, the
 * other-login panel toggle and the close button. The WeChat, Taobao and QQ entries are greyed out
 * and disabled when the matching app package is not reported as installed. Saved user name and
 * password prefill the fields. Recovery and code login each open in a DialogLoginActivity started
 * with FLAG_ACTIVITY_CLEAR_TOP.
 */
package com.tordevan;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import cn.sharesdk.framework.ShareSDK;

import com.tordevan.base.ActivityManager;
import com.tordevan.base.GlobalInfo;
import com.tordevan.base.ui.BaseFragment;
import com.tordevan.base.ui.FragmentSwitcher;

public class DialogLoginFragment extends LoginFragment {

    private EditText mEditUser;
    private EditText mEditPassWord;

    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_dialog_login, container,
                false);

        setRootView(root);

        // initUI runs right after setRootView, because every lookup in it goes through mRootView.
        initUI();

        return root;
    }

    protected void initUI() {
        FooterBar.hideFooterBar(getActivity());

        // ShareSDK is initialised before any third-party login listener is attached, so it is
        // ready when one of those entries is tapped.
        ShareSDK.initSDK(getActivity());

        isShortcutLogin = true;

        // 添加登录按钮事件
        View view = mRootView.findViewById(R.id.btn_login);
        // The root view is attached as the login button's tag, so code holding only the button can
        // still reach the whole layout.
        view.setTag(mRootView);
        view.setOnClickListener(new

                LoginButtonOnClickListener());

        mEditUser = (EditText)mRootView.findViewById(R.id.et_userName);
        mEditPassWord = (EditText)mRootView.findViewById(R.id.et_password);

        GlobalInfo.AppConfig config = GlobalInfo.getInstance().getConfig();
        // The inherited auto-login state is set from the stored app configuration.
        initAutoLoginStatus(config.mIsAutoLogin);


        view = mRootView.findViewById(R.id.layout_login_wechat);
        view.setOnClickListener(new

                ThirdPartyLoginClickListener());

        // isAvilible is asked about the app's package. When it reports the app missing, the icon
        // switches to the alternate drawable and the entry is disabled. A disabled view does not
        // deliver clicks, so the listener set above never fires.
        if(!Utility.isAvilible(GlobalInfo.getInstance().getApplicationContext(),"com.tencent.mm")){
            ImageView viewimg = (ImageView) mRootView.findViewById(R.id.img_wx);
            viewimg.setImageResource(R.drawable.dsf_wx2);
            view.setEnabled(false);
        }

        // The Sina entry has no installed-app check and is always left enabled.
        view = mRootView.findViewById(R.id.layout_login_sina);
        view.setOnClickListener(new

                ThirdPartyLoginClickListener());

        view = mRootView.findViewById(R.id.layout_login_taobao);
        view.setOnClickListener(new

                ThirdPartyLoginClickListener());


        if(!Utility.isAvilible(GlobalInfo.getInstance().getApplicationContext(),"com.taobao.taobao")){
            ImageView viewimg = (ImageView) mRootView.findViewById(R.id.img_tb);
            viewimg.setImageResource(R.drawable.dsf_tb2);
            view.setEnabled(false);
        }


        view = mRootView.findViewById(R.id.layout_login_qq);
        view.setOnClickListener(new

                ThirdPartyLoginClickListener());

        if(!Utility.isAvilible(GlobalInfo.getInstance().getApplicationContext(),"com.tencent.mobileqq")){
            ImageView viewimg = (ImageView) mRootView.findViewById(R.id.img_qq);
            viewimg.setImageResource(R.drawable.dsf_qq2);
            view.setEnabled(false);
        }


        // Like Sina, the Alipay entry is always enabled, with no package check.
        view = mRootView.findViewById(R.id.layout_login_zhifubao);
        view.setOnClickListener(new

                ThirdPartyLoginClickListener());

        view = mRootView.findViewById(R.id.tv_password_forgotten);
        view.setOnClickListener(new

                                        View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {

                                                Intent i = new Intent(getActivity(), DialogLoginActivity.class);
                                                // With CLEAR_TOP, if a DialogLoginActivity is
                                                // already in the task, the activities above it are
                                                // closed instead of another copy being stacked on
                                                // top. The new fragment is then pushed into that
                                                // activity.
                                                i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                                BaseFragment baseFragment = new DialogForgetPasswordFragment();
                                                FragmentSwitcher.getInstance().pushFragmentInNewActivity(getActivity(),
                                                        baseFragment, i);
                                            }
                                        });

        view = mRootView.findViewById(R.id.tv_dynamicCodeLogin);
        view.setOnClickListener(new

                                        View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {

                                                Intent i = new Intent(getActivity(), DialogLoginActivity.class);
                                                i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                                // The code-login route starts at the Pre fragment,
                                                // not at DialogDynamicCodeLoginFragment, which
                                                // expects the phone number in its arguments.
                                                BaseFragment baseFragment = new DialogDynamicCodeLoginFragmentPre();
                                                FragmentSwitcher.getInstance().pushFragmentInNewActivity(getActivity(),
                                                        baseFragment, i);
                                            }
                                        });


        // 从SharePreference里获取用户名
        EditText etUserName = (EditText) mRootView.findViewById(R.id.et_userName);
        // A field is filled only when a non-empty value is stored. If nothing is stored, it keeps
        // its inflated content. etUserName is the same view as mEditUser.
        String preferenceUserName = GlobalInfo.getSharePreference(getActivity(), "userName");
        if(!TextUtils.isEmpty(preferenceUserName))
            etUserName.setText(preferenceUserName);

        // 从SharePreference里获取密码
        EditText etPassword = (EditText) mRootView.findViewById(R.id.et_password);
        String preferencePassword = GlobalInfo.getSharePreference(getActivity(), "password");
        if(!TextUtils.isEmpty(preferencePassword))
            etPassword.setText(preferencePassword);

        view = mRootView.findViewById(R.id.layout_other_login);
        view.setOnClickListener(new

                                        View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                View v1 = mRootView.findViewById(R.id.layout_other_login_view);
                                                // The panel toggles between VISIBLE and GONE. A
                                                // panel that is INVISIBLE also becomes VISIBLE.
                                                if (v1.getVisibility()==View.VISIBLE){
                                                    v1.setVisibility(View.GONE);
                                                }else
                                                    v1.setVisibility(View.VISIBLE);
                                            }
                                        });

        view = mRootView.findViewById(R.id.layout_close);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closes the whole dialog login flow through ActivityManager rather than only this
                // fragment.
                ActivityManager.getActivityUtil().finish(DialogLoginActivity.class);
            }
        });

    }
}
