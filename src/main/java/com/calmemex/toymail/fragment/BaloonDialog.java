/*
 * Shows a frameless dialog with text given through setContentText, turns email addresses in that
 * text into links, and closes when the go button is tapped. onCreate restores the text from saved
 * state and decides whether onStart plays the drop-down animation: it plays for a fresh instance
 * but not after recreation. onSaveInstanceState keeps the text across recreation. Every dismissal,
 * by the button or otherwise, reaches onDismiss, which tells the host activity through
 * OnDialogDismissedListener.
 */
package com.calmemex.toymail.fragment;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.TextView;

import com.calmemex.toymail.R;

public class BaloonDialog extends DialogFragment {

    /**
     * Bundle key under which onSaveInstanceState stores content and onCreate reads it back.
     */
    private static final String KEY_TEXT_VALUE = "contentValue";

    String content;

    TextView contentText;

    ImageButton goButton;

    /**
     * Set only in onCreate. It is true after a restore, so onStart skips the animation, and it
     * must be set before onStart unboxes it.
     */
    Boolean animationPlayed;

    ViewGroup baloon;

    Animation dropDownAnim;

    private OnDialogDismissedListener listener;

    /**
     * The arguments bundle stays empty, so the text has to be passed with setContentText before
     * the dialog is shown.
     */
    public static BaloonDialog newInstance() {

        final BaloonDialog baloonFragment = new BaloonDialog();
        final Bundle args = new Bundle();
        baloonFragment.setArguments(args);
        return baloonFragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Any failure of the cast is rethrown as a ClassCastException that names the required
        // interface.
        try {
            listener = (OnDialogDismissedListener) activity;
        } catch (Exception e) {
            throw new ClassCastException(activity.toString() + " must implement OnDialogDismissedListener");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View contentView = inflater.inflate(R.layout.dialog_baloon, container);
        contentText = (TextView) contentView.findViewById(R.id.content_text);
        goButton = (ImageButton) contentView.findViewById(R.id.go_button);
        baloon = (ViewGroup) contentView.findViewById(R.id.baloon);
        dropDownAnim = AnimationUtils.loadAnimation(getActivity(), R.anim.drop_down);

        goButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BaloonDialog.this.dismiss();
            }
        });
        return contentView;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (listener != null) {
            listener.onDismissed();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // content is null here if setContentText was never called and nothing was restored.
        contentText.setText(content);
        Linkify.addLinks(contentText, Linkify.EMAIL_ADDRESSES);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) {

            content = savedInstanceState.getString(KEY_TEXT_VALUE);
            animationPlayed = true;
        } else {

            animationPlayed = false;
        }

        // setStyle has to run before the dialog is created, which is why it sits in onCreate.
        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.BaloonDialogTheme);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(KEY_TEXT_VALUE, content);
    }

    @Override
    public void onStart() {

        super.onStart();

        if (!animationPlayed) {

            baloon.startAnimation(dropDownAnim);
        }
    }

    public void setContentText(String text) {

        content = text;
    }

    public interface OnDialogDismissedListener {

        public void onDismissed();
    }
}
