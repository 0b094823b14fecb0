/*
 * Animates a ProgressBar from a start value to an end value by setting its progress on each frame,
 * interpolating linearly over the time fraction the Animation framework passes in.
 */
package com.calmemex.toymail.animation;

import android.util.Log;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * Class for animating the progress bar.
 */
public class ProgressBarAnimation extends Animation {
	  
	private ProgressBar mProgressBar;
	private float mFrom;
	private float mTo;
  
  public ProgressBarAnimation(ProgressBar progressBar, TextView textView, float from, float to) {
    super();
    this.mProgressBar = progressBar;
    this.mFrom = from;
    this.mTo = to;
  }

  @Override
  protected void applyTransformation(float interpolatedTime, Transformation t) {
      super.applyTransformation(interpolatedTime, t);
      // Example: from 0 to 100 with interpolatedTime 0.25 gives 25.0, which the cast below turns
      // into progress 25.
      float value = mFrom + (mTo - mFrom) * interpolatedTime;
      
      Log.d("INTERPOLATEDVALUE", "intervalue: " + interpolatedTime);
      Log.d("VALUE", "value: " + value);
      
      // Once the end value is reached the bar is reset to empty
      if (value != mTo)
    	  mProgressBar.setProgress((int)value);
      else
    	  mProgressBar.setProgress(0);
  }

}
