/*
 * Offers an in-app update flow. A dialog that cannot be dismissed asks the user to update.
 * Confirming builds a spinner progress dialog and starts a background download of the APK into a
 * folder under external storage. The worker thread streams the HTTP body to disk in 10 KB chunks.
 * It posts each progress update, and the final install or failure toast, through the shared
 * handler, so dialog work runs on the thread that owns that handler. _progressDialog is shared
 * state: the click handler in updateNewVersion must create it before downloadApk shows it.
 */
package platform.ryx.mars.expose.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

import platform.ryx.mars.util.SizeUtil;

//===  =============================================================================================
//===   App在线更新工具集。
//===  =============================================================================================
public class MarsAppUpdateUtils
{
	// ***********************************************************************
	private final String TAG = "MarsAppUpdate";
	private Activity _activity = null;

	// ***********************************************************************
	public MarsAppUpdateUtils(Activity activity)
	{
		_activity = activity;
	}

	// ***********************************************************************
	// install client.
	private void installAPK(File apkfile)
	{
		Intent intent = new Intent(Intent.ACTION_VIEW);
		// The saved file is passed as a file URI with the APK MIME type so the system routes it to
		// the package installer; the activity supplied at construction starts it.
		intent.setDataAndType(Uri.fromFile(apkfile), "application/vnd.android.package-archive");
		_activity.startActivity(intent);
	}

	// notify dialog box.
	public void updateNewVersion(final String apkUrl, final String directory, final String apkName)
	{
		// Back presses and outside touches cannot close this dialog, and only a positive button is
		// set, so the dialog offers no way to skip the update.
		Dialog dialog = new AlertDialog.Builder(_activity)
				.setTitle("软件更新")
				.setMessage("发现新版本，请更新！")
				.setPositiveButton("更新", new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						// The progress dialog is built here, before downloadApk runs, because
						// downloadApk shows it at once and needs it to be non-null.
						_progressDialog = new ProgressDialog(_activity);
						_progressDialog.setTitle("正在下载");
						_progressDialog.setMessage("请稍候...");
						_progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

						downloadApk(apkUrl, directory, apkName);
					}
				}).create();// 创建

		dialog.setCancelable(false);
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
	}

	// ***********************************************************************
	private Handler handler = new Handler()
	{
		public void handleMessage(Message msg)
		{
			Log.i("tag", msg.what + "msg");
		}
	};

	protected ProgressDialog _progressDialog;

	private void setProgress(long total, long loaded)
	{
		// Integer percentage of bytes read. For example, 5120 of 20480 gives 100*5120/20480 = 25.
		// Multiplying before dividing keeps the fraction from truncating to zero.
		int per = (int) (100 * loaded / total);// 下载的进度百分比
		StringBuffer sb = new StringBuffer();
		sb.append("下载进度：").append(SizeUtil.convertSizeToString(loaded)).append("/")
				.append(SizeUtil.convertSizeToString(total));
		sb.append("　已完成：").append(per).append("%");
		_progressDialog.setMessage(sb.toString());
	}

	// 下载apk，在子线程中下载
	private void downloadApk(final String apkUrl, final String directory, final String apkName)
	{
		_progressDialog.show();
		_progressDialog.setCancelable(false);
		_progressDialog.setCanceledOnTouchOutside(false);
		// The transfer runs on its own thread so the blocking network call stays off the caller's
		// thread.
		Thread downLoadThread = new Thread()
		{
			@Override
			public void run()
			{

				HttpClient client = new DefaultHttpClient();
				HttpGet get = new HttpGet(apkUrl);
				HttpResponse response;
				try
				{
					response = client.execute(get);
					HttpEntity entity = response.getEntity();
					// The size reported by the entity is the denominator of every progress update
					// posted below.
					final long length = entity.getContentLength();
					InputStream is = entity.getContent();
					FileOutputStream fileOutputStream = null;
					if (is != null)
					{

						// directory is appended straight onto the external storage root path, so
						// it needs a leading separator, for example "/apk".
						File dir = new File(Environment.getExternalStorageDirectory().getPath() + directory);
						if (!dir.exists())
						{
							// mkdir creates only the final path level, so the parent must already
							// exist.
							dir.mkdir();
						}
						File file = new File(Environment.getExternalStorageDirectory().getPath() + directory, apkName);// 创建目标apk文件
						file.createNewFile();// 创建apk文件
						fileOutputStream = new FileOutputStream(file);// 创建文件输出流
						byte[] buf = new byte[1024 * 10];
						int ch = -1;
						int count = 0;
						while ((ch = is.read(buf)) != -1)
						{
							fileOutputStream.write(buf, 0, ch);
							count += ch;
							// Copied into a final local so each posted runnable captures this
							// chunk's running total instead of the counter as it keeps changing.
							final long s = count;
							// Progress is posted rather than set here, so the dialog is only
							// touched on the handler's thread.
							handler.post(new Runnable()
							{
								public void run()
								{
									setProgress(length, s);
								}
							});
						}
						is.close();
					}
					fileOutputStream.flush();
					if (fileOutputStream != null)
					{
						fileOutputStream.close();
					}
					// The install is posted only after the stream has been written and closed. The
					// file is rebuilt from the same directory and name.
					handler.post(new Runnable()
					{
						@Override
						public void run()
						{
							_progressDialog.cancel();
							installAPK(new File(Environment.getExternalStorageDirectory().getPath() + directory, apkName));
						}
					});
				}
				catch (ClientProtocolException e)
				{
					// This catch must stay before the IOException catch because
					// ClientProtocolException is a subclass of it. This path only logs and leaves
					// the progress dialog showing.
					e.printStackTrace();
				}
				catch (IOException e)
				{
					e.printStackTrace();
					// On an I/O failure the dialog is cancelled and a short toast asks the user to
					// try again later, both on the handler's thread.
					handler.post(new Runnable()
					{
						@Override
						public void run()
						{
							_progressDialog.cancel();
							Toast.makeText(_activity, "下载失败，请稍后再试！", Toast.LENGTH_SHORT).show();
						}
					});
				}
			}
		};

		downLoadThread.start();
	}

	// ***********************************************************************
}
