/*
 * Shows the voice messages of one conversation. Each row shows the send date, the duration taken
 * from an audio-item map keyed by message id, a bubble whose side and picture depend on whether
 * the message has a kid id, and a play button. All rows share one MediaPlayer. Pressing play
 * resets it, prepares the mapped URL asynchronously, then starts playback and animates that row's
 * seek bar over the clip's duration. releasePlayer frees the player, and no message can be played
 * after it.
 */
package com.calmemex.toymail.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.squareup.picasso.Picasso;
import com.calmemex.toymail.R;
import com.calmemex.toymail.animation.ProgressBarAnimation;
import com.calmemex.toymail.model.Kid;
import com.calmemex.toymail.model.Toymail;
import com.calmemex.toymail.model.UserProfile;
import com.calmemex.toymail.other.ApplicationController;
import com.calmemex.toymail.other.ToymailAudioItem;
import com.calmemex.toymail.other.Utils;
import com.calmemex.toymail.view.RoundedTransformation;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * Adapter for list view of messages.
 */
public class ToymailsAdapter extends BaseAdapter {

    /**
     * Kept in the reverse of Toymail's natural order. addToymails replaces the contents, and
     * positions index into this list.
     */
    private ArrayList<Toymail> mToymails;
    private Context mContext;
    private Kid mkid;
    /**
     * One player for all rows, so starting any message stops whichever was playing before.
     */
    private MediaPlayer mPlayer;
    /**
     * Set true once preparation is requested and false when playback completes.
     */
    private boolean mIsPlaying;

    private final Handler mHandler = new Handler();
    /**
     * Maps a message id to its audio item: a url to stream and a duration in milliseconds. Every
     * listed message needs an entry, because both the row binding and streamSound read it without
     * a check. The caller's map is kept rather than copied, and addUriHashMap merges into it.
     */
    private HashMap<String, ToymailAudioItem> mUrisHashMap;
    private DisplayImageOptions mOptions;

    class ViewHolder {
        TextView durationTextView;
        TextView dateSentTextView;
        FrameLayout kidContainer;
        FrameLayout kidReplyContainer;
        ImageView kidReplyImage;
        ImageView kidImage;
        RelativeLayout relativeLayout;
        ImageButton playButton;
        SeekBar seekBar;
    }

    /**
     * addToymails runs before mContext is set; it does not use the context. The caller's list is
     * sorted in place.
     */
    public ToymailsAdapter(Kid pkid, List<Toymail> pToymails, HashMap<String, ToymailAudioItem> pMap, Context pContext) {

        mkid = pkid;
        mToymails = new ArrayList<Toymail>();
        addToymails(pToymails);
        mContext = pContext;
        mPlayer = new MediaPlayer();
        mUrisHashMap = pMap;

        mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                mIsPlaying = false;
            }
        });

        mOptions = new DisplayImageOptions.Builder().bitmapConfig(Bitmap.Config.RGB_565)
                .cacheOnDisc(true).showImageForEmptyUri(R.drawable.img_kid_no_pic)
                .showImageOnFail(R.drawable.img_kid_no_pic)
                .showImageOnLoading(R.drawable.img_kid_no_pic).imageScaleType(ImageScaleType.EXACTLY)
                .build();
    }

    /**
     * reverseOrder relies on Toymail's compareTo, so the items must be Comparable or the sort
     * throws ClassCastException. The passed list is reordered in place. No notifyDataSetChanged is
     * called here, so the caller must refresh the view.
     */
    public void addToymails(List<Toymail> pToymails) {

        this.mToymails.clear();
        // Sort toymails in reverse order
        Collections.sort(pToymails, Collections.reverseOrder());
        this.mToymails.addAll(pToymails);
    }

    /**
     * Later entries overwrite earlier ones with the same message id.
     */
    public void addUriHashMap(HashMap<String, ToymailAudioItem> hash) {
        mUrisHashMap.putAll(hash);
    }

    @Override
    public int getCount() {
        return mToymails.size();
    }

    @Override
    public Object getItem(int position) {
        return mToymails.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Uses the message id, so row ids stay the same when the list is re-sorted.
        return mToymails.get(position).getMessageId();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        ViewHolder holder = null;

        if (convertView == null) {

            holder = new ViewHolder();
            // setLayoutToymail also fills the holder's views, and the holder is then stored as the
            // tag so a recycled row reuses it.
            convertView = setLayoutToymail(position, convertView, holder, parent);

            convertView.setTag(holder);
        } else
            holder = (ViewHolder) convertView.getTag();

        setDataToymail(position, holder);

        return convertView;
    }

    private View setLayoutToymail(int position, View convertView, ViewHolder holder, ViewGroup parent) {

        convertView = LayoutInflater.from(mContext).inflate(R.layout.toymails_list_item, parent, false);

        holder.kidImage = (ImageView) convertView.findViewById(R.id.kid_image_main);
        holder.kidReplyImage = (ImageView) convertView.findViewById(R.id.kid_image_reply);
        holder.dateSentTextView = (TextView) convertView.findViewById(R.id.textViewDateSent);
        holder.durationTextView = (TextView) convertView.findViewById(R.id.textViewDuration);
        holder.kidContainer = (FrameLayout) convertView.findViewById(R.id.frameLayoutMain);
        holder.kidReplyContainer = (FrameLayout) convertView.findViewById(R.id.frameLayoutReply);
        holder.relativeLayout = (RelativeLayout) convertView.findViewById(R.id.relativeLayoutBubble);
        holder.seekBar = (SeekBar) convertView.findViewById(R.id.messageSeekBar);
        holder.playButton = (ImageButton) convertView.findViewById(R.id.btn_play);

        return convertView;
    }

    private void setDataToymail(final int position, final ViewHolder holder) {

        final Toymail toymail = mToymails.get(position);
        final Calendar messageTime = Utils.parseDate(toymail.getCreateTime());
        String dateText = DateUtils.formatDateTime(mContext, messageTime.getTimeInMillis(),
                DateUtils.FORMAT_NUMERIC_DATE | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR
                        | DateUtils.FORMAT_SHOW_TIME);

        holder.dateSentTextView.setText(dateText);

        ToymailAudioItem audiItem = mUrisHashMap.get(toymail.getId());
        // The duration is in milliseconds, and integer division truncates it: 4500 ms shows as "4
        // sec", and anything under 1000 ms shows as "0 sec".
        long duration = audiItem.duration;
        holder.durationTextView.setText(String.format("%s sec", Long.toString(duration / 1000)));

        // The listener captures this bind's holder and position, so it is replaced on every bind
        // to match the recycled row.
        holder.playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ToymailsAdapter.this.play(holder, position);
            }
        });
        // The dimension values are in pixels, truncated to int for setPadding.
        int to_right = (int)mContext.getResources().getDimension(R.dimen.padding_right_bubble);
        int to_left = (int)mContext.getResources().getDimension(R.dimen.padding_left_bubble);

        // Show correct image depending on who sent the message
        if (toymail.getKidId() == null) {
            // A message with no kid id is drawn in the reply container with the session user's
            // photo; a null profile leaves that image as it is.
            holder.kidReplyContainer.setVisibility(View.VISIBLE);
            holder.kidContainer.setVisibility(View.GONE);

            UserProfile profile = ApplicationController.getInstance().getSession()
                            .getUserProfile();
            if (profile != null) {
                if (!TextUtils.isEmpty(profile.getPhoto())) {
                    Picasso
                            .with(mContext)
                            .load(profile.getPhoto())
                            .transform(
                                    new RoundedTransformation(mContext.getResources().getDimension(R.dimen
                                            .profile_image_size)))
                            .placeholder(
                                    R.drawable.img_kid_no_pic).error(R.drawable.img_kid_no_pic).into(holder.kidReplyImage);

                } else
                    holder.kidReplyImage.setImageResource(R.drawable.img_kid_no_pic);
            }
            // The background is set before the padding because setting a background applies the
            // drawable's own padding, which the explicit values then replace. The reply bubble
            // uses the left padding value on the left; the kid bubble at 690 swaps the two.
            holder.relativeLayout.setBackgroundResource(R.drawable.bubblewhiteflip);
            holder.relativeLayout.setPadding(to_left,0,to_right,0);

        } else {
            holder.kidReplyContainer.setVisibility(View.GONE);
            holder.kidContainer.setVisibility(View.VISIBLE);

            if (!TextUtils.isEmpty(toymail.getKidPhoto())) {
                Picasso
                        .with(mContext)
                        .load(toymail.getKidPhoto())
                        .transform(
                                new RoundedTransformation(mContext.getResources().getDimension(R.dimen
                                        .profile_image_size)))
                        .placeholder(
                                R.drawable.img_kid_no_pic).error(R.drawable.img_kid_no_pic).into(holder.kidImage);

            } else
                holder.kidImage.setImageResource(R.drawable.img_kid_no_pic);

            holder.relativeLayout.setPadding(to_right,0,to_left,0);
            holder.relativeLayout.setBackgroundResource(R.drawable.bubblewhite);
        }
    }

    /**
     * Plays a row's message: streamSound prepares the shared player, and the listener below runs
     * once the audio is ready.
     */
    private void play(final ViewHolder holder, final int position) {

        streamSound(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {

                int duration = mp.getDuration();

                // A duration of zero or less, as a player may report for a stream, falls back to
                // 4000 ms so the seek bar animation still has a length.
                if (duration <= 0) {
                    duration = 4000;
                }
                Log.e("DURATION", "Duration : " + duration);

                // Animates the row's seek bar from 0 to 100 over the clip's duration; it is
                // started right after the player starts so both begin together.
                final ProgressBarAnimation progressBarAnimation =
                        new ProgressBarAnimation(holder.seekBar, null, 0, 100);
                progressBarAnimation.setDuration(duration);

                mp.start();

                progressBarAnimation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // Resets the animation when it ends.
                        animation.reset();
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });

                holder.seekBar.startAnimation(progressBarAnimation);
            }
        },position);
    }

    private void animateSeekBar(final MediaPlayer player, final SeekBar seekbar) {
        final Runnable mRunnable = new Runnable() {
            @Override
            public void run() {
                if (player != null) {
                    int mCurrentPosition = player.getCurrentPosition() / 1000;
                    seekbar.setProgress(mCurrentPosition);
                }
                mHandler.postDelayed(this, 1000);
            }
        };
        mRunnable.run();
    }

    public void streamSound(MediaPlayer.OnPreparedListener onPreparedlistener, int pPosition) {
        try {
            // Looks up the audio url by the message id at pPosition. reset returns a reused player
            // to the idle state, which setDataSource requires. prepareAsync returns at once, and
            // the given listener fires when preparation is done. Only an IOException is caught and
            // shown as a toast; other exceptions reach the caller.
            Uri audioUrl = Uri.parse(mUrisHashMap.get(mToymails.get(pPosition).getId()).url);
            mPlayer.reset();
            mPlayer.setDataSource(mContext, audioUrl);
            mPlayer.setOnPreparedListener(onPreparedlistener);
            mPlayer.prepareAsync();
            mIsPlaying = true;
        } catch (IOException ioe) {
            ioe.printStackTrace();
            Utils.showShortToast(null, mContext, mContext.getString(R.string.could_not_perform_request));
        }
    }

    /**
     * Frees the player once the conversation screen is gone.
     */
    public void releasePlayer() {
        // A released MediaPlayer cannot be reset or prepared again, so no message can be played
        // after this call.
        mPlayer.release();
    }
}
