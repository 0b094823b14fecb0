/*
 * Shows a frameless dialog with the session's own kids as a horizontal strip of stamps from
 * KidStampsAdapter. A tap closes the dialog and reports to the host activity either the kid's
 * index or a request to add a kid. onAttach captures the host activity as the listener.
 */
package com.calmemex.toymail.fragment;

import android.app.Activity;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.calmemex.toymail.R;
import com.calmemex.toymail.adapter.KidStampsAdapter;
import com.calmemex.toymail.other.ApplicationController;

import org.lucasr.twowayview.TwoWayView;

/**
 * Asks which of the user's kids gets the new toy, or to add a kid. The host activity must
 * implement KidChooserDialogListener.
 */
public class KidChooserDialog extends DialogFragment {

    /**
     * Set in onAttach, which runs before any view exists, so it is present by the time a tile is
     * tapped.
     */
    private KidChooserDialogListener listener;

    public interface KidChooserDialogListener {
        void onAddKidPressed();

        /**
         * @param position index of the kid in the session's own kids
         */
        void onKidSelected(int position);
    }

    public static KidChooserDialog newInstance() {
        return new KidChooserDialog();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // A host that does not implement the interface fails here with ClassCastException, at
        // attach time rather than at the first tap.
        listener = (KidChooserDialogListener) activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setStyle has to run in onCreate, before the dialog is built, for the frameless style and
        // the theme to apply.
        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.BaloonDialogTheme);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.dialog_kids_chooser, container, false);
        ((TextView) contentView.findViewById(R.id.dialogText)).setText(R.string.choose_kid_message);

        // The adapter is given the session's myKids list, so a position below getToyCount is an
        // index into that same list.
        final KidStampsAdapter adapter = new KidStampsAdapter(getActivity(),
                ApplicationController.getInstance().getSession().getMyKids());
        TwoWayView listView = (TwoWayView) contentView.findViewById(R.id.listView);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Dismissing first closes the dialog for either outcome, before the listener runs.
                dismiss();
                // The tiles after the kids are "add kid" tiles.
                if (position < adapter.getToyCount()) {
                    listener.onKidSelected(position);
                } else {
                    listener.onAddKidPressed();
                }
            }
        });
        return contentView;
    }
}
