/*
 * Collects a photo of a payment receipt plus a six-character check code, verifies the code with
 * the server, uploads the photo, then submits the receipt details and reports the outcome to a
 * receiver. Transaction fields arrive as a JSON string in the fragment arguments and are reused by
 * every request. The picked photo is tracked by index across mapFiles (the file), arrImages (a 1
 * flag once chosen) and arrUrls (the server path after upload), all indexed by TICKET_PHOTO.
 * Submission is a strict chain: commit validates, checkCodeBeforeCommit verifies, uploadPhotos
 * uploads each slot in turn, and uploadTicketMsgs sends the final record.
 */
package com.ralnonia.custservice.home;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.RequestParams;
import com.ralnonia.custservice.GlobalConfig;
import com.ralnonia.custservice.R;
import com.ralnonia.custservice.main.CustServiceFrag;
import com.ralnonia.custservice.net.RYXAsyncHttpResponseHandler;
import com.ralnonia.custservice.utils.DataUtil;
import com.ralnonia.custservice.utils.DateUtil;
import com.ralnonia.custservice.utils.DialogUtil;
import com.ralnonia.custservice.utils.HttpUtil;
import com.ralnonia.custservice.utils.PhotoUtil;
import com.ralnonia.custservice.utils.SharePreferenceUtil;
import com.ralnonia.material.app.DialogFragment;
import com.ralnonia.material.app.SimpleDialog;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 小票照片收集页面
 *
 */
public class TicketCollectionFrag extends CustServiceFrag implements View.OnClickListener {
	private View view;
	private Context context;
	private Dialog chooseDialog = null;
	private JSONObject passParams;
	private String callbackId;
	private File fileBase;
	/**
	 * Camera captures are written here as "<currentTimeMillis>.jpg"; initFileDir creates the
	 * folder before any capture can target it.
	 */
	private String fileBaseDir = Environment.getExternalStorageDirectory().getPath() + "/RYX/T0APPLY/";
	private DialogUtil dialogUtil;
	private ImageView ivTicket, ivCardFront, ivCardBack;
	private Button btnBack;
	private Button btnUpload;
	private TextView tvTicketAmt, tvTicketDate, tvTicketLs, tvTicketHelp;
	private TextView tvTicketInvoice, tvTicketTerminalId, tvTicketHostSerial, tvSXF, tvTicketMoney;
	private EditText etTicketCode;
	private SharePreferenceUtil spUtil;
	/**
	 * Created lazily on the first photo result; keys are String.valueOf(slot index), so slot 0
	 * maps to key "0", the same key uploadPhotos reads back.
	 */
	private Map<String, File> mapFiles;
	/**
	 * Serves as the slot index into the arrays below and as the camera request code; the gallery
	 * request code is this plus 100.
	 */
	private final int TICKET_PHOTO = 0;

	/**
	 * One flag per photo slot: 0 means no photo yet, 1 means chosen. commit refuses to proceed
	 * until every entry is 1, and uploadPhotos stops the chain at this array's length.
	 */
	int[] arrImages = { 0 };
	/**
	 * Filled by uploadPhotos with the server "file_path" for each slot; uploadTicketMsgs prefixes
	 * entry 0 with the file server base to form bill_path.
	 */
	String[] arrUrls = { "" };

	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.ticket_collection_frag, container, false);
		init();
		return view;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Kept for the dialog helper, preferences and toasts, since init runs later in
		// onCreateView and relies on this being set.
		context = activity;
	}

	/**
	 * 初始化
	 */
	private void init() {
		// Must run first: the text fields filled at the end of this method read from passParams.
		getParams();
		initFileDir();
		dialogUtil = new DialogUtil(context);
		spUtil = new SharePreferenceUtil(getApplicationContext(), "photo_config");
		ivTicket = (ImageView) view.findViewById(R.id.iv_ticket_photo);
		ivTicket.setOnClickListener(this);
		ivCardFront = (ImageView) view.findViewById(R.id.iv_card_front);
		ivCardFront.setOnClickListener(this);
		ivCardBack = (ImageView) view.findViewById(R.id.iv_card_back);
		ivCardBack.setOnClickListener(this);
		btnBack = (Button) view.findViewById(R.id.titlebar_btn);
		btnBack.setOnClickListener(this);
		btnUpload = (Button) view.findViewById(R.id.btn_upload);
		btnUpload.setOnClickListener(this);
		etTicketCode = (EditText) view.findViewById(R.id.et_ticket_code);
		tvTicketMoney = (TextView) view.findViewById(R.id.tv_ticket_money);
		tvTicketInvoice = (TextView) view.findViewById(R.id.tv_ticket_invoiceno);
		tvTicketHostSerial = (TextView) view.findViewById(R.id.tv_ticket_hostserial);
		tvTicketDate = (TextView) view.findViewById(R.id.tv_ticket_date);
		tvTicketTerminalId = (TextView) view.findViewById(R.id.tv_ticket_terminalid);
		tvTicketLs = (TextView) view.findViewById(R.id.tv_ticket_ls);
		tvTicketHelp = (TextView) view.findViewById(R.id.tv_ticket_help);
		tvTicketHelp.setOnClickListener(this);
		try {
			// Any missing key throws here and skips the remaining setText calls, leaving those
			// views with their layout text.
			tvTicketMoney.setText(passParams.getString("real_tran_amt"));
			tvTicketDate.setText("日   期：" + formatDate());
			tvTicketInvoice.setText(passParams.getString("invoice_no"));
			tvTicketHostSerial.setText(passParams.getString("host_serial"));
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	/**
	 * 初始化文件夹
	 */
	private void initFileDir() {
		File file = new File(fileBaseDir);
		if (!file.exists()) {
			file.mkdirs();
		}
	}

	/**
	 * 格式化日期时间。
	 */
	private String formatDate() {
		String result = "";
		try {
			// Separators are stripped before DateUtil reparses the digits, e.g. a time "12:34:56"
			// becomes "123456" and is formatted back with "HH:mm:ss".
			String date = passParams.getString("tran_date").replace("-", "");
			String time = passParams.getString("tran_time").replace(":", "");
			date = DateUtil.getDateToString(date, "yyyy-MM-dd");
			time = DateUtil.getTimeToString(time, "HH:mm:ss");
			result = date + " " + time;
		} catch (JSONException e) {
			e.printStackTrace();
			// Both a missing JSON key and any parse failure from DateUtil fall back to this
			// placeholder so the date row is never empty.
			result = "0000-00 00:00:00";
		} catch (Exception e) {
			e.printStackTrace();
			result = "0000-00 00:00:00";
		}
		return result;
	}

	/**
	 * 获取传递值
	 */
	private void getParams() {
		Bundle bundleData = getArguments();
		String params = bundleData.getString("params");
		callbackId = bundleData.getString("callbackId");
		try {
			// If params is not valid JSON, passParams stays null, and the later passParams reads
			// in init and the request builders will fail.
			passParams = new JSONObject(params);
			Log.e("msgcollection", "网页传递参数" + params);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Shows a two-button chooser; type is the slot index and is carried into the request code so
	 * onActivityResult knows which slot the photo belongs to.
	 */
	private void popChooseDialog(final int type) {
		SimpleDialog.Builder builder = new SimpleDialog.Builder(R.style.SimpleDialogLight) {
			@Override
			public com.ralnonia.material.app.Dialog build(final Context context) {
				final com.ralnonia.material.app.Dialog dialog = super.build(context);
				dialog.findViewById(R.id.btn_photo).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Dismisses whatever dialog photoSelectDialog holds at click time;
						// popHelpDialog writes to the same field.
						photoSelectDialog.dismiss();
						Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
						fileBase = new File(fileBaseDir + System.currentTimeMillis() + ".jpg");

						// With EXTRA_OUTPUT the camera writes to fileBase, so the result path is
						// known here rather than read from the returned intent.
						intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(fileBase));
						// Slot and path are persisted because fields would not survive if the
						// fragment is recreated while the camera app is in front;
						// photoSelected(-1, ...) reads them back.
						spUtil.saveSharedPreferences("photo_index", type);
						spUtil.saveSharedPreferences("photo_path", fileBase.getAbsolutePath());
						Log.e("tackPhoto", fileBase.getPath());
						startActivityForResult(intent, type);
					}
				});
				dialog.findViewById(R.id.btn_select_photo).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						photoSelectDialog.dismiss();
						Intent intent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
						// Adding 100 separates gallery results from camera results: for slot 0 the
						// code is 100, and onActivityResult subtracts 100 to get slot 0 again.
						startActivityForResult(intent, type + 100);
					}
				});
				return dialog;
			}
		};
		builder.title("请选择照片获取方式").contentView(R.layout.widget_choose_photo_dialog);
		photoSelectDialog = DialogFragment.newInstance(builder);
		photoSelectDialog.show(this.getFragmentManager(), null);
	}

	/**
	 * 总提交动作
	 */
	private void commit() {
		// Stops at the first slot not marked 1; only slot 0 has a specific message, and any other
		// missing slot returns silently.
		for (int i = 0; i < arrImages.length; i++) {
			if (arrImages[i] != 1) {
				switch (i) {
				case TICKET_PHOTO:
					btnUpload.setEnabled(true);
					Toast.makeText(getApplicationContext(), "请完善小票照片！", Toast.LENGTH_SHORT).show();
					break;
				default:
					break;
				}
				return;
			}
		}
		// Trimmed input must be exactly 6 characters, e.g. "12345 " trims to 5 and is rejected,
		// before the server check runs.
		if ("".equals(etTicketCode.getText().toString().trim())) {
			Toast.makeText(getApplicationContext(), "请完善小票校验码信息！", Toast.LENGTH_SHORT).show();
			btnUpload.setEnabled(true);
		} else {
			if (etTicketCode.getText().toString().trim().length() != 6) {
				Toast.makeText(getApplicationContext(), "小票验证码为最后6位!", Toast.LENGTH_SHORT).show();
				btnUpload.setEnabled(true);
			} else {
				checkCodeBeforeCommit();
			}
		}

	}

	private void getCode() {
		final SharePreferenceUtil userConfigUtil = new SharePreferenceUtil(context, "user_config");
		Handler mainHandler = new Handler(Looper.getMainLooper());
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				RequestParams params = new RequestParams();
				JSONObject jsObj = new JSONObject();
				try {
					jsObj.put("term_id", passParams.get("term_id"));
					jsObj.put("tran_time", passParams.get("tran_time"));
					jsObj.put("host_serial", passParams.get("host_serial"));
				} catch (JSONException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
				params.add("token", userConfigUtil.loadStringSharedPreference("token"));
				params.put("params", jsObj.toString());
				Log.e("CUSTSERVICE_T0_get_check_params", jsObj.toString());
				String url = GlobalConfig.CUSTSERVICE_T0_GET_CHECK;
				HttpUtil.post(url, params, new RYXAsyncHttpResponseHandler() {
					@Override
					@Deprecated
					public void onSuccess(int statusCode, String content) {
						Log.e("CUSTSERVICE_T0_get_check_result", content);
						try {
							JSONObject jObj = new JSONObject(content);
							String code = jObj.getString("code");
							if (DataUtil.CODE_SUCCESS.equals(code)) {
								String result = jObj.getString("result");
								etTicketCode.setText(result);
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
						dialogUtil.hideProgressDialog();
					}

					@Override
					@Deprecated
					public void onFailure(Throwable error, String content) {
						Toast.makeText(context, "提交信息失败，请稍后再试！", Toast.LENGTH_SHORT).show();
						dialogUtil.hideProgressDialog();
					}
				});
			}
		});

	}

	/**
	 * 提交前先校验信息
	 */
	private void checkCodeBeforeCommit() {
		// The progress dialog opened here stays visible through the photo uploads on success,
		// since the success branch below returns before hiding it.
		dialogUtil.showProgressDialog("正在校验信息，请稍后...", false);
		final SharePreferenceUtil userConfigUtil = new SharePreferenceUtil(context, "user_config");
		Handler mainHandler = new Handler(Looper.getMainLooper());
		// Posting to the main looper defers the request building until after the current click
		// handling returns; all view reads and callbacks stay on the main thread.
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				RequestParams params = new RequestParams();
				JSONObject jsObj = new JSONObject();
				try {
					jsObj.put("term_id", passParams.get("term_id"));
					jsObj.put("merch_id", passParams.get("merch_id"));
					jsObj.put("tran_ls", passParams.get("tran_ls"));
					jsObj.put("tran_date", passParams.get("tran_date"));
					jsObj.put("tran_time", passParams.get("tran_time"));
					jsObj.put("host_serial", passParams.get("host_serial"));
					// The raw field text is sent, not the trimmed value that commit validated.
					jsObj.put("check_code", etTicketCode.getText().toString());
					jsObj.put("tran_type", passParams.get("tran_type"));
					jsObj.put("tran_flag", passParams.get("tran_flag"));

				} catch (JSONException e) {
					btnUpload.setEnabled(true);
					e.printStackTrace();
				} catch (Exception e) {
					btnUpload.setEnabled(true);
					e.printStackTrace();
				}
				// The session token comes from the "user_config" preferences, separately from the
				// JSON params.
				params.add("token", userConfigUtil.loadStringSharedPreference("token"));
				params.put("params", jsObj.toString());
				Log.e("CUSTSERVICE_T0_check_params", jsObj.toString());
				String url = GlobalConfig.CUSTSERVICE_T0_CHECK;
				HttpUtil.post(url, params, new RYXAsyncHttpResponseHandler() {
					@Override
					@Deprecated
					public void onSuccess(int statusCode, String content) {
						Log.e("CUSTSERVICE_T0_check_result", content);
						try {
							JSONObject jObj = new JSONObject(content);
							String code = jObj.getString("code");
							if (DataUtil.CODE_SUCCESS.equals(code)) {
								// Verification succeeded, so the upload chain starts at slot 0;
								// returning skips the hideProgressDialog below.
								uploadPhotos(TICKET_PHOTO);
								return;
							} else {
								btnUpload.setEnabled(true);
								Toast.makeText(getApplicationContext(), "请检查小票校验码是否正确！", Toast.LENGTH_SHORT).show();
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
						dialogUtil.hideProgressDialog();
					}

					@Override
					@Deprecated
					public void onFailure(Throwable error, String content) {
						btnUpload.setEnabled(true);
						Toast.makeText(getApplicationContext(), "提交信息失败，请稍后再试！", Toast.LENGTH_SHORT).show();
						dialogUtil.hideProgressDialog();
					}
				});
			}

		});

	}

	/**
	 * 提交信息
	 */
	private void uploadPhotos(final int pos) {
		if (pos == arrImages.length) {
			// Reuses the dialog already showing and only swaps its text for the final submission
			// step.
			dialogUtil.setProgressDialogMessage("提交信息中，请稍后...");
			uploadTicketMsgs();
		} else {
			dialogUtil.showProgressDialog("正在上传图片，请稍后...", false);
			final String url = GlobalConfig.UPLOAD_BASE64_PHOTO;
			Handler mainHandler = new Handler(Looper.getMainLooper());
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					RequestParams params = new RequestParams();
					// Reads the file registered in mapFiles by onActivityResult or photoSelected
					// under this slot's key.
					File file = mapFiles.get(String.valueOf(pos));
					JSONObject jsObj = new JSONObject();
					try {
						// The whole image is sent as a Base64 string inside the JSON body.
						jsObj.put("filecontent", PhotoUtil.encodeBase64File(file.getAbsolutePath()));
						jsObj.put("filename", file.getName());
						jsObj.put("upload_tag", "custService");
					} catch (JSONException e) {
						e.printStackTrace();
					} catch (Exception e) {
						e.printStackTrace();
						Toast.makeText(getApplicationContext(), "上传信息失败，请稍后再试！", Toast.LENGTH_SHORT).show();
						dialogUtil.hideProgressDialog();
						return;
					}

					params.put("params", jsObj.toString());
					Log.e("uploadPhotos_params", jsObj.toString());
					HttpUtil.post(url, params, new RYXAsyncHttpResponseHandler() {
						@Override
						@Deprecated
						public void onSuccess(int statusCode, Header[] headers, String content) {
							try {
								JSONObject jObj = new JSONObject(content);
								String code = jObj.getString("code");
								if (DataUtil.CODE_SUCCESS.equals(code)) {
									// The "result" field is itself a JSON string and is parsed a
									// second time to reach file_path.
									JSONObject jObjResult = new JSONObject(jObj.getString("result"));
									arrUrls[pos] = jObjResult.getString("file_path");
									uploadPhotos(pos + 1);
								} else {
									Toast.makeText(getApplicationContext(), "上传信息失败，请稍后再试！", Toast.LENGTH_SHORT).show();
									dialogUtil.hideProgressDialog();
								}
							} catch (JSONException e) {
								e.printStackTrace();
								Toast.makeText(getApplicationContext(), "上传信息失败，请稍后再试！", Toast.LENGTH_SHORT).show();
								dialogUtil.hideProgressDialog();
							}
						}

						@Override
						@Deprecated
						public void onFailure(Throwable error, String content) {
							Toast.makeText(getApplicationContext(), "上传信息失败，请稍后再试！", Toast.LENGTH_SHORT).show();
							dialogUtil.hideProgressDialog();
						}
					});
				}

			});
		}

	}

	/**
	 * 提交小票信息
	 */
	private void uploadTicketMsgs() {
		final SharePreferenceUtil userConfigUtil = new SharePreferenceUtil(context, "user_config");
		Handler mainHandler = new Handler(Looper.getMainLooper());
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				RequestParams params = new RequestParams();
				JSONObject jsObj = new JSONObject();
				try {
					// Only reached after uploadPhotos has filled arrUrls, so this entry holds the
					// server path for the receipt photo.
					jsObj.put("bill_path", GlobalConfig.FILE_UPLOAD_URL + arrUrls[TICKET_PHOTO]);
					jsObj.put("tran_amt", passParams.get("tran_amt"));
					jsObj.put("term_id", passParams.get("term_id"));
					jsObj.put("merch_id", passParams.get("merch_id"));
					jsObj.put("tran_ls", passParams.get("tran_ls"));
					jsObj.put("tran_date", passParams.get("tran_date"));
					jsObj.put("tran_time", passParams.get("tran_time"));
					jsObj.put("host_serial", passParams.get("host_serial"));
					jsObj.put("invoice_no", passParams.get("invoice_no"));
					jsObj.put("check_code", etTicketCode.getText().toString());

					jsObj.put("tran_type", passParams.get("tran_type"));
					jsObj.put("tran_flag", passParams.get("tran_flag"));
					// org_id and business_type come from the logged-in user's preferences rather
					// than from passParams.
					jsObj.put("org_id", userConfigUtil.loadStringSharedPreference("org_id"));
					jsObj.put("business_type", userConfigUtil.loadStringSharedPreference("business_type"));
				} catch (JSONException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
				params.add("token", userConfigUtil.loadStringSharedPreference("token"));
				params.put("params", jsObj.toString());
				Log.e("CUSTSERVICE_T0_COLLECTINFO_params", jsObj.toString());
				String url = GlobalConfig.CUSTSERVICE_T0_COLLECTINFO;
				HttpUtil.post(url, params, new RYXAsyncHttpResponseHandler() {
					@Override
					@Deprecated
					public void onSuccess(int statusCode, String content) {
						Log.e("CUSTSERVICE_T0_COLLECTINFO_result", content);
						try {
							JSONObject jObj = new JSONObject(content);
							String code = jObj.getString("code");
							if (DataUtil.CODE_SUCCESS.equals(code)) {
								Bundle bundle = new Bundle();
								JSONObject jObjPass = new JSONObject();
								// Builds the same message shape as pressBack, but with the success
								// code, so the receiver can tell completion from cancellation by
								// "code".
								jObjPass.put("msg", "上传信息成功！");
								jObjPass.put("code", DataUtil.CODE_SUCCESS);
								jObjPass.put("result", "");
								bundle.putString("message", jObjPass.toString());
								// Delivered on channel 2, the same one pressBack uses; afterwards
								// the fragment removes itself from the back stack.
								sendBackToReceiver(2, bundle);
								popBackStack();
								btnUpload.setEnabled(true);
							} else {
								btnUpload.setEnabled(true);
								// The server's own "msg" is inserted into the toast so the user
								// sees why submission was rejected.
								Toast.makeText(getApplicationContext(), "提交信息失败，" + jObj.getString("msg") + "请稍后再试！", Toast.LENGTH_SHORT).show();
							}

						} catch (JSONException e) {
							btnUpload.setEnabled(true);
							e.printStackTrace();
						}
						dialogUtil.hideProgressDialog();
					}

					@Override
					@Deprecated
					public void onFailure(Throwable error, String content) {
						btnUpload.setEnabled(true);
						Toast.makeText(getApplicationContext(), "提交信息失败，请稍后再试！", Toast.LENGTH_SHORT).show();
						dialogUtil.hideProgressDialog();
					}
				});
			}
		});
	}

	/**
	 * 拍完照片之后的动作
	 */
	private void photoSelected(int type, String path) {
		if (type == -1) {
			type = spUtil.loadIntSharedPreference("photo_index");
			path = spUtil.loadStringSharedPreference("photo_path");
			if (mapFiles == null) {
				mapFiles = new HashMap<String, File>();
			}
			mapFiles.put(String.valueOf(type), new File(path));
		}
		switch (type) {
		case TICKET_PHOTO:
			// Only slot 0 has a preview view; other slots are marked as chosen without a preview.
			ivTicket.setImageBitmap(PhotoUtil.getBitmapFromPath(path, ivTicket));
			break;
		default:
			break;
		}
		// This flag is what commit checks before allowing submission.
		arrImages[type] = 1;
	}

	/**
	 * fragment返回回调
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {

		// Canceled or failed results are ignored, leaving the slot's previous state untouched.
		if (resultCode == getActivity().RESULT_OK) {
			// Codes 100 and above come from the gallery picker; lower codes are camera captures.
			if (requestCode >= 100) {
				Log.e("msgColl", "选择相册后返回" + resultCode);
				if (intent != null) {
					String picturePath = PhotoUtil.getPicturePath(context, intent.getData());
					// If the gallery URI cannot be resolved to a file path, the slot is left
					// unmarked.
					if (picturePath == null) {
						return;
					}
					if (mapFiles == null) {
						mapFiles = new HashMap<String, File>();
					}
					mapFiles.put(String.valueOf(requestCode - 100), new File(picturePath));
					photoSelected(requestCode - 100, picturePath);
				}
			} else {
				if (resultCode == Activity.RESULT_OK) {
					// The camera returns no usable path, so -1 tells photoSelected to read the
					// persisted slot and path.
					photoSelected(-1, "");
				}
			}
		}
	}

	// 返回按钮
	@Override
	public boolean onKeyDownPressed() {
		// Notifies the receiver of the interruption before the default back handling runs.
		pressBack();
		return super.onKeyDownPressed();
	}

	private void pressBack() {
		Log.e("pressback", "press");
		Bundle bundle = new Bundle();
		JSONObject jObjPass = new JSONObject();
		try {
			jObjPass.put("msg", "操作中断！");
			// "0001" signals an interrupted operation; the receiver gets it on channel 2, the same
			// channel as success.
			jObjPass.put("code", "0001");
			jObjPass.put("result", "");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		bundle.putString("message", jObjPass.toString());
		sendBackToReceiver(2, bundle);
		popBackStack();
	}

	DialogFragment photoSelectDialog;

	private void popHelpDialog() {
		SimpleDialog.Builder builder = new SimpleDialog.Builder(R.style.SimpleDialogLight) {
			@Override
			public com.ralnonia.material.app.Dialog build(final Context context) {
				return super.build(context);
			}
		};
		builder.contentView(R.layout.widget_pic_help_dialog);
		// Stored in the same field as the photo chooser, replacing any previous reference.
		photoSelectDialog = DialogFragment.newInstance(builder);
		photoSelectDialog.show(this.getFragmentManager(), null);
	}

	@Override
	public void onClick(View v) {
		// Only these four views are dispatched; clicks from any other view reaching this listener
		// fall to default and do nothing.
		switch (v.getId()) {
		case R.id.titlebar_btn:
			pressBack();
			break;
		case R.id.btn_upload:
			commit();
			break;
		case R.id.iv_ticket_photo:
			popChooseDialog(TICKET_PHOTO);
			break;
		case R.id.tv_ticket_help:
			popHelpDialog();
			break;
		default:
			break;
		}
	}

}
