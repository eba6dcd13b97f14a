package com.lorrinor.bluguardcloud16.models;

/**
 * One light row. lightId is the row's _id and selectedId the owning account's _id.
 */
public class LightSpec {
    public int lightId;
    public int selectedId;
    public String lightName;
    public String lightStatus;

    public int getLightId() {
        return lightId;
    }

    public int getSelectedId() {
        return selectedId;
    }

    public String getLightName() {
        return lightName;
    }

    public String getLightStatus() {
        return lightStatus;
    }
}
