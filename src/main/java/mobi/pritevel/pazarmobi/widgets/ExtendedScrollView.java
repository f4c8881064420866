/*
 * When switched off, both touch hooks return false without calling ScrollView, so the view neither
 * grabs a drag from its children nor scrolls on its own touches.
 */
package mobi.pritevel.pazarmobi.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

/**
 * A ScrollView whose touch scrolling can be switched off.
 */
public class ExtendedScrollView extends ScrollView {
	public interface ScrollViewListener {
		void onScrollChanged(ExtendedScrollView v, int x, int y, int oldx, int oldy);
	}

	private boolean mScrollingEnabled = true;

	public ExtendedScrollView(Context context) {
		super(context);
	}

	public ExtendedScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ExtendedScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setScrollingEnabled(boolean enabled) {
		mScrollingEnabled = enabled;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// Returning false lets children keep every touch.
		return mScrollingEnabled && super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// Only touch scrolling stops; scrollTo and layout scrolling still work.
		return mScrollingEnabled && super.onTouchEvent(ev);
	}
}
