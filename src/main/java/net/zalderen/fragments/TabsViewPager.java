/*
 * A ViewPager that ignores swipes while the map tab has the focus, asking TabsActivity for the
 * focus, so drags reach the map instead of turning pages.
 */
package net.zalderen.fragments;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

import net.zalderen.activities.TabsActivity;

/**
 * The tabs' pager. It takes no swipes while the map tab has the focus, so dragging the map does
 * not change tabs.
 */
public class TabsViewPager extends ViewPager
{
	// TabsActivity's position of the map tab
	private static final int POSITION_MAP = 1;

	public TabsViewPager(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	private boolean mapFocused()
	{
		// The pager must sit in a TabsActivity; in any other context this cast throws a
		// ClassCastException.
		return ((TabsActivity) getContext()).getFocusPosition() == POSITION_MAP;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event)
	{
		// With the map focused this returns false before super is asked, so the touch goes on to
		// the map.
		return !mapFocused() && super.onInterceptTouchEvent(event);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		return !mapFocused() && super.onTouchEvent(event);
	}
}
