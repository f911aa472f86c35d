/*
 * Hosts one fragment whose class name arrives in the launching intent's "root_fragment_class"
 * extra. It creates that class by reflection, passes the optional "_InParamBundle" extras plus the
 * "_loadUrl_extras" string as its arguments, and adds it to the layout's content wrapper in one
 * transaction.
 */
package platform.ryx.mars.act;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import platform.ryx.R;

/**
 * MainTabActivity代理类，用于代理实现一个默认的Fragment视图界面
 */
public class MainTabActivityProxyForFragment extends FragmentActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.main_maintabs_maintabsact_contentproxyforfragment);
		
		//根据传入的Intent，创建根的Fragment
		String root_fragment_class = (String)this.getIntent().getExtras().get("root_fragment_class");
		try {
			// An unknown class name throws ClassNotFoundException, which skips all fragment setup.
			Class<?> classRootFragment = Class.forName(root_fragment_class);
			Fragment fragment = null;
			try {
				// This needs an accessible no-argument constructor; otherwise fragment stays null.
				fragment = (Fragment)classRootFragment.newInstance();
			} catch (InstantiationException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			}
			
			if(fragment != null) {
				Bundle inParamBundle = (Bundle)getIntent().getExtras().get("_InParamBundle");
				// A missing parameter bundle becomes an empty one so the load URL can still be
				// attached.
				if(inParamBundle == null) {
					inParamBundle = new Bundle();
				}
				String loadUrl = (String)getIntent().getExtras().get("_loadUrl_extras");
				inParamBundle.putString("_loadUrl_extras", loadUrl);
				
				fragment.setArguments(inParamBundle);
			}
			
			FragmentManager fm = this.getSupportFragmentManager();
			FragmentTransaction ft =fm.beginTransaction();
			
			// The tag joins a fixed prefix with the fragment's toString().
			ft.add(R.id._mainTabRealContentWrapperForFragment, fragment,"_maintab_root_fragment_"+fragment.toString());
			ft.commit();
			
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
	}
}
