/*
 * Keeps the signed-in user's profile and session values in memory and mirrors them into the
 * application's SharedPreferences, reached through MyApplication.getInstance().getSp(). One lazily
 * created instance loads the stored values once in its constructor and builds a User from them.
 * After that, most getters return the in-memory field, and each setter writes the field and
 * commits the same key at once. setInfo updates many fields in one commit and skips any argument
 * equal to "nochange"; the two cleanAll methods use it to blank the profile. Login means both
 * userid and token are non-empty, and logging out sends the user to LauncherActivity.
 */
package com.bellatro.meets.uitls;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.bellatro.meets.activity.LauncherActivity;
import com.bellatro.meets.base.MyApplication;
import com.bellatro.meets.modle.User;

public class MySharedPreferencesTools {
	// 用户userid的key
	private static final String UID_KEY = "userid";
	/**
	 * Not loaded by the constructor; getum_push_notification reads it from preferences on every
	 * call, and an absent key means true.
	 */
	private static final String UM_PUSH_NOTIFICATION="um_push_notification";
	// 用户token的key
	private static final String USER_TOKEN = "token";
	// 用户头像的key
	private static final String USERIMAGE_KEY = "userimage";
	// 用户昵称的key
	private static final String USER_NICKNAME = "nickname";
	// 用户性别的key
	private static final String USER_SEX = "sex";
	// 环信id的key
	private static final String USER_HX_USERNAME = "hx_username";
	// 环信密码的key
	private static final String USER_HX_PASSWORD = "hx_password";
	// 记录账号的key
	private static final String USER_ACCOUNT_NUMBER = "account_number";
	// 最后一次的渠道id
	private static final String LAST_CHANNEL_ID = "last_channel_id";
	// 生日
	private static final String BIRDAY = "birthday";
	// 用户年龄的key
	private static final String USER_AGE = "user_age";
	// 用户签名
	private static final String USECURRENT_SIGNATRUE = "signature";
	// 星座
	private static final String USER_CONSTELLATION = "user_constellation";
	// 用户星座type
	private static final String USER_CONSTELLATION_TYPE = "user_constellation_type";
	/** 记录手机号 */
	private static final String USER_MOBILE = "user_mobile";
	// 7牛token
	private static final String USER_QINIU_TOKEN = "qiniu_token";
	// 7牛token过期时间
	private static final String USER_QINIU_TOKEN_END_TIME = "qiniu_token_end_time";
	// 版本
	private static final String VERSION_CURRENT = "current_version";
	private static final String ISFIRST_ENTER = "isFirstEnter";
	// 自己缓存的用户id和token
	private static final String CACHE_USER_ID = "cache_user_id";
	private static final String CACHE_USER_TOKEN = "cache_user_token";
	/**
	 * Created on the first getInstance call and then reused; nothing sets it back to null, so
	 * values persist for the process as the constructor and setters left them.
	 */
	private static MySharedPreferencesTools instance;

	// 是否接收推送通知
	private boolean um_push_notification=true;
	/** 用户ID */
	private String userid = "";
	private String username = "";
	/** 用户年龄 */
	private String age;
	/** 生日 */
	private String birthday = "";
	/** 账号*/
	private String account_number;
	/**手机号  */
	private String mobile;
	/** 用户头像url */
	private String userimage = "";
	/** 环信账号 */
	private String hx_username = "";
	/** 环信密码 */
	private String hx_password = "";
	/** 用户性别 */
	private String sex = "";
	/** 用户星座 */
	private String constellation;
	/** 用户星座type*/
	private String constellation_type;
	/** 用户昵称 */
	private String nickname = "";
	/** 用户token */
	private String token = "";
	//用户签名
	private String signature = "";

	/** 用户上一次的渠道id */
	private String last_channel_id = "";
	/** 七牛token */
	private String qiniu_token = "";
	/** 七牛token到期时间 */
	private String qiniu_token_end_time = "";
	/** 版本号 */
	private int current_version = 0;
	/** 是否第一次进入 */
	private boolean isFirstEnter = true;
	/** 字段账号id */
	private String cache_user_id = "";
	/** 自己缓存的token */
	private String cache_user_token = "";

	/**
	 * Snapshot built in the constructor; no setter, setInfo or cleanAll updates it, so getUser
	 * keeps the values from when the instance was created.
	 */
	private User user;

	/**
	 * 构造 在此初始化用户数据
	 */
	private MySharedPreferencesTools() {
		// Each key falls back to "" (or 0 for the version) when absent, so on a fresh install
		// every String field is empty rather than null and isLogin is false.
		SharedPreferences userInfo = MyApplication.getInstance().getSp();
		userid = userInfo.getString(UID_KEY, "");
		userimage = userInfo.getString(USERIMAGE_KEY, "");
		token = userInfo.getString(USER_TOKEN, "");
		nickname = userInfo.getString(USER_NICKNAME, "");
		sex = userInfo.getString(USER_SEX, "");
		hx_username = userInfo.getString(USER_HX_USERNAME, "");
		hx_password = userInfo.getString(USER_HX_PASSWORD, "");

		signature = userInfo.getString(USECURRENT_SIGNATRUE, "");
		current_version = userInfo.getInt(VERSION_CURRENT, 0);
		qiniu_token_end_time = userInfo.getString(USER_QINIU_TOKEN_END_TIME,
				"");
		qiniu_token = userInfo.getString(USER_QINIU_TOKEN, "");
		last_channel_id = userInfo.getString(LAST_CHANNEL_ID, "");
		birthday = userInfo.getString(BIRDAY, "");
		age = userInfo.getString(USER_AGE, "");
		account_number = userInfo.getString(USER_ACCOUNT_NUMBER, "");
		mobile = userInfo.getString(USER_MOBILE, "");
		constellation = userInfo.getString(USER_CONSTELLATION, "");
		constellation_type = userInfo.getString(USER_CONSTELLATION_TYPE, "");
		// The User mirrors only part of the profile: age, mobile, constellation and the
		// qiniu_token values are not copied, is_newperson is fixed at "0", and the stored account
		// number becomes its username.
		user = new User();
		user.userid = userid;
		user.hx_password = hx_password;
		user.hx_username = hx_username;
		user.img = userimage;
		user.nickname = nickname;
		user.sex = sex;
		user.token = token;
		user.is_newperson = "0";
		user.signature = signature;
		user.birthday = birthday;
		user.username = account_number;
	}

	/**
	 * 设置相关信息，传入"nochange"的字段不修改
	 * 
	 * @param userid
	 * @param userimage
	 * @param token
	 * @param nickname
	 * @param sex
	 * @param hx_username
	 * @param hx_password
	 * @param birthday
	 * @param signature
	 */
	public void setInfo(String userid, String userimage, String token,
			String nickname, String sex, String hx_username,
			String hx_password, String birthday, String signature,
			String age, String account_number, String mobile,
			String constellation, String constellation_type) {
		// Every argument must be non-null, since each is compared with equals; "nochange" leaves
		// that field and its stored key untouched. For example, setInfo("nochange", url,
		// "nochange", ...) with "nochange" everywhere else changes only userimage and
		// USERIMAGE_KEY.
		LogUtils.e("uid:" + userid);
		SharedPreferences settings = MyApplication.getInstance().getSp();
		SharedPreferences.Editor editor = settings.edit();
		// Memory and editor change together per field, so after the single commit below, the
		// cached and stored values match for every field that was not "nochange".
		if (!userid.equals("nochange")) {
			this.userid = userid;
			editor.putString(UID_KEY, userid);
		}
		if (!userimage.equals("nochange")) {
			this.userimage = userimage;
			editor.putString(USERIMAGE_KEY, userimage);
		}
		if (!token.equals("nochange")) {
			this.token = token;
			editor.putString(USER_TOKEN, token);
		}
		if (!nickname.equals("nochange")) {
			this.nickname = nickname;
			editor.putString(USER_NICKNAME, nickname);
		}
		if (!sex.equals("nochange")) {
			this.sex = sex;
			editor.putString(USER_SEX, sex);
		}
		if (!hx_username.equals("nochange")) {
			this.hx_username = hx_username;
			editor.putString(USER_HX_USERNAME, hx_username);
		}
		if (!hx_password.equals("nochange")) {
			this.hx_password = hx_password;
			editor.putString(USER_HX_PASSWORD, hx_password);
		}
		if (!birthday.equals("nochange")) {
			this.birthday = birthday;
			editor.putString(BIRDAY, birthday);
		}
		if (!signature.equals("nochange")) {
			this.signature = signature;
			editor.putString(USECURRENT_SIGNATRUE, signature);
		}
		if (!age.equals("nochange")) {
			this.age = age;
			editor.putString(USER_AGE, age);
		}
		if (!account_number.equals("nochange")) {
			this.account_number = account_number;
			editor.putString(USER_ACCOUNT_NUMBER, account_number);
		}
		if (!mobile.equals("nochange")) {
			this.mobile = mobile;
			editor.putString(USER_MOBILE, mobile);
		}
		if (!constellation.equals("nochange")) {
			this.constellation = constellation;
			editor.putString(USER_CONSTELLATION, constellation);
		}
		if (!constellation_type.equals("nochange")) {
			this.constellation_type = constellation_type;
			editor.putString(USER_CONSTELLATION_TYPE, constellation_type);
		}
		// commit writes synchronously on the calling thread; the edits reach storage only here,
		// although the in-memory fields above have already changed.
		editor.commit();

	}

	public String getConstellation_type() {
		return constellation_type;
	}

	/**
	 * Like every single-field setter below, this updates the field first and then commits one key
	 * with its own editor, so each call is a separate synchronous write.
	 */
	public void setConstellation_type(String constellation_type) {
		this.constellation_type = constellation_type;
		SharedPreferences settings = MyApplication.getInstance().getSp();
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(USER_CONSTELLATION_TYPE, constellation_type);
		editor.commit();
	}

	public String getConstellation() {
		return constellation;
	}

	public void setConstellation(String constellation) {
		this.constellation = constellation;
		SharedPreferences settings = MyApplication.getInstance().getSp();
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(USER_CONSTELLATION, constellation);
		editor.commit();
	}

	public String getMobile() {
		return mobile;
	}

	public void setMobile(String mobile) {
		this.mobile = mobile;
		SharedPreferences settings = MyApplication.getInstance().getSp();
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(USER_MOBILE, mobile);
		editor.commit();
	}

	public String getAccount_number() {
		return account_number;
	}

	public void setAccount_number(String account_number) {
		this.account_number = account_number;
		SharedPreferences settings = MyApplication.getInstance().getSp();
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(USER_ACCOUNT_NUMBER, account_number);
		editor.commit();
	}

	public String getSignature() {
		return signature;
	}

	public void setSignature(String signature) {
		this.signature = signature;
		SharedPreferences settings = MyApplication.getInstance().getSp();
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(USECURRENT_SIGNATRUE, signature);
		editor.commit();
	}
	
	/**
	 * Rereads the stored flag on each call, defaulting to true, and refreshes the cached field
	 * with it, so a value written elsewhere under the same key is seen.
	 */
	public boolean getum_push_notification() {
		um_push_notification=MyApplication.getInstance().getSp().getBoolean(UM_PUSH_NOTIFICATION, true);
		return um_push_notification;
	}
	public void setum_push_notification(boolean um_push_notification) {
		this.um_push_notification = um_push_notification;
		SharedPreferences settings = MyApplication.getInstance().getSp();
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean(UM_PUSH_NOTIFICATION, um_push_notification);
		editor.commit();
	}

	public String getAge() {
		return age;
	}

	public void setAge(String age) {
		this.age = age;
		SharedPreferences settings = MyApplication.getInstance().getSp();
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(USER_AGE, age);
		editor.commit();
	}

	public String getBirthday() {
		return birthday;
	}

	public void setBirthday(String birthday) {
		this.birthday = birthday;
		SharedPreferences settings = MyApplication.getInstance().getSp();
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(BIRDAY, birthday);
		editor.commit();
	}

	/**
	 * Stored with getInt/putInt under VERSION_CURRENT; it stays 0 until setCurrent_version is
	 * first called.
	 */
	public int getCurrent_version() {
		return current_version;
	}

	public void setCurrent_version(int current_version) {
		this.current_version = current_version;
		SharedPreferences settings = MyApplication.getInstance().getSp();
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt(VERSION_CURRENT, current_version);
		editor.commit();
	}

	public String getQiniu_token_end_time() {
		return qiniu_token_end_time;
	}

	public void setQiniu_token_end_time(String qiniu_token_end_time) {
		this.qiniu_token_end_time = qiniu_token_end_time;
		SharedPreferences settings = MyApplication.getInstance().getSp();
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(USER_QINIU_TOKEN_END_TIME, qiniu_token_end_time);
		editor.commit();
	}

	public String getQiniu_token() {
		return qiniu_token;
	}

	public void setQiniu_token(String qiniu_token) {
		this.qiniu_token = qiniu_token;
		SharedPreferences settings = MyApplication.getInstance().getSp();
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(USER_QINIU_TOKEN, qiniu_token);
		editor.commit();
	}

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
		SharedPreferences settings = MyApplication.getInstance().getSp();
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(USER_TOKEN, token);
		editor.commit();
	}

	public String getUserid() {
		return userid;
	}

	public void setUserid(String userid) {
		this.userid = userid;
		SharedPreferences settings = MyApplication.getInstance().getSp();
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(UID_KEY, userid);
		editor.commit();
	}

	public String getSex() {
		return sex;
	}

	public void setSex(String sex) {
		this.sex = sex;
		SharedPreferences settings = MyApplication.getInstance().getSp();
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(USER_SEX, sex);
		editor.commit();
	}

	public String getlast_channel_id() {
		return last_channel_id;
	}

	public void setlast_channel_id(String last_channel_id) {
		this.last_channel_id = last_channel_id;
		SharedPreferences settings = MyApplication.getInstance().getSp();
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(LAST_CHANNEL_ID, last_channel_id);
		editor.commit();
	}

	public String getNickName() {
		return nickname;
	}

	public void setNickName(String nickname) {
		this.nickname = nickname;
		SharedPreferences settings = MyApplication.getInstance().getSp();
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(USER_NICKNAME, nickname);
		editor.commit();
	}

	public String gethx_username() {
		return hx_username;
	}

	public void sethx_username(String hx_username) {
		this.hx_username = hx_username;
		SharedPreferences settings = MyApplication.getInstance().getSp();
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(USER_HX_USERNAME, hx_username);
		editor.commit();
	}

	public String gethx_password() {
		return hx_password;
	}

	public void sethx_password(String hx_password) {
		this.hx_password = hx_password;
		SharedPreferences settings = MyApplication.getInstance().getSp();
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(USER_HX_PASSWORD, hx_password);
		editor.commit();
	}

	public String getUserImage() {
		return userimage;
	}

	public void setUserImage(String userimage) {
		this.userimage = userimage;
		SharedPreferences settings = MyApplication.getInstance().getSp();
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(USERIMAGE_KEY, userimage);
		editor.commit();
	}

	/**
	 * 
	 * @return MySharedPreferencesTools
	 */
	public static MySharedPreferencesTools getInstance() {
		// The constructor reads MyApplication's preferences, so
		// MyApplication.getInstance().getSp() must already work before the first call here.
		if (instance == null) {
			instance = new MySharedPreferencesTools();
		}
		return instance;
	}

	/**
	 * 判断是否登录，若已登陆则返回true,否则返回false(不跳转)
	 * 
	 * @return
	 */
	public boolean isLogin() {
		// Logged in means both userid and token are non-empty; TextUtils.isEmpty treats null as
		// empty, so a missing value also counts as logged out.
		LogUtils.e("uid:" + userid);
		if (userid != null && !TextUtils.isEmpty(userid) && token != null
				&& !TextUtils.isEmpty(token)) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * 判断是否已登陆，若已登陆,返回true,若未登陆,则返回false(自动跳转->LauncherActivity)
	 * 
	 * @param context
	 * @return
	 */
	public boolean isLogin(Context context) {
		LogUtils.e("打印：" + userid + ";" + userimage);
		if (userid != null && !TextUtils.isEmpty(userid) && token != null
				&& !TextUtils.isEmpty(token)) {
			return true;
		} else {
			// Starts LauncherActivity with a plain Intent and no FLAG_ACTIVITY_NEW_TASK, unlike
			// cleanAll(Context), so the caller passes an Activity context here.
			context.startActivity(new Intent(context, LauncherActivity.class));
			return false;
		}
	}

	/**
	 * 清除用户信息
	 */
	public void cleanAll() {
		// Blanks the 14 fields setInfo covers. qiniu_token, its end time, last_channel_id,
		// current_version, the push flag and the User snapshot are kept. With userid and token
		// empty, isLogin returns false afterwards.
		setInfo("", "", "", "", "", "", "", "", "", "", "", "", "", "");
	}

	/**
	 * 清除用户信息并跳转到启动页
	 * 
	 * @param context
	 */
	public void cleanAll(Context context) {
		setInfo("", "", "", "", "", "", "", "", "", "", "", "", "", "");
		Intent intent = new Intent(context, LauncherActivity.class);
		// NEW_TASK lets the launcher start from a non-Activity context such as the application.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
		// Runs after the launcher intent has been sent, so LauncherActivity is already requested
		// when MyApplication.closeRunActivity is called.
		MyApplication.closeRunActivity();
	}

	/**
	 * Returns the constructor-time snapshot, not a User rebuilt from the current fields.
	 */
	public User getUser() {
		return user;
	}
}
