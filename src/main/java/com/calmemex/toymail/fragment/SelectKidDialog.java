package com.calmemex.toymail.fragment;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.calmemex.toymail.R;
import com.calmemex.toymail.adapter.KidStampsAdapter;
import com.calmemex.toymail.model.Kid;
import com.calmemex.toymail.model.Toy;
import com.calmemex.toymail.other.ApplicationController;
import com.google.gson.Gson;

import java.util.ArrayList;

import org.lucasr.twowayview.TwoWayView;

/**
 * Dialog listing the session's kids so the user can pick a new owner for mToy. The listener and
 * toy are held in fields set by the constructor. A dialog the framework makes again gets the toy
 * from its arguments and the listener as its target fragment.
 */
public class SelectKidDialog extends DialogFragment {

    //--------------------------------------------------------------------------------------------------
    // Objects and Variables
    //--------------------------------------------------------------------------------------------------
    private ArrayList<Kid> kids;
    private KidStampsAdapter adapter;
    private SelectKidDialogListener listener;
    private Toy mToy;

    //--------------------------------------------------------------------------------------------------
    // Interface
    //--------------------------------------------------------------------------------------------------
    public interface SelectKidDialogListener {
        /**
         * Informs the listener that the user chose a new kid to accept a toy transfer
         * @param kid Kid selected
         * @param toy Toy sent to the Kid
         */
        void onKidSelected(Kid kid, Toy toy);
    }

    //--------------------------------------------------------------------------------------------------
    // Life-cycle
    //--------------------------------------------------------------------------------------------------
    public SelectKidDialog(SelectKidDialogListener listener, Toy toy) {
        mToy = toy;
        this.listener = listener;
    }

    public SelectKidDialog() {
    }

    public static SelectKidDialog newInstance(SelectKidDialogListener listener, Toy toy) {
        SelectKidDialog fragment = new SelectKidDialog(listener, toy);
        Bundle args = new Bundle();
        args.putString("toy", new Gson().toJson(toy));
        fragment.setArguments(args);
        fragment.setTargetFragment((Fragment) listener, 0);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (listener == null) {
            mToy = new Gson().fromJson(getArguments().getString("toy"), Toy.class);
            listener = (SelectKidDialogListener) getTargetFragment();
        }

        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.BaloonDialogTheme);

        // Get list of session kids
        kids = ApplicationController.getInstance().getSession().getMyKids();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {

        final View contentView = inflater.inflate(R.layout.dialog_kids_chooser, container);

        final TwoWayView listView = (TwoWayView)contentView.findViewById(R.id.listView);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            /** Kid "chosen" to receive the toy element
             * It dismiss the dialog and inform by the interface method onKidSelected this action */
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The dialog is dismissed before the listener is called. The adapter field keeps
                // the item readable afterwards.
                dismiss();
                listener.onKidSelected(adapter.getItem(position), mToy);
            }
        });

        String message = getResources().getString(R.string.choose_new_owner);
        TextView textView = (TextView)contentView.findViewById(R.id.dialogText);
        textView.setText(message);

        // The adapter is assigned before any item can be clicked, so adapter is non-null inside
        // onItemClick.
        adapter = new KidStampsAdapter(getActivity(), kids, KidStampsAdapter.SELECT_NEW_OWNER);
        listView.setAdapter(adapter);

        return contentView;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

    }

}
