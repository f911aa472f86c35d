/*
 * Holds the main tab screen's launch configuration: the list of per-tab descriptions returned by
 * MarsLauncherInterface implementers.
 */
package platform.ryx.mars.expose.mainTab;

import java.util.List;

//===  =============================================================================================
//===   Mars启动参数
//===  =============================================================================================
public class MarsLaunchInfo
{
	public List<MarsTabInfo> tabInfoList;				// Tab标签的信息，点击Tab之后，内容指示的Fragment等等。
	
	// ***********************************************************************
	public List<MarsTabInfo> getTabInfoList()
	{
		return tabInfoList;
	}

	/**
	 * Keeps the caller's list reference itself, not a copy.
	 */
	public void setTabInfoList(List<MarsTabInfo> tabInfoList)
	{
		this.tabInfoList = tabInfoList;
	}

}
