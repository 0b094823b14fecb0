/*
 * Menu panel that slides down to show a fragment container and slides up to hide it. Two animator
 * sets do the sliding, and this class handles their start and end callbacks itself. isDown tracks
 * the intended position and is flipped before an animation starts, so open and close only animate
 * when the state changes. Fragment swaps are staged in currentTransaction and committed when the
 * up animation ends, after which the panel slides back down. back and reset set flags that make
 * the end of the up animation pop the back stack. Button clicks and each finished animation are
 * reported to a SlidingDownMenuListener.
 */
package com.calmemex.toymail.view;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.animation.AnimatorSet;
import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.crashlytics.android.Crashlytics;
import com.calmemex.toymail.R;
import com.calmemex.toymail.other.SoundManager;

public class SlidingDownMenu extends LinearLayout implements Animator.AnimatorListener {

    public void setListener(SlidingDownMenuListener listener) {

        this.listener = listener;
    }

    public boolean isDown() {

        return isDown;
    }

    /**
     * Sets the flag without running an animation, so afterwards the panel's real position and the
     * flag can differ.
     */
    public void setDown(boolean isDown) {

        this.isDown = isDown;
    }

    /**
     * onAnimationEnd sets this back to true whenever any animation ends, so a false value lasts
     * only until the next animation finishes.
     */
    public void setOpenAfterUpAnimation(boolean openAfterUpAnimation) {
        this.openAfterUpAnimation = openAfterUpAnimation;
    }

    private static final String NAME_BACK_STACK = "backstack";

    FragmentActivity mContext;

    ImageButton leftButton, centerButton;
    AnimatorSet animUp, animDown;

    /**
     * Set by back and reset; checked and cleared when the up animation ends.
     */
    private boolean onBackTransition;
    private boolean onResetTransition;

    /**
     * enabled gates only the center button's clicks; the left button ignores it.
     */
    private boolean isDown, enabled;
    private boolean openAfterUpAnimation;

    /**
     * Replacement staged by replaceContentFragment and committed only when the up animation ends;
     * null when nothing is pending.
     */
    private FragmentTransaction currentTransaction;

    private SlidingDownMenuListener listener;

    public SlidingDownMenu(Context context, AttributeSet attrs) {
        super(context, attrs);

        // The cast requires a FragmentActivity as the inflating context; any other context throws
        // ClassCastException.
        mContext = (FragmentActivity) context;
        LayoutInflater mInflater = (LayoutInflater) context.getSystemService
                (Context.LAYOUT_INFLATER_SERVICE);

        // With attachToRoot set to true, the inflated views go inside this LinearLayout, which
        // lets the findViewById calls below find them.
        mInflater.inflate(R.layout.sliding_down_menu, this, true);
        leftButton = (ImageButton) findViewById(R.id.sdm_left_button);
        centerButton = (ImageButton) findViewById(R.id.sdm_center_button);

        enabled = true;

        animUp = (AnimatorSet) AnimatorInflater.loadAnimator(context, R.animator.slide_up_animator);
        animDown = (AnimatorSet) AnimatorInflater.loadAnimator(context,
                R.animator.slide_down_animator);
        // Both animators move this view and report to this class, and onAnimationStart and
        // onAnimationEnd tell them apart by identity.
        if (animUp != null) {

            animUp.setTarget(this);
            animUp.addListener(this);
        }
        if (animDown != null) {

            animDown.setTarget(this);
            animDown.addListener(this);
        }

        centerButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                if (listener != null && enabled) {

                    listener.onCenterButtonClick(centerButton);
                }
            }
        });
        leftButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                if (listener != null) {

                    listener.onLeftButtonClick(leftButton);
                }
            }
        });

        isDown = false;
        onBackTransition = false;
        onResetTransition = false;
    }

    /**
     * Adds the fragment right away, with no animation and no back stack entry.
     */
    public void setContentFragment(FragmentActivity context, Fragment fragment, String tag) {

        Log.d("Change Pwd", "setContentFragment");
        FragmentManager fm = context.getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        transaction.add(R.id.sdm_fragment_container, fragment, tag);
        transaction.commit();
    }

    /**
     * Slides up first. The transaction is committed in onAnimationEnd once the panel is hidden,
     * and the panel then slides down again; isDown is not changed here.
     */
    public void replaceContentFragment(FragmentActivity context, Fragment fragment, String tag) {

        //Fechar o slidingDownMenu
        Log.d("Change Pwd", "replaceContentFragment");
        animUp.start();
        currentTransaction = context.getSupportFragmentManager().beginTransaction();
        currentTransaction.replace(R.id.sdm_fragment_container, fragment, tag);
        currentTransaction.addToBackStack(NAME_BACK_STACK);

    }

    /**
     * Swaps the content at once with no animation, but still records a back stack entry that back
     * can later pop.
     */
    public void replaceContentFragmentDefault(FragmentActivity context, Fragment fragment, String tag) {

        Log.d("Change Pwd", "replaceContentFragmentDefault: "+tag);
        currentTransaction = context.getSupportFragmentManager().beginTransaction();
        currentTransaction.replace(R.id.sdm_fragment_container, fragment, tag);
        currentTransaction.show(fragment);
        currentTransaction.addToBackStack(NAME_BACK_STACK);
        currentTransaction.commit();
        currentTransaction = null;
    }

    /**
     * Returns true only when the menu was down and a back transition began, so the caller can
     * consume the key press.
     */
    public Boolean onBackPressed() {

        Boolean returnValue = false;

        if (isDown()) {

            back();
            returnValue = true;
        }

        return returnValue;
    }

    public void disable() {

        enabled = false;
    }

    public void enable() {

        enabled = true;
    }

    /**
     * Only the left button is hidden, and INVISIBLE keeps its layout space; the center button
     * stays visible.
     */
    public void disableButtons() {

        leftButton.setVisibility(View.INVISIBLE);
    }

    public void enableButtons() {

        leftButton.setVisibility(View.VISIBLE);
    }

    /**
     * isDown flips before the animation starts, so calling open twice runs only one animation.
     */
    public void open() {

        if (!isDown()) {

            isDown = true;
            animDown.start();
        }
    }

    public void close() {

        if (isDown()) {

            isDown = false;
            animUp.start();
        }
    }

    public void toggle() {

        if (isDown()) {

            close();
        } else {

            open();
        }
    }

    /**
     * If the menu is already up, close does nothing and the flag waits for the next up animation
     * to end.
     */
    public void back() {

        onBackTransition = true;
        close();
    }

    public void reset() {

        onResetTransition = true;
        close();
    }

    @Override
    public void onAnimationStart(Animator animator) {

        // The down animation hides the left button each time it starts; only enableButtons shows
        // it again.
        if (animator == animDown) {

            SoundManager.getInstance(mContext).play(R.raw.window_60sec);
            leftButton.setVisibility(View.INVISIBLE);
        } else if (animator == animUp) {

            SoundManager.getInstance(mContext).play(R.raw.windowup);
        }
    }

    @Override
    public void onAnimationEnd(Animator animator) {
        // The checks run in order: a pending transaction wins over a back, and a back over a
        // reset, so only one branch runs per animation end.
        if (animator == animUp) {

            if (currentTransaction != null) {
                currentTransaction.commit();
                currentTransaction = null;
                try {
                    // Slides the panel back down to reveal the new fragment, leaving isDown as it
                    // was.
                    animDown.start();
                } catch (Exception e){
                    String LOG_TAG = "Slide";
                    Log.d(LOG_TAG, "SlidingDownMenu" + e);
                    Crashlytics.setString("Function","onAnimationEnd");
                    Crashlytics.logException(e);
                }

            } else if (onBackTransition) {
                onBackTransition = false;
                FragmentManager manager = mContext.getSupportFragmentManager();

                // With an empty back stack the panel stays up. Otherwise the previous fragment is
                // restored and the panel reopens through open, which works because close already
                // set isDown to false.
                if (manager.getBackStackEntryCount() > 0) {
                    manager.popBackStackImmediate();
                    open();
                }
            } else if (onResetTransition) {
                onResetTransition = false;
                FragmentManager manager = mContext.getSupportFragmentManager();
                // A reset pops one entry and leaves the panel up.
                manager.popBackStackImmediate();
            }
        }

        // Runs after every animation ends, down as well as up.
        if (listener != null) {

            listener.onAnimationFinished();
        }

        if (!openAfterUpAnimation)
            openAfterUpAnimation = true;

    }

    @Override
    public void onAnimationCancel(Animator animator) {
    }

    @Override
    public void onAnimationRepeat(Animator animator) {
    }

    /**
     * Callbacks for the two buttons, each passed the button that was clicked, and for the end of
     * each slide animation.
     */
    public interface SlidingDownMenuListener {

        void onCenterButtonClick(ImageButton sdmCenterButton);

        void onLeftButtonClick(ImageButton sdmLeftButton);

        void onAnimationFinished();
    }
}
