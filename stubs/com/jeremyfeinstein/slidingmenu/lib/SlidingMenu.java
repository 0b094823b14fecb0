/*
 * Stand-in for the SlidingMenu library (not served here): a small working side menu with only
 * what the app calls. The content lies above a left menu and a right (secondary) menu; showing the
 * left menu slides the content aside by its width less the behind offset. Shadows, fading and
 * touch modes are not drawn or tracked. See README, "Stand-ins".
 */
package com.jeremyfeinstein.slidingmenu.lib;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

public class SlidingMenu extends FrameLayout {

    public static final int LEFT_RIGHT = 2;
    public static final int TOUCHMODE_NONE = 2;

    public interface OnCloseListener {
        void onClose();
    }

    public interface OnClosedListener {
        void onClosed();
    }

    private final FrameLayout mMenuFrame;
    private final FrameLayout mSecondaryMenuFrame;
    private final FrameLayout mContentFrame;
    private View mMenu;
    private int mBehindOffset;
    private boolean mMenuShowing;
    private OnCloseListener mOnCloseListener;
    private OnClosedListener mOnClosedListener;

    public SlidingMenu(Context context) {
        super(context);
        mMenuFrame = new FrameLayout(context);
        mSecondaryMenuFrame = new FrameLayout(context);
        mContentFrame = new FrameLayout(context);
        // Hidden menus are still laid out, as menus lying behind the content would be.
        mMenuFrame.setVisibility(INVISIBLE);
        mSecondaryMenuFrame.setVisibility(INVISIBLE);
        addView(mMenuFrame, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.START));
        addView(mSecondaryMenuFrame, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.END));
        addView(mContentFrame, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /**
     * The frame that holds the activity's content view.
     */
    public FrameLayout getContent() {
        return mContentFrame;
    }

    public void setMenu(int layoutResId) {
        mMenuFrame.removeAllViews();
        mMenu = LayoutInflater.from(getContext()).inflate(layoutResId, mMenuFrame, false);
        mMenuFrame.addView(mMenu);
    }

    public void setSecondaryMenu(int layoutResId) {
        mSecondaryMenuFrame.removeAllViews();
        LayoutInflater.from(getContext()).inflate(layoutResId, mSecondaryMenuFrame, true);
    }

    public View getMenu() {
        return mMenu;
    }

    public void setBehindOffsetRes(int dimenResId) {
        mBehindOffset = getResources().getDimensionPixelSize(dimenResId);
        ((LayoutParams) mMenuFrame.getLayoutParams()).rightMargin = mBehindOffset;
        ((LayoutParams) mSecondaryMenuFrame.getLayoutParams()).leftMargin = mBehindOffset;
        requestLayout();
    }

    /**
     * The mode is ignored, so only the left menu ever shows. The library's LEFT_RIGHT also lets
     * the secondary menu slide in.
     */
    public void setMode(int mode) {
    }

    public void setFadeDegree(float degree) {
    }

    public void setTouchModeAbove(int touchMode) {
    }

    public void setShadowWidthRes(int dimenResId) {
    }

    public void setShadowDrawable(int drawableResId) {
    }

    public void setSecondaryShadowDrawable(int drawableResId) {
    }

    public void setOnCloseListener(OnCloseListener listener) {
        mOnCloseListener = listener;
    }

    /**
     * Heard once the menu has closed, after the call that closed it has returned.
     */
    public void setOnClosedListener(OnClosedListener listener) {
        mOnClosedListener = listener;
    }

    public boolean isMenuShowing() {
        return mMenuShowing;
    }

    public void showMenu() {
        showMenu(true);
    }

    /**
     * animate is ignored and the content jumps aside at once. The library slides the content over
     * when animate is true.
     */
    public void showMenu(boolean animate) {
        mMenuShowing = true;
        mMenuFrame.setVisibility(VISIBLE);
        mContentFrame.setTranslationX(getWidth() - mBehindOffset);
    }

    public void toggle() {
        toggle(true);
    }

    public void toggle(boolean animate) {
        if (mMenuShowing) {
            showContent();
        } else {
            showMenu(animate);
        }
    }

    /**
     * This is private here, unlike the library's public showContent. Outside this class, the menu
     * can only be closed through toggle.
     */
    private void showContent() {
        if (mOnCloseListener != null) {
            mOnCloseListener.onClose();
        }
        mMenuShowing = false;
        mContentFrame.setTranslationX(0);
        mMenuFrame.setVisibility(INVISIBLE);
        post(new Runnable() {
            @Override
            public void run() {
                if (mOnClosedListener != null) {
                    mOnClosedListener.onClosed();
                }
            }
        });
    }
}
