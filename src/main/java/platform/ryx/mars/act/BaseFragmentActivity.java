/*
 * Plain support-library FragmentActivity base class that adds no behaviour.
 */
package platform.ryx.mars.act;

import android.support.v4.app.FragmentActivity;

public class BaseFragmentActivity extends FragmentActivity {

}
