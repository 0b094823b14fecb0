package com.calmemex.toymail.response;

import com.calmemex.toymail.model.ToySettings;

public class ToySettingsResponse extends GenericResponse{
    /**
     * Read from the settings key and null if absent.
     */
    private ToySettings settings;

    public ToySettings getSettings() {
        return settings;
    }

    public void setSettings(ToySettings settings) {
        this.settings = settings;
    }
}
