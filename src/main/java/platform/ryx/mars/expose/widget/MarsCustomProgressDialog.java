/*
 * Builds a centred loading dialog from a fixed style and layout that a tap outside cannot dismiss.
 * The factory and constructor are interchangeable, and setMessage chains after creation.
 */
package platform.ryx.mars.expose.widget;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import platform.ryx.R;

/**
 * 加载中对话框：转圈进度条和一行提示文字
 */
public class MarsCustomProgressDialog extends Dialog {

	public MarsCustomProgressDialog(Context context) {
		super(context, R.style.MarsCustomProgressDialog);
		setContentView(R.layout._custom_progress_dialog);
		getWindow().getAttributes().gravity = Gravity.CENTER;
		setCanceledOnTouchOutside(false);
	}

	public static MarsCustomProgressDialog createDialog(Context context) {
		return new MarsCustomProgressDialog(context);
	}

	/**
	 * 设置提示文字，为空时不显示文字
	 */
	public MarsCustomProgressDialog setMessage(String message) {
		// The lookup works because the constructor has already set the layout; returning this lets
		// a call chain end in show().
		TextView tvMessage = (TextView) findViewById(R.id._customProgressDialogMessage);
		if (TextUtils.isEmpty(message)) {
			tvMessage.setVisibility(View.GONE);
		} else {
			tvMessage.setText(message);
			tvMessage.setVisibility(View.VISIBLE);
		}
		return this;
	}
}
