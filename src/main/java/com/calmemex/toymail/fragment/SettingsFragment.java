/*
 * Builds the settings screen as a scrolling stack of collapsible sections: account, friends, toy
 * setup, subscriptions, stamps, voice filter and support. Each section is wired to the host
 * activity, the shared ApplicationController session and RequestController calls. onCreateView
 * inflates each section into its container and then configures it. The account and toy sections
 * register local-broadcast receivers that refresh the profile and the toy pager when the session
 * reports reloaded data, and onDestroyView unregisters them. The kid subscription list is rebuilt
 * by a receiver that is live only between onResume and onPause. Requests show and dismiss the
 * host's progress dialog by casting the host to MainContainerActivity, and onAttach also requires
 * the host to implement SettingsCallbackListener.
 */
package com.calmemex.toymail.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.VolleyError;
import com.crashlytics.android.Crashlytics;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.squareup.picasso.Picasso;
import com.calmemex.toymail.R;
import com.calmemex.toymail.activity.GetSetupActivity;
import com.calmemex.toymail.activity.KidsActivity;
import com.calmemex.toymail.activity.MainContainerActivity;
import com.calmemex.toymail.activity.WebActivity;
import com.calmemex.toymail.adapter.ToysFragmentPagerAdapter;
import com.calmemex.toymail.listener.ResponseListener;
import com.calmemex.toymail.model.Kid;
import com.calmemex.toymail.model.Toy;
import com.calmemex.toymail.other.ApplicationController;
import com.calmemex.toymail.other.Constants;
import com.calmemex.toymail.other.ToymailerSwitchListener;
import com.calmemex.toymail.other.Utils;
import com.calmemex.toymail.server.RequestController;
import com.calmemex.toymail.task.UpdateUserPhotoListener;
import com.calmemex.toymail.view.RoundedImageView;
import com.calmemex.toymail.view.ToymailSwitchWithText;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Serves as the pager adapter's edit-toy callback and as the kid-picker dialog's listener, so an
 * edit tap flows onClickEditToy, then showKidsDialog, then onKidSelected, then createToy.
 */
public class SettingsFragment extends Fragment implements ToysFragmentPagerAdapter.OnClickEditToyListener, SelectKidDialog.SelectKidDialogListener {

    /**
     * Implemented by the host activity and captured in onAttach; logoutButtonPressed calls
     * onLogout after the logout request has been issued.
     */
    public interface SettingsCallbackListener {
        public abstract void onLogout();
    }

    /**
     * Set once in onAttach; it is non-null after a successful attach because the cast there either
     * succeeds or throws.
     */
    private SettingsCallbackListener listener;
    private DisplayImageOptions options;
    private LinearLayout accountContainer;
    private LinearLayout friendsContainer;
    private LinearLayout toySetupContainer;
    private LinearLayout subscriptionsContainer;

    private LinearLayout stampsContainer;
    private LinearLayout supportContainer;
    private ScrollView scrollView;
    private ProgressBar progressBarProfilePicture;
    private Switch enableAllSubscriptionSwitch;
    private LinearLayout layoutKidSubscriptions;

	/**
	 * Declared as a RelativeLayout, unlike the other section containers, because it is cast from
	 * the voiceFilterContainer view in the layout.
	 */
	private RelativeLayout voiceFilterContainer;


    private ViewPager pager;
    /**
     * Created in configureToySetupSection and fed by toysReceiver through addAll whenever the toy
     * list is reloaded.
     */
    private ToysFragmentPagerAdapter pagerAdapter;
    /**
     * Assigned inline at the moment it is registered, so onDestroyView can unregister that exact
     * receiver instance.
     */
    private BroadcastReceiver toysReceiver;
    private Animation fadeAnimation;
    private Animation fadeInverseAnimation;
	
    /**
     * Shared by every kid switch built in populateSubscriptionList. Each toggle sends one
     * subscribe or unsubscribe request for that kid. The progress dialog is dismissed on both the
     * response and the error path, so a failed request does not leave it showing.
     */
    private ToymailerSwitchListener kidToymailerswitchListener = new ToymailerSwitchListener() {
		@Override
		public void onSwitch(Kid kid, boolean enable) {
			showProgressDialog();

            ApplicationController.getInstance().subscribeKid(kid, enable, new ResponseListener() {
                @Override
                public void onResponse(Object responseObject) {
                    dismissProgressDialog();
                }

                @Override
                public void onError(Object responseObject) {
                    dismissProgressDialog();
                }
            });
		}
	};
	
	/**
	 * Rebuilds the subscription section from the session's kid list whenever the kid list is
	 * reported reloaded. setToymailerVisibility runs first so the master switch reflects the new
	 * flags before the per-kid rows are recreated.
	 */
	private BroadcastReceiver kidsLoadedBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
            dismissProgressDialog();
			setToymailerVisibility();
			populateSubscriptionList(ApplicationController.getInstance().getSession().getMyKids(), layoutKidSubscriptions, kidToymailerswitchListener);
		}
	};

    @Override
    public void onResume() {
        super.onResume();
        // Registered here and removed in onPause, so kid reloads that arrive while the fragment is
        // not resumed are not applied to the views.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(kidsLoadedBroadcastReceiver, new IntentFilter("com.calmemex.toymail.MyKidListReloaded"));
    }

    @Override
    public void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(kidsLoadedBroadcastReceiver);
    }

    /**
     * The account and toy receivers are registered with the view, so they go with it.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Both receivers were registered during onCreateView, in onCreateAccountContainer and
        // configureToySetupSection, so removing them here pairs each registration with the view it
        // updates.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(userInfoReceiver);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(toysReceiver);
    }

    @Override
    public void onClickEditToy(Toy toy) {
        // Opens the kid picker for the tapped toy; the choice returns through onKidSelected.
        showKidsDialog(toy);
    }

    @Override
    public void onKidSelected(Kid kid, Toy toy) {
        // The progress dialog stays up until onToyAdded or onAddToyError dismisses it. The request
        // binds the toy's device, agent URL and model to the chosen kid's id.
        showProgressDialog();
        RequestController.createToy(toy.getDeviceId(), toy.getAgentUrl(), toy.getModel(), kid.getId(), toy.getId(), onToyAdded(), onAddToyError());
    }

    /**
     * invalidate only schedules a redraw of the two containers; it does not reload data or rebuild
     * views.
     */
    public void resetFragment() {
        toySetupContainer.invalidate();
        accountContainer.invalidate();
    }
    
    @Override
    public void onAttach(Activity activity) {
    	super.onAttach(activity);
    	// Fails fast at attach time, rather than at logout, when the host does not implement the
    	// callback. The rethrown exception names the activity.
    	try {
    		listener = (SettingsCallbackListener) activity;
    	} catch (ClassCastException e) {
    		throw new ClassCastException(activity.toString() + " must implement SettingsCallbackListener");
    	}
    }

    /**
     * Takes no arguments; all state comes from the shared ApplicationController session.
     */
    public static Fragment newInstance() {
        return new SettingsFragment();
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Image-loader display options. RGB_565 stores two bytes per pixel with no alpha, EXACTLY
		// scales to the target size, and the same no-picture drawable is shown while loading, on
		// failure and for an empty URI.
		options = new DisplayImageOptions.Builder()
        	.bitmapConfig(Bitmap.Config.RGB_565)
        	.cacheOnDisc(true)
        	.showImageForEmptyUri(R.drawable.img_kid_no_pic)
        	.showImageOnFail(R.drawable.img_kid_no_pic)
        	.showImageOnLoading(R.drawable.img_kid_no_pic)
        	.imageScaleType(ImageScaleType.EXACTLY)
        	.build();
        // Loaded here, before onCreateView runs, because configureToySetupSection starts
        // fadeAnimation on the pager. The application context is used for loading the animation
        // resources.
        fadeAnimation = AnimationUtils.loadAnimation(getActivity().getApplicationContext(), R.anim.fade);
        fadeInverseAnimation = AnimationUtils.loadAnimation(getActivity().getApplicationContext(), R.anim.fade_inverse);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The container lookups must happen before the sections are inflated and configured, since
		// every configure and onCreate step searches inside these fields.
		View contentView = inflater.inflate(R.layout.fragment_settings, container, false);
		accountContainer = (LinearLayout) contentView.findViewById(R.id.accountContainer);
		friendsContainer = (LinearLayout) contentView.findViewById(R.id.friendsContainer);
		toySetupContainer = (LinearLayout) contentView.findViewById(R.id.toySetupContainer);
		subscriptionsContainer = (LinearLayout) contentView.findViewById(R.id.subscriptionsContainer);

		stampsContainer = (LinearLayout) contentView.findViewById(R.id.stampsContainer);
		voiceFilterContainer = (RelativeLayout) contentView.findViewById(R.id.voiceFilterContainer);
		supportContainer = (LinearLayout) contentView.findViewById(R.id.supportContainer);
        scrollView = (ScrollView) contentView.findViewById(R.id.scroll);
		
		// The label listeners read the container fields only when clicked, so they work because
		// the fields are assigned above and are never reassigned.
		setupLabelsListeners(contentView);
		
		inflater.inflate(R.layout.settings_account_section, accountContainer, true);

		inflater.inflate(R.layout.settings_friends_section, friendsContainer, true);
		// With attachToRoot true, inflate returns the container itself rather than the section's
		// root. The configure methods below therefore search the whole container, for example
		// toySetupContainer.
		View toysSetupSectionView = inflater.inflate(R.layout.settings_toy_setup_section, toySetupContainer, true);
		View voicefilterSectionView = inflater.inflate(R.layout.settings_voice_filter_section, voiceFilterContainer, true);
		
		inflater.inflate(R.layout.settings_stamps_section, stampsContainer, true);
		View supportSectionView = inflater.inflate(R.layout.settings_support_section, supportContainer, true);
		

		// Configuration runs after inflation because each step looks up views that exist only once
		// the section layouts are attached.
		configureToySetupSection(toysSetupSectionView);
        configureSupportView(supportSectionView);
		configureVoiceFilterView(voicefilterSectionView);


        // Registers userInfoReceiver as a side effect, so the account labels and photo fill in
        // when a UserInfoLoaded broadcast arrives.
        onCreateAccountContainer();
        onCreateFriendsContainer();
        onCreateSubscriptionContainer();

        Button logoutBtn = (Button) contentView.findViewById(R.id.logout_button);
        logoutBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				logoutButtonPressed();
			}
		});
        
        return contentView;
	}
	
	private void configureVoiceFilterView(View voicefilterSectionView) {
		// get the switch and do checking
		Switch voicefilter = (Switch) voicefilterSectionView.findViewById(R.id.filter_switchVoicefilter);
		// The stored value is applied before the listener is attached, so setting the initial
		// state does not write the same value straight back.
		voicefilter.setChecked(ApplicationController.getInstance().getStoredFilterOn());
		voicefilter.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Every change is persisted immediately through the controller; there is no
				// separate save step.
				ApplicationController.getInstance().setStoredFilterOn(isChecked);
			}
		});
		
	}

	private void onCreateFriendsContainer() {
        // The activity is captured once at view creation. This click handler guards against null,
        // while the other friend buttons call getActivity() at click time and cast it.
        final Activity activity = getActivity();
		View friendsView = friendsContainer.findViewById(R.id.btn_connected_friends);
		friendsView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
                if(activity != null) {
                    // Opens the kids list screen as a separate activity rather than switching the
                    // host's content.
                    activity.startActivity(new Intent(activity, KidsActivity.class));
                }
			}
		});
		
		View btnSearchFriends = friendsContainer.findViewById(R.id.btn_searchfriends);
		btnSearchFriends.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				((MainContainerActivity) getActivity()).gotoSearchFriends();
			}
		});
		
		View btnInvitebyEmail = friendsContainer.findViewById(R.id.btn_invitebyemail);
		btnInvitebyEmail.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				((MainContainerActivity) getActivity()).gotoInvitebyEmail();
                ((MainContainerActivity) getActivity()).getSlidingMenu().toggle(true);
			}
		});
		
		View btnInvitebyText = friendsContainer.findViewById(R.id.btn_invitebytext);
		btnInvitebyText.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				((MainContainerActivity) getActivity()).gotoInvitebyText();
                ((MainContainerActivity) getActivity()).getSlidingMenu().toggle(true);
			}
		});
	}

    /**
     * Refreshes the account section from the session's user profile. It sets the email and
     * username labels, clears Picasso's cache entry for the photo URL, then downloads the photo
     * through RequestController.getImage into the rounded image view.
     */
    private BroadcastReceiver userInfoReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Both values are captured as finals so the error listener can attach them to the
            // crash report after the request completes.
            final String username = ApplicationController.getInstance().getSession().getUserProfile().getUserName();
            final String email= ApplicationController.getInstance().getSession().getUserProfile().getEmail();
            ((TextView) accountContainer.findViewById(R.id.lbl_account_email)).setText(email);
            ((TextView) accountContainer.findViewById(R.id.lbl_account_username)).setText(username);

            if(getActivity() != null)
            {
            	Picasso.with(getActivity()).invalidate(ApplicationController.getInstance().getSession().getUserProfile().getPhoto());
            }
            // Looked up before the request starts, so the response writes into the view that
            // existed when the broadcast arrived.
            final RoundedImageView imageview = (RoundedImageView) accountContainer.findViewById(R.id.kid_img_view);
            Picasso.with(getActivity()).invalidate(ApplicationController.getInstance().getSession().getUserProfile().getPhoto());

            RequestController.getImage(ApplicationController.getInstance().getSession().getUserProfile().getPhoto(),
            		new Response.Listener<Bitmap>() {
            	@Override
            	public void onResponse(Bitmap response) {
            		imageview.setImageBitmap(response);
            	}
            }, new Response.ErrorListener() {
            	@Override
            	public void onErrorResponse(VolleyError error) {
            		// Attaches the user's email, username and the calling function as keys on the
            		// crash report before logging the Volley error. The view keeps whatever image
            		// it already had.
            		Crashlytics.setString("email", email);
            		Crashlytics.setString("username", username);
            		Crashlytics.setString("Function", "SettingsFragment.getImage");
            		Crashlytics.logException(error);
            	}
            });

        }
    };

    private void onCreateAccountContainer() {
        // Unregistered in onDestroyView, so the receiver lives exactly as long as the view it
        // updates.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(userInfoReceiver, new IntentFilter("com.calmemex.toymail.UserInfoLoaded"));
        View resetPassword = accountContainer.findViewById(R.id.btn_account_reset_pass);
        resetPassword.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				((MainContainerActivity) getActivity()).gotoChangePassword();
                ((MainContainerActivity) getActivity()).getSlidingMenu().toggle(true);
			}
		});
        
        View forgotPassword = accountContainer.findViewById(R.id.btn_account_forgot_pass);
        forgotPassword.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				((MainContainerActivity) getActivity()).gotoForgotPassword();
                ((MainContainerActivity) getActivity()).getSlidingMenu().toggle(true);
                Log.d("forgot password", "Button Clicked");
			}
		});
        
        View btnEdit = accountContainer.findViewById(R.id.edit_button);
        btnEdit.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Offers camera or library; the picked image comes back through onActivityResult.
				showPictureDialog();
				
			}
		});
        progressBarProfilePicture = (ProgressBar) accountContainer.findViewById(R.id.progressBarProfileImage);
        // Hidden until an upload starts in onActivityResult, and hidden again when that upload
        // succeeds or fails.
        progressBarProfilePicture.setVisibility(View.GONE);


    }

    private void onCreateSubscriptionContainer() {
        final TextView textViewSubscriptionMessage = (TextView) subscriptionsContainer.findViewById(R.id.textViewDailyToymailerMessage);
        // Both fields are assigned here and are null before onCreateView, which is why
        // setToymailerVisibility checks them.
        enableAllSubscriptionSwitch = (Switch) subscriptionsContainer.findViewById(R.id.switchEnableAll);
        layoutKidSubscriptions = (LinearLayout) subscriptionsContainer.findViewById(R.id.linearLayoutToymailerKids);

        // The initial visibility follows the switch's inflated checked state. Later broadcasts
        // correct it through setToymailerVisibility.
        layoutKidSubscriptions.setVisibility(enableAllSubscriptionSwitch.isChecked() ? View.VISIBLE : View.GONE);

        enableAllSubscriptionSwitch.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Runs on every change, including changes made in code by setToymailerVisibility,
                // since setChecked fires this listener whenever the state actually changes.
                Utils.collapseExpandView(layoutKidSubscriptions);
                // The message is shown only while the master switch is off, opposite to the kid
                // list.
                textViewSubscriptionMessage.setVisibility(isChecked ? View.GONE : View.VISIBLE);
                if (!isChecked) {
                    // Only switching off sends a request. Switching on just reveals the list, and
                    // kids are subscribed one by one through their own switches.
                    showProgressDialog();
                    ApplicationController.getInstance().unsubscribeAll(new ResponseListener() {
                        @Override
                        public void onResponse(Object responseObject) {
                            // The per-kid switches are cleared only after the server confirms. On
                            // error they keep their previous checked states.
                            Utils.unCheckAllSwitchesFromLayout(layoutKidSubscriptions);
                            dismissProgressDialog();
                        }

                        @Override
                        public void onError(Object responseObject) {
                            dismissProgressDialog();
                        }
                    });
                }
            }
        });
    }

    /**
     * Both helpers cast the host to MainContainerActivity on every call, so they must only run
     * while attached to that activity.
     */
    private void showProgressDialog() {
        ((MainContainerActivity) getActivity()).showProgressDialog();
    }

    private void dismissProgressDialog() {
        ((MainContainerActivity) getActivity()).dismissProgressDialog();
    }

    /**
     * Turns the master switch and kid list on when at least one kid in the session is subscribed.
     * Example: kids A (not subscribed) and B (subscribed) stop the loop at B, so the switch is
     * checked and the list is visible. With no kids, or none subscribed, both are turned off.
     */
    private void setToymailerVisibility() {
        if(enableAllSubscriptionSwitch == null || layoutKidSubscriptions == null) {
            return ;
        }

        boolean shouldDisplayLayout = false;
        for (Kid kid : ApplicationController.getInstance().getSession().getMyKids()) {
            if(kid.isSubscribeFlag()) {
                shouldDisplayLayout = true;
                break;
            }
        }

        if(shouldDisplayLayout) {
            enableAllSubscriptionSwitch.setChecked(true);
            layoutKidSubscriptions.setVisibility(View.VISIBLE);
        } else {
            // If the switch was checked, this call runs its change listener and therefore the
            // unsubscribeAll request path.
            enableAllSubscriptionSwitch.setChecked(false);
            layoutKidSubscriptions.setVisibility(View.GONE);

        }
    }
  	/**
  	 * Item indexes map to request codes: 0 (Camera) starts capture with code 2, and 1 (Library)
  	 * starts the gallery picker with code 3. onActivityResult switches on these same numbers.
  	 */
  	private void showPictureDialog() {
  		final CharSequence[] imagepickOptions = {"Camera", "Library"};
  		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
  		builder.setTitle("Take Photo");
  		builder.setCancelable(true);
  		// The Cancel button has an empty handler; the dialog closes on its own, and setCancelable
  		// also lets back or an outside tap close it.
  		builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
  			@Override
  			public void onClick(DialogInterface dialog, int which) {
  			}
  		});

  		builder.setItems(imagepickOptions, new DialogInterface.OnClickListener() {
  			@Override
  			public void onClick(DialogInterface dialog, int which) {
  				switch (which) {
  				case 0: // camera
  					Intent takePicture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
  					// Started from the fragment, so the result is delivered to this fragment's
  					// onActivityResult.
  					startActivityForResult(takePicture, 2);
  					break;

  				case 1: // library
  					Intent pickPhoto = new Intent(Intent.ACTION_PICK,	MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
  					startActivityForResult(pickPhoto, 3);

  					break;
  				}
  			}
  		});

  		builder.show();
  	}

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent)
    {
        // Resolved once and captured by the upload listeners, which restore its waiting state when
        // the upload finishes.
        final RoundedImageView imageview = (RoundedImageView) accountContainer.findViewById(R.id.kid_img_view);
        try{
            switch (requestCode) {
                case 2: // open camera
                    if (resultCode == Activity.RESULT_OK)
                    {
                        // Without an output URI the capture intent returns only a small bitmap in
                        // the "data" extra, and that bitmap is what gets uploaded.
                        Bitmap photo = (Bitmap) imageReturnedIntent.getExtras().get("data");
                        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                        // JPEG quality 40 of 100 trades image detail for a smaller upload; the
                        // bytes are held in memory before being written.
                        photo.compress(Bitmap.CompressFormat.JPEG, 40, bytes);

                        File f = null;

                        try
                        {
                            // createTempFile already creates the file in the default temporary
                            // directory, so the createNewFile call on the next line returns false
                            // without failing.
                            f = File.createTempFile("my_app", ".jpg");
                            f.createNewFile();
                            FileOutputStream fo = new FileOutputStream(f);
                            fo.write(bytes.toByteArray());
                            fo.close();
                        }
                        catch (IOException e) {
                            // If createTempFile throws, f stays null and the Toast branch below
                            // runs. If only the write fails, the file already exists and the
                            // upload still proceeds.
                            e.printStackTrace();

                        }
                        if(f != null && f.exists()) {
                            // The upload takes a content Uri, so the temp file is converted
                            // through Utils before it is shown and sent.
                            Uri image = Utils.getImageContentUri(getActivity(), f);
                            imageview.setImageURI(image);
                            imageview.setWaitingMode(true);

                            progressBarProfilePicture.setVisibility(View.VISIBLE);

                            // The preview and spinner stay up until a callback arrives. On success
                            // the profile is requested again, so the account section can be
                            // refreshed with the stored photo.
                            ApplicationController.getInstance().updateUserPhoto(image, new UpdateUserPhotoListener() {
                                @Override
                                public void onSuccess(Object object) {
                                    ApplicationController.getInstance().getUserProfile();
                                    progressBarProfilePicture.setVisibility(View.GONE);
                                    imageview.setWaitingMode(false);
                                }

                                @Override
                                public void onError(Object object) {
                                    progressBarProfilePicture.setVisibility(View.GONE);
                                    imageview.setWaitingMode(false);
                                }
                            });
                        } else {
                            // Reached only when no temporary file could be created.
                            Toast.makeText(getActivity(), "Image Not Found", Toast.LENGTH_SHORT).show();
                        }
                    }
                    break;
                case 3: // open library
                    if (resultCode == Activity.RESULT_OK)
                    {
                        // The picker returns a content Uri directly, so no temporary file is
                        // needed in this branch.
                        final Uri image = imageReturnedIntent.getData();
                        imageview.setImageURI(image);
                        imageview.setWaitingMode(true);

                        progressBarProfilePicture.setVisibility(View.VISIBLE);
                        // Uses the same listener logic as the camera branch: success re-requests
                        // the profile, and both outcomes hide the spinner and end the waiting
                        // mode.
                        ApplicationController.getInstance().updateUserPhoto(image, new UpdateUserPhotoListener() {
                            @Override
                            public void onSuccess(Object object) {
                                ApplicationController.getInstance().getUserProfile();
                                progressBarProfilePicture.setVisibility(View.GONE);
                                imageview.setWaitingMode(false);
                            }

                            @Override
                            public void onError(Object object) {
                                progressBarProfilePicture.setVisibility(View.GONE);
                                imageview.setWaitingMode(false);
                            }
                        });
                    }
                    break;
            }
        } catch(Exception e) {
            Log.e(SettingsFragment.class.getName(), "onActivityResult error :" + e.getMessage());
        }
    }


    private void performCrop(Uri picUri) {
        try {
            //call the standard crop action intent (the user device may not support it)
            Intent cropIntent = new Intent("com.android.camera.action.CROP");
            //indicate image type and Uri
            cropIntent.setDataAndType(picUri, "image/*");
            //set crop properties
            cropIntent.putExtra("crop", "true");
            //indicate aspect of desired crop
            cropIntent.putExtra("aspectX", 1);
            cropIntent.putExtra("aspectY", 1);
            //indicate output X and Y
            cropIntent.putExtra("outputX", 256);
            cropIntent.putExtra("outputY", 256);
            //do not return the bitmap data
            cropIntent.putExtra("return-data", false);
            startActivityForResult(cropIntent, 1);
        }
        //respond to users whose devices do not support the crop action
        catch (ActivityNotFoundException anfe) {
        }
    }

    /**
     * Returns a new Volley success listener for createToy. It dismisses the dialog, then asks the
     * controller to reload all kid types and the toy list so the receivers above can refresh the
     * screen.
     */
    private Listener<String> onToyAdded() {
        return new Listener<String>() {
            @Override
            public void onResponse(String responseString) {
                dismissProgressDialog();
                ApplicationController.getInstance().reloadKids(Kid.TYPE_ALL);
                ApplicationController.getInstance().reloadToys();


            }
        };
    }

    /**
     * Returns a new Volley error listener that tags the crash report with this function's name,
     * logs the error and dismisses the progress dialog.
     */
    private ErrorListener onAddToyError() {
        return new ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                Crashlytics.setString("Function", "SettingsFragment.onAddToyError");
                Crashlytics.logException(error);
                dismissProgressDialog();
            }
        };
    }

    private void configureToySetupSection(View toysSetupSectionView) {
        final Activity activity = getActivity();
        toysSetupSectionView.findViewById(R.id.layout_new_toy).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if(activity != null) {
                    Intent intent = new Intent(activity, GetSetupActivity.class);
                    // Tells GetSetupActivity it was opened from settings, under the key
                    // extra_from_settings.
                    intent.putExtra("extra_from_settings", true);
                    activity.startActivity(intent);
                }
            }
        });

        pager = (ViewPager) toysSetupSectionView.findViewById(R.id.pagerConnectedToys);

        // getDimension returns pixels as a float; the cast truncates any fraction of a pixel.
        pager.setPageMargin((int) getResources().getDimension(R.dimen.toysoffset));

        // Keeps up to three pages on each side of the current one alive, so nearby toy pages are
        // not recreated while swiping.
        pager.setOffscreenPageLimit(3);
        // The adapter uses the activity's fragment manager and receives this fragment as the
        // edit-toy listener.
        pagerAdapter = new ToysFragmentPagerAdapter(getActivity().getSupportFragmentManager(), this);
        pager.setVisibility(View.VISIBLE);
        pager.startAnimation(fadeAnimation);
        pager.setAdapter(pagerAdapter);

		// Delayed by 100 ms, then centres the pager on the middle page. Five pages select index 2;
		// zero pages select index 0.
		pager.postDelayed(new Runnable() {
			@Override
			public void run() {
				pager.setCurrentItem(pagerAdapter.getCount() / 2);

			}
		}, 100);
		pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

			}

			@Override
			public void onPageSelected(int position) {

			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});

        // The receiver keeps only the session toys whose isParent is true. For example, four toys
        // of which two are parents pass those two to addAll.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(
                toysReceiver = new BroadcastReceiver()
            {
                @Override
                public void onReceive(Context context, Intent intent)
                {
                    ArrayList<Toy> all_toys = ApplicationController.getInstance().getSession().getToys();
                    ArrayList<Toy> my_toys = new ArrayList<Toy>();
                    for(int i=0;i<all_toys.size();i++)
                    {
                        if(all_toys.get(i).isParent())
                            my_toys.add(all_toys.get(i));
                    }
                    if (all_toys != null)
                    {
                    	pagerAdapter.addAll(my_toys);
                    }
                }
            }, new IntentFilter("com.calmemex.toymail.ToysListReloaded"));
    }

    /**
     * Each support row opens WebActivity on one fixed page from Constants through openUrl.
     */
    private void configureSupportView(View supportSectionView) {
        supportSectionView.findViewById(R.id.how_to).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                openUrl(Constants.HOW_TO_WEB_PAGE_URL);
            }
        });

        supportSectionView.findViewById(R.id.faq).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                openUrl(Constants.FAQ_WEB_PAGE_URL);
            }
        });

        supportSectionView.findViewById(R.id.about).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                openUrl(Constants.ABOUT_WEB_PAGE_URL);
            }
        });

        supportSectionView.findViewById(R.id.contact).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                openUrl(Constants.CONTACT_PAGE_URL);
            }
        });

        supportSectionView.findViewById(R.id.privacy).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                openUrl(Constants.PRIVACY_PAGE_URl);
            }
        });
    }

    /**
     * Each section label toggles its container between VISIBLE and GONE. GONE removes the space,
     * so the sections below move up. A container in any state other than VISIBLE becomes VISIBLE
     * on the next tap.
     */
    private void setupLabelsListeners(View rootView) {
        
        TextView accountLabel = (TextView) rootView.findViewById(R.id.account_label);
        accountLabel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (accountContainer.getVisibility() == View.VISIBLE) {
					accountContainer.setVisibility(View.GONE);
				} else {
					accountContainer.setVisibility(View.VISIBLE);
				}
			}
		});
        
        TextView friendsLabel = (TextView) rootView.findViewById(R.id.friends_label);
        friendsLabel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (friendsContainer.getVisibility() == View.VISIBLE) {
					friendsContainer.setVisibility(View.GONE);
				} else {
					friendsContainer.setVisibility(View.VISIBLE);
				}
			}
		});
        
        TextView toySetupLabel = (TextView) rootView.findViewById(R.id.toy_setup_label);
        toySetupLabel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (toySetupContainer.getVisibility() == View.VISIBLE) {
					toySetupContainer.setVisibility(View.GONE);
				} else {
					toySetupContainer.setVisibility(View.VISIBLE);
				}
			}
		});
        
        TextView subcriptionsLabel = (TextView) rootView.findViewById(R.id.subscriptions_label);
        subcriptionsLabel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (subscriptionsContainer.getVisibility() == View.VISIBLE) {
					subscriptionsContainer.setVisibility(View.GONE);
				} else {
					subscriptionsContainer.setVisibility(View.VISIBLE);
				}
			}
		});
        TextView stampsLabel = (TextView) rootView.findViewById(R.id.stamps_label);
        stampsLabel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (stampsContainer.getVisibility() == View.VISIBLE) {
					stampsContainer.setVisibility(View.GONE);
				} else {
					stampsContainer.setVisibility(View.VISIBLE);
				}
			}
		});
        
		TextView vocieFilterLabel = (TextView) rootView.findViewById(R.id.voice_filter_label);
		vocieFilterLabel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (voiceFilterContainer.getVisibility() == View.VISIBLE) {
					voiceFilterContainer.setVisibility(View.GONE);
				} else {
					voiceFilterContainer.setVisibility(View.VISIBLE);
				}
			}
		});
		
        TextView supportLabel = (TextView) rootView.findViewById(R.id.support_label);
        supportLabel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (supportContainer.getVisibility() == View.VISIBLE) {
					supportContainer.setVisibility(View.GONE);
				} else {
					supportContainer.setVisibility(View.VISIBLE);
				}
			}
		});
    }

    private void logoutButtonPressed() {
    	// The logout request is issued before the host is told, and the host callback runs only if
    	// onAttach stored one.
    	RequestController.logoutUser();

        if(listener != null) {
            listener.onLogout();
        }

        // The Handler is bound to the calling thread's looper. After 1500 ms it scrolls the
        // settings back to the top.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                scrollView.fullScroll(View.FOCUS_UP);
            }
        }, 1500);


    }

    /**
     * The URL is passed to WebActivity under the key url_to_open.
     */
    private void openUrl(String url) {
        Log.d("Debug", "Openning: " + url);
        Intent i = new Intent(getActivity(), WebActivity.class);
        i.putExtra("url_to_open", url);
        startActivity(i);
    }

    private void showKidsDialog(Toy toy) {
        // The dialog gets this fragment as its listener, so the chosen kid is delivered to
        // onKidSelected together with the toy.
        FragmentManager fm = getFragmentManager();
        SelectKidDialog dialog = SelectKidDialog.newInstance(this, toy);
        dialog.show(fm, "dialog");
    }

    /**
     * Clears the layout and adds one switch row per kid, in list order. It returns early when the
     * layout or listener is null, and an empty list leaves the layout empty.
     */
    private void populateSubscriptionList(List<Kid> kids, LinearLayout subscriptionsLayout, com.calmemex.toymail.other.ToymailerSwitchListener toymailerSwitchListener) {
        if(subscriptionsLayout == null || toymailerSwitchListener == null) {
            return ;
        }
        subscriptionsLayout.removeAllViews();
        for (final Kid kid : kids) {
            ToymailSwitchWithText kidSwitch = new ToymailSwitchWithText(getActivity());

            // The row label is the bullet string resource, a space, then the kid's name.
            kidSwitch.setText(getString(R.string.bullet).concat(" ").concat(kid.getName()));

            // The checked state is set before the listener is attached, so building the row does
            // not send a subscribe request.
            kidSwitch.setChecked(kid.isSubscribeFlag());

            int padding = getResources().getDimensionPixelSize(R.dimen.padding_5);
            kidSwitch.setPadding(padding, padding, padding, padding);
            kidSwitch.setBackgroundResource(R.drawable.background_textview);
            kidSwitch.setTextSize( TypedValue.COMPLEX_UNIT_SP, 14);
            // Custom thumb and track drawables are applied only on Jelly Bean and later.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                kidSwitch.setThumbResource(R.drawable.apptheme_switch_inner_holo_light);
                kidSwitch.setTrackResource(R.drawable.apptheme_switch_track_holo_light);
            }

            final ToymailerSwitchListener finalToymailerSwitchListener = toymailerSwitchListener;
            kidSwitch.setOnCheckedChangeListener(new OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if(finalToymailerSwitchListener != null) {
                        // Each row reports its own kid and new state to the shared listener, which
                        // sends the per-kid request.
                        finalToymailerSwitchListener.onSwitch(kid, isChecked);
                    }
                }
            });

            subscriptionsLayout.addView(kidSwitch);
        }
    }

}
