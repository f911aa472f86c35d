/*
 * Runs a one-shot scan: on first creation it asks the system camera for a photo, decodes a QR code
 * from the returned bitmap with ZXing, and broadcasts the outcome before finishing. Failures such
 * as a missing camera, a cancelled capture, an absent photo or an unreadable code report status 0
 * with a reason.
 */
package platform.ryx.mars.expose;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.util.HashMap;
import java.util.Map;

/**
 * 二维码扫描：用相机拍照，从照片中识别二维码，
 * 以广播"android.intent.action.SCAN_RESULT"返回结果（status "1"成功/"0"失败，scanResult 内容或失败原因）后关闭。
 */
public class MarsCaptureActivity extends Activity {
	private final static String TAG = "MarsCaptureActivity";
	public final static String ACTION_SCAN_RESULT = "android.intent.action.SCAN_RESULT";
	private final static int REQUEST_CAPTURE = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A recreated activity does not launch the camera again; it waits for the result of the
		// earlier request.
		if (savedInstanceState == null) {
			try {
				startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), REQUEST_CAPTURE);
			} catch (ActivityNotFoundException e) {
				sendResultAndFinish("0", "无法打开相机");
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode != REQUEST_CAPTURE) {
			return;
		}
		if (resultCode != RESULT_OK) {
			sendResultAndFinish("0", "取消扫描");
			return;
		}
		Bitmap bitmap = null;
		if (data != null && data.getExtras() != null) {
			// Without an output location, the camera app returns only a small thumbnail bitmap in
			// the "data" extra, and that thumbnail is what gets decoded.
			bitmap = (Bitmap) data.getExtras().get("data");
		}
		if (bitmap == null) {
			sendResultAndFinish("0", "未获取到照片");
			return;
		}
		String text = decodeQRCode(bitmap);
		if (text == null) {
			sendResultAndFinish("0", "未识别到二维码");
		} else {
			sendResultAndFinish("1", text);
		}
	}

	/**
	 * 识别图片中的二维码，识别不到返回null
	 */
	private String decodeQRCode(Bitmap bitmap) {
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		// Needs width times height entries; getPixels with a stride of width fills it row by row
		// with ARGB values, which RGBLuminanceSource reduces to grey levels.
		int[] pixels = new int[width * height];
		bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
		BinaryBitmap binaryBitmap = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels)));

		Map<DecodeHintType, Object> hints = new HashMap<DecodeHintType, Object>();
		hints.put(DecodeHintType.CHARACTER_SET, "UTF-8");
		// TRY_HARDER makes the reader search the image more thoroughly at the cost of speed.
		hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
		try {
			Result result = new QRCodeReader().decode(binaryBitmap, hints);
			return result.getText();
		} catch (ReaderException e) {
			Log.e(TAG, "二维码识别失败", e);
			return null;
		}
	}

	private void sendResultAndFinish(String status, String scanResult) {
		Intent intent = new Intent(ACTION_SCAN_RESULT);
		// Limiting the broadcast to this package keeps the scanned text away from receivers in
		// other apps.
		intent.setPackage(getPackageName());
		intent.putExtra("status", status);
		intent.putExtra("scanResult", scanResult);
		sendBroadcast(intent);
		finish();
	}
}
