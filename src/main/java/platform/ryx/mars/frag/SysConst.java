/*
 * Shared static fields: the single back-stack listener used by BaseFragment and a global Context
 * holder.
 */
package platform.ryx.mars.frag;

import android.content.Context;
import android.support.v4.app.FragmentManager;

//快速开发框架——公共类。
public class SysConst
{

	public static FragmentManager.OnBackStackChangedListener onBackStackChangedListener = null;

	public static Context globalContext;
}
