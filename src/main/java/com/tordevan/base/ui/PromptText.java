package com.tordevan.base.ui;

/**
 * User-facing prompt texts shown by toasts and dialogs.
 */
public class PromptText {
	public static final String All_NetworkProblem = "网络连接失败，请检查网络后重试";
	public static final String Login_NoUserShowInfo = "请输入用户名";
	public static final String Login_NoPasswordShowInfo = "请输入密码";
	public static final String Login_PasswordNotEqualShowInfo = "两次输入的密码不一致";
}
