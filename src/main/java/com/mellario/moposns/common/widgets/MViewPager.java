/*
 * A ViewPager that flags a backward drag past its last page. Each canScroll call resets
 * overscrolling. It sets the flag only when there are at least two pages, the last page is
 * current, and delta is below -40.
 */
package com.mellario.moposns.common.widgets;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

/**
 * 记录在最后一页继续向后滑动的ViewPager
 */
public class MViewPager extends ViewPager {

	// 在最后一页向后滑动超过40时为true
	public boolean overscrolling;

	public MViewPager(Context context) {
		this(context, null);
	}

	public MViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected boolean canScroll(View view, boolean checkV, int delta, int x,
			int y) {
		overscrolling = false;
		if (getAdapter() != null) {
			if (getAdapter().getCount() > 1
					&& getCurrentItem() == getAdapter().getCount() - 1) {
				if (delta < 0) {
					int backDelta = Math.abs(delta);
					// For example, delta -41 gives backDelta 41 and sets the flag, while -40
					// leaves it false.
					if (backDelta > 40) {
						overscrolling = true;
					}
				}
			}
		}
		return super.canScroll(view, checkV, delta, x, y);
	}

	
}
