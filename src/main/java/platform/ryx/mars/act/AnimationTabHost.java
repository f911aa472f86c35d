/*
 * Tab host that can slide in the new tab's content. The plain setCurrentTab uses the instance-wide
 * flag, while the two-argument form lets a caller choose for each switch.
 */
package platform.ryx.mars.act;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.TabHost;

import platform.ryx.R;

/**
 * 带切换动画的TabHost：开启动画时，新选中Tab的内容按索引方向滑入
 * （向后切换从右侧滑入，向前切换从左侧滑入）
 */
public class AnimationTabHost extends TabHost {
	// 是否开启切换动画
	private boolean isOpenAnimation = false;

	public AnimationTabHost(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * 设置切换Tab时是否播放动画
	 */
	public void setOpenAnimation(boolean isOpenAnimation) {
		this.isOpenAnimation = isOpenAnimation;
	}

	@Override
	public void setCurrentTab(int index) {
		setCurrentTab(index, isOpenAnimation);
	}

	/**
	 * 切换Tab
	 * @param index 要选中的Tab
	 * @param animate 本次切换是否播放动画
	 */
	public void setCurrentTab(int index, boolean animate) {
		int lastIndex = getCurrentTab();
		super.setCurrentTab(index);

		int curIndex = getCurrentTab();
		View currentView = getCurrentView();
		// Skips the animation when no tab was selected before (negative index), when the index did
		// not change, or when there is no content view.
		if (!animate || lastIndex < 0 || curIndex == lastIndex || currentView == null) {
			return;
		}
		// Example: moving from tab 0 to tab 2 uses slide_left_in; moving from 2 to 0 uses
		// slide_right_in.
		int animResId = curIndex > lastIndex ? R.anim.slide_left_in : R.anim.slide_right_in;
		currentView.startAnimation(AnimationUtils.loadAnimation(getContext(), animResId));
	}
}
