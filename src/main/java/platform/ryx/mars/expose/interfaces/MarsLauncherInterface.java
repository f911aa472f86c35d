/*
 * Contract for supplying the main tab screen's launch configuration; the implementer builds and
 * returns a MarsLaunchInfo describing its tabs.
 */
package platform.ryx.mars.expose.interfaces;

import platform.ryx.mars.expose.mainTab.MarsLaunchInfo;

//===  =============================================================================================
//===   Mars 首页运行参数委托接口。
//===  =============================================================================================
public interface MarsLauncherInterface
{
	public abstract MarsLaunchInfo setMainFrameworkTabLaunchInfo();
}
