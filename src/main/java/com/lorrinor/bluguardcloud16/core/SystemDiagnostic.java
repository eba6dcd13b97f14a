/*
 * Groups the seven diagnostic flags of a panel status; every field starts as a fresh SystemStatus,
 * and the array constructor can replace any of them by position.
 */
package com.lorrinor.bluguardcloud16.core;

public class SystemDiagnostic {

    public SystemStatus acStatus;
    public SystemStatus battery;
    public SystemStatus cmsReporting;
    public SystemStatus userReporting;
    public SystemStatus timer;
    public SystemStatus siren;
    public SystemStatus telLineConnection;

    public SystemDiagnostic(){
        acStatus = new SystemStatus();
        timer = new SystemStatus();
        siren = new SystemStatus();
        battery = new SystemStatus();
        cmsReporting = new SystemStatus();
        userReporting = new SystemStatus();
        telLineConnection = new SystemStatus();
    }

    public SystemDiagnostic(SystemStatus statuses[]){
        this();
        // Positions follow this array, not field order: 0 acStatus, 1 battery, 2 cmsReporting, 3
        // siren, 4 telLineConnection, 5 timer, 6 userReporting. Null entries keep the default,
        // more than seven entries throw, and the given objects are kept by reference.
        SystemStatus[] copy = new SystemStatus[]{acStatus, battery, cmsReporting, siren, telLineConnection, timer, userReporting};
        for(int i = 0; i < statuses.length; i++)
            if(statuses[i] != null)
                copy[i] = statuses[i];
        acStatus = copy[0]; battery = copy[1]; cmsReporting = copy[2]; siren = copy[3];
        telLineConnection = copy[4]; timer = copy[5]; userReporting = copy[6];
    }


    public String toString(){
        // Same order as the array constructor; for example, "OK OK Fail OK OK OK OK" when only
        // cmsReporting is 0.
        SystemStatus[] systemStatus = new SystemStatus[]{acStatus, battery, cmsReporting, siren, telLineConnection, timer, userReporting};
        String str = "";
        for (SystemStatus s : systemStatus) {
            str += (s.toString() + " ");
        }
        return str.trim();
    }
}
