/*
 * Drives a login screen that also carries a phone-registration panel and third-party sign-in.
 * Password login reads the two fields and sends them through postLoginRequest.
 * LoginJsonResponseListener then either reports the failure according to the LoginStatusManager
 * mode or calls onLoginSuccess, which saves the account, marks the manager as logged in and fires
 * follow-up requests. Third-party sign-in gathers an outer id and profile from a ShareSDK
 * platform, the Taobao callback or an activity result, posts it to thirdPartyLogin/v2, and reports
 * each outcome to mHandler as an MSG_ code that closes the progress dialog and toasts. The static
 * mFragment and mAccount link these static callbacks to the live instance, so the constructor and
 * lifecycle methods keep mFragment current.
 */
package com.tordevan;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.PlatformDb;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.wechat.friends.Wechat;

import com.alibaba.sdk.android.AlibabaSDK;
import com.alibaba.sdk.android.login.LoginService;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.tordevan.base.Debuger;
import com.tordevan.base.GlobalInfo;
import com.tordevan.base.JPushUtils;
import com.tordevan.base.JumpUtil;
import com.tordevan.base.ShareSDKUtils;
import com.tordevan.base.network.BaseCommDataParser;
import com.tordevan.base.network.PostRequestHelper;
import com.tordevan.base.network.VolleyResponseErrorListener;
import com.tordevan.base.ui.BaseFragment;
import com.tordevan.base.ui.FragmentSwitcher;
import com.tordevan.base.ui.InformationBox;
import com.tordevan.base.ui.PromptText;
import com.tordevan.base.ui.RegisterInterfaceFragment;
import com.taobao.tae.sdk.callback.CallbackContext;
import com.taobao.tae.sdk.callback.LoginCallback;
import com.taobao.tae.sdk.model.Session;

import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

/**
 * Implements DoComplete so that the EditActionEnterListener attached to the register phone field
 * in InitRegister can call back into doNext.
 */
public class LoginFragment extends RegisterInterfaceFragment implements RegisterInterfaceFragment.DoComplete
{

	/**
	 * Each new instance becomes the static current fragment at once, so getFragment works for
	 * static callbacks even before onResume; popupLoginActivity creating one also replaces it.
	 */
	public LoginFragment()
	{
		mFragment = this;
	};

	/**
	 * Read only when a third-party login still needs a phone bound: if true,
	 * LoginBindMobileFragment.isShortcurLogin is set before that screen is pushed. Nothing in this
	 * class sets it to true.
	 */
	protected boolean isShortcutLogin = false;
	/**
	 * The forgotten-password link and the login button (mLogonView) swap visibility in
	 * EditTextWatcher, so exactly one of them is shown after each edit.
	 */
	private View mForgetPassWord;
	private View mLogonView;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// A phone passed by popupLoginActivityByRegister arrives under the key phone; in initUI it
		// fills the user field and keeps the saved user name from overwriting it.
		Bundle bundle = getArguments();
		if (bundle != null)
		{
			mPhoneNum = bundle.getString("phone");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// setup layout
		View v = inflater.inflate(R.layout.fragment_login_new, container, false);
		// The root view is set before initUI runs, because initUI looks up each of its views
		// through mRootView.
		setRootView(v);

		// initialized View
		initUI();
		return v;
	}

	@Override
	public void onStart()
	{
		super.onStart();
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// Restores the static reference when this screen returns, since another instance's
		// constructor, for example in popupLoginActivity, may have replaced it in the meantime.
		mFragment = this;
	}

	@Override
	public void onDetach()
	{
		super.onDetach();
		// Cleared on detach so getFragment returns null and gotoHomeFragment and
		// LoginJsonResponseListener skip finishing an activity that is gone.
		mFragment = null;
	}

	/**
	 * Returns the instance most recently constructed or resumed, unless it has since been
	 * detached, in which case null.
	 */
	public static LoginFragment getFragment()
	{
		return mFragment;
	}

	@Override
	protected void initUI()
	{
		super.initUI();
		// The SDK is initialised here, before any ShareSDK.getPlatform call made by
		// ThirdPartyLoginClickListener.
		FooterBar.hideFooterBar(getActivity());

		// 初始化第三方登录SDK
		ShareSDK.initSDK(getActivity());

		// 设置登录按钮
		View view = mRootView.findViewById(R.id.btn_login);
		// The root view travels as the button's tag, because the listener reads both input fields
		// from that tag.
		view.setTag(mRootView);
		view.setOnClickListener(new LoginButtonOnClickListener());
		mLogonView = view;

		// 去注册
		view = mRootView.findViewById(R.id.tv_register);
		// GoRegisterOnClickListener and GoLoginOnClickListener are static classes, so the root
		// view they toggle reaches them only through this tag.
		view.setTag(mRootView);
		view.setOnClickListener(new GoRegisterOnClickListener());

		// EditText文本改变监听事件
		EditTextWatcher editListener = new EditTextWatcher();
		mEditUser = (EditText) mRootView.findViewById(R.id.et_userName);
		// mPhoneNum is the empty string when no phone argument was given, which leaves the field
		// empty at this point.
		mEditUser.setText(mPhoneNum);
		mEditPassWord = (EditText) mRootView.findViewById(R.id.et_password);
		mEditUser.addTextChangedListener(editListener);
		// One watcher serves both fields because it rereads both texts on every change. It is
		// attached before the saved user name and password are restored below, so those setText
		// calls already set the button and link visibility.
		mEditPassWord.addTextChangedListener(editListener);

		// 切换到登录
		view = mRootView.findViewById(R.id.tv_login);
		view.setTag(mRootView);
		view.setOnClickListener(new GoLoginOnClickListener());

		// 设置自动登录按钮
		GlobalInfo.AppConfig config = GlobalInfo.getInstance().getConfig();
		// The flag comes from the global app config; onLoginSuccess later writes the same flag to
		// preferences as autoLoginStatus.
		initAutoLoginStatus(config.mIsAutoLogin);

		view = mRootView.findViewById(R.id.layout_back);
		view.setOnClickListener(new FooterBar.BackMenuListener());

		view = mRootView.findViewById(R.id.layout_login_wechat);
		view.setOnClickListener(new ThirdPartyLoginClickListener());
		Context context = GlobalInfo.getInstance().getApplicationContext();
		// When the package is not installed, the entry gets the grey icon and is disabled, so its
		// click listener receives no taps. The Sina and Alipay entries are not checked this way.
		if (!Utility.isAvilible(context, "com.tencent.mm"))
		{
			ImageView viewimg = (ImageView) mRootView.findViewById(R.id.img_wx);
			viewimg.setImageResource(R.drawable.dsf_wx2);
			view.setEnabled(false);
		}

		view = mRootView.findViewById(R.id.layout_login_sina);
		view.setOnClickListener(new ThirdPartyLoginClickListener());
		// 设置淘宝第三方登录
		view = mRootView.findViewById(R.id.layout_login_taobao);
		view.setOnClickListener(new ThirdPartyLoginClickListener());
		context = GlobalInfo.getInstance().getApplicationContext();
		if (!Utility.isAvilible(context, "com.taobao.taobao"))
		{
			ImageView viewimg = (ImageView) mRootView.findViewById(R.id.img_tb);
			viewimg.setImageResource(R.drawable.dsf_tb2);
			view.setEnabled(false);
		}

		view = mRootView.findViewById(R.id.layout_login_qq);
		view.setOnClickListener(new ThirdPartyLoginClickListener());
		context = GlobalInfo.getInstance().getApplicationContext();
		if (!Utility.isAvilible(context, "com.tencent.mobileqq"))
		{
			ImageView viewimg = (ImageView) mRootView.findViewById(R.id.img_qq);
			viewimg.setImageResource(R.drawable.dsf_qq2);
			view.setEnabled(false);
		}
		// 支付宝
		view = mRootView.findViewById(R.id.layout_login_zhifubao);
		// Alipay login runs in LoginWebActivity, started for result with ALIPAY_CODE; the answer
		// is handled in onActivityResult.
		view.setOnClickListener(new ThirdPartyLoginClickListener());
		
		// 设置忘记密码
		view = mRootView.findViewById(R.id.tv_password_forgotten);
		view.setOnClickListener(new GetPasswordBackOnClickListener());
		mForgetPassWord = view;

		// 动态码登陆
		view = mRootView.findViewById(R.id.tv_dynamicCodeLogin);
		view.setOnClickListener(new DynamicCodeLoginOnClickListener());

		EditText etUserName = (EditText) mRootView.findViewById(R.id.et_userName);
		String preferenceUserName = GlobalInfo.getSharePreference(getActivity(), "userName");
		// The saved user name fills the field only when no phone came in the arguments, while the
		// saved password below is restored whenever one is stored.
		if (!TextUtils.isEmpty(preferenceUserName) && TextUtils.isEmpty(mPhoneNum))
		{
			etUserName.setText(preferenceUserName);
		}

		EditText etPassword = (EditText) mRootView.findViewById(R.id.et_password);
		String preferencePassword = GlobalInfo.getSharePreference(getActivity(), "password");
		if (!TextUtils.isEmpty(preferencePassword))
		{
			etPassword.setText(preferencePassword);
		}

		// 初始化注册区域
		InitRegister();
	}

	/**
	 * 以下内容为注册
	 */
	// 支付宝登录的请求码
	private static final int ALIPAY_CODE = 12;
	/**
	 * Error code in a login reply that makes LoginJsonResponseListener offer dynamic-code login in
	 * a dialog instead of showing a toast.
	 */
	public static final int USERNAME_NOTPASSWORD = 8057; // 用户未设置密码
	public static boolean isBackFromLogin = false;
	/**
	 * Error code from checkcode that means the phone is already registered;
	 * PostCheckedCodeRequestListener then opens the hadRegister dialog.
	 */
	public static int HASREGISTERCODE = 8010;

	private EditText mEditRegisterPhone;
	private View mRegisterTip;
	private View mNextBtn;
	private String mPhoneNum = "";
	/**
	 * Loads the country list and shows the picker; its first entry becomes the default through
	 * LoadCountryDataListener.
	 */
	private SelectCountry mSelectCountry = null;
	/**
	 * Set by updateCountry. The code sent onward is read from the on-screen label, not from this
	 * model.
	 */
	private SelectCountry.RegisterCountryModel currSelectCountry = null;

	@Override
	public void doDone()
	{
	}

	@Override
	public void doNext()
	{
		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		// Hides the keyboard using this fragment's own window token before the check starts, so
		// the fragment view must exist when the enter action fires.
		imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
		goNext();
	}

	private void InitRegister()
	{
		// EditText文本改变监听事件
		View view = mRootView.findViewById(R.id.layout_selectCountry);
		view.setOnClickListener(new SelectCountryOnClickListener());
		mEditRegisterPhone = (EditText) mRootView.findViewById(R.id.register_et_userName);

		RegisterEditTextWatcher editListener = new RegisterEditTextWatcher();
		mEditRegisterPhone.addTextChangedListener(editListener);
		// The enter key on the register phone field reaches doNext through the DoComplete this
		// fragment implements.
		mEditRegisterPhone.setOnEditorActionListener(new RegisterInterfaceFragment.EditActionEnterListener(this));

		// 如果Tip不显示则隐藏下一步按钮
		mRegisterTip = mRootView.findViewById(R.id.re_layout2);

		// 下一步
		mNextBtn = mRootView.findViewById(R.id.btn_next);
		mNextBtn.setOnClickListener(new GoRegisterNextStep());

		View showCountryView = mRootView.findViewById(R.id.layout_showCountry);
		// The list is fetched from register/countries and appears in layout_showCountry. Picking
		// an item goes to SelectCountryItemOnClickListener.
		mSelectCountry = new SelectCountry(getActivity(), "register/countries", showCountryView, new SelectCountryItemOnClickListener());
		// 设置读取国家数据完成回调接口
		mSelectCountry.setMdataLoadComplete(new LoadCountryDataListener());
		mSelectCountry.requestData();

		view = mRootView.findViewById(R.id.user_register_tip);
		view.setOnClickListener(new UserProtocol());

	}

	/**
	 * 注册下一步
	 */
	private void goNext()
	{
		String phoneNumber = mEditRegisterPhone.getText().toString();
		// Only an exactly empty field is rejected; spaces pass through to the server check.
		if ("".equals(phoneNumber))
		{
			InformationBox.getInstance().Toast(getActivity(), getString(R.string.address_add_prompt_input_mobile));
		}
		else
		{
			// 这里判断下当前手机号码是否已经存在，如果存在则提示已经存在，否则跳到输入页
			getRegisterCodeAndJunmp(phoneNumber);
		}
	}

	private void getRegisterCodeAndJunmp(String phoneNumber)
	{
		JSONObject object = new JSONObject();
		try
		{
			object.put("username", phoneNumber);
		}
		catch (Exception e)
		{
		}
		// The loading state started here ends at the start of PostCheckedCodeRequestListener;
		// failures go to RegisterFragment's error listener instead.
		showLoadingButton();
		// Asks the server whether the typed phone may still register before the code-entry page is
		// opened.
		PostRequestHelper.postJsonInfo(1, "checkcode", new PostCheckedCodeRequestListener(this, mEditRegisterPhone), object,
				new RegisterFragment.PostCheckedCodeRequestErrorListener(getActivity()));
	}

	/**
	 * Handles the checkcode reply. HASREGISTERCODE offers dynamic-code login, other errors are
	 * shown as toasts, and success pushes RegisterFragment with the phone and the country code.
	 */
	private class PostCheckedCodeRequestListener implements Response.Listener<JSONObject>
	{

		/**
		 * Shadows the static mFragment inside this listener; it holds the fragment given at
		 * construction, which hadRegister casts back to LoginFragment.
		 */
		private BaseFragment mFragment = null;
		private TextView mTextView;

		public PostCheckedCodeRequestListener(BaseFragment fragment1, TextView textView)
		{
			mFragment = fragment1;
			mTextView = textView;
		}

		@Override
		public void onResponse(JSONObject response)
		{
			try
			{
				Debuger.printfLog(">>> PostCheckedCodeRequestListener");
				LoginFragment.dismissLoadingButton();
				BaseCommDataParser baseParser = new BaseCommDataParser();
				int code = baseParser.parse(response);
				if (code != 0)
				{
					code = baseParser.getErrorCode();
					if (code == HASREGISTERCODE)
					{
						LoginFragment.hadRegister(mFragment.getActivity(), baseParser.getMessage(), (LoginFragment) mFragment);
					}
					else
					{
						InformationBox.getInstance().Toast(mFragment.getActivity(), baseParser.getMessage());
					}
				}
				else
				{
					String phone = mTextView.getText().toString();
					TextView tv = (TextView) mRootView.findViewById(R.id.tv_country_code);
					String CountryCode = tv.getText().toString();
					// updateCountry writes the code with a leading plus, so a label of +86 is sent
					// as 86.
					CountryCode = CountryCode.replace("+", "");
					BaseFragment nextFragment = new RegisterFragment();
					Bundle bundle = new Bundle();
					bundle.putString("phone", phone);
					bundle.putString("CountryCode", CountryCode);
					nextFragment.setArguments(bundle);
					FragmentSwitcher.getInstance().pushFragmentInNewActivity(getActivity(), nextFragment);
				}

			}
			catch (Exception e)
			{
			}
		}
	}

	/**
	 * Offers dynamic-code login for an account that has no password. The context is cast to
	 * Activity, so it must be one, and the phone is read from that activity's et_userName; if the
	 * field is absent, the button only closes the dialog.
	 */
	public static void UserNameNotPassWord(final Context context, String Message)
	{
		new AlertDialog.Builder(context).setTitle(context.getString(R.string.app_name)).setMessage(Message)
				.setPositiveButton(context.getString(R.string.register_register_to_dynamicLogin), new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						Activity activity = (Activity) context;
						BaseFragment nextFragment = new DynamicCodeLoginFragmentPre();
						Bundle args = new Bundle();
						TextView textView = (TextView) activity.findViewById(R.id.et_userName);
						if (textView != null)
						{
							String phoneNumber = textView.getText().toString();
							args.putString("phone", phoneNumber);
							nextFragment.setArguments(args);
							FragmentSwitcher.getInstance().pushFragmentInNewActivity(context, nextFragment);
							if (activity != null)
							{
								// Finishing this activity after the next one starts removes the
								// login screen from the back stack.
								activity.finish();
							}
						}
					}
				}).setNegativeButton(context.getString(R.string.cancel), null).show();
	}

	/**
	 * Works like UserNameNotPassWord, but the phone comes from the register panel field of the
	 * given fragment rather than from the activity. The context must still be an Activity to be
	 * finished.
	 */
	public static void hadRegister(final Context context, String Message, final LoginFragment fragment)
	{
		new AlertDialog.Builder(context).setTitle(context.getString(R.string.app_name)).setMessage(Message)
				.setPositiveButton(context.getString(R.string.register_register_to_dynamicLogin), new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						BaseFragment nextFragment = new DynamicCodeLoginFragmentPre();
						Bundle args = new Bundle();
						TextView textView = (TextView) fragment.mRootView.findViewById(R.id.register_et_userName);
						if (textView != null)
						{
							String phoneNumber = textView.getText().toString();
							args.putString("phone", phoneNumber);
							nextFragment.setArguments(args);
							FragmentSwitcher.getInstance().pushFragmentInNewActivity(context, nextFragment);
							Activity activity = (Activity) context;
							if (activity != null)
							{
								activity.finish();
							}
						}
					}
				}).setNegativeButton(context.getString(R.string.cancel), null).show();
	}

	public void initAutoLoginStatus(boolean isAutoLogin)
	{
	}

	/**
	 * Process-wide holder of login flags and the session id. Its mode decides how
	 * LoginJsonResponseListener reacts: on failure AUTO pops the login screen, SILENT stays quiet,
	 * and other modes such as BY_USER show a dialog or toast; on success only BY_USER shows a
	 * toast.
	 */
	public static class LoginStatusManager
	{

		public static final int LOGIN_MODE_SILENT = 0;
		public static final int LOGIN_MODE_AUTO = 1;
		public static final int LOGIN_MODE_BY_USER = 2;

		/**
		 * The instance is created lazily on first use, without locking.
		 */
		public static LoginStatusManager getInstance()
		{
			if (mInstatnce == null)
			{
				mInstatnce = new LoginStatusManager();
			}
			return mInstatnce;
		}

		public void setAutoLoginStatus(int isAuto)
		{
			mLoginMode = isAuto;
		}

		/**
		 * onLoginSuccess calls this with true and the session id taken from CookieHelper.
		 */
		public void setLoginStatus(boolean isLogined, String strSessionId)
		{
			mIsLogined = isLogined;
			this.mSessionId = strSessionId;
		}

		public String getSessionId()
		{
			return mSessionId;
		}

		public void setManualLogoutStatus(boolean isManualLogout)
		{
			// onLoginSuccess resets this to false, so a manual logout blocks autoLogin only until
			// the next successful login.
			mIsManualLogout = isManualLogout;
		}

		public boolean isManualLogout()
		{
			return mIsManualLogout;
		}

		public int getAutoLoginStatus()
		{
			return mLoginMode;
		}

		public void autoLogin(Context context)
		{
			autoLogin(context, LOGIN_MODE_AUTO);
		}

		/**
		 * Does nothing when already logged in, and after a manual logout it shows the login screen
		 * instead of reusing stored credentials. Otherwise it records the mode and posts the saved
		 * name and password. An empty saved name shows the login screen, except in SILENT mode,
		 * where the empty values are posted as they are.
		 */
		public void autoLogin(Context context, int loginMode)
		{
			if (mIsLogined)
			{
				// 已经是登录状态
				Debuger.printfLog(">>> already logined >>>");
				return;
			}
			if (mIsManualLogout)
			{
				// 用户主动登出，调出登录Activity
				LoginFragment.popupLoginActivity(context);
				return;
			}
			// The mode is stored before the request is sent because the reply listener reads it to
			// choose its reaction.
			setAutoLoginStatus(loginMode);
			GlobalInfo.getInstance();
			String userName = GlobalInfo.getSharePreference(context, "userName");
			GlobalInfo.getInstance();
			String password = GlobalInfo.getSharePreference(context, "password");
			if (userName.compareTo("") == 0 && loginMode != LOGIN_MODE_SILENT)
			{
				LoginFragment.popupLoginActivity(context);
				return;
			}
			LoginFragment.postLoginRequest(context, userName, password);
			return;
		}

		private int mAutoLoginAttemptTimes = 0;
		private int mLoginMode = LOGIN_MODE_SILENT;
		private boolean mIsManualLogout = false;
		private boolean mIsLogined = false;

		/**
		 * Public and also readable through getSessionId; it is set only by setLoginStatus.
		 */
		public String mSessionId = "";

		private static LoginStatusManager mInstatnce = null;

		private LoginStatusManager()
		{
		};
	}

	public class LoginButtonOnClickListener implements View.OnClickListener
	{
		private View mRootView = null;

		public void onClick(View v)
		{
			// 开始登录流程
			mRootView = (View) v.getTag();
			EditText editText = (EditText) mRootView.findViewById(R.id.et_userName);
			String userName = editText.getText().toString();
			// Only the user name is trimmed; the password is sent exactly as typed, spaces
			// included.
			userName = userName.trim();

			int ret = verifyUserName(userName);
			if (ret != 0)
			{
				InformationBox.getInstance().Toast(getActivity(), PromptText.Login_NoUserShowInfo);
				return;
			}
			editText = (EditText) mRootView.findViewById(R.id.et_password);
			String password = editText.getText().toString();
			ret = verifyPassword(password);
			if (ret != 0)
			{
				String s;
				// verifyPassword returns 2 for an empty password, which selects the
				// missing-password prompt.
				if (2 == ret)
				{
					s = PromptText.Login_NoPasswordShowInfo;
				}
				else
				{
					s = PromptText.Login_PasswordNotEqualShowInfo;
				}
				InformationBox.getInstance().Toast(getActivity(), s);
				return;
			}
			// This dialog is closed in LoginJsonResponseListener's failure branch; on success
			// gotoHomeFragment finishes the activity instead.
			InformationBox.getInstance().showLoadingDialog(getActivity());
			// BY_USER mode makes the reply listener toast success as well as each error message.
			LoginStatusManager.getInstance().setAutoLoginStatus(LoginStatusManager.LOGIN_MODE_BY_USER);
			LoginFragment.postLoginRequest(mRootView.getContext(), userName, password);
		}

		private int setAutoLoginStatus()
		{
			return 0;
		}

		/**
		 * Returns 1 for an empty name and 0 otherwise. Because the caller trims first, a name made
		 * only of spaces becomes empty and is rejected.
		 */
		private int verifyUserName(String userName)
		{
			int nLen = userName.length();
			if (0 == nLen)
			{
				return 1;
			}
			return 0;
		}

		private int verifyPassword(String password)
		{
			int nLen = password.length();
			if (0 == nLen)
			{
				return 2;
			}
			return 0;
		}
	}

	/**
	 * Closes the login flow: it hides the keyboard, finishes the given fragment's activity and,
	 * when that fragment is not a LoginFragment, also finishes the activity of the current static
	 * LoginFragment. The fragment must still have its view and activity.
	 */
	public static void gotoHomeFragment(BaseFragment fragment)
	{
		InputMethodManager imm = (InputMethodManager) fragment.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(fragment.getView().getWindowToken(), 0);
		if (fragment instanceof LoginFragment)
		{
			fragment.getActivity().finish();
		}
		else
		{
			fragment.getActivity().finish();
			Fragment loginFragment = LoginFragment.getFragment();
			if (loginFragment != null)
			{
				loginFragment.getActivity().finish();
			}
		}
	}

	/**
	 * The device report's reply is only logged; nothing else depends on it.
	 */
	static public class PostDeviceInfoResponseListener implements Response.Listener<JSONObject>
	{
		@Override
		public void onResponse(JSONObject response)
		{
			try
			{
				BaseCommDataParser baseParser = new BaseCommDataParser();
				int code = baseParser.parse(response);
				if (code != 0)
				{
					Debuger.printfError("post device info failure!!");
				}
				else
					Debuger.printfLog("post device info successfully...");

			}
			catch (Exception e)
			{
			}
		}
	}

	/**
	 * Shows a network-problem alert titled for login, so it needs the fragment attached for
	 * getActivity.
	 */
	public class ResponseErrorListener implements Response.ErrorListener
	{
		@Override
		public void onErrorResponse(VolleyError error)
		{
			Debuger.printfError(String.format("%s, detail: %s,", "ResponseErrorListener Error!!", error.getMessage()));
			String showInfo = PromptText.All_NetworkProblem;
			(new AlertDialog.Builder(getActivity())).setTitle("登录").setMessage(showInfo).setPositiveButton("确定", null).show();
		};
	}

	/**
	 * Handles the applogin reply. Static so that automatic logins started outside this screen can
	 * use it with any context.
	 */
	static public class LoginJsonResponseListener implements Response.Listener<JSONObject>
	{
		private Context mContext = null;

		public LoginJsonResponseListener(Context context)
		{
			mContext = context;
		}

		@Override
		public void onResponse(JSONObject response)
		{
			try
			{
				BaseCommDataParser baseParser = new BaseCommDataParser();
				int code = baseParser.parse(response);
				if (code != 0)
				{
					code = baseParser.getErrorCode();
					// The loading dialog is closed on every failure, before the mode chooses
					// between the login screen, a dialog, a toast, or nothing.
					InformationBox.getInstance().dismissLoadingDialog();
					if (LoginStatusManager.LOGIN_MODE_AUTO == LoginStatusManager.getInstance().getAutoLoginStatus())
					{
						LoginFragment.popupLoginActivity(mContext);
					}
					else if (LoginStatusManager.getInstance().getAutoLoginStatus() != LoginStatusManager.LOGIN_MODE_SILENT)
					{
						if (code == USERNAME_NOTPASSWORD)
						{
							UserNameNotPassWord(mContext, baseParser.getMessage());
						}
						else
						{
							// login_failure is a format string into which the server's message is
							// inserted.
							String showInfo = String.format(GlobalInfo.getInstance().getApplicationContext().getString(R.string.login_failure), baseParser.getMessage());
							InformationBox.getInstance().Toast(mContext, showInfo);
						}

					}
				}
				else
				{

					Debuger.printfLog("============= login successfully =============");
					if (LoginStatusManager.LOGIN_MODE_BY_USER == LoginStatusManager.getInstance().getAutoLoginStatus())
						InformationBox.getInstance().Toast(mContext, mContext.getResources().getString(R.string.login_success));
					// A reply without data.userId throws here; the exception is only printed, so
					// none of the success steps below run.
					String userId = String.valueOf(response.getJSONObject("data").getInt("userId"));
					onLoginSuccess(userId);
					BaseFragment.sendUpdateUIReceiver(mContext);
					// Only when a login fragment is still alive is its activity closed; an
					// automatic login with no login screen just updates the state.
					BaseFragment fragment = LoginFragment.getFragment();
					if (fragment != null)
					{
						gotoHomeFragment(fragment);
					}
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}

	/**
	 * Saves mAccount's name and password and the user id to preferences and copies mAccount into
	 * the global account. It then starts follow-up work: the cart count, push registration, the
	 * unread-notice count, the device report and a login statistics report. mAccount must be
	 * filled in before this call, by postLoginRequest, the two-argument overload or the
	 * third-party reply.
	 */
	public static void onLoginSuccess(String userId)
	{
		Context context = GlobalInfo.getInstance().getApplicationContext();
		GlobalInfo.getInstance().setLoginStatus(true);
		FooterBar.ShopcartProductCountReader.getInstance().load(null);
		// 登录成功之后，恢复手动或主动登出标记
		LoginStatusManager.getInstance().setManualLogoutStatus(false);

		// The session id is read from CookieHelper at this point, after the server has answered
		// the login.
		LoginStatusManager.getInstance().setLoginStatus(true, CookieHelper.getInstance().getSessionId());

		GlobalInfo.getInstance();
		GlobalInfo.setSharePreference(context, "userName", mAccount.mUserName);
		GlobalInfo.getInstance();
		GlobalInfo.setSharePreference(context, "password", mAccount.mPassword);
		GlobalInfo.AppConfig config = GlobalInfo.getInstance().getConfig();
		// The auto-login flag is stored as the text true or false, mirroring config.mIsAutoLogin.
		String s = "false";
		if (config.mIsAutoLogin)
		{
			s = "true";
		}
		GlobalInfo.getInstance();
		GlobalInfo.setSharePreference(context, "autoLoginStatus", s);

		GlobalInfo.getInstance();

		GlobalInfo.setSharePreference(context, "userId", userId);
		mAccount.mUserId = userId;
		GlobalInfo.AccountInfo account = GlobalInfo.getInstance().getAccountInfo();
		account.copy(mAccount);

		// 重新init上传id
		JPushUtils.initJPushData(context);

		// 登入后初始化通知未读数
		PostRequestHelper.postJsonInfo(0, "notify/unreadCount",
				new NotifyFragment.NotifyUnReadCountReaderListener(), null);

		postDeviceInfo();

		// 上报登陆统计信息
		StatisticsDataHelper.BusinessReportData data = new StatisticsDataHelper.BusinessReportData();
		data.appendParam("act", "/login");
		StatisticsDataHelper.getInstance().report(data);
	
	}

	/**
	 * A login without a password (by SMS code): the phone is kept as the user name and no password
	 * is kept, so the previous account's name and password are not saved under this user id.
	 */
	public static void onLoginSuccess(String userId, String userName)
	{
		// These fields are set before delegating because the one-argument overload writes mAccount
		// to preferences.
		mAccount.mUserName = userName;
		mAccount.mPassword = "";
		onLoginSuccess(userId);
	}

	/**
	 * post android device info
	 */
	static private void postDeviceInfo()
	{
		JSONObject object = new JSONObject();
		try
		{
			object.put("deviceId", GlobalInfo.getInstance().getAndroidId());
			object.put("systemInfo", GlobalInfo.getInstance().getSystemInfo());
			object.put("deviceModel", GlobalInfo.getInstance().getDeviceModel());
		}
		catch (Exception e)
		{

		}
		// The error listener gets a null context, and the response listener only logs, so a failed
		// device report stays silent.
		PostRequestHelper.postJsonInfo(1, "user/device", new PostDeviceInfoResponseListener(), object, new VolleyResponseErrorListener(null), false,
				null);
	}

	private static int saveLoginInfo()
	{
		return 0;
	}

	/**
	 * Stores the credentials in the shared mAccount before sending so that onLoginSuccess can save
	 * them when the reply succeeds. A second call before the first reply overwrites them. The
	 * request goes to applogin on the HTTPS domain with rememberMe set to on.
	 */
	static public void postLoginRequest(Context context, String userName, String password)
	{
		Debuger.printfLog("============= postLoginRequest =============");
		/** 到后台进行登录请求 */
		JSONObject object = new JSONObject();
		try
		{
			mAccount.mUserName = userName;
			mAccount.mPassword = password;
			object.put("username", userName);
			object.put("password", password);

			object.put("rememberMe", "on");
		}
		catch (Exception e)
		{

		}
		PostRequestHelper.postJsonInfo(1, GlobalInfo.getInstance().getHttpsDomain(), "applogin",
				new LoginJsonResponseListener(context), object, new VolleyResponseErrorListener(context), false, null);
	}

	/**
	 * Shared by every static login path. Third-party success clears its name and password first,
	 * so empty credentials are what gets saved in that case.
	 */
	private static GlobalInfo.AccountInfo mAccount = new GlobalInfo.AccountInfo();

	/**
	 * Hands a fresh LoginFragment to FragmentSwitcher as the next fragment, then starts
	 * LoginActivity with CLEAR_TOP, which closes any activities above an existing LoginActivity in
	 * the task.
	 */
	public static void popupLoginActivity(Context context)
	{
		BaseFragment curFragment = new LoginFragment();
		Intent intent = new Intent(context, LoginActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		FragmentSwitcher fragmentSwitcher = FragmentSwitcher.getInstance();
		fragmentSwitcher.setNextFragment(curFragment);
		context.startActivity(intent);
		return;
	}

	/**
	 * Same as popupLoginActivity, but the phone goes into the fragment's arguments, where onCreate
	 * reads it into mPhoneNum.
	 */
	public static void popupLoginActivityByRegister(Context context, String Phone)
	{
		BaseFragment curFragment = new LoginFragment();
		Intent intent = new Intent(context, LoginActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		Bundle bundle = new Bundle();
		bundle.putString("phone", Phone);
		curFragment.setArguments(bundle);
		FragmentSwitcher fragmentSwitcher = FragmentSwitcher.getInstance();
		fragmentSwitcher.setNextFragment(curFragment);
		context.startActivity(intent);
		return;
	}

	// 第三方登录开始

	private static final int MSG_LOGIN_SUCCESS = 1;
	/**
	 * Message codes posted to mHandler by SDK and network callbacks, so the toast and dialog work
	 * runs on the looper of the thread that built this fragment.
	 */
	private static final int MSG_LOGIN_ERROR = 2;
	private static final int MSG_AUTH_CANCEL = 3;
	private static final int MSG_AUTH_ERROR = 4;
	private static final int MSG_AUTH_COMPLETE = 5;
	private static final int MSG_BIND = 6;

	private static LoginFragment mFragment = null;
	/**
	 * Each handled code closes the progress dialog. MSG_AUTH_COMPLETE has no case, so the dialog
	 * stays up while the thirdPartyLogin/v2 request runs.
	 */
	private Handler mHandler = new Handler()
	{
		public void handleMessage(android.os.Message msg)
		{
			switch (msg.what)
			{
			case MSG_LOGIN_SUCCESS:
				InformationBox.getInstance().Toast(getActivity(), getResources().getString(R.string.login_success));
				dismissLoginProgress();
				break;
			case MSG_LOGIN_ERROR:
				InformationBox.getInstance().Toast(getActivity(), getResources().getString(R.string.login_error));
				dismissLoginProgress();
				break;
			case MSG_AUTH_CANCEL:
				dismissLoginProgress();
				InformationBox.getInstance().Toast(getActivity(), getResources().getString(R.string.auth_cancel));
				break;
			case MSG_AUTH_ERROR:
				dismissLoginProgress();
				// For MSG_AUTH_ERROR, obj holds the Throwable from the platform callback. Its
				// simple class name selects the missing-client message, which is shown only if
				// that string resource exists (resId above 0).
				Object obj = msg.obj;
				String expName = obj.getClass().getSimpleName();
				if ("WechatClientNotExistException".equals(expName) || "WechatTimelineNotSupportedException".equals(expName) || "WechatFavoriteNotSupportedException".equals(expName))
				{

					int resId = com.mob.tools.utils.R.getStringRes(getActivity(), "wechat_client_inavailable");
					if (resId > 0)
					{
						InformationBox.getInstance().Toast(getActivity(), getResources().getString(resId));
					}
				}
				else
				{
					InformationBox.getInstance().Toast(getActivity(), getResources().getString(R.string.auth_error));
				}
				break;
			// MSG_BIND only closes the dialog, because the bind screen has already been pushed.
			case MSG_BIND:
				dismissLoginProgress();
			}
			super.handleMessage(msg);
		};
	};

	// EditText控件
	private EditText mEditUser;
	private EditText mEditPassWord;

	/**
	 * 显示正在登录的进度
	 */
	private void showLoginProgress()
	{
		String strMsg = getResources().getString(R.string.login_doing);
		InformationBox.getInstance().showLoadingDialog(getActivity(), strMsg);
	}

	/**
	 * 取消正在登录的进度
	 */
	private void dismissLoginProgress()
	{
		InformationBox.getInstance().dismissLoadingDialog();
	}

	/**
	 * Replaces the base error handling completely: a network failure of thirdPartyLogin/v2 only
	 * posts MSG_LOGIN_ERROR and prints the error.
	 */
	private class LoginErrorListener extends VolleyResponseErrorListener
	{
		public LoginErrorListener(Context cont)
		{
			super(cont);
		}

		@Override
		public void onErrorResponse(VolleyError error)
		{
			mHandler.sendEmptyMessage(MSG_LOGIN_ERROR);
			error.printStackTrace();
		}
	}

	/**
	 * Handles the thirdPartyLogin/v2 reply. It keeps the request body so that it can prefill the
	 * phone-binding screen when the account has no phone yet.
	 */
	private class ThirdPartyLoginReaderListener implements Response.Listener<JSONObject>
	{
		private JSONObject object;

		public ThirdPartyLoginReaderListener(JSONObject object)
		{
			this.object = object;
		}

		@Override
		public void onResponse(JSONObject response)
		{
			BaseCommDataParser baseParser = new BaseCommDataParser();
			int code = baseParser.parse(response);
			if (code != 0)
			{
				mHandler.sendEmptyMessage(MSG_LOGIN_ERROR);
			}
			else
			{
				try
				{
					JSONObject jsonObject = response.getJSONObject("data");
					boolean success = jsonObject.getBoolean("success");
					if (success == false)
					{
						mHandler.sendEmptyMessage(MSG_LOGIN_ERROR);
					}
					else
					{
						// A third-party login has no password, so empty credentials are what
						// onLoginSuccess saves under this user id.
						mAccount.mUserName = "";
						mAccount.mPassword = "";
						boolean isPhoneBound = true;
						// A missing or null isPhoneBound counts as bound, which leads straight to
						// onLoginSuccess.
						if (jsonObject.isNull("isPhoneBound") == false)
							isPhoneBound = jsonObject.getBoolean("isPhoneBound");

						// 如果手机号已经绑定，正常进行登录，则保存所有信息，进入首页
						if (isPhoneBound == false)
						{
							LoginBindMobileDataCache cache = LoginBindMobileDataCache.getInstance();
							// The cache is filled only when the body has headImg, so the Alipay
							// body, which has none, leaves it untouched. A body with headImg but
							// no nickName throws and ends in MSG_LOGIN_ERROR.
							if (object.isNull("headImg") == false)
							{
								cache.setHeadUrl(object.getString("headImg"));
								cache.setNickName(object.getString("nickName"));
								cache.setJSONObject(object);
							}

							if (isShortcutLogin)
							{
								LoginBindMobileFragment.isShortcurLogin = true;
							}

							FragmentSwitcher.getInstance().pushFragmentInNewActivity(getActivity(), new LoginBindMobileFragment());
							// This activity stays open beneath the bind screen; only the progress
							// dialog is closed.
							mHandler.sendEmptyMessage(MSG_BIND);
						}
						else
						{
							int userId = jsonObject.getInt("userId");
							String UserId = String.valueOf(userId);
							onLoginSuccess(UserId);
							mHandler.sendEmptyMessage(MSG_LOGIN_SUCCESS);
							// The success toast is posted first but handled later on the handler,
							// after finish has already been requested.
							getActivity().finish();
						}
					}

				}
				catch (Exception e)
				{
					e.printStackTrace();
					mHandler.sendEmptyMessage(MSG_LOGIN_ERROR);
				}
			}
		}
	}

	/**
	 * 支付宝登录页返回结果
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Every result first goes to the Taobao SDK callback context; only ALIPAY_CODE results are
		// handled here.
		CallbackContext.onActivityResult(requestCode, resultCode, data);
		if (requestCode == ALIPAY_CODE)
		{
			// A cancelled result or missing data counts as cancelled authorisation, and no request
			// is sent.
			if (resultCode == Activity.RESULT_CANCELED || data == null)
			{
				mHandler.sendEmptyMessage(MSG_AUTH_CANCEL);
				return;
			}
			try
			{
				String id = data.getStringExtra("id");
				String name = data.getStringExtra("name");
				JSONObject object = new JSONObject();
				object.put("outerId", id);
				object.put("accountType", "Alipay");
				object.put("nickName", name);

				mHandler.sendEmptyMessage(MSG_AUTH_COMPLETE);

				PostRequestHelper.postJsonInfo(1, "thirdPartyLogin/v2", new ThirdPartyLoginReaderListener(object), object, new LoginErrorListener(
						getActivity()));
			}
			catch (Exception e)
			{
				e.printStackTrace();
				mHandler.sendEmptyMessage(MSG_LOGIN_ERROR);
			}
		}
	}

	/**
	 * 操作动作（第三方登录代码）
	 */
	private void authorize(Platform plat)
	{
		// Clears stored platform authorisation first, so every tap asks the user to authorise
		// again.
		ShareSDKUtils.clearAuth(getActivity());

		final String name = plat.getName();

		// The listener talks to the UI only through mHandler messages, never touching views
		// directly.
		plat.setPlatformActionListener(new PlatformActionListener()
		{
			public void onError(Platform plat, int action, Throwable t)
			{
				// 操作失败的处理代码
				Message msg = new Message();
				msg.what = MSG_AUTH_ERROR;
				msg.obj = t;
				mHandler.sendMessage(msg);
			}

			public void onComplete(Platform plat, int action, HashMap<String, Object> res)
			{
				// 操作成功的处理代码
				PlatformDb platDB = plat.getDb();// 获取数平台数据DB

				try
				{
					JSONObject object = new JSONObject();

					// name comes from the platform passed to authorize, so it matches the
					// callback's platform. For Wechat and QQ, headImg is taken from the returned
					// map; a missing key makes toString throw, and the exception ends in
					// MSG_LOGIN_ERROR.
					if (name.equals(SinaWeibo.NAME))
					{
						object.put("outerId", platDB.getUserId());
						object.put("accountType", "Sina");
						object.put("headImg", platDB.getUserIcon());
					}
					else if (name.equals(Wechat.NAME))
					{
						object.put("outerId", res.get("openid"));
						object.put("unionid", res.get("unionid"));
						object.put("accountType", "Wechat");
						object.put("headImg", res.get("headimgurl").toString());
					}
					else if (name.equals(QQ.NAME))
					{
						object.put("outerId", platDB.getUserId());
						object.put("accountType", "QQ");
						object.put("headImg", res.get("figureurl_qq_2").toString());
					}
					// nickName comes from the platform database for every platform; it is the only
					// field added outside the per-platform branches.
					object.put("nickName", platDB.getUserName());

					mHandler.sendEmptyMessage(MSG_AUTH_COMPLETE);

					PostRequestHelper.postJsonInfo(1, "thirdPartyLogin/v2", new ThirdPartyLoginReaderListener(object), object, new LoginErrorListener(
							getActivity()));

				}
				catch (Exception e)
				{
					e.printStackTrace();
					mHandler.sendEmptyMessage(MSG_LOGIN_ERROR);
				}

			}

			public void onCancel(Platform plat, int action)
			{
				// 取消操作的处理代码
				mHandler.sendEmptyMessage(MSG_AUTH_CANCEL);
			}
		});
		// SSO is turned off before showUser requests the user's profile, whose outcome arrives in
		// the listener above.
		plat.SSOSetting(false);
		plat.showUser(null);
	}

	public class ThirdPartyLoginClickListener implements View.OnClickListener
	{

		public void onClick(View v)
		{

			// The progress dialog opens before dispatch; each branch's callback ends it through a
			// handler message, except the default branch.
			showLoginProgress();
			switch (v.getId())
			{
			case R.id.layout_login_wechat:
			{
				Platform wechat = ShareSDK.getPlatform(Wechat.NAME);
				authorize(wechat);
				break;
			}
			case R.id.layout_login_sina:
			{
				Platform sina = ShareSDK.getPlatform(SinaWeibo.NAME);
				authorize(sina);
				break;
			}
			case R.id.layout_login_taobao:
			{
				// 淘宝登录
				LoginService service = AlibabaSDK.getService(LoginService.class);
				// mLoginCallback reports the Taobao result; its onSuccess builds a request body
				// like the other platforms do.
				service.showLogin(getActivity(), new mLoginCallback());
				break;
			}
			case R.id.layout_login_qq:
			{
				Platform qq = ShareSDK.getPlatform(QQ.NAME);
				authorize(qq);
				break;
			}
			case R.id.layout_login_zhifubao:
			{
				Intent it = new Intent();
				it.setClass(v.getContext(), LoginWebActivity.class);
				// The result comes back through onActivityResult under ALIPAY_CODE.
				startActivityForResult(it, ALIPAY_CODE);
				break;
			}

			default:
				break;
			}
			
		}
	}

	/**
	 * Taobao login result. Failure posts MSG_LOGIN_ERROR; success builds outerId, accountType,
	 * headImg and nickName from the session's user and posts them to thirdPartyLogin/v2.
	 */
	private class mLoginCallback extends LoginCallback
	{

		@Override
		public void onFailure(int arg0, String arg1)
		{
			mHandler.sendEmptyMessage(MSG_LOGIN_ERROR);
		}

		@Override
		public void onSuccess(Session arg0)
		{
			try
			{
				JSONObject object = new JSONObject();
				object.put("outerId", arg0.getUser().id);
				object.put("accountType", "TaoBao");
				object.put("headImg", arg0.getUser().avatarUrl);
				object.put("nickName", arg0.getUser().nick);

				mHandler.sendEmptyMessage(MSG_AUTH_COMPLETE);

				PostRequestHelper.postJsonInfo(1, "thirdPartyLogin/v2", new ThirdPartyLoginReaderListener(object), object, new LoginErrorListener(
						getActivity()));

			}
			catch (Exception e)
			{
				e.printStackTrace();
				mHandler.sendEmptyMessage(MSG_LOGIN_ERROR);
			}

		}

	}

	private class GoRegisterButtonOnClickListener implements View.OnClickListener
	{
		private View mRootView = null;

		public void onClick(View v)
		{
			Fragment curFragment = new RegisterFragment();
			FragmentSwitcher.getInstance().initFragment(getActivity(), curFragment);
		}
	}

	/**
	 * Hides the soft keyboard for whichever view has focus in the fragment's activity; with no
	 * focused view it does nothing.
	 */
	static public class TopLayoutOnClickListener implements View.OnClickListener
	{
		private BaseFragment mFragment = null;

		// 设置顶部的栏布局
		TopLayoutOnClickListener(BaseFragment frag)
		{
			mFragment = frag;
		}

		@Override
		public void onClick(View v)
		{
			mFragment.getRootView();
			View view = mFragment.getActivity().getCurrentFocus();

			if (view != null)
			{
				InputMethodManager im = (InputMethodManager) mFragment.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
				im.hideSoftInputFromWindow(view.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			}
		}
	}

	public class AutoLoginOnClickListener implements View.OnClickListener
	{
		@Override
		public void onClick(View v)
		{
			// The checkbox is looked up inside the clicked row, and the opposite of its current
			// state is passed on.
			CheckBox checkBox = (CheckBox) v.findViewById(R.id.cb_item);
			boolean isAutoLogin = !checkBox.isChecked();
			initAutoLoginStatus(isAutoLogin);
		}
	}

	static public class GoLoginOnClickListener implements View.OnClickListener
	{
		@Override
		public void onClick(View clickedView)
		{
			// The listener is static, so it gets the root from the tag that initUI set. It shows
			// the login panel and hides the register panel.
			View RootView = (View) clickedView.getTag();
			// 先将下方可以直接隐藏
			View view = RootView.findViewById(R.id.im_register);
			view.setVisibility(View.GONE);
			// 再将上面的恢复
			RootView.findViewById(R.id.im_login).setVisibility(View.VISIBLE);
			RootView.findViewById(R.id.layout_login).setVisibility(View.VISIBLE);
			RootView.findViewById(R.id.layout_register).setVisibility(View.GONE);
			// 隐藏软键盘
			view = RootView.findViewById(R.id.et_userName);
			InputMethodManager imm = (InputMethodManager) clickedView.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
	}

	static public class GoRegisterOnClickListener implements View.OnClickListener
	{
		@Override
		public void onClick(View clickedView)
		{
			// Reverses GoLoginOnClickListener and opens the keyboard on the register phone field.
			View RootView = (View) clickedView.getTag();
			// 显示注册区域，隐藏登录区域
			View view = RootView.findViewById(R.id.im_register);
			view.setVisibility(View.VISIBLE);
			RootView.findViewById(R.id.im_login).setVisibility(View.GONE);
			RootView.findViewById(R.id.layout_login).setVisibility(View.GONE);
			RootView.findViewById(R.id.layout_register).setVisibility(View.VISIBLE);
			// 为注册手机号输入框弹出软键盘
			view = RootView.findViewById(R.id.register_et_userName);
			InputMethodManager imm = (InputMethodManager) clickedView.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.showSoftInput(view, 0);
		}
	}

	static public class GetPasswordBackOnClickListener implements View.OnClickListener
	{
		@Override
		public void onClick(View v)
		{
			// Sets two static values on other screens before pushing: the password type is a
			// normal change, and a new LoginFragment is the screen to return to.
			GetPasswordBackVerificationFragment.setPasswordType(GetPasswordBackVerificationFragment.CHANGE_NORMAL_PASSWORD);
			ChangePasswordFragment.setReturnFragment(new LoginFragment());
			BaseFragment nextFragment = new GetPasswordBackFragment();
			FragmentSwitcher.getInstance().pushFragmentInNewActivity(v.getContext(), nextFragment);
		}
	}

	static public class DynamicCodeLoginOnClickListener implements View.OnClickListener
	{

		@Override
		public void onClick(View v)
		{
			BaseFragment nextFragment = new DynamicCodeLoginFragmentPre();
			FragmentSwitcher.getInstance().pushFragmentInNewActivity(v.getContext(), nextFragment);
		}

	}

	/**
	 * Shows the login button only while both fields have text; otherwise the forgotten-password
	 * link takes its place. For example, a filled name with an empty password shows the link.
	 */
	private class EditTextWatcher implements TextWatcher
	{

		public EditTextWatcher()
		{
		}

		@Override
		public void afterTextChanged(Editable arg0)
		{
			String UserName = mEditUser.getText().toString();
			String PassWord = mEditPassWord.getText().toString();
			if ((UserName == null || "".equals(UserName)) || (PassWord == null || "".equals(PassWord)))
			{
				mForgetPassWord.setVisibility(View.VISIBLE);
				mLogonView.setVisibility(View.GONE);
			}
			else
			{
				mForgetPassWord.setVisibility(View.GONE);
				mLogonView.setVisibility(View.VISIBLE);
			}
		}

		@Override
		public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3)
		{
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count)
		{
		}

	}

	// 以下为注册
	private class RegisterEditTextWatcher implements TextWatcher
	{

		/**
		 * Works the same way for the register panel: an empty phone shows the tip and hides the
		 * next button, and any text does the reverse.
		 */
		public RegisterEditTextWatcher()
		{
		}

		@Override
		public void afterTextChanged(Editable arg0)
		{
			String Phone = mEditRegisterPhone.getText().toString();
			if (Phone == null || "".equals(Phone))
			{
				mRegisterTip.setVisibility(View.VISIBLE);
				mNextBtn.setVisibility(View.GONE);
			}
			else
			{
				mRegisterTip.setVisibility(View.GONE);
				mNextBtn.setVisibility(View.VISIBLE);
			}
		}

		@Override
		public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3)
		{
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count)
		{
		}

	}

	private class SelectCountryOnClickListener implements View.OnClickListener
	{

		@Override
		public void onClick(View arg0)
		{
			mSelectCountry.show();
		}

	}

	private class LoadCountryDataListener implements SelectCountry.OnCountryDataLoadComplete
	{

		@Override
		public void onComplete(List<SelectCountry.RegisterCountryModel> countryModels)
		{
			// The first country becomes the default; a null or empty list leaves the labels
			// unchanged.
			if (countryModels != null && countryModels.size() > 0)
			{
				updateCountry(countryModels.get(0));
			}
		}

	}

	private class SelectCountryItemOnClickListener implements SelectCountry.OnSelectCountryItemClickListener
	{

		@Override
		public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, Object arg3)
		{
			// arg3 must be a RegisterCountryModel; after updating the labels the list is hidden.
			SelectCountry.RegisterCountryModel countryModel = (SelectCountry.RegisterCountryModel) arg3;
			updateCountry(countryModel);

			mRootView.findViewById(R.id.layout_showCountry).setVisibility(View.GONE);
		}

	}

	private class GoRegisterNextStep implements View.OnClickListener
	{
		@Override
		public void onClick(View v)
		{
			goNext();
		}
	}

	/**
	 * Writes the name and the plus-prefixed code, for example an areaCode of 86 shows as +86,
	 * which PostCheckedCodeRequestListener strips back to 86.
	 */
	public void updateCountry(SelectCountry.RegisterCountryModel model)
	{
		currSelectCountry = model;
		TextView country = (TextView) mRootView.findViewById(R.id.tv_selectCountry);
		TextView countryCode = (TextView) mRootView.findViewById(R.id.tv_country_code);

		country.setText(model.name);
		countryCode.setText("+" + model.areaCode);
	}

	private class UserProtocol implements View.OnClickListener
	{
		@Override
		public void onClick(View v)
		{
			String Url = "http://m.shop.example/helps/content/500011?ios";
			// Opens the user agreement through JumpUtil as a URL jump.
			JumpUtil.onJumpHandler(v.getContext(), JumpUtil.TYPE_URL, Url);
		}
	}
}
