/*
 * Abstract base for the main tab activity; when constructed, it fills the inherited launchInfo
 * from the subclass's setMainFrameworkTabLaunchInfo.
 */
package platform.ryx.mars.expose.mainTab;

import platform.ryx.mars.act.MainTabsAct;
import platform.ryx.mars.expose.interfaces.MarsLauncherInterface;

//===  =============================================================================================
//===   外部接口，Mars程序对外框架。
//===  =============================================================================================
public abstract class MarsMainFrameworkTabAct extends MainTabsAct implements MarsLauncherInterface
{

	// ***********************************************************************
	protected MarsMainFrameworkTabAct()
	{
		// Runs the subclass override during super-construction, before the subclass's own field
		// initializers, so the override must not rely on them.
		launchInfo = setMainFrameworkTabLaunchInfo();
	}
	// ***********************************************************************
}
