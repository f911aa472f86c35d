package platform.ryx.mars.expose;

import platform.ryx.mars.act.BaseActivity;

/**
 * 对外暴露的Activity基类，应用的Activity继承它即可使用框架能力（全屏网页窗口、Fragment栈、加载框等）
 */
public class MarsBaseActivity extends BaseActivity {
}
