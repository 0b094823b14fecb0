/*
 * Stand-in for the SlidingMenu library's activity (not served here): its window holds a
 * SlidingMenu, with the activity's content above the menus, so findViewById reaches views in the
 * content and in both menus. See README, "Stand-ins".
 */
package com.jeremyfeinstein.slidingmenu.lib.app;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

public class SlidingFragmentActivity extends FragmentActivity {

    private SlidingMenu mSlidingMenu;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mSlidingMenu = new SlidingMenu(this);
        super.setContentView(mSlidingMenu);
    }

    @Override
    public void setContentView(int layoutResId) {
        mSlidingMenu.getContent().removeAllViews();
        LayoutInflater.from(this).inflate(layoutResId, mSlidingMenu.getContent(), true);
    }

    /**
     * The view behind the content; the menu set later takes its place.
     */
    public void setBehindContentView(int layoutResId) {
        // Nothing here requires this call. The library throws after onCreate if it was never made.
        mSlidingMenu.setMenu(layoutResId);
    }

    public SlidingMenu getSlidingMenu() {
        return mSlidingMenu;
    }
}
