/*
 * Shows a DatePickerDialog opened on the current date. When the user confirms, it sends the chosen
 * date as a local broadcast, so any registered screen can pick it up without holding a reference
 * to this dialog.
 */
package com.calmemex.toymail.fragment;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.DatePicker;

import java.util.Calendar;

/**
 * Picks a date, starting from today, and announces it with the local broadcast
 * com.calmemex.toymail.DateSelectedFilter (extra_year, extra_month from 0, extra_day).
 */
public class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {

    public static DatePickerFragment newInstance() {
        return new DatePickerFragment();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Calendar today = Calendar.getInstance();
        // Calendar.MONTH is zero-based, like the month the dialog reports back, so no conversion
        // is needed in either direction.
        return new DatePickerDialog(getActivity(), this, today.get(Calendar.YEAR), today.get(Calendar.MONTH),
                today.get(Calendar.DAY_OF_MONTH));
    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int day) {
        Intent intent = new Intent("com.calmemex.toymail.DateSelectedFilter");
        intent.putExtra("extra_year", year);
        intent.putExtra("extra_month", month);
        intent.putExtra("extra_day", day);
        // Local broadcasts reach only receivers in this process that registered with
        // LocalBroadcastManager for this exact action string.
        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
    }
}
