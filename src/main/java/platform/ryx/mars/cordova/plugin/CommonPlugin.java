/*
 * For the "java" action, logs the class of each ancestor above the web view's direct parent, up to
 * ten of them. It then inflates a layout into the fourth ancestor, cast to ViewGroup, using that
 * view's own id as the layout resource id. Any exception makes execute return false, including a
 * missing argument, a short parent chain or a non-ViewGroup ancestor. Other actions return true.
 */
package platform.ryx.mars.cordova.plugin;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.view.ViewParent;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * 打印 webView 的父视图层级，并向第四层父视图中加载布局
 *
 */
public class CommonPlugin extends CordovaPlugin {

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        if (action.equals("java")) {
            try {
                Log.e("args", args.toString());
                // These calls only check that two arguments exist; a missing one throws
                // JSONException and returns false.
                args.getString(0);
                args.getString(1);
                ViewParent vp2  =webView.getParent();
                // Stops after ten steps or at the root, whichever comes first.
                for (int i=0; i<10 && vp2.getParent() != null; i++){
                    vp2 = vp2.getParent();
                    Log.e("class", vp2.getClass().toString());
                }

                ViewParent vp = webView.getParent().getParent().getParent().getParent();
                ViewGroup vg = (ViewGroup) vp;
                LayoutInflater inflater = LayoutInflater.from(cordova.getActivity());
                System.out.println("))))))))" + vg.getClass().toString());
                System.out.println("))))))))" + vg.getId());
                // If no layout resource has this id, inflate throws and the catch below returns
                // false.
                inflater.inflate(vg.getId(), vg);
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch (resultCode) {
            case Activity.RESULT_OK:
                if (intent != null) {
                    intent.getStringExtra("change01");
                }
                break;
            default:
                break;
        }
    }
}
