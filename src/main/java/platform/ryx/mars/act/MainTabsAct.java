/*
 * A TabActivity that builds one tab per MarsTabInfo in launchInfo. Each tab hosts
 * MainTabActivityProxyForFragment, started with the tab's fragment class name, argument bundle and
 * URL. The children of the layout's bar are the clickable buttons, matched to tabs by index. A
 * click passes through marsTabActSelectChanged, which can refuse the switch, and changeSelectState
 * keeps the bar's selected flags in step with the current tab. launchInfo must be set before
 * onCreate, because initView reads it, and the class also opens MarsFullScreenWebWindow with
 * packed Intent extras.
 */
package platform.ryx.mars.act;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TabHost;

import java.util.List;

import platform.ryx.R;
import platform.ryx.mars.expose.MarsFullScreenWebWindow;
import platform.ryx.mars.expose.mainTab.MarsLaunchInfo;
import platform.ryx.mars.expose.mainTab.MarsTabInfo;

/**
 * 主Tab引导Activity
 */
public class MainTabsAct extends TabActivity {

	/**
	 * 底部横向tabbar实体View
	 */
    LinearLayout realTabBar ;
    /**
     * TabHost
     */
    private AnimationTabHost tabHost ;
	
    /**
     * 运行时启动信息（需要准备的tab及当前选中的tab等信息）
     */
    protected MarsLaunchInfo launchInfo ;

    /**
     * The layout must be inflated before initView, which looks up the bar and the tab host by id.
     */
    @Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		this.setContentView(R.layout.main_maintabs_maintabsact);
		
		initView();
	}
	/**
	 * 初始化
	 */
	private void initView() {
		//真实TabBar
		realTabBar = (LinearLayout)findViewById(R.id._mainTabRealTabBar);
		
		//TabHost，提供了切换动画效果
		tabHost = (AnimationTabHost)findViewById(android.R.id.tabhost);
		
		//生成实体
		List<MarsTabInfo> list = launchInfo.getTabInfoList();
		
		//添加TabSpec
		for(int i=0; i<list.size();i++) {
			// Loop index i is the tab position, e.g. the second entry becomes tab 1.
			MarsTabInfo tabInfo = list.get(i);
			
			Intent intent = new Intent(this,MainTabActivityProxyForFragment.class);
            //传递内容参数
			intent.putExtra("_InParamBundle", tabInfo.getTabContentInParamBundle());
			// The fragment class travels by name, and the same name is used to build the tab's
			// tag.
			String strTabcontentFragClassName = tabInfo.getTabContentFragImplmentClass().getName();
			intent.putExtra("root_fragment_class",strTabcontentFragClassName );
			intent.putExtra("_loadUrl_extras", tabInfo.getTabContentLoadUrl());
            // Each tab's child activity Intent carries FLAG_ACTIVITY_MULTIPLE_TASK.
            intent.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
			
			//Spec
			TabHost.TabSpec spec = tabHost.newTabSpec(strTabcontentFragClassName+i).setIndicator(strTabcontentFragClassName+i).setContent(intent);
			// Tag and indicator are the class name plus the index, e.g. "a.b.HomeFrag0" and
			// "a.b.HomeFrag1", so two tabs with the same fragment class still get distinct tags.
			tabHost.addTab(spec);
			
		}//for(.....)
		
		//主动选中一个
		if(list.size() > 0) {
			// Skipped for an empty list, leaving no tab current and no bar child marked selected.
			tabHost.setCurrentTab(0);
			//先选中第一个
			changeSelectState(0);
		}
		
		//点击事件响应
		for(int i=0; i<realTabBar.getChildCount();i++) {
			// Bar child i selects tab i, so the bar's children must be laid out in the same order
			// as the tab list.
			View viewFuncIcon = realTabBar.getChildAt(i);
			// A final copy of the index is needed for the anonymous listener to capture it.
			final int clickFuncIconPos = i;
			viewFuncIcon.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
                    try {
                        //询问事件情况(这是预留的API接口，原则上可以无限制扩展)
                        if(marsTabActSelectChanged(clickFuncIconPos)) {
                            tabHost.setCurrentTab(clickFuncIconPos);
                            //改变选中状态
                            changeSelectState(clickFuncIconPos);
                        }
                    }catch (RuntimeException e) {
                        System.out.println("\ufffd\ufffd\ufffd\u01f7\ufffd\ufffd\ufffdfragment\ufffd\ufffd\ufffd\ufffd\ufffd\u02f5\ufffdinflater = prepareInflaterForCordova(inflater)\ufffd\ufffd?");
                        e.printStackTrace();
                    }
				}
			});
		}//for
	}
	/**
	 * 改变tab的选中状态
	 * @param curSelIndex
	 */
	public void changeSelectState(int curSelIndex) {
		//选中性状
		for(int i=0; i<realTabBar.getChildCount();i++) {
			// Every bar child must be a LinearLayout. The flag is set on it and on its direct
			// children only, one level deep; e.g. curSelIndex 2 with four children marks child 2
			// and clears children 0, 1 and 3.
			LinearLayout layout = (LinearLayout)realTabBar.getChildAt(i);
			if(curSelIndex == i){
				layout.setSelected(true);
				for(int j=0;j<layout.getChildCount();j++) {
					View subView = layout.getChildAt(j);
					subView.setSelected(true);
				}
			}
			else {
				layout.setSelected(false);
				for(int j=0;j<layout.getChildCount();j++) {
					View subView = layout.getChildAt(j);
					subView.setSelected(false);
				}
			}
		}
	}


	/**
	 * Return false to refuse a tap on that tab.
	 */
	public Boolean marsTabActSelectChanged(int selectIndex) {
		return true;
	}

	public void setTabActSelected(int selectIndex) {
		// Programmatic selection bypasses marsTabActSelectChanged.
		tabHost.setCurrentTab(selectIndex);
		//改变选中状态
		changeSelectState(selectIndex);
	}

	public void setTabActSelected(int selectIndex,boolean isOpenAnimation) {
		// Passes the animation choice for this one switch to AnimationTabHost.
		tabHost.setCurrentTab(selectIndex,isOpenAnimation);
		//改变选中状态
		changeSelectState(selectIndex);
	}

	public void setTabAnimation(boolean isOpenAnimation) {
		// Turns the tab host's switch animation on or off.
		tabHost.setOpenAnimation(isOpenAnimation);
	}

	//-------------------------------------------------------------------------------------------------
	//----这里是打开全屏网页窗口的实现，考虑到开发者实际情景，将打开全屏网页窗口的功能放在
	//----这了本类中，同时由于网页上某些操作可能需要与原生应用返回交互数据的需求，因此
	//----又预留打开窗口的给出打开协议Class绑定以实现前端到原生的交互
	//-------------------------------------------------------------------------------------------------

	/**
	 * 启动全屏网页窗口
	 * @param loadUrl 待加载的网页Url
	 * @param strJsonParams Json字符串形式的传参
	 * @param marsFullScreenWebWindowBaseDelegate 前端网页到原生的交互协议类的扩展类对象(注意构造函数不要有入参)
	 */
	public void startFullScreenWebWindow(String loadUrl , String strJsonParams ,Class<?> marsFullScreenWebWindowBaseDelegate) {
		// No native title: null strings and 0 for the drawable.
		startFullScreenWebWindowWithTitleRealImpl(loadUrl,strJsonParams,marsFullScreenWebWindowBaseDelegate,false,null,null,0,null,null);
	}
	/**
	 * 启动全屏网页窗口
	 * @param loadUrl 待加载的网页Url
	 * @param marsFullScreenWebWindowBaseDelegate 前端网页到原生的交互协议类的扩展类对象(注意构造函数不要有入参)
	 */
	public void startFullScreenWebWindow(String loadUrl, Class<?> marsFullScreenWebWindowBaseDelegate) {
		// Sends no JSON parameters.
		startFullScreenWebWindow(loadUrl,null,marsFullScreenWebWindowBaseDelegate);
	}
    /**
     * 启动全屏网页窗口
     * @param loadUrl 待加载的网页Url
     */
    public void startFullScreenWebWindow(String loadUrl) {
        // Opens the page with neither JSON parameters nor a delegate class.
        startFullScreenWebWindow(loadUrl,null,null);
    }

    /**
	 * 启动全屏网页窗口
	 * @param loadUrl 待加载的网页Url
	 * @param strJsonParams Json字符串形式的传参
	 * @param marsFullScreenWebWindowBaseDelegate 前端网页到原生的交互协议类的扩展类对象(注意构造函数不要有入参)
	 * @param rtnBtnText 返回按钮要显示的文字
	 * @param rtnBtnTextColor 返回按钮文字颜色，如"#FFFFFF"等
	 * @param rtnBtnResDrawableId 返回按钮箭头图片，不需要请传0
	 * @param titleText 标题文字
	 * @param titleColor 标题颜色，格式同rtnBtnTextColor
	 */
	public void startFullScreenWebWindowWithTitle(String loadUrl ,String strJsonParams, Class<?> marsFullScreenWebWindowBaseDelegate,
			   									  String rtnBtnText, String rtnBtnTextColor,
			   								      int rtnBtnResDrawableId,
			   									  String titleText, String titleColor) {
		// Sets the native title flag to true, so the given title and button settings are used.
		startFullScreenWebWindowWithTitleRealImpl(loadUrl,strJsonParams,marsFullScreenWebWindowBaseDelegate,true,rtnBtnText,rtnBtnTextColor,rtnBtnResDrawableId,titleText,titleColor);
	}
	
	
	private void startFullScreenWebWindowWithTitleRealImpl(String loadUrl ,String strJsonParams, Class<?> marsFullScreenWebWindowBaseDelegate,
			   											   boolean bShowNativeTitle,
			   											   String rtnBtnText, String rtnBtnTextColor,
			   											   int rtnBtnResDrawableId,
			   											   String titleText, String titleColor) {
		Intent intent = new Intent();
		// Built against MainTabsAct, so the web window is started from the tab host itself rather
		// than from a tab's child activity.
		intent.setClass(MainTabsAct.this, MarsFullScreenWebWindow.class);
		intent.putExtra("_loadUrl_extras", loadUrl);
		
		// The JSON extra is omitted when null, while the title extras below are always written.
		if(strJsonParams != null) {
			intent.putExtra("_json_params", strJsonParams);
		}
		intent.putExtra("_bShowNativeTitle",bShowNativeTitle);
		intent.putExtra("_rtnBtnText",rtnBtnText);
		intent.putExtra("_rtnBtnTextColor",rtnBtnTextColor);
		intent.putExtra("_rtnBtnResDrawableId",rtnBtnResDrawableId);
		intent.putExtra("_titleText",titleText);
		intent.putExtra("_titleColor",titleColor);

        // Both branches write this key; a class is sent by its fully qualified name.
        if(marsFullScreenWebWindowBaseDelegate == null){
            intent.putExtra("_marsFullScreenWebWindowBaseDelegate", "");
        }
        else {
            intent.putExtra("_marsFullScreenWebWindowBaseDelegate", marsFullScreenWebWindowBaseDelegate.getName());
        }


		startActivity(intent);
	}
    //----This is in startFullScreenWebWindow part----end----
}
