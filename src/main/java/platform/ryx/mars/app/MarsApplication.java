/*
 * Stores the application's base context in SysConst.globalContext as soon as the application
 * object is created.
 */
package platform.ryx.mars.app;

import android.app.Application;

import platform.ryx.mars.frag.SysConst;

public class MarsApplication extends Application {

	@Override
    public void onCreate() {
        super.onCreate();
        SysConst.globalContext = getBaseContext();
    }

}
