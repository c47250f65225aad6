/*
 * Sets up a home screen whose buttons open other screens or run single actions. onCreateView
 * inflates fragment_home and setListener attaches a click listener to each button. All buttons but
 * one share OnButtonListener, which picks a fragment, activity or direct action from the clicked
 * view's id. Most cases build a BaseFragment, sometimes after filling a singleton data cache or an
 * arguments Bundle, and hand it to FragmentSwitcher to open in a new activity. The ip button opens
 * showDialog instead, which edits the static GlobalInfo.DomainName and LoginDomainName fields.
 */
package com.tordevan;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import com.tordevan.base.Debuger;
import com.tordevan.base.GlobalInfo;
import com.tordevan.base.JumpUtil;
import com.tordevan.base.ShareSDKUtils;
import com.tordevan.base.ui.BaseFragment;
import com.tordevan.base.ui.FragmentSwitcher;
import com.tordevan.base.ui.InformationBox;

public class HomeFragment extends BaseFragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to container
        // itself; passing true would give the view a parent twice.
        View v = inflater.inflate(R.layout.fragment_home, container, false);
        // Listeners are attached to the newly inflated tree before it is returned, so every button
        // works as soon as the view is shown.
        setListener(v);
        return v;
    }

    /**
     * Each id looked up here must exist in fragment_home, because the result of findViewById is
     * used without a null check. Every view gets its own OnButtonListener instance, but the
     * listener holds no state and acts only on the clicked view's id, so all instances behave the
     * same.
     */
    void setListener(View rootView) {
        View view = rootView.findViewById(R.id.browse_product);
        view.setOnClickListener(new OnButtonListener());

        view = rootView.findViewById(R.id.ordersList);
        view.setOnClickListener(new OnButtonListener());

        view = rootView.findViewById(R.id.login);
        view.setOnClickListener(new OnButtonListener());

        view = rootView.findViewById(R.id.register);
        view.setOnClickListener(new OnButtonListener());

        view = rootView.findViewById(R.id.browse_category);
        view.setOnClickListener(new OnButtonListener());

        view = rootView.findViewById(R.id.search);
        view.setOnClickListener(new OnButtonListener());

        view = rootView.findViewById(R.id.shoppingcart);
        view.setOnClickListener(new OnButtonListener());

        view = rootView.findViewById(R.id.favourite);
        view.setOnClickListener(new OnButtonListener());

        view = rootView.findViewById(R.id.share);
        view.setOnClickListener(new OnButtonListener());

        view = rootView.findViewById(R.id.statistics);
        view.setOnClickListener(new OnButtonListener());

        view = rootView.findViewById(R.id.test_image_list);
        view.setOnClickListener(new OnButtonListener());

        view = rootView.findViewById(R.id.test_pull_refresh_list);
        view.setOnClickListener(new OnButtonListener());

        view = rootView.findViewById(R.id.productDetail);
        view.setOnClickListener(new OnButtonListener());

        view = rootView.findViewById(R.id.varietyHome);
        view.setOnClickListener(new OnButtonListener());

        view = rootView.findViewById(R.id.playVedio);
        view.setOnClickListener(new OnButtonListener());

        view = rootView.findViewById(R.id.exit);
        view.setOnClickListener(new OnButtonListener());

        view = rootView.findViewById(R.id.comment);
        view.setOnClickListener(new OnButtonListener());

        view = rootView.findViewById(R.id.live);
        view.setOnClickListener(new OnButtonListener());

        view = rootView.findViewById(R.id.shoppingcart_bar);
        view.setOnClickListener(new OnButtonListener());

        view = rootView.findViewById(R.id.liveshow_product_detail);
        view.setOnClickListener(new OnButtonListener());

        view = rootView.findViewById(R.id.liveshow_product_detail_consult);
        view.setOnClickListener(new OnButtonListener());

        view = rootView.findViewById(R.id.choose_video);
        view.setOnClickListener(new OnButtonListener());

        view = rootView.findViewById(R.id.choose_product);
        view.setOnClickListener(new OnButtonListener());

        view = rootView.findViewById(R.id.beauty);
        view.setOnClickListener(new OnButtonListener());

        view = rootView.findViewById(R.id.my_consult);
        view.setOnClickListener(new OnButtonListener());

        view = rootView.findViewById(R.id.refund_list);
        view.setOnClickListener(new OnButtonListener());

        view = rootView.findViewById(R.id.bind_moble);
        view.setOnClickListener(new OnButtonListener());

        view = rootView.findViewById(R.id.variety_new_home);
        view.setOnClickListener(new OnButtonListener());

        view = rootView.findViewById(R.id.post_detail);
        view.setOnClickListener(new OnButtonListener());

        view = rootView.findViewById(R.id.release_post);
        view.setOnClickListener(new OnButtonListener());

        view = rootView.findViewById(R.id.user_video);
        view.setOnClickListener(new OnButtonListener());

        view = rootView.findViewById(R.id.user_post);
        view.setOnClickListener(new OnButtonListener());

        view = rootView.findViewById(R.id.user_product);
        view.setOnClickListener(new OnButtonListener());

        view = rootView.findViewById(R.id.user_friend);
        view.setOnClickListener(new OnButtonListener());

        view = rootView.findViewById(R.id.Speedwebview);
        view.setOnClickListener(new OnButtonListener());
        view = rootView.findViewById(R.id.brands_fragment);
        view.setOnClickListener(new OnButtonListener());

        view = rootView.findViewById(R.id.dialog_login);
        view.setOnClickListener(new OnButtonListener());

        view = rootView.findViewById(R.id.dialog_register);
        view.setOnClickListener(new OnButtonListener());

        // ip is the only view bound to OnIpClick, so it opens the domain dialog and never goes
        // through the fragment switch.
        view = rootView.findViewById(R.id.ip);
        view.setOnClickListener(new OnIpClick());
    }

    /**
     * Lets the user pick the two base addresses held in GlobalInfo: the main domain in editText
     * and the login domain in loginText. Touching outside does not close the dialog; tv_update and
     * tv_cancel dismiss it.
     */
    private void showDialog() {
        final AlertDialog dlg = new AlertDialog.Builder(getActivity()).create();
        dlg.setCanceledOnTouchOutside(false);
        // A view is set before show() so that AlertDialog builds its window around content that
        // can take text input; without it the window can keep the soft keyboard from opening for
        // the EditTexts added later.
        dlg.setView(LayoutInflater.from(getActivity()).inflate(
                R.layout.alertdialog_edittext, null));
        // show() must come before getWindow().setContentView, because the dialog installs its own
        // layout when it is shown. Setting content afterwards replaces that layout with
        // home_ip_dlg, so every findViewById below searches home_ip_dlg.
        dlg.show();
        dlg.setTitle("current:" + GlobalInfo.DomainName);
        Window window = dlg.getWindow();
        window.setContentView(R.layout.home_ip_dlg);
        // view holds the main domain and view2 the login domain. The buttons are crossed: btn1
        // fills view2 and btn2 fills view.
        final EditText view = (EditText) window.findViewById(R.id.editText);
        final EditText view2 = (EditText) window.findViewById(R.id.loginText);
        final Button btn1 = (Button) window.findViewById(R.id.btn1);
        final Button btn2 = (Button) window.findViewById(R.id.btn2);
        btn1.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                final String str2[] = {"https://login.shop.example/",
                        "https://203.0.113.10/", "https://192.168.0.234/",};
                // -1 opens the list with no item checked. The ok and cancel buttons have no
                // listener, so both only close the picker and neither undoes text already written.
                new AlertDialog.Builder(getActivity())
                        .setSingleChoiceItems(str2, -1, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                // which is the index of the tapped entry; tapping the second
                                // entry, for example, writes str2[1] into loginText at once.
                                view2.setText(str2[which]);
                            }
                        }).setPositiveButton("ok", null)
                        .setNegativeButton("cancel", null).show();
            }
        });
        btn2.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // This is the same kind of picker for the main domain; tapping the third entry,
                // for example, writes str[2] into editText. Nothing reaches GlobalInfo until
                // tv_update is pressed.
                final String str[] = {"http://app.shop.example/",
                        "http://203.0.113.10:8085/", "http://192.168.0.234:8085/",
                        "http://192.168.0.200:8080/", "http://192.168.30.144:9991/",
                        "http://192.168.0.114:8080/",};
                new AlertDialog.Builder(getActivity())
                        .setSingleChoiceItems(str, -1, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                view.setText(str[which]);
                            }
                        }).setPositiveButton("ok", null)
                        .setNegativeButton("cancel", null).show();
            }
        });

        // Both fields start with the current GlobalInfo values, so pressing tv_update without
        // edits writes the same two values back.
        view.setText(GlobalInfo.DomainName);
        view2.setText(GlobalInfo.LoginDomainName);
        View goButton = window.findViewById(R.id.tv_update);
        goButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                String str = view.getText().toString();
                String str2 = view2.getText().toString();
                // Both strings must be non-empty. If either is empty, nothing is written, a toast
                // is shown and the dialog stays open; clearing loginText and pressing update, for
                // example, leaves both GlobalInfo values unchanged.
                if (!"".equals(str) && str != null && !"".equals(str2) && str2 != null) {
                    // The two assignments happen together, so this dialog only ever changes the
                    // main and login domains as a pair.
                    GlobalInfo.DomainName = str;
                    GlobalInfo.LoginDomainName = str2;

                    // The window token of editText is used while its window is still attached,
                    // which is why dismiss comes after this step.
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0); //强制隐藏键盘

                    dlg.dismiss();
                } else {
                    InformationBox.getInstance().Toast(getActivity(), "could not be null");
                }
            }
        });
        // Cancel drops any edits and any picked entries; GlobalInfo is left as it was.
        View cancelButton = window.findViewById(R.id.tv_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0); //强制隐藏键盘

                dlg.dismiss();
            }
        });
    }

    /**
     * Turns a click into the next screen. Each case does one of three things: sets nextFragment
     * for the shared push after the switch, acts directly and leaves nextFragment null, or pushes
     * into DialogLoginActivity and returns.
     */
    class OnButtonListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            Debuger.printfLog("click to open a fragment...");

            BaseFragment nextFragment = null;
            // Dispatch is by view id, so one listener class serves every button. An id with no
            // case here falls through to the push with nextFragment still null; shoppingcart,
            // varietyHome and beauty are wired in setListener but have no case.
            switch (v.getId()) {
                case R.id.browse_category:
                    nextFragment = new CategoryFragment();
                    break;

                case R.id.login:
                    nextFragment = new LoginFragment();
                    break;

                case R.id.register:
                    nextFragment = new RegisterFragment();
                    break;

                case R.id.browse_product:
                    nextFragment = new ProductListFragment();
                    break;

                case R.id.test_image_list:
                    nextFragment = new TestImageListFragment();
                    break;

                case R.id.favourite:
                    nextFragment = new FavouriteFragment();
                    break;

                case R.id.ordersList:
                    nextFragment = new OrdersListFragment();
                    break;

                case R.id.search:
                    nextFragment = new CompositeSearchFragment();
                    break;

                case R.id.productDetail:
                    // Fills the ProductDetailDataCache singleton with a fixed id before the
                    // fragment is created and pushed. The liveshow, consult, bind_moble and
                    // post_detail cases follow the same order: fill the cache first, then create
                    // the fragment.
                    ProductDetailDataCache.getInstance().setUrlParam(6796);
                    nextFragment = new ProductDetailFragment();
                    break;

                case R.id.comment:
                    nextFragment = new CommentImageFragment();
                    break;

                case R.id.playVedio:
                    // Opens test_videoplayer as a plain activity from the clicked view's context,
                    // without FragmentSwitcher; nextFragment stays null.
                    Intent i = new Intent(v.getContext(),test_videoplayer.class);
                    v.getContext().startActivity(i);
                    break;

                // This id has a listener but no action, so it leaves the switch with nextFragment
                // null.
                case R.id.test_pull_refresh_list:
                    break;
                case R.id.share:
                    // share and statistics act in place and open no new screen of their own.
                    ShareSDKUtils.share(getActivity());
                    break;
                case R.id.statistics:
                    StatisticsDataHelper.getInstance().report();
                    break;

                case R.id.exit:
                    Debuger.printfLog("exiting...");
                    // System.exit does not return, so the break and the push after the switch are
                    // never reached.
                    System.exit(0);
                    break;

                case R.id.live:
                    nextFragment = new LiveFragment();
                    break;

                case R.id.shoppingcart_bar:
                    nextFragment = new ShoppingcartBarFragment();
                    break;

                case R.id.liveshow_product_detail:
                    LiveShowProductDetailDataCache.getInstance().setProductId(502846);
                    nextFragment = new LiveShowProductDetailFragment();
                    break;

                case R.id.liveshow_product_detail_consult:
                    // All three consult fields are set on the singleton before
                    // LiveShowConsultFragment is created.
                    LiveShowConsultDataCache dataCache = LiveShowConsultDataCache.getInstance();
                    dataCache.setProductId(5273);
                    dataCache.setFirstImagePath("http://img01.cdn.example/201505/E6BE5BE0C66C423990E95517BEE8DEDC.jpg");
                    dataCache.setProductName("粉嫩提亮好气色！Benefit贝玲妃蒲公英7g腮红散粉两用修容蜜粉，这款两用产品，透明轻薄带有淡粉红色的细腻粉末可以均匀肤色，妆前妆后都能使用，让肌肤呈现透明闪亮的光泽感，充满活力而且神采奕奕。 ");
                    nextFragment = new LiveShowConsultFragment();
                    break;

                case R.id.choose_video:
                    nextFragment = new TestChooseVideoFragment();
                    break;

                case R.id.choose_product:
                    // choose_product opens ChooseFilterProductFragment with no arguments, while
                    // user_product below opens the same class with isSelect set to false.
                    nextFragment = new ChooseFilterProductFragment();
                    break;

                case R.id.my_consult:
                    nextFragment = new MyConsultationFragment();
                    break;

                case R.id.refund_list:
                    nextFragment = new RefundListFragment();
                    break;

                case R.id.bind_moble:
                    // The head url and nickname are written to the bind-mobile cache before
                    // LoginBindMobileFragment is created.
                    LoginBindMobileDataCache Cache = LoginBindMobileDataCache.getInstance();
                    Cache.setHeadUrl("http://q.qlogo.cn/qqapp/APP_ID/USER_OPENID/100");
                    Cache.setNickName("测试用户");
                    nextFragment = new LoginBindMobileFragment();
                    break;

                case R.id.variety_new_home:
                    nextFragment = new VarietyHomeFragment();
                    break;

                case R.id.release_post:
                    nextFragment = new ReleasePostFragment();
                    break;

                case R.id.post_detail:
                    PostDetailDataCache.getInstance().setPostId(2863);
                    nextFragment = new PostDetailFragment();
                    break;

                case R.id.user_video:
                    nextFragment = new ChooseNativeVideoFragment();
                    // setArguments has to run before the push, because a fragment that is already
                    // added cannot take new arguments. All four user_ cases pass isSelect as
                    // false.
                    Bundle bundle = new Bundle();
                    bundle.putBoolean("isSelect", false);
                    nextFragment.setArguments(bundle);
                    break;

                case R.id.user_post:
                    nextFragment = new ChoosePostFragment();
                    Bundle postbundle = new Bundle();
                    postbundle.putBoolean("isSelect", false);
                    nextFragment.setArguments(postbundle);
                    break;

                case R.id.user_product:
                    nextFragment = new ChooseFilterProductFragment();
                    Bundle probundle = new Bundle();
                    probundle.putBoolean("isSelect", false);
                    nextFragment.setArguments(probundle);
                    break;

                case R.id.user_friend:
                    nextFragment = new ChooseFriendsFragment();
                    Bundle friendbundle = new Bundle();
                    friendbundle.putBoolean("isSelect", false);
                    nextFragment.setArguments(friendbundle);
                    break;

                case R.id.Speedwebview:
                    // Hands the page address to JumpUtil with the "url" type instead of pushing a
                    // fragment.
                    JumpUtil.onJumpHandler(v.getContext(), "url", "http://m.shop.example/web/2015/m/act/0801d/");
                    break;
                case R.id.brands_fragment:
                    nextFragment = new BrandsFragment();
                    break;

                case R.id.dialog_login:
                    nextFragment = new DialogLoginFragment();
                    // This case already pushes the fragment into DialogLoginActivity, so it
                    // returns here and skips the common push below.
                    FragmentSwitcher.getInstance().pushFragmentInNewActivity(getActivity(), nextFragment, DialogLoginActivity.class);
                    return;
                case R.id.dialog_register:
                    // Register uses the same DialogLoginActivity host as login and also returns
                    // before the shared push.
                    nextFragment = new DialogRegisterFragment();
                    FragmentSwitcher.getInstance().pushFragmentInNewActivity(getActivity(), nextFragment, DialogLoginActivity.class);
                    return;

            }


            // Every case that breaks out of the switch ends here; those that set no nextFragment
            // push nothing.
            FragmentSwitcher.getInstance().pushFragmentInNewActivity(getActivity(), nextFragment);
        }
    }

    /**
     * A separate listener that opens only the domain dialog, so the ip button never reaches the id
     * switch in OnButtonListener.
     */
    public class OnIpClick implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            showDialog();
        }
    }
}
