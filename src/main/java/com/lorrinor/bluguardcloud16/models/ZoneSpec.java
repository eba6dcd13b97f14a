package com.lorrinor.bluguardcloud16.models;

/**
 * One zone row. zoneId is the row's _id and selectedId the owning account's _id.
 */
public class ZoneSpec {
    public int zoneId;
    public int selectedId;
    public String zoneName;
    public String zoneStatus;

    public int getZoneId() {
        return zoneId;
    }

    public int getSelectedId() {
        return selectedId;
    }

    public String getZoneName() {
        return zoneName;
    }
}
