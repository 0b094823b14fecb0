/*
 * Callback that takes the kid whose switch changed and its new on or off state.
 */
package com.calmemex.toymail.other;

import com.calmemex.toymail.model.Kid;

/**
 * Hears a kid's daily toymailer switch in the settings panel.
 */
public interface ToymailerSwitchListener {

    public void onSwitch(Kid kid, boolean enable);
}
