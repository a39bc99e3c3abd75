/*
 * Asks the force_update endpoint whether a newer build exists and, if so, offers or starts a
 * download of the APK and hands it to the system installer. Both check methods post type=android,
 * read url, version_code, switch_status and update_info, and compare version_code with the
 * installed versionCode. The handler variant also reports the outcome through SettingActivity
 * codes. updataVersion is the shared download step, and it starts the installer only after
 * isSignedAsInstalledApp accepts the downloaded file.
 */
package com.bellatro.meets.uitls;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.util.ArrayMap;

import com.bellatro.meets.activity.SettingActivity;
import com.bellatro.meets.base.MyApplication;
import com.bellatro.meets.modle.FileResponse;
import com.bellatro.meets.modle.ObjectResponse;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Arrays;
import java.util.HashSet;

public class UpdataVersionUtils {
	/**
	 * With showDialog false a newer remote version is downloaded at once with no prompt; with true
	 * the user is asked first. Nothing happens when the request fails or the remote code is not
	 * higher.
	 */
	public static void checkVersion(final Context context, final boolean showDialog) {
		String url = Contacts.baseUrl + "cron/force_update";
		ArrayMap<String, String> params = new ArrayMap<String, String>();
		params.put("type", "android");
		new HttpUtils<ObjectResponse>().doPost(url, params, new HttpUtils.OnObjectSuccessListener() {

			@Override
			public void onObjectSuccess(ObjectResponse result) {
				if (result.isSuccess) {
					try {
						JSONObject jsonObject = new JSONObject(result.data);
						final String url = jsonObject.optString("url");
						// optInt yields 0 when version_code is absent or not a number, so such a
						// response never counts as newer than an installed build.
						final int remoteVersionCode = jsonObject.optInt("version_code");
						final int switch_status = jsonObject.optInt("switch_status");  //是否强制更新 1即强制
						String update_info = jsonObject.optString("update_info");
						// 获取本地apk的版本号
						PackageManager pm = context.getPackageManager();
						PackageInfo pi = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_CONFIGURATIONS);
						int localVersionCode = pi.versionCode;

						// For example, remote 12 and local 11 takes the update path, while remote
						// 11 and local 11 does nothing.
						if (remoteVersionCode > localVersionCode) {
							if (showDialog){
								// The negative button carries the update action and the positive
								// button the dismissal; when switch_status is 1 the dismissal is
								// labelled as exit and closes the running activities through
								// MyApplication.
								AlertDialog dialog = new AlertDialog.Builder(context).setTitle("发现新版本").setMessage(update_info)
										.setNegativeButton("更新", new DialogInterface.OnClickListener() {

											@Override
											public void onClick(DialogInterface dialog, int which) {
												dialog.dismiss();

												// 更新
												updataVersion(context, url);
											}
										}).setPositiveButton((switch_status==1?"退出":"下次再说"), new DialogInterface.OnClickListener() {

											@Override
											public void onClick(DialogInterface dialog, int which) {
												dialog.dismiss();

												// 稍后更新
                                                if (switch_status==1){
                                                    MyApplication.closeRunActivity();
                                                }
											}
										}).create();
								// Back presses and outside taps are blocked so the user has to
								// pick one of the two buttons, which keeps a forced update from
								// being dismissed silently.
								dialog.setCancelable(false);
								dialog.setCanceledOnTouchOutside(false);
								dialog.show();
							}else {
								updataVersion(context, url); //无需弹窗，直接更新
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					} catch (PackageManager.NameNotFoundException e) {
						e.printStackTrace();
					}
				}
			}
		});
	}

	/**
	 * Downloads url to a file named meets.apk; the progress callback is empty, so only completion
	 * is acted on.
	 */
	private static void updataVersion(final Context context, String url) {
		new HttpUtils<FileResponse>().doDownload(url, "meets.apk", new HttpUtils.OnFileDownloadListener() {
			
			@Override
			public void onFileSuccess(FileResponse result) {
				// The installer is never started for a file whose package name or signature set
				// differs from the running app; that case is only logged.
				if (!isSignedAsInstalledApp(context, result.filePath)) {
					LogUtils.e("downloaded apk package or signature does not match installed app");
					return;
				}
				// 安装apk
				Intent updateApk = new Intent();
				updateApk.setAction(Intent.ACTION_VIEW);
				// The download path is given to the installer as a plain file URI, and NEW_TASK is
				// added because context may not be an Activity.
				Uri uri = Uri.parse("file:///" + result.filePath);
				updateApk.setDataAndType(uri, "application/vnd.android.package-archive");
				updateApk.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(updateApk);
			}
			
			@Override
			public void OnDownLoading(FileResponse.DownloadProgress progress) {
				
			}
		});
	}

	/**
	 * Returns true only when the archive parses, declares this app's package name, and both it and
	 * the installed package have at least one signature with equal sets; the HashSet comparison
	 * ignores order and duplicates. A lookup failure yields false.
	 */
	private static boolean isSignedAsInstalledApp(Context context, String apkPath) {
		try {
			PackageManager pm = context.getPackageManager();
			PackageInfo archive = pm.getPackageArchiveInfo(apkPath, PackageManager.GET_SIGNATURES);
			if (archive == null || !context.getPackageName().equals(archive.packageName)) {
				return false;
			}
			PackageInfo installed = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
			if (archive.signatures == null || archive.signatures.length == 0
					|| installed.signatures == null || installed.signatures.length == 0) {
				return false;
			}
			return new HashSet<Signature>(Arrays.asList(archive.signatures))
					.equals(new HashSet<Signature>(Arrays.asList(installed.signatures)));
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			return false;
		}
	}
//校验版本，并通过 mhandler 通知结果
	public static void checkVersionWithHanlder(final Context context, final boolean showDialog, final Handler mhandler) {
		// Same flow as checkVersion, plus messages: UPDATE_SUCCESS_CAN_UPDATE is sent before the
		// dialog or direct download, UPDATE_SUCCESS_ALLREADY_NEW when the remote code is not
		// higher, and UPDATE_FAIL when the response is not successful.
		String url = Contacts.baseUrl + "cron/force_update";
		ArrayMap<String, String> params = new ArrayMap<String, String>();
		params.put("type", "android");
		new HttpUtils<ObjectResponse>().doPost(url, params, new HttpUtils.OnObjectSuccessListener() {

			@Override
			public void onObjectSuccess(ObjectResponse result) {
				if (result.isSuccess) {
					try {
						JSONObject jsonObject = new JSONObject(result.data);
						final String url = jsonObject.optString("url");
						final int remoteVersionCode = jsonObject.optInt("version_code");
						final int switch_status = jsonObject.optInt("switch_status");  //是否强制更新 1即强制
						String update_info = jsonObject.optString("update_info");
						// 获取本地apk的版本号
						PackageManager pm = context.getPackageManager();
						PackageInfo pi = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_CONFIGURATIONS);
						int localVersionCode = pi.versionCode;

						if (remoteVersionCode > localVersionCode) {
							mhandler.sendEmptyMessage(SettingActivity.UPDATE_SUCCESS_CAN_UPDATE); //有新版本
							if (showDialog){
								AlertDialog dialog = new AlertDialog.Builder(context).setTitle("发现新版本").setMessage(update_info)
										.setNegativeButton("更新", new DialogInterface.OnClickListener() {

											@Override
											public void onClick(DialogInterface dialog, int which) {
												dialog.dismiss();

												// 更新
												updataVersion(context, url);
											}
										}).setPositiveButton((switch_status==1?"退出":"下次再说"), new DialogInterface.OnClickListener() {

											@Override
											public void onClick(DialogInterface dialog, int which) {
												dialog.dismiss();

												// 稍后更新
												if (switch_status==1){
													MyApplication.closeRunActivity();
												}
											}
										}).create();
								dialog.setCancelable(false);
								dialog.setCanceledOnTouchOutside(false);
								dialog.show();
							}else {
								updataVersion(context, url); //无需弹窗，直接更新
							}
						}else {
							mhandler.sendEmptyMessage(SettingActivity.UPDATE_SUCCESS_ALLREADY_NEW); //版本最新
						}
					} catch (JSONException e) {
						// A JSON or package lookup error is only printed here, so mhandler
						// receives no message in that case.
						e.printStackTrace();
					} catch (PackageManager.NameNotFoundException e) {
						e.printStackTrace();
					}
				}else{
					mhandler.sendEmptyMessage(SettingActivity.UPDATE_FAIL); //请求失败
				}
			}
		});
	}
}
