/*
 * Bridges JavaScript in a full-screen web window to native features. The page calls the public
 * methods with a JSON string and a callback id, and results go back through
 * callJavaScriptByCallback, which runs Sun._exec with the data and that id. httpRequest posts to
 * paths under BASE_URL with the stored token and keeps a shared progress dialog up for at least 3
 * s. For the login path it also saves the token, refreshes it, then checks the merchant count and
 * routes to BindShopAct or MainTabAct. The token lives in the "user_config" preferences shared
 * with other screens.
 */
package com.ralnonia.custservice.delegate;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.ContactsContract;
import android.util.Log;
import android.widget.Toast;

import com.loopj.android.http.RequestParams;
import com.ralnonia.custservice.GlobalConfig;
import com.ralnonia.custservice.home.BindShopAct;
import com.ralnonia.custservice.home.MsgCollectionFrag;
import com.ralnonia.custservice.home.TicketCollectionFrag;
import com.ralnonia.custservice.logger.MyLogger;
import com.ralnonia.custservice.main.MainTabAct;
import com.ralnonia.custservice.model.ResData;
import com.ralnonia.custservice.net.RYXAsyncHttpResponseHandler;
import com.ralnonia.custservice.utils.DataUtil;
import com.ralnonia.custservice.utils.HttpUtil;
import com.ralnonia.custservice.utils.JSONUtil;
import com.ralnonia.custservice.utils.MapUtil;
import com.ralnonia.custservice.utils.SharePreferenceUtil;
import com.ralnonia.custservice.widget.dialog.CustomProgressDialog;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

import platform.ryx.mars.expose.MarsFullScreenWebWindowBaseDelegate;
import platform.ryx.mars.expose.interfaces.MarsTopFragPoppedResultReceiverInterface;

public class BaseWebViewDelegate extends MarsFullScreenWebWindowBaseDelegate {


	/**
	 * Shared by every show and hide call; null means no dialog is showing, and hideProgressDialog
	 * resets it so the next show builds a fresh one.
	 */
	public CustomProgressDialog progressDialog = null;

	/**
	 * Carries the callback id from getContact to onActivityResult; a second getContact before the
	 * picker returns overwrites it, so only the latest caller gets the contact.
	 */
	public String callBackId = "";

	public void getContact(String strJson,String callbackId){
		callBackId = callbackId;

		Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Phone.CONTENT_URI);
		// Request code 1 must match the check in onActivityResult.
		getMarsFullScreenWebWindow().startActivityForResult(intent, 1);
	}

	public boolean blRegister = false;

	public void relogin(String content){
		// Removes only the token key; other stored user values stay. The current window is left
		// open under the login page.
		new SharePreferenceUtil(getMarsFullScreenWebWindow(), "user_config").removeKey("token");

		getMarsFullScreenWebWindow().startFullScreenWebWindowWithTitle("file:///android_asset/www/modules/userlogin/index.html", "", BaseWebViewDelegate.class, "", "", 0, "用户登录", "");
	}

	public void closeWindow(String content){
		getMarsFullScreenWebWindow().finish();
	}

	public void closeAllWindow(String content){
		getMarsFullScreenWebWindow().finish();

		Intent intent = new Intent();
		//为intent设置action  
		intent.setAction("com.ralnonia.closemain");
		//发送广播  
		getMarsFullScreenWebWindow().sendBroadcast(intent);
	}

	public void callJavaScriptByCallback(String data, String callbackId) {
		// 转义后再拼入单引号包裹的脚本字符串
		String safeData = data == null ? null : data.replace("\\", "\\\\").replace("'", "\\'")
				.replace("\n", "\\n").replace("\r", "\\r");
		// Backslashes are escaped first so the backslashes added for quotes and newlines are not
		// doubled again. For example, it's becomes 'it\'s'. A null data is concatenated as the
		// text null inside the quotes.
		String script = "Sun._exec('" + safeData + "','" + callbackId + "')";
		callJavaScript(script);
	}

	public void getSystemInfo(String strJson, final String callbackId) {
		// Posted to the main looper because the result is handed to the web view from there.
		new Handler(Looper.getMainLooper()).post(new Runnable() {			
			@Override
			public void run() {	
				String versionName ="";
				String versioncode = "";
				String system = "Android";
				try {
					PackageManager pm = getMarsFullScreenWebWindow().getPackageManager();
					PackageInfo pi = pm.getPackageInfo(getMarsFullScreenWebWindow().getPackageName(), 0);
					versionName = pi.versionName;
					versioncode = String.valueOf(pi.versionCode);
					// No space is inserted, so for example release 9 gives "Android9"; if the
					// lookup throws, the fields stay empty and system stays "Android".
					system += android.os.Build.VERSION.RELEASE;
				} catch (Exception e) {
					Log.e("VersionInfo", "Exception", e);
				}
				JSONObject jsonObject = new JSONObject();
				try {
					jsonObject.put("version_name",versionName);
					jsonObject.put("version_code",versioncode);
					jsonObject.put("system",system);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				callJavaScriptByCallback(jsonObject.toString(), callbackId);
			}
		});

	}

	private void refreshToken(){
		RequestParams params = new RequestParams();
		final SharePreferenceUtil spUtil =new SharePreferenceUtil(getMarsFullScreenWebWindow(),"user_config");
		JSONObject jObj = new JSONObject();
		try {
			// The current token is wrapped as JSON and sent as the single "params" field.
			jObj.put("token", spUtil.loadStringSharedPreference("token"));
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		params.add("params", jObj.toString());
		HttpUtil.post(GlobalConfig.TOKEN_REFRESH_URL, params, new RYXAsyncHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				ResData resData = DataUtil.changeToObject(HttpUtil.getStringResult(responseBody));
				SharePreferenceUtil spUtil =new SharePreferenceUtil(getMarsFullScreenWebWindow(),"user_config");

				Log.d("refeshtoken", "网络请求"+ GlobalConfig.TOKEN_REFRESH_URL + "成功："
						+ "statusCode="+statusCode);

				if(!resData.isSuccess()){
					// A rejected refresh blanks the token and shows a toast; a network failure
					// below only logs and leaves the token as it was.
					spUtil.saveSharedPreferences("token","");
					Toast.makeText(getMarsFullScreenWebWindow(), "用户身份失效", 300).show();
				}else{
					Map map = (Map) resData.result;
					// Every entry of the result map is written into "user_config" before checkUser
					// reads the token back from it.
					spUtil.saveSharedPreferences(map);
					checkUser();
				}
			}

			@Override
			public void onFailure(int statusCode, Throwable error, String content) {

				Log.d("SplashAct+refeshtoken", "网络请求"+ GlobalConfig.TOKEN_REFRESH_URL + "失败："
						+ "statusCode="+statusCode+", content=" + content);
			}
		});
	}

	/**
	 * Posts the merchant-count request with the stored token. A count of "0" opens BindShopAct
	 * with flag "0", and any other count opens MainTabAct with the raw response in "result". Both
	 * branches finish this window.
	 */
	private void checkUser(){

		final SharePreferenceUtil userConfigUtil =new SharePreferenceUtil(getMarsFullScreenWebWindow(),"user_config");
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {

				RequestParams params = new RequestParams();
				params.add("token", userConfigUtil.loadStringSharedPreference("token"));
				params.put("params","");
				String url = GlobalConfig.GET_USER_MARCH_COUNT;
				HttpUtil.post(url, params, new RYXAsyncHttpResponseHandler() {
					@Deprecated
					@Override
					public void onSuccess(int statusCode, Header[] headers, String content) {

						Log.e("getMarchInfo",content);
						try {
							JSONObject jObj = new JSONObject(content);
							Log.e("login>>>>",content);

							String code = jObj.getString("code");
							if(DataUtil.CODE_SUCCESS.equals(code)){
								String result = jObj.getString("result");
								// The result must be an integer string; a non-numeric value makes
								// parseInt throw.
								if (Integer.parseInt(result) == 0) {
									Intent intent = new Intent(getMarsFullScreenWebWindow(),BindShopAct.class);
									Bundle bundle = new Bundle();
									bundle.putString("flag","0");
									intent.putExtras(bundle);
									getMarsFullScreenWebWindow().startActivity(intent);
									getMarsFullScreenWebWindow().finish();
                                    hideProgressDialog();
								} else {
									Intent intent = new Intent(getMarsFullScreenWebWindow(),MainTabAct.class);
									Bundle bundle = new Bundle();
									bundle.putString("result",content);
									intent.putExtras(bundle);
									getMarsFullScreenWebWindow().startActivity(intent);
									getMarsFullScreenWebWindow().finish();
                                    hideProgressDialog();
								}
							}else{
								// On a non-success code the window and any progress dialog stay as
								// they are.
								Toast.makeText(getMarsFullScreenWebWindow(), "登录成功，获取绑定商户失败，请稍后再试！", Toast.LENGTH_SHORT).show();
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					@Deprecated
					@Override
					public void onFailure(int statusCode, Throwable error, String content) {
						Toast.makeText(getMarsFullScreenWebWindow(), "登录成功，获取绑定商户失败，请稍后再试！", Toast.LENGTH_SHORT).show();
					}
				});
			}
		});
	}

	/**
	 * 登录
	 */
	private void onLogin(String content){
		// Only a successful login stores the token and starts refresh, then the merchant check;
		// otherwise only the dialog is closed. httpRequest still delivers the raw response to the
		// page either way, and its later hideProgressDialog is a no-op once the field is null.
		ResData data = DataUtil.changeToObject(content);
		if(data.isSuccess()){
			setUserToken(data);

			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					refreshToken();

				}
			});

		} else {
            hideProgressDialog();
		}
	}

	/**
	 * 设置token
	 */
	private void setUserToken(ResData data){
		// The token defaults to an empty string when the result has no "token" entry.
		String token = MapUtil.getString((HashMap)data.result, "token","");

		SharePreferenceUtil spUtil = new SharePreferenceUtil(getMarsFullScreenWebWindow(), "user_config");
		spUtil.saveSharedPreferences("token", token);
	}

	public void getTicketMsg(String strJson, final String callbackId) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				Bundle bundle = new Bundle();
				// The page's raw JSON is passed through untouched under "params"; when the
				// fragment pops, the "message" string of its result goes back to this callback id.
				bundle.putString("params", strJson);
				TicketCollectionFrag frag = (TicketCollectionFrag) addFragmentFullScreen(TicketCollectionFrag.class, bundle);
				frag.setResultReceiver(new MarsTopFragPoppedResultReceiverInterface() {

					@Override
					public void onReceiveResult(int resultCode, Bundle resultData) {
						callJavaScriptByCallback(resultData.getString("message"), callbackId);
					}
				});
			}
		});
	}
	public void getCollectionMsg(String strJson, final String callbackId) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				Bundle bundle = new Bundle();
				// Same flow as getTicketMsg, with MsgCollectionFrag as the collector.
				bundle.putString("params", strJson);
				MsgCollectionFrag frag = (MsgCollectionFrag) addFragmentFullScreen(MsgCollectionFrag.class, bundle);
				frag.setResultReceiver(new MarsTopFragPoppedResultReceiverInterface() {

					@Override
					public void onReceiveResult(int resultCode, Bundle resultData) {
						callJavaScriptByCallback(resultData.getString("message"), callbackId);
					}
				});
			}
		});
	}
	/**
	 * 请求服务器
	 */
	public void httpRequest(String strInJson,final String callbackId){
		// Start time for the minimum 3000 ms dialog display: a reply after 800 ms is held another
		// 2200 ms, while one after 3500 ms is delivered at once.
		long dateStart = Calendar.getInstance().getTimeInMillis();

		try {

			// Not cancelable, so the user cannot dismiss it while the request runs.
			showProgressDialog("数据加载中...",false);

			JSONObject jObj = new JSONObject(strInJson);
			final String url = jObj.getString("url");

			// "data" must be a JSON object. A missing or other-typed value throws, and the catches
			// below then hide the dialog without any callback reaching the page.
			final JSONObject data = (JSONObject) jObj.get("data");
			Map<String,String> map=JSONUtil.JSONObject2Map(data);

			// The page supplies a path relative to BASE_URL, for example
			// "public/custservice/login".
			String reqUrl = GlobalConfig.BASE_URL + url;

			RequestParams params = new RequestParams(map);
			params.add("token", new SharePreferenceUtil(getMarsFullScreenWebWindow(),"user_config").loadStringSharedPreference("token"));

			HttpUtil.post(reqUrl, params, new RYXAsyncHttpResponseHandler() {
				@Override
				public void onSuccess(int statusCode, final String content) {

					Log.d("BaseWebViewDelegate", "网络请求成功："
							+ "statusCode="+statusCode+", content=" + content);
					//运行在UI线程
					new Handler(Looper.getMainLooper()).post(new Runnable() {
						@Override
						public void run() {

							// Login is recognised by path prefix, and onLogin runs before the page
							// receives the same response.
							if (url.startsWith("public/custservice/login")) {
								onLogin(content);
							}

							long dateEnd = Calendar.getInstance().getTimeInMillis();
							if(dateEnd - dateStart < 3000){
								// This Handler binds to the main looper because it is created
								// inside a runnable already running there.
								new Handler().postDelayed(new Runnable (){
									@Override
									public void run() {
										hideProgressDialog();
										callJavaScriptByCallback(content, callbackId);
									}
								}, 3000-(dateEnd - dateStart));

							}else {
								hideProgressDialog();
								callJavaScriptByCallback(content,callbackId);
							}
						}
					});


				}

				@Override
				public void onFailure(int statusCode, Throwable error, final String content) {
					Log.d("BaseWebViewDelegate", "网络请求失败："
							+ "statusCode=" + statusCode + ", content=" + content);
					// A failure is wrapped in the same code, msg and result shape as a server
					// reply, so the page parses both the same way.
					final JSONObject ret = new JSONObject();
					try {
						ret.put("code","1001");
						ret.put("msg","请求服务器失败");
						ret.put("result", content);
					} catch (JSONException e) {
						e.printStackTrace();
					}

					//运行在UI线程
					new Handler(Looper.getMainLooper()).post(new Runnable() {
						@Override
						public void run() {
							hideProgressDialog();
							callJavaScriptByCallback(ret.toString(), callbackId);
						}
					});
				}
			});
			Log.e("BaseWebViewDelegate","网络请求参数:" + reqUrl);
		} catch (JSONException e) {
			e.printStackTrace();
			hideProgressDialog();
		} catch (Exception e) {
			e.printStackTrace();
			hideProgressDialog();
		}
	}

	public void showProgressDialog(String message) {
        if (progressDialog == null) {
            progressDialog = CustomProgressDialog.createDialog(getMarsFullScreenWebWindow());
        }
        // This variant leaves cancelability as the dialog already had it.
        progressDialog.setMessage(message);
        progressDialog.show();
    }

	public void showProgressDialog(String message,Boolean canCancel) {
		if (progressDialog == null) {
			progressDialog = CustomProgressDialog.createDialog(getMarsFullScreenWebWindow());
		}
		progressDialog.setMessage(message);
		progressDialog.show();
		// Applied after show on every call, so a reused dialog takes the latest setting.
		progressDialog.setCancelable(canCancel);
	}

    public void setPorgressDialogMessage(String message) {
        if (progressDialog != null) {
            progressDialog.setMessage(message);
        }
    }

    public void hideProgressDialog() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            // Dropping the reference makes the next show create a new dialog instead of reusing a
            // dismissed one.
            progressDialog = null;
        }
    }

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only the picker started by getContact with code 1 is handled; a cancelled pick or
		// missing URI sends nothing back to the page.
		if (requestCode == 1 && resultCode == android.app.Activity.RESULT_OK && data != null && data.getData() != null) {
			android.database.Cursor c = getMarsFullScreenWebWindow().getContentResolver().query(data.getData(), new String[]{ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER}, null, null, null);
			// Only the first row of the picked URI is read.
			if (c != null && c.moveToFirst()) {
				JSONObject json = new JSONObject();
				try {
					json.put("name", c.getString(c.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME)));
					json.put("phone", c.getString(c.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)));
				} catch (JSONException e) {
					e.printStackTrace();
				}
				callJavaScriptByCallback(json.toString(), callBackId);
			}
			// The cursor is closed whether or not a row was found.
			if (c != null) c.close();
		}
	}

	public BaseWebViewDelegate(){
		// Field initializers run before this body wherever they appear, so the null initializer on
		// logger below does not overwrite the value set here.
		logger = MyLogger.initLogger(BaseWebViewDelegate.class.getSimpleName());
	}

	public MyLogger logger = null;
}
