/*
 * Describes one tab's content: the class to instantiate for it, the argument Bundle passed to that
 * content, and a URL for content loaded from the web; plain accessors only.
 */
package platform.ryx.mars.expose.mainTab;

import android.os.Bundle;

//===  =============================================================================================
//===   Tab标签内容信息
//===	1、对应的内容类 MUST BE Fragment 对象
//===	2、传递给内容的参数
//===  =============================================================================================
public class MarsTabInfo
{
	// ***********************************************************************
	Class tabContentFragImplmentClass;				// 在本Tab下的内容，具体实现类：MUST BE INSTANCEOF FRAGMENT
	Bundle tabContentInParamBundle;					// 在本Tab内容中，传递给内容的入参。

	String tabContentLoadUrl;						// 在本Tab内容中，指示需要URL加载的网页地址。

	// ***********************************************************************
	public Class getTabContentFragImplmentClass()
	{
		return tabContentFragImplmentClass;
	}

	/**
	 * Accepts any raw Class with no check here, so callers must pass a Fragment subclass
	 * themselves.
	 */
	public void setTabContentFragImplmentClass(Class tabContentFragImplmentClass)
	{
		this.tabContentFragImplmentClass = tabContentFragImplmentClass;
	}

	public Bundle getTabContentInParamBundle()
	{
		return tabContentInParamBundle;
	}

	/**
	 * The Bundle reference is kept, not copied.
	 */
	public void setTabContentInParamBundle(Bundle tabContentInParamBundle)
	{
		this.tabContentInParamBundle = tabContentInParamBundle;
	}

	public String getTabContentLoadUrl()
	{
		return tabContentLoadUrl;
	}

	/**
	 * Stored as given; null or empty values are not checked or replaced.
	 */
	public void setTabContentLoadUrl(String tabContentLoadUrl)
	{
		this.tabContentLoadUrl = tabContentLoadUrl;
	}

}
