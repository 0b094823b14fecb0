/*
 * Draws one of five toy characters, picked by a toy code, in one of three view modes, and makes it
 * feel alive with animations. newInstance packs the toy, mode, kid id and talk flag into
 * arguments, and onCreateView reads them back to inflate the layout and hide parts per mode. In
 * recording and toy-setup modes, onResume starts a handler loop that plays a random ear, eye or
 * nose animation every two seconds, and onStop removes it. In home-screen mode, a list of kid
 * stamps is filled first by a background task and then by a local broadcast receiver, which is
 * registered between onStart and onStop. Clicks on the stamps go to the host activity's listener
 * or to the add-kid screen, and currentAnimation is static, so all instances share it.
 */
package com.calmemex.toymail.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.crashlytics.android.Crashlytics;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.calmemex.toymail.R;
import com.calmemex.toymail.activity.KidsActivity;
import com.calmemex.toymail.adapter.KidStampsAdapter;
import com.calmemex.toymail.model.Kid;
import com.calmemex.toymail.model.Toy;
import com.calmemex.toymail.other.ApplicationController;
import com.calmemex.toymail.other.Utils;

import java.util.ArrayList;

import org.lucasr.twowayview.TwoWayView;

/**
 * Also acts as the animation listener for the two-part eye flip of FAIRFAX and BUCK.
 */
public class ToyFragment extends Fragment implements Animation.AnimationListener {

	/**
	 * Values for the viewMode argument; each decides which views onCreateView hides and what
	 * onViewCreated, onResume, onPause and onStop do.
	 */
	public static final int VIEW_MODE_RECORDING = 0;
	public static final int VIEW_MODE_HOME_SCREEN = 1;
	public static final int VIEW_MODE_TOY_SETUP = 2;
	
	/**
	 * Ids kept in currentAnimation; the random loop only picks from LEFT_EAR to NOSE, and MOUTH is
	 * only set by playMouthAnimation.
	 */
	private static final int ANIM_NONE = 0;
	private static final int ANIM_LEFT_EAR = 1;
	private static final int ANIM_RIGHT_EAR = 2;
	private static final int ANIM_EYES = 3;
	private static final int ANIM_NOSE = 4;
	private static final int ANIM_MOUTH = 5;
	
	/**
	 * Gap in milliseconds between two random picks of animationsRunnable.
	 */
	private static final int ANIM_DELAY = 2000; // 2 seconds
	
	private static final String LOG_TAG = "SnortToyFragment";
	
	// extras
	private static final String EXTRA_CURR_ANIM = "extra_current_animation";
	private static final String EXTRA_TOY_TYPE = "extra_toy_type";
	private static final String EXTRA_VIEW_MODE = "extra_view_mode";
	private static final String EXTRA_KID_ID = "extra_kid_id";
	private static final String EXTRA_SHOULD_TALK = "extra_should_talk";

	/**
	 * Static, so it is shared by every ToyFragment in the process; it is saved in instance state
	 * and reset to ANIM_NONE by onStop in recording mode.
	 */
	private static int currentAnimation = ANIM_NONE;

	/**
	 * Runs animationsRunnable; onResume posts it and onStop removes it.
	 */
	private Handler mHandler = new Handler();

	private ImageView leftEar, rightEar, leftEye, rightEye, nose, leftArm, rightArm, leftHand, rightHand;
	/**
	 * These are taken lazily from the views' backgrounds the first time each part is played.
	 */
	private AnimationDrawable leftEarAnimation, rightEarAnimation, mouthAnimation;
	private View mouth;
	private Animation eyesAnimation, noseAnimation, fadeAnimation;
	/**
	 * Second half of the eye flip, loaded only for FAIRFAX and BUCK; for other toys it stays null.
	 */
	private Animation flip2;
	private TwoWayView stampsListView;
	
	private KidStampsAdapter adapter;

	private int mToyType, mViewMode;
	
	private String mKidId;
	private boolean mShouldTalk;

	private ToyFragmentListener listener;

	private DisplayImageOptions options;

	private ImageView kidImageView;
	private FrameLayout kidImageFrame;

	/**
	 * Arguments are read back in onCreateView; kidId picks the kid whose picture is shown in
	 * recording mode, and shouldTalk makes the mouth play when the view appears there.
	 */
	public static Fragment newInstance(int toyType, int viewMode, String kidId, boolean shouldTalk) {
		ToyFragment fragment = new ToyFragment();

		Bundle args = new Bundle();
		args.putInt(EXTRA_TOY_TYPE, toyType);
		args.putInt(EXTRA_VIEW_MODE, viewMode);
		args.putString(EXTRA_KID_ID, kidId);
		args.putBoolean(EXTRA_SHOULD_TALK, shouldTalk);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		options = new DisplayImageOptions.Builder()
		.bitmapConfig( Bitmap.Config.RGB_565)
		.cacheOnDisc(true)
		.showImageForEmptyUri(R.drawable.img_kid_no_pic)
		.showImageOnFail(R.drawable.img_kid_no_pic)
		.showImageOnLoading(R.drawable.img_kid_no_pic)
		.imageScaleType(ImageScaleType.EXACTLY).build();
	}
	
	/**
	 * The host activity must implement ToyFragmentListener; otherwise the cast failure is rethrown
	 * with the activity's name.
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			this.listener = (ToyFragmentListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement ToyFragmentListener");
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// This runs after onCreateView, so restored values reach later steps such as onResume,
		// onStop and the delayed runnable, not the choice of layout already inflated.
		if(savedInstanceState != null) {
			if(savedInstanceState.containsKey(EXTRA_CURR_ANIM)) {
				currentAnimation = savedInstanceState.getInt(EXTRA_CURR_ANIM);
			}
			if(savedInstanceState.containsKey(EXTRA_VIEW_MODE)) {
				mViewMode = savedInstanceState.getInt(EXTRA_VIEW_MODE);
			}
			if(savedInstanceState.containsKey(EXTRA_TOY_TYPE)) {
				mToyType = savedInstanceState.getInt(EXTRA_TOY_TYPE);
			}
			if(savedInstanceState.containsKey(EXTRA_KID_ID)) {
				mKidId = savedInstanceState.getString(EXTRA_KID_ID);
			}
			if(savedInstanceState.containsKey(EXTRA_SHOULD_TALK)) {
				mShouldTalk = savedInstanceState.getBoolean(EXTRA_SHOULD_TALK);
			}
		}
		fadeAnimation = AnimationUtils.loadAnimation(getActivity()
				.getApplicationContext(), R.anim.fade);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		// Stores the static animation id along with the four argument values so onActivityCreated
		// can restore them.
		if(outState != null) {
			outState.putInt(EXTRA_CURR_ANIM, currentAnimation);
			outState.putInt(EXTRA_TOY_TYPE, mToyType);
			outState.putInt(EXTRA_VIEW_MODE, mViewMode);
			outState.putString(EXTRA_KID_ID, mKidId);
			outState.putBoolean(EXTRA_SHOULD_TALK, mShouldTalk);
		}
		
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		Bundle args = getArguments();
		if(args != null) {
			if(args.containsKey(EXTRA_TOY_TYPE)) {
				mToyType = args.getInt(EXTRA_TOY_TYPE);
			}
			if(args.containsKey(EXTRA_VIEW_MODE)) {
				mViewMode = args.getInt(EXTRA_VIEW_MODE);
			}
			if(args.containsKey(EXTRA_KID_ID)) {
				mKidId = args.getString(EXTRA_KID_ID);
			}
			if(args.containsKey(EXTRA_SHOULD_TALK)) {
				mShouldTalk = args.getBoolean(EXTRA_SHOULD_TALK);
			}
		}
		
		View v = null;

		// mToyType must be one of the Toy codes; v is only assigned in these cases, and the
		// findViewById calls below need it.
		switch (mToyType) {
		case Toy.SNORT:
			v = inflater.inflate(R.layout.fragment_snort, container, false);
			eyesAnimation = AnimationUtils.loadAnimation(getActivity()
					.getApplicationContext(), R.anim.eye_blink);
			noseAnimation = AnimationUtils.loadAnimation(getActivity()
					.getApplicationContext(), R.anim.floating);
			break;
		case Toy.ROCHESTER:
			v = inflater.inflate(R.layout.fragment_rochester, container, false);
			eyesAnimation = AnimationUtils.loadAnimation(getActivity()
					.getApplicationContext(), R.anim.eye_blink);
			noseAnimation = AnimationUtils.loadAnimation(getActivity()
					.getApplicationContext(), R.anim.pendulum);
			break;
		case Toy.MILKSOP:
			v = inflater
			.inflate(R.layout.fragment_milksop, container, false);
			eyesAnimation = AnimationUtils.loadAnimation(getActivity()
					.getApplicationContext(), R.anim.eye_blink);
			noseAnimation = AnimationUtils.loadAnimation(getActivity()
					.getApplicationContext(), R.anim.shake);
			break;
		// FAIRFAX and BUCK flip their eyes in two halves instead of blinking; the listener set
		// here chains the halves in onAnimationEnd.
		case Toy.FAIRFAX:
			v = inflater
			.inflate(R.layout.fragment_fairfax, container, false);
			noseAnimation = AnimationUtils.loadAnimation(getActivity()
					.getApplicationContext(), R.anim.shake);

			eyesAnimation = AnimationUtils.loadAnimation(getActivity()
					.getApplicationContext(), R.anim.to_middle);
			flip2 = AnimationUtils.loadAnimation(getActivity().getApplicationContext(),
			R.anim.from_middle);
			eyesAnimation.setAnimationListener(this);
			flip2.setAnimationListener(this);
			break;
		case Toy.BUCK:
			v = inflater
			.inflate(R.layout.fragment_buck, container, false);

			noseAnimation = AnimationUtils.loadAnimation(getActivity()
					.getApplicationContext(), R.anim.pulsate);

			eyesAnimation = AnimationUtils.loadAnimation(getActivity()
					.getApplicationContext(), R.anim.to_middle);
			flip2 = AnimationUtils.loadAnimation(getActivity().getApplicationContext(),
			R.anim.from_middle);
			eyesAnimation.setAnimationListener(this);
			flip2.setAnimationListener(this);
			break;
		}

		// Each layout is looked up by the same ids; the mode branches below call setVisibility on
		// some of these views, so a layout used in a mode must contain them.
		leftEar = (ImageView) v.findViewById(R.id.left_ear);
		rightEar = (ImageView) v.findViewById(R.id.right_ear);
		leftEye = (ImageView) v.findViewById(R.id.left_eye);
		rightEye = (ImageView) v.findViewById(R.id.right_eye);
		nose = (ImageView) v.findViewById(R.id.nose);
		leftArm = (ImageView) v.findViewById(R.id.left_arm);
		rightArm = (ImageView) v.findViewById(R.id.right_arm);
		mouth = v.findViewById(R.id.mouth);
		stampsListView = (TwoWayView) v.findViewById(R.id.listView);
		leftHand = (ImageView) v.findViewById(R.id.left_hand);
		rightHand = (ImageView) v.findViewById(R.id.right_hand);
		kidImageView = (ImageView) v.findViewById(R.id.kid_image);
		kidImageFrame = (FrameLayout) v.findViewById(R.id.frame_kid_image);
		
		// Recording shows the kid picture frame, which onViewCreated fills, and hides the stamps,
		// the left hand and the left arm.
		if(mViewMode == VIEW_MODE_RECORDING){
			stampsListView.setVisibility(View.GONE);
			leftHand.setVisibility(View.GONE);
			leftArm.setVisibility(View.GONE);
		}else if(mViewMode == VIEW_MODE_HOME_SCREEN){
			kidImageView.setVisibility(View.GONE);
			kidImageFrame.setVisibility(View.GONE);
			// If no kid has a toy, onPostExecute hides the list; the reload receiver makes it
			// visible again in this mode.
			new AsyncTask<Void, Void, Void>() {
				// Filled off the main thread. kidsWithToy and the adapter, which the reload
				// receiver also uses, change only on the main thread.
				ArrayList<Kid> withToy = new ArrayList<Kid>();

				@Override
				protected Void doInBackground(Void... params) {
					ArrayList<Kid> kids = ApplicationController.getInstance().getSession().getKids();
					
					// only kids with toys
					// Only kids with at least one toy get a stamp; a null toy list counts as none.
					for(Kid kid : kids) {
						if(kid.getToys() != null && kid.getToys().size() > 0) {
							withToy.add(kid);
						}
					}
					return null;
				}
				
				protected void onPostExecute(Void result) {
					super.onPostExecute(result);
					kidsWithToy.clear();
					kidsWithToy.addAll(withToy);
					adapter = new KidStampsAdapter(getActivity(), kidsWithToy);
					stampsListView.setAdapter(adapter);
					if(adapter.isEmpty()) {
						stampsListView.setVisibility(View.GONE);
					}
				}
				
			}.execute();

			// Every tap goes to handleStampClick, which maps the position to a kid or to the
			// add-kid screen.
			stampsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position,
						long id) {
					
					handleStampClick(position);
					
				}
			});
		}else if(mViewMode == VIEW_MODE_TOY_SETUP){
			// Toy setup hides the stamps, both arms and hands, and the kid frame, so only the
			// character is left.
			stampsListView.setVisibility(View.GONE);
			leftHand.setVisibility(View.GONE);
			leftArm.setVisibility(View.GONE);
			rightHand.setVisibility(View.GONE);
			rightArm.setVisibility(View.GONE);
			kidImageFrame.setVisibility(View.GONE);
		}

		return v;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// Waits 700 ms after the view is created before talking or loading the picture.
		view.postDelayed(new Runnable() {

			@Override
			public void run() {
				
				if(mViewMode == VIEW_MODE_RECORDING){
					
					if(mShouldTalk) {
						playMouthAnimation();
					}
					
					// Sets the placeholder first, then finds the first kid whose id equals mKidId
					// and loads its picture with Volley; if no kid matches, the image is left
					// untouched.
					ArrayList<Kid> kids = ApplicationController.getInstance().getSession().getKids();
					for(Kid kid : kids) {
						if(kid.getId().equals(mKidId)) {
							Log.d(LOG_TAG, "kid with image!! " + kid.getPictureUrl());
							kidImageView.setImageResource(R.drawable.img_kid_no_pic);
							if(kid.getPictureUrl()!= null){
								ApplicationController.getVolleyImageLoader().get(kid.getPictureUrl(), new ImageLoader.ImageListener() {
									
									@Override
									public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
										// Volley's ImageLoader can call onResponse at once with a
										// null bitmap while loading, so the placeholder is only
										// replaced by a real bitmap.
										if (response.getBitmap() != null) {
											kidImageView.setImageBitmap(response.getBitmap());
										}
									}
									
									@Override
									public void onErrorResponse(VolleyError error) {
										// On a load error the placeholder stays, and the error is
										// logged to Crashlytics with the function name.
										Crashlytics.setString("Function", "ToyFragment.getVolleyImageLoader");
										Crashlytics.logException(error);
									}
								});
							}
							break;
						}
					}
					
				}else if(mViewMode == VIEW_MODE_HOME_SCREEN){
					// The pick-kid talk plays only once, guarded by the flag kept in
					// ApplicationController.
					if(!ApplicationController.getInstance().hasPlayedPickKid()) {
						ApplicationController.getInstance().setPickKidPlayed();
						playMouthAnimation();
					}
				}else if(mViewMode == VIEW_MODE_TOY_SETUP){
					
				}
				
			}
		}, 700);		
	}

	@Override
	public void onResume() {
		super.onResume();

		if(mViewMode == VIEW_MODE_RECORDING) {
			// Removing before posting keeps a single copy of the loop pending; the first pick runs
			// after 100 ms.
			mHandler.removeCallbacks(animationsRunnable);
			mHandler.postDelayed(animationsRunnable, 100);
		}else if(mViewMode == VIEW_MODE_HOME_SCREEN){
			// The receiver registered in onStart refreshes the stamps when the KidListReloaded
			// broadcast arrives.
			ApplicationController.getInstance().reloadKids(Kid.TYPE_ALL);
		}else if(mViewMode == VIEW_MODE_TOY_SETUP){
			mHandler.removeCallbacks(animationsRunnable);
			mHandler.postDelayed(animationsRunnable, 100);
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
		if(mViewMode == VIEW_MODE_HOME_SCREEN){
			// Dropping the adapter makes the next reload broadcast build a new one and set it on
			// the list.
			adapter = null;
		}
	}
	
	@Override
	public void onStart() {
		super.onStart();
		// The receiver is registered here and unregistered in onStop, so reloads only update the
		// stamps while the fragment is started.
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mKidsReloadedBroadcastRec,
		new IntentFilter("com.calmemex.toymail.KidListReloaded"));
	}
	
	@Override
	public void onStop() {
		super.onStop();
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mKidsReloadedBroadcastRec);
		if(mViewMode == VIEW_MODE_RECORDING) {
			// Resetting the shared id lets the next loop play any part, since each play method
			// skips the part that was played last.
			currentAnimation = ANIM_NONE;
			leftEye.clearAnimation();
			rightEye.clearAnimation();
			leftEar.clearAnimation();
			rightEar.clearAnimation();
			nose.clearAnimation();
			
			if (eyesAnimation != null) {
				eyesAnimation.setAnimationListener(this);
			}
			if (flip2 != null) {
				flip2.setAnimationListener(this);
			}
			
		}
		// onResume posts the animations in recording and toy setup mode, and starts them again.
		mHandler.removeCallbacks(animationsRunnable);
	}
	
	/**
	 * The adapter is built with this same list object; the receiver refills it in place before
	 * calling notifyDataSetChanged.
	 */
	ArrayList<Kid> kidsWithToy = new ArrayList<Kid>();

	/**
	 * LocalBroadcastManager delivers on the main thread, so the list and the adapter change on the
	 * same thread as in onPostExecute.
	 */
	private BroadcastReceiver mKidsReloadedBroadcastRec = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			ArrayList<Kid> kids = ApplicationController.getInstance().getSession().getKids();

			// only kids with toys
			kidsWithToy.clear();
			for(Kid kid : kids) {
				if(kid.getToys() != null && kid.getToys().size() > 0) {
					kidsWithToy.add(kid);
				}
			}
			if(adapter == null) {
				Log.d(LOG_TAG, "initialize kid stamp adapter");
				adapter = new KidStampsAdapter(getActivity(), kidsWithToy);
				stampsListView.setAdapter(adapter);
			}else{
				Log.d(LOG_TAG, "notifydatasetchanged");
				adapter.notifyDataSetChanged();
			}
			
			// Shows the stamps and both hands, undoing a hide done by onPostExecute when the list
			// was empty.
			if(mViewMode == VIEW_MODE_HOME_SCREEN){
				stampsListView.setVisibility(View.VISIBLE);
				leftHand.setVisibility(View.VISIBLE);
				rightHand.setVisibility(View.VISIBLE);
			}
		}
	};

	/**
	 * The position equal to the kid count is the item after the last kid and opens the add-kid
	 * screen; with 3 kids, positions 0 to 2 go to the record screen and 3 adds a kid. With 1 kid,
	 * positions 1 and 2 both add a kid, and with no kids any tap does. If no listener is set, taps
	 * on a kid do nothing.
	 */
	private void handleStampClick(int position) {

		int size = kidsWithToy.size();
		if(size > 0) {
			if(size == position || (size == 1 && position == 2)){
				showAddKidScreen();
			}else{
				if(listener != null) {
					String kidId = kidsWithToy.get(position).getId();
					listener.goToRecordScreen(kidId);
				}
			}
		}else{
			showAddKidScreen();
		}
	}
	
	/**
	 * Opens KidsActivity with extra_add_kid set to true.
	 */
	private void showAddKidScreen() {
		Intent i = new Intent(getActivity(), KidsActivity.class);
		i.putExtra("extra_add_kid", true);
		startActivity(i);
	}

	/**
	 * Stops any running ear, picks a part through Utils.randInt with LEFT_EAR and NOSE as bounds,
	 * and then reposts itself ANIM_DELAY later. The loop keeps going until onStop removes it.
	 */
	private Runnable animationsRunnable = new Runnable() {

		public void run() {
			stopEarsAnimation();

			int randInt = Utils.randInt(ANIM_LEFT_EAR, ANIM_NOSE);

			switch (randInt) {
			case ANIM_LEFT_EAR:
				playLeftEarAnimation();
				
				break;

			case ANIM_RIGHT_EAR:
				playRightEarAnimation();
				break;

			case ANIM_EYES:
				playEyesAnimation();
				break;

			case ANIM_NOSE:
				playNoseAnimation();
				break;
			}

			mHandler.postAtTime(this, SystemClock.uptimeMillis() + ANIM_DELAY);
		}

	};

	/**
	 * Only the ear named by currentAnimation is stopped; the eyes and nose are view animations and
	 * run to their own end.
	 */
	private void stopEarsAnimation() {
		if(currentAnimation == ANIM_LEFT_EAR &&  leftEarAnimation != null) {
			leftEarAnimation.stop();
		}
		if(currentAnimation == ANIM_RIGHT_EAR &&  rightEarAnimation != null) {
			rightEarAnimation.stop();
		}
	}
	
	/**
	 * If the left ear is picked twice in a row, the loop has already stopped it, and
	 * currentAnimation still equals ANIM_LEFT_EAR, so it is not restarted and stays still for that
	 * turn.
	 */
	private void playLeftEarAnimation() {
		if (leftEarAnimation == null) {
			leftEarAnimation = (AnimationDrawable) leftEar.getBackground();
		}else{
			leftEarAnimation.stop();
		}
		if (leftEarAnimation != null && !leftEarAnimation.isRunning()
		&& currentAnimation != ANIM_LEFT_EAR) {
			leftEarAnimation.start();
			currentAnimation = ANIM_LEFT_EAR;
		}
	}

	private void playRightEarAnimation() {
		if (rightEarAnimation == null) {
			rightEarAnimation = (AnimationDrawable) rightEar.getBackground();
		}else{
			rightEarAnimation.stop();
		}
		if (rightEarAnimation != null && !rightEarAnimation.isRunning()
		&& currentAnimation != ANIM_RIGHT_EAR) {
			rightEarAnimation.start();
			currentAnimation = ANIM_RIGHT_EAR;
		}
	}
	
	/**
	 * Public, so the host can make the toy talk; it restarts the mouth from the beginning. It sets
	 * ANIM_MOUTH, so the next stopEarsAnimation leaves the mouth running.
	 */
	public void playMouthAnimation() {
		if(mouthAnimation == null) {
			mouthAnimation = (AnimationDrawable) mouth.getBackground();
		}else{
			mouthAnimation.stop();
		}
		if(mouthAnimation != null) {
			mouthAnimation.start();
			currentAnimation = ANIM_MOUTH;
		}
	}

	/**
	 * One Animation object drives both eyes, so they move together; nothing happens if the eyes
	 * were the last part played.
	 */
	private void playEyesAnimation() {
		if (currentAnimation != ANIM_EYES) {
			leftEye.startAnimation(eyesAnimation);
			rightEye.startAnimation(eyesAnimation);
			currentAnimation = ANIM_EYES;
		}
	}

	/**
	 * Skipped when the nose was the last part played, so the same part is not started twice in a
	 * row.
	 */
	private void playNoseAnimation() {
		if (currentAnimation != ANIM_NOSE) {
			currentAnimation = ANIM_NOSE;
			nose.startAnimation(noseAnimation);
		}
	}

	@Override
	public void onAnimationStart(Animation animation) {
		
	}

	@Override
	public void onAnimationEnd(Animation animation) {
		// For FAIRFAX and BUCK, the eyes flip in two halves: to_middle, then from_middle, and
		// then they are cleared. Only these types register this fragment as a listener.
		if (mToyType == Toy.BUCK || mToyType == Toy.FAIRFAX) {
			if (animation == eyesAnimation) {
				leftEye.clearAnimation();
				rightEye.clearAnimation();
				leftEye.startAnimation(flip2);
				rightEye.startAnimation(flip2);
			} else if (animation == flip2) {
				leftEye.clearAnimation();
				rightEye.clearAnimation();
			}
		}
	}

	@Override
	public void onAnimationRepeat(Animation animation) {

	}
	
	/**
	 * Called with the id of the kid whose stamp was tapped on the home screen.
	 */
	public interface ToyFragmentListener {
		public void goToRecordScreen(String kidId);
	}
}
