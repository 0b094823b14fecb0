/*
 * Stateless helpers shared across screens: dialog and toast builders, parsing of server times and
 * comparison of days, audio length lookup, view tweaks, MediaStore lookup, and decoding and saving
 * of bitmaps, plus directory deletion. Each method stands alone; the only shared state is the one
 * Random used by randInt. The bitmap decoders first read only the picture's bounds, pick a
 * power-of-two sample size with sampleSize, then decode again at that reduced size. Failures while
 * parsing, reading audio and saving are printed or turned into neutral results rather than thrown.
 */
package com.calmemex.toymail.other;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;
import android.widget.Toast;

import com.calmemex.toymail.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.Random;
import java.util.TimeZone;

public class Utils {

    /**
     * The server's time format; the trailing Z means UTC.
     */
    private static final String SERVER_DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";
    /**
     * Target for both sides of an upload picture; a decoded picture stays at least this large in
     * both sides whenever the source is.
     */
    private static final int MAX_PICTURE_SIZE = 640;
    private static final Random sRandom = new Random();

    public interface AlertDialogPositiveBtnListener {
        void performAction();
    }

    public interface AlertDialogNegativeBtnListener {
        void performAction(DialogInterface dialog);
    }

    /**
     * Builds and shows a spinner dialog; message may be null.
     */
    public static ProgressDialog showProgressDialog(Context context, boolean cancelable, String message) {
        ProgressDialog dialog = new ProgressDialog(context);
        dialog.setCancelable(cancelable);
        dialog.setIndeterminate(true);
        if (message != null) {
            dialog.setMessage(message);
        }
        // Shown before returning, so the caller only keeps the handle in order to dismiss it.
        dialog.show();
        return dialog;
    }

    /**
     * A message with an OK button; not shown yet. title may be null.
     */
    public static AlertDialog getInformationDialog(String title, String message, Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setMessage(message)
                .setPositiveButton(R.string.ok, null);
        if (title != null) {
            builder.setTitle(title);
        }
        return builder.create();
    }

    /**
     * A message with a positive and, when negativeText is not null, a negative button; not shown
     * yet. Either listener may be null.
     */
    public static AlertDialog getDialogWithOptions(String title, String message, Context context, String positiveText,
                                                   String negativeText, final AlertDialogPositiveBtnListener positiveListener,
                                                   final AlertDialogNegativeBtnListener negativeListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setMessage(message)
                .setPositiveButton(positiveText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // AlertDialog closes itself after either button is clicked, so the
                        // listeners only carry out the action.
                        if (positiveListener != null) {
                            positiveListener.performAction();
                        }
                    }
                });
        if (title != null) {
            builder.setTitle(title);
        }
        if (negativeText != null) {
            builder.setNegativeButton(negativeText, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (negativeListener != null) {
                        negativeListener.performAction(dialog);
                    }
                }
            });
        }
        return builder.create();
    }

    public static void showLongToast(Object unused, Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }

    public static void showShortToast(Object unused, Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Reads a server time. A missing or malformed one gives the epoch, so it sorts as the oldest.
     */
    public static Calendar parseDate(String date) {
        // Starts at the epoch in the device's time zone, which is what a missing or unparsable
        // date returns.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(0);
        if (!TextUtils.isEmpty(date)) {
            SimpleDateFormat format = new SimpleDateFormat(SERVER_DATE_FORMAT, Locale.US);
            // The pattern's Z is a quoted literal, so the zone has to be set here; without it the
            // time would be read as local.
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            try {
                // Only the instant is taken; the Calendar keeps the device's zone, so its day
                // fields are local: 23:30 UTC falls on the next day in a zone two hours ahead.
                calendar.setTime(format.parse(date));
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        return calendar;
    }

    public static boolean isToday(Calendar calendar) {
        return isSameDay(calendar, Calendar.getInstance());
    }

    public static boolean isYesterday(Calendar calendar) {
        Calendar yesterday = Calendar.getInstance();
        // add rolls over the year, so on the first day of a year this becomes the last day of the
        // previous year, which isSameDay still matches by year and day of year.
        yesterday.add(Calendar.DAY_OF_YEAR, -1);
        return isSameDay(calendar, yesterday);
    }

    private static boolean isSameDay(Calendar first, Calendar second) {
        // Year and day of year together identify a day; the time of day is ignored.
        return first.get(Calendar.YEAR) == second.get(Calendar.YEAR)
                && first.get(Calendar.DAY_OF_YEAR) == second.get(Calendar.DAY_OF_YEAR);
    }

    /**
     * The day of month with two digits, e.g. 5 gives "05".
     */
    public static String getDayForDisplay(int day) {
        // Values above 99 keep all their digits: 123 gives "123".
        return String.format(Locale.US, "%02d", day);
    }

    /**
     * The month as a number from 1 to 12.
     */
    public static String getMonthString(Calendar calendar) {
        // Calendar.MONTH counts from 0, so January gives "1".
        return String.valueOf(calendar.get(Calendar.MONTH) + 1);
    }

    public static int randInt(int min, int max) {
        // Both ends are included: randInt(3, 5) calls nextInt(3), which gives 0 to 2, so the
        // result is 3 to 5. max must not be below min, or nextInt gets a bound of 0 or less and
        // throws.
        return min + sRandom.nextInt(max - min + 1);
    }

    /**
     * Length of an audio file in milliseconds; 0 when the path is empty or the file unreadable.
     */
    public static long obtainSoundDuration(String path) {
        if (TextUtils.isEmpty(path)) {
            return 0;
        }
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            // The duration metadata is a decimal string of milliseconds, null when the file has
            // none.
            String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            return duration == null ? 0 : Long.parseLong(duration);
        } catch (RuntimeException e) {
            return 0;
        } finally {
            try {
                // Runs on every path, including the early returns, so the native retriever is
                // always freed.
                retriever.release();
            } catch (IOException | RuntimeException e) {
                e.printStackTrace();
            }
        }
    }

    public static void dismissKeyboard(Activity activity, View view) {
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            // The view only supplies its window token; any view in the same window works.
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Shows a hidden view and hides a shown one.
     */
    public static void collapseExpandView(View view) {
        // Any state other than VISIBLE, INVISIBLE included, becomes VISIBLE.
        view.setVisibility(view.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
    }

    /**
     * Unchecks every switch or check box in the layout, at any depth.
     */
    public static void unCheckAllSwitchesFromLayout(ViewGroup layout) {
        for (int i = 0; i < layout.getChildCount(); i++) {
            View child = layout.getChildAt(i);
            // CompoundButton covers switches, check boxes, radio buttons and toggle buttons;
            // setChecked fires each one's change listener when its state actually changes.
            if (child instanceof CompoundButton) {
                ((CompoundButton) child).setChecked(false);
            } else if (child instanceof ViewGroup) {
                // Containers are searched recursively; a CompoundButton is not a ViewGroup, so the
                // two branches never overlap.
                unCheckAllSwitchesFromLayout((ViewGroup) child);
            }
        }
    }

    /**
     * The MediaStore image entry whose DATA is the file's path, inserted when there is none yet.
     */
    public static Uri getImageContentUri(Context context, File imageFile) {
        String path = imageFile.getAbsolutePath();
        // Looks up an existing row by its file path and fetches only the id.
        Cursor cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Images.Media._ID}, MediaStore.Images.Media.DATA + "=?", new String[]{path}, null);
        try {
            if (cursor != null && cursor.moveToFirst()) {
                long id = cursor.getLong(cursor.getColumnIndex(MediaStore.Images.Media._ID));
                // The content URI is the collection URI with the row id appended as its last
                // segment.
                return Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(id));
            }
        } finally {
            // The cursor is closed whether or not a row was found, before any insert.
            if (cursor != null) {
                cursor.close();
            }
        }
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DATA, path);
        // No row matched, so a new one is inserted that points at the file, and its URI is
        // returned.
        return context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
    }

    /**
     * Decodes a drawable scaled down to about the requested size.
     */
    public static Bitmap decodeSampledBitmapFromResource(Resources res, int resId, int reqWidth, int reqHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // This first pass fills only outWidth and outHeight; no pixels are allocated.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(res, resId, options);
        options.inSampleSize = sampleSize(options, reqWidth, reqHeight);
        // Must be reset, or the second decode would return no bitmap either.
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeResource(res, resId, options);
    }

    /**
     * Decodes a picture from a path or, when path is null, from a file, scaled down so that it fits
     * an upload.
     */
    public static Bitmap decodeFile(String path, File file) {
        // path wins when both are given; file must not be null when path is.
        String source = path != null ? path : file.getAbsolutePath();
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(source, options);
        // For a 3000 by 2000 picture, halving once gives 1500 by 1000, both at least 640, so the
        // size becomes 2; halving again would give a height of 500, below 640, so it stops at 2
        // and decodes 1500 by 1000.
        options.inSampleSize = sampleSize(options, MAX_PICTURE_SIZE, MAX_PICTURE_SIZE);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(source, options);
    }

    /**
     * Returns the largest power of two that keeps both decoded sides at or above the requested
     * ones; it stays 1 when the source is already smaller in either side.
     */
    private static int sampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        int sampleSize = 1;
        while (options.outWidth / (sampleSize * 2) >= reqWidth && options.outHeight / (sampleSize * 2) >= reqHeight) {
            sampleSize *= 2;
        }
        return sampleSize;
    }

    /**
     * Writes the bitmap as a JPEG; a null bitmap writes nothing.
     */
    public static void saveBitmap(Bitmap bitmap, String path) {
        if (bitmap == null) {
            return;
        }
        try {
            FileOutputStream out = new FileOutputStream(path);
            try {
                // Quality 90 of 100; an existing file at path is overwritten.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            } finally {
                // Closed even when compress throws.
                out.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static void deleteDir(File dir) {
        // listFiles returns null for a plain file or an unreadable directory, so a file is simply
        // deleted.
        File[] children = dir.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteDir(child);
            }
        }
        // Children go first because File.delete fails on a directory that still has entries; the
        // results are not checked.
        dir.delete();
    }
}
