/*
 * Lets a user create a kid record or edit an existing one by collecting a name, a birthday, an
 * optional picture from the camera or gallery, and the path of a recorded audio file, then sending
 * them to the server. Edit mode is chosen by an "edit" argument, which comes with the kid as JSON.
 * Birthday picks arrive as local broadcasts; the receiver is registered in onAttach and
 * unregistered in onDetach. Results go back through the host activity's AddKidListener, after
 * which both kid lists are reloaded and the activity is finished. The picture and audio files sit
 * at fixed names in the app's external files directories, and a background task deletes whatever
 * those fields point to on create and on detach.
 */
package com.calmemex.toymail.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.crashlytics.android.Crashlytics;
import com.google.gson.Gson;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.squareup.picasso.Picasso;
import com.calmemex.toymail.R;
import com.calmemex.toymail.activity.AddKidActivity;
import com.calmemex.toymail.controller.ParserController;
import com.calmemex.toymail.model.Kid;
import com.calmemex.toymail.model.UserProfile;
import com.calmemex.toymail.other.ApplicationController;
import com.calmemex.toymail.other.Utils;
import com.calmemex.toymail.response.CreateKidResponse;
import com.calmemex.toymail.server.NetworkErrorHandler;
import com.calmemex.toymail.server.RequestController;
import com.calmemex.toymail.server.UpdateKidInfoRequestPerformer;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

/**
 * One fragment serves both flows: mEditMode decides whether the done button sends an update or a
 * create request, and it also sets the header text.
 */
public class AddKidFragment extends Fragment {
    private static final String LOG_TAG = "Debug";

    /**
     * Absolute path of the audio file, built in onCreate from the app's external Music directory
     * plus AUDIO_NAME, giving "<Music dir>/kidname.3gp". Because it is static, every instance of
     * this fragment shares it, and both the uploads and FilesRemoverTask read it.
     */
    private static String mFileName = null;

    /**
     * Created in onCreate, and released and nulled in onPause. startRecording builds a new one
     * when this is null and resets the existing one otherwise.
     */
    private MediaRecorder mRecorder = null;

    private MediaPlayer mPlayer = null;

    private boolean mStartPlaying = true;
    private boolean mStartRecording = true;

    /**
     * The picture file sent with either request. It stays null until a camera or gallery result is
     * accepted, so a kid saved without picking a picture sends null here.
     */
    private File kidPicture;

    private EditText nameEditText;

    private TextView birthdayTxtView, timezoneTxtView;

    private ImageView kidImageView;

    private static final String PICTURE_NAME = "kidpicture.jpg";

    private AddKidListener listener;

    private static final int SOURCE_CAMERA = 0;
    private static final int SOURCE_GALLERY = 1;

    /**
     * Set only by setDateToBirthdayTxtView. onViewCreated calls that in both branches, so this
     * holds a value before the done button can be pressed.
     */
    private Calendar selectedBirthday;

    private boolean mEditMode;

    /**
     * Options for the camera preview. RGB_565 uses two bytes per pixel instead of four, EXIF
     * orientation is honoured, and the add-kid drawable shows while loading, on failure, and for
     * an empty URI.
     */
    private DisplayImageOptions options;

    private static final String AUDIO_NAME = "kidname.3gp";

    private View mContentView;

    private ProgressDialog mProgressDialog;

    /**
     * Set only in edit mode, from the "kid" argument; updateKidInfo reads its id and picture URL.
     */
    private Kid kid;

    /**
     * The file: URI string of the fixed picture file, set by createImageFile and later used to
     * display the camera result.
     */
    private String mCurrentPhotoPath;

    /**
     * No arguments are set, so an instance made here always opens in add mode.
     */
    public static AddKidFragment newInstance() {
        AddKidFragment fragment = new AddKidFragment();
        return fragment;
    }

    public AddKidFragment() {
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Deletes the files from an earlier use. Since mFileName is static, this task may see a
        // path left by a previous instance.
        new FilesRemoverTask().execute();

        AddKidFragment.mFileName = getActivity().getExternalFilesDir(
                Environment.DIRECTORY_MUSIC).getAbsolutePath();
        AddKidFragment.mFileName += "/" + AUDIO_NAME;
        mRecorder = new MediaRecorder();

        options = new DisplayImageOptions.Builder()
                .bitmapConfig(Bitmap.Config.RGB_565)
                .considerExifParams(true)
                .showImageForEmptyUri(R.drawable.img_add_kid)
                .showImageOnFail(R.drawable.img_add_kid)
                .showImageOnLoading(R.drawable.img_add_kid)
                .build();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Casts on attach, so a host without the callbacks fails at once rather than when the
        // first server reply arrives.
        try {
            listener = (AddKidListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement AddKidListener");
        }

        // Only broadcasts with this exact action string reach dateSelectedReceiver; the matching
        // unregister is in onDetach.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(dateSelectedReceiver, new IntentFilter("com.calmemex.toymail.DateSelectedFilter"));
    }

    @Override
    public void onPause() {
        super.onPause();
        // Frees the microphone and player when the screen leaves the foreground. Nulling the
        // recorder makes startRecording build a fresh one next time.
        if (mRecorder != null) {
            mRecorder.release();
            mRecorder = null;
        }

        if (mPlayer != null) {
            mPlayer.release();
            mPlayer = null;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Deletes the temporary picture and audio when the fragment leaves its activity, whether
        // or not they were sent.
        new FilesRemoverTask().execute();

        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(dateSelectedReceiver);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        mContentView = inflater.inflate(R.layout.fragment_add_kid, container, false);

        kidImageView = (ImageView) mContentView.findViewById(R.id.kid_img_view);
        nameEditText = (EditText) mContentView.findViewById(R.id.name_edittext);
        birthdayTxtView = (TextView) mContentView.findViewById(R.id.birthday_txtview);
        timezoneTxtView = (TextView) mContentView.findViewById(R.id.timezoneTxtView);
        Button editPictureButton = (Button) mContentView.findViewById(R.id.edit_button);
        Button doneButton = (Button) mContentView.findViewById(R.id.done_button);

        // Edit mode needs both the "edit" flag and a "kid" argument holding a Kid as JSON, which
        // is parsed here.
        if (getArguments() != null && getArguments().getBoolean("edit")) {
            mEditMode = true;
            kid = new Gson().fromJson(getArguments().getString("kid"), Kid.class);
            // A placeholder is shown first, so the view is not empty while the remote picture
            // loads; the error listener puts the same placeholder back.
            kidImageView.setImageBitmap(Utils.decodeSampledBitmapFromResource(getResources(), R.drawable.img_kid_no_pic, 70, 70));
            if (kid.getPictureUrl() != null) {
                RequestController.getImage(kid.getPictureUrl(), new Response.Listener<Bitmap>() {
                    @Override
                    public void onResponse(Bitmap response) {
                        Log.d(LOG_TAG, "AddKidFragment: App is about to asign image");
                        kidImageView.setImageBitmap(response);
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        kidImageView.setImageBitmap(Utils.decodeSampledBitmapFromResource(getResources(), R.drawable.img_kid_no_pic, 70, 70));
                        Log.d(LOG_TAG, "AddKidFragment: Failed to asign image");
                        Crashlytics.setString("Function", "AddKidFragment.getImage");
                        Crashlytics.logException(error);
                    }
                });
            }
        } else {
            kidImageView.setImageBitmap(Utils.decodeSampledBitmapFromResource(getResources(), R.drawable.img_kid_no_pic, 70, 70));
            Log.d(LOG_TAG, "AddKidFragment: No image was asigned by user.");
        }

        // Each click listener reads getActivity() at click time rather than capturing the activity
        // when the view is built.
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doneButtonPressed(getActivity());
            }
        });

        editPictureButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onKidPictureClicked(getActivity());
            }
        });

        birthdayTxtView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDatePicker(getActivity());
            }
        });

        return mContentView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Shows the device's default time zone ID. Neither request built below is given this
        // value.
        TimeZone tz = TimeZone.getDefault();
        timezoneTxtView.setText(tz.getID());

        if (mEditMode) {
            nameEditText.setText(kid.getName());
            String kidBirthday = kid.getBirthday();
            // Parses the server's timestamp, where 'Z' is matched as a literal character. If
            // parsing fails, the exception is only printed and cal keeps the current date and
            // time, which then becomes the shown birthday.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
            Calendar cal = Calendar.getInstance();
            try {
                cal.setTime(sdf.parse(kidBirthday));
            } catch (ParseException e) {
                e.printStackTrace();
            }
            setDateToBirthdayTxtView(cal);
        } else {
            setDateToBirthdayTxtView(Calendar.getInstance());
        }
    }

    /**
     * Sends an update when the fragment was opened with a kid and a create request otherwise.
     */
    private void doneButtonPressed(Activity activity) {
        if (mEditMode) {
            updateKidInfo(activity);
        } else {
            addKidRequest(activity);
        }
    }

    private void addKidRequest(final Activity activity) {
        Log.d(LOG_TAG, "AddKidFragment: Creating new kid");
        // Starts as empty, so a null Editable fails the non-empty check below in the same way as a
        // blank field.
        String name = "";
        Editable nameEditable = nameEditText.getText();
        if (nameEditable != null) {
            name = nameEditable.toString();
        }

        // Calendar months are 0-based, hence the +1. MONTH 2 with day 7 gives "3-", then
        // Utils.getDayForDisplay(7), then "-" and the four-digit year. The exact form of the day
        // is up to that helper.
        String birthday = (selectedBirthday.get(Calendar.MONTH) + 1) + "-" + Utils.getDayForDisplay(selectedBirthday.get(Calendar.DAY_OF_MONTH)) + "-" + selectedBirthday.get(Calendar.YEAR);
        // The File is built from the shared audio path whether or not anything was recorded there.
        File recordAudio = new File(AddKidFragment.mFileName);
        Log.d(LOG_TAG, "AddKidFragment: Got name, birthday and probably audio");
        // An empty name shows an error dialog and sends nothing. The birthday needs no check
        // because it always holds a value.
        if (!TextUtils.isEmpty(name)) {
            // Kept in a field so that both response listeners can dismiss it.
            mProgressDialog = Utils.showProgressDialog(activity, false, null);

            Log.d(LOG_TAG, "AddKidFragment: Before RequestController");
            RequestController.addKid(new Response.Listener<String>() {
                @Override
                public void onResponse(String responseString) {
                    Log.d(LOG_TAG, "AddKidFragment: On Response");
                    if (mProgressDialog != null && mProgressDialog.isShowing()) {
                        mProgressDialog.dismiss();
                    }

                    Log.d(LOG_TAG, "AddKidFragment: kid added --> " + responseString);
                    // The user may have left the screen by now. Only the lists learn of the answer.
                    if (getActivity() == null) {
                        ApplicationController.getInstance().reloadKids(Kid.TYPE_MY_KIDS);
                        ApplicationController.getInstance().reloadKids(Kid.TYPE_ALL);
                        return;
                    }

                    // On success, the signed-in parent's name and photo are copied onto the
                    // returned kid before it goes to the listener. A response that reports failure
                    // gets a fixed error string instead.
                    ParserController parserController = new ParserController();
                    CreateKidResponse response = parserController.parseAddKidResponse(responseString);
                    if (response.isSuccessfull()) {
                        Kid kid = response.getKid();
                        final UserProfile parent = ApplicationController.getInstance().getSession().getUserProfile();
                        kid.setParentName(parent.getUserName());
                        kid.setParentPhoto(parent.getPhoto());
                        listener.onKidAdded(kid);
                    } else {
                        listener.onAddKidError(getString(R.string.error_adding_kid));
                    }

                    // Both lists reload and the activity finishes whether the parse reported
                    // success or failure.
                    ApplicationController.getInstance().reloadKids(Kid.TYPE_MY_KIDS);

                    ApplicationController.getInstance().reloadKids(Kid.TYPE_ALL);

                    getActivity().finish();
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError volleyError) {
                    Log.d(LOG_TAG, "AddKidFragment: OnErrorResponse");
                    if (mProgressDialog != null && mProgressDialog.isShowing()) {
                        mProgressDialog.dismiss();
                    }
                    // The dialog is dismissed before this check, so it is closed even when the
                    // screen is gone and no listener call is made.
                    if (getActivity() == null) {
                        return;
                    }
                    // NetworkErrorHandler turns the Volley error into a message ready to show,
                    // which is passed through the listener.
                    listener.onAddKidError(NetworkErrorHandler.getInstance().getMessage(volleyError, getActivity()));

                    Log.d(LOG_TAG, "AddKidFragment: Error when trying to Add Kid.");
                    Crashlytics.setString("Function", "AddKidFragment.addKid");
                    Crashlytics.logException(volleyError);
                }
            }, recordAudio, AddKidFragment.this.kidPicture, birthday, name);
        } else {
            showError(activity, getString(R.string.must_enter_name));
        }
    }

    private void updateKidInfo(Activity activity) {
        String name = "";
        // The kid parsed from the arguments is required here; its id names the record to change.
        String kidId = kid.getId();
        if (kid.getPictureUrl() != null) {
            // Removes Picasso's cached image for the old URL, so a later load fetches the picture
            // again instead of showing the cached copy.
            Picasso.with(getActivity()).invalidate(kid.getPictureUrl());
        }

        Editable nameEditable = nameEditText.getText();
        if (nameEditable != null) {
            name = nameEditable.toString();
        }

        // Uses the same month-day-year string as addKidRequest, so both requests send birthdays in
        // one format.
        String birthday = (selectedBirthday.get(Calendar.MONTH) + 1) + "-" + Utils.getDayForDisplay(selectedBirthday.get(Calendar.DAY_OF_MONTH)) + "-" + selectedBirthday.get(Calendar.YEAR);
        File recordAudio = new File(AddKidFragment.mFileName);

        // The performer takes the values in order and reports through three callbacks: start,
        // success and error. kidPicture is null when no new picture was picked.
        new UpdateKidInfoRequestPerformer().execute(kidId, name, birthday, recordAudio, kidPicture,
                new UpdateKidInfoRequestPerformer.UpdateKidInfoListener() {
                    @Override
                    public void onRequestStart() {
                        // Only one dialog is created per request.
                        if (mProgressDialog == null) {
                            mProgressDialog = Utils.showProgressDialog(getActivity(), false, null);
                        }
                    }

                    @Override
                    public void onSuccess(Object response) {
                        // Dismissing can throw IllegalArgumentException when the dialog's window
                        // is no longer attached. It is swallowed, and finally clears the field in
                        // every case so the next onRequestStart builds a new dialog.
                        try {
                            if (mProgressDialog != null && mProgressDialog.isShowing()) {
                                mProgressDialog.dismiss();
                            }
                        } catch (IllegalArgumentException iae) {
                        } finally {
                            mProgressDialog = null;
                        }
                        // The user may have left the screen by now. Only the lists learn of it.
                        if (getActivity() == null) {
                            ApplicationController.getInstance().reloadKids(Kid.TYPE_ALL);
                            ApplicationController.getInstance().reloadKids(Kid.TYPE_MY_KIDS);
                            return;
                        }
                        // onKidUpdated always receives the fixed text "onSuccess". The lists
                        // reload after it, and finish comes last, after getActivity() has been
                        // checked.
                        listener.onKidUpdated("onSuccess");

                        ApplicationController.getInstance().reloadKids(Kid.TYPE_ALL);
                        ApplicationController.getInstance().reloadKids(Kid.TYPE_MY_KIDS);

                        Log.d(LOG_TAG, "AddKidFragment: Asked for updatekidinformation");
                        getActivity().finish();
                    }

                    @Override
                    public void onError(VolleyError error) {
                        // Logging happens before any activity check, so every failed update is
                        // recorded even when the screen is gone.
                        Crashlytics.setString("Function", "UpdateInfoRequestPerformer");
                        Crashlytics.logException(error);
                        try {
                            if (mProgressDialog != null && mProgressDialog.isShowing()) {
                                mProgressDialog.dismiss();
                            }
                        } catch (IllegalArgumentException iae) {
                        } finally {
                            mProgressDialog = null;
                        }

                        // Without an activity the error is only logged; nothing is shown to the
                        // user.
                        if (getActivity() != null) {
                            // The listener gets the raw VolleyError text, not a message from
                            // NetworkErrorHandler as in the add flow.
                            listener.onUpdateKidError(error.toString());
                        }
                    }
                });
    }

    private void showError(final Activity activity, String message) {
        // Binds the information dialog to the activity that was passed in, so it belongs to the
        // screen that showed it.
        Dialog dialog = Utils.getInformationDialog(getString(R.string.error), message, activity);
        dialog.setOwnerActivity(activity);
        dialog.show();
    }

    /**
     * Reads the picked date from the broadcast extras; a missing key reads as 0. month goes
     * straight into Calendar.MONTH, so it must be 0-based: 11 means December.
     */
    private BroadcastReceiver dateSelectedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                int year = bundle.getInt("extra_year");
                int month = bundle.getInt("extra_month");
                int day = bundle.getInt("extra_day");

                // Starts from the current moment, so the time of day stays as it is and only the
                // year, month and day are replaced.
                Calendar cal = Calendar.getInstance();
                cal.set(Calendar.YEAR, year);
                cal.set(Calendar.MONTH, month);
                cal.set(Calendar.DAY_OF_MONTH, day);

                setDateToBirthdayTxtView(cal);
            }
        }
    };

    /**
     * Keeps the stored birthday and the label in step. The label uses Utils.getMonthString for the
     * month, while both requests write the month as a number.
     */
    private void setDateToBirthdayTxtView(Calendar cal) {
        String monthString = Utils.getMonthString(cal);
        selectedBirthday = cal;
        birthdayTxtView.setText(monthString + "-" + Utils.getDayForDisplay(cal.get(Calendar.DAY_OF_MONTH)) + "-" + cal.get(Calendar.YEAR));
    }

    /**
     * Builds a two-item chooser from a custom list layout. Position 0 is the camera and position 1
     * the gallery, matching the order of items and the checks in onUserSelection.
     */
    private void onKidPictureClicked(Activity activity) {
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(activity, AlertDialog.THEME_HOLO_LIGHT);
        final AlertDialog alert;
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View convertView = inflater.inflate(R.layout.list_dialog, null);
        alertBuilder.setView(convertView);
        alertBuilder.setTitle(getString(R.string.select_source));
        ListView lv = (ListView) convertView.findViewById(R.id.listView1);
        String[] items = {
                getString(R.string.camera),
                getString(R.string.gallery)
        };
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1, items);
        lv.setAdapter(adapter);
        // alert is final and created before the item listener is set, so the listener can dismiss
        // it.
        alert = alertBuilder.create();
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int position,
                                    long arg3) {
                alert.dismiss();
                onUserSelection(getActivity(), position);
            }
        });
        alert.show();
        Log.d(LOG_TAG, "End of onKidPictureClicked");
    }

    private void showDatePicker(Activity activity) {
        // DatePickerFragment is shown with the framework fragment manager, not the support one
        // this fragment uses, because it is an android.app.DialogFragment.
        DialogFragment newFragment = DatePickerFragment.newInstance();
        newFragment.show(activity.getFragmentManager(), "datePicker");
    }


    /**
     * Does nothing if the activity or package manager is null, if no app handles the intent, or if
     * no file could be named.
     */
    private void onUserSelection(Activity activity, int selectedOption) {
        if (activity != null) {
            PackageManager packageManager = activity.getPackageManager();
            if (packageManager != null) {
                if (selectedOption == 0) {
                    // The camera app writes straight into the fixed picture file through
                    // EXTRA_OUTPUT, and onActivityResult reads the picture back from that same
                    // path.
                    Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    if (takePictureIntent.resolveActivity(packageManager) != null) {
                        File photoFile = null;
                        try {
                            photoFile = createImageFile(activity);
                        } catch (IOException ex) {
                            Utils.showShortToast(null, activity, getString(R.string.cant_create_picture));
                        }
                        if (photoFile != null) {
                            // A plain file: URI pointing at the app's external Pictures directory.
                            Uri photoURI = Uri.fromFile(photoFile);
                            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                            startActivityForResult(takePictureIntent, SOURCE_CAMERA);
                        }
                    }
                } else if (selectedOption == 1) {
                    Log.d(LOG_TAG, "Picking a picture from gallery");
                    Intent pickPhoto = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    if (pickPhoto.resolveActivity(packageManager) != null) {
                        File photoFile = null;
                        try {
                            // Called here to get the target path and to set mCurrentPhotoPath. Any
                            // earlier picture at that path is then deleted before the gallery copy
                            // is written there.
                            photoFile = createImageFile(activity);
                            if (photoFile != null) {
                                photoFile.delete();
                            }
                        } catch (IOException ex) {
                            Log.d(LOG_TAG, "Error occurred while creating the File");
                            Utils.showShortToast(null, activity, getString(R.string.cant_select_picture));
                        }
                        if (photoFile != null) {
                            startActivityForResult(pickPhoto, SOURCE_GALLERY);
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {
        super.onActivityResult(requestCode, resultCode, imageReturnedIntent);

        // requestCode is the option index passed to startActivityForResult: 0 for the camera, 1
        // for the gallery.
        switch (requestCode) {
            case SOURCE_CAMERA: {
                if (resultCode == Activity.RESULT_OK) {
                    // The path is rebuilt from the fixed name; the result intent is not read for
                    // camera captures.
                    kidPicture = new File(getActivity().getExternalFilesDir(
                            Environment.DIRECTORY_PICTURES), PICTURE_NAME);
                    // A cancelled or failed capture leaves no file, so kidPicture points at a
                    // missing file and nothing is shown.
                    if (kidPicture.exists()) {
                        new AsyncTask<Void, Void, Void>() {
                            @Override
                            protected Void doInBackground(Void... params) {
                                // Decodes the file and saves it back to the same path off the main
                                // thread. The preview then loads mCurrentPhotoPath, the file: URI
                                // of that path.
                                Bitmap bitmap = Utils.decodeFile(null, kidPicture);
                                Utils.saveBitmap(bitmap, kidPicture.getAbsolutePath());
                                return null;
                            }

                            @Override
                            protected void onPostExecute(Void aVoid) {
                                super.onPostExecute(aVoid);
                                ImageLoader.getInstance().displayImage(mCurrentPhotoPath, kidImageView, options);
                            }
                        }.execute();
                    }
                }
                break;
            }

            case SOURCE_GALLERY: {
                // The gallery result must carry a data URI; without one nothing changes.
                if (resultCode == Activity.RESULT_OK && imageReturnedIntent != null) {
                    Uri selectedImage = imageReturnedIntent.getData();

                    AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
                        Bitmap bitmap;

                        @Override
                        protected Void doInBackground(Void... params) {
                            // Resolves the gallery URI to a file path through the MediaStore DATA
                            // column. A provider with no such row or column gives no picture.
                            String picturePath = RequestController.getRealPathFromURI(getActivity(), selectedImage);
                            if (picturePath == null) {
                                return null;
                            }

                            // Copies the chosen image into the fixed picture file, so the upload
                            // always reads the same path and overwrites any earlier picture.
                            bitmap = Utils.decodeFile(picturePath, null);
                            String path = getActivity().getExternalFilesDir(
                                    Environment.DIRECTORY_PICTURES) + "/" + PICTURE_NAME;
                            Utils.saveBitmap(bitmap, path);
                            kidPicture = new File(getActivity().getExternalFilesDir(
                                    Environment.DIRECTORY_PICTURES), PICTURE_NAME);
                            Log.d(LOG_TAG, "AddKidFragment: Saving data in File 'kidPicture' "+kidPicture.getAbsolutePath());
                            return null;
                        }

                        @Override
                        protected void onPostExecute(Void aVoid) {
                            super.onPostExecute(aVoid);
                            // bitmap stays null when the path lookup returned nothing, and the
                            // previous image stays on screen.
                            if (bitmap != null) {
                                kidImageView.setImageBitmap(bitmap);
                            }
                            Log.d(LOG_TAG, "AddKidFragment: Setting image to UI");
                        }
                    };
                    task.execute();
                }
                break;
            }
        }
    }

    /**
     * Only names the file and records its URI; it creates nothing on disk. Every pick uses the
     * same name, so there is at most one picture at a time.
     */
    private File createImageFile(Context context) throws IOException {

        File image = new File(context.getExternalFilesDir(
                Environment.DIRECTORY_PICTURES), PICTURE_NAME);

        Uri photoUri = Uri.fromFile(image);
        mCurrentPhotoPath = photoUri.toString();

        return image;
    }

    /**
     * true starts a recording and false stops it.
     */
    private void onRecord(boolean start) {
        if (start) {
            startRecording();
        } else {
            stopRecording();
        }
    }

    /**
     * true starts playback and false stops it.
     */
    private void onPlay(boolean start) {
        if (start) {
            startPlaying();
        } else {
            stopPlaying();
        }
    }

    /**
     * Plays the file at mFileName. If setDataSource or prepare throws IOException, only a log line
     * is written and mPlayer stays allocated but not started.
     */
    private void startPlaying() {
        mPlayer = new MediaPlayer();
        mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
            }
        });
        try {
            mPlayer.setDataSource(mFileName);
            mPlayer.prepare();
            mPlayer.start();
        } catch (IOException e) {
            Log.e(LOG_TAG, "AddKidFragment: prepare() failed");
        }
    }

    /**
     * Requires mPlayer to be non-null, meaning startPlaying ran and onPause has not released the
     * player since.
     */
    private void stopPlaying() {
        mPlayer.release();
        mPlayer = null;
    }

    /**
     * reset returns an existing recorder to its initial state, which MediaRecorder requires before
     * setAudioSource.
     */
    private void startRecording() {
        if (mRecorder == null) {
            mRecorder = new MediaRecorder();
        } else {
            mRecorder.reset();
        }
        // MediaRecorder needs this order: source, then output format, then output file and
        // encoder, and prepare last. 3GPP with AMR-NB matches the .3gp name.
        mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        mRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
        mRecorder.setOutputFile(mFileName);
        mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);

        try {
            mRecorder.prepare();
            mRecorder.start();
        } catch (IOException e) {
            Log.e(LOG_TAG, "AddKidFragment: prepare() failed");
        }
    }

    private void stopRecording() {
        try {
            // stop throws a RuntimeException when no valid audio was captured. The catch keeps the
            // fragment alive, but release and nulling are then skipped.
            mRecorder.stop();
            mRecorder.release();
            mRecorder = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The header is set only when the host is AddKidActivity. It shows the edit title in edit
        // mode and the add title otherwise.
        if (AddKidActivity.class.isInstance(getActivity()))
            ((AddKidActivity) getActivity()).setHeaderText(
                    mEditMode ? getString(R.string.edit_kid) : getString(R.string.add_kid));
    }

    // Deletes the temporary kid picture and recorded audio files.
    private class FilesRemoverTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            // kidPicture is null until a picture result is accepted, so a fresh fragment only
            // removes the audio.
            if (kidPicture != null) {
                boolean deleted = kidPicture.delete();
                if (deleted) Log.d(LOG_TAG, "AddKidFragment: kid picture deleted");
            }
            // Deletes the audio at the shared static path; a file that is already absent just
            // makes delete return false.
            if (AddKidFragment.mFileName != null) {
                File recordAudio = new File(AddKidFragment.mFileName);
                boolean deleted = recordAudio.delete();
                if (deleted) Log.d(LOG_TAG, "AddKidFragment: audio deleted");
            }
            return null;
        }
    }

    /**
     * onKidAdded gets the server's kid with the parent's name and photo filled in. onAddKidError
     * gets a ready-to-show message, onUpdateKidError gets VolleyError text, and onKidUpdated
     * always receives "onSuccess".
     */
    public interface AddKidListener {
        void onKidAdded(Kid kid);

        void onAddKidError(String error);

        void onKidUpdated(String success);

        void onUpdateKidError(String error);
    }
}
