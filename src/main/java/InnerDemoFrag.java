/*
 * Builds a fragment screen that inflates a layout holding an embedded Cordova web view, loads a
 * bundled asset page into it and logs an optional string argument. All the work happens in
 * onCreateView: the inflater is first prepared for Cordova, then the layout is inflated, the web
 * view loaded, the arguments read and two buttons given click listeners.
 */
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import platform.ryx.R;
import platform.ryx.mars.cordova.InnerWebViewInFragment;
import platform.ryx.mars.frag.BaseFragment;

public class InnerDemoFrag extends BaseFragment {

    /**
     * Returns false for every key press, whatever the key.
     */
    @Override
    public boolean onKeyDownPressed() {
        return false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
    	
    	System.out.println("111111111111111111111");
        // The prepared inflater replaces the given one before inflating, so the layout's views,
        // the web view among them, are created through it; inflating first would use the
        // unprepared inflater.
        inflater = prepareInflaterForCordova(inflater);
        // With attachToRoot false, the container only supplies layout parameters and the view is
        // returned unattached.
        View homeView = inflater.inflate(R.layout.home_homefrag, container, false);
        
        InnerWebViewInFragment cordovaWebView = (InnerWebViewInFragment) homeView.findViewById(R.id.cordovaWebView);
		// The page is read from the app's assets folder at www/index.html, and the fragment itself
		// is passed along with the URL.
		cordovaWebView.loadUrl(this,"file:///android_asset/www/index.html");       
        
        // Arguments are optional; with none set, nothing is read or logged, and a missing key logs
        // null.
        Bundle arg = getArguments();
        if(arg != null){
        	String str = arg.getString("_loadUrl_extras");
        	System.out.println("传入参数：" + str);
        }
        
        Button btnStartSecondFrag = (Button) homeView.findViewById(R.id.btn_startSecondFrag);
        btnStartSecondFrag.setOnClickListener(new View.OnClickListener(){
            @Override public void onClick(View v) {
            }
        });
        
        Button btn_startMyActivity = (Button) homeView.findViewById(R.id.btn_startMyActivity);
        btn_startMyActivity.setOnClickListener(new View.OnClickListener(){
            @Override public void onClick(View v) {
            }
        });
        
        return homeView;
    }
    
}
