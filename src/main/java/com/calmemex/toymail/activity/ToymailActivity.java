package com.calmemex.toymail.activity;

import android.app.Activity;

/**
 * Base of the app's full-screen flows (setup, friend search), which run on framework fragments.
 */
public abstract class ToymailActivity extends Activity {
}
