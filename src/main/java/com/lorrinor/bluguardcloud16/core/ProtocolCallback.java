/*
 * Declares callbacks for the results of login, event fetch, toggle, SOS, arming and status-poll
 * requests, mostly as a success flag with an error code, plus hooks for connection errors,
 * disconnection and timeouts.
 */
package com.lorrinor.bluguardcloud16.core;

public interface ProtocolCallback {
    void onLoginCompleted(boolean success, int errorCode);
    void onGetEventCompleted(boolean success, int errorCode, BluguardMessage bm);
    void onToggleStatusCompleted(boolean success, int errorCode);
    void onToggleHACompleted(boolean success, int errorCode);
    void onToggleAlarmCompleted(boolean success, int errorCode);
    void onConnectError(Exception e);
    void onConnectionDropError(Exception e);
    void onDisconnected();
    void onRequestTimedOut(TimeOutType kind);
    void onSosAlarmCompleted(boolean success, int errorCode);
    void onArmingAlarmCompleted(boolean success, int errorCode);
    void onStatusPollCompleted(AlarmStatus status);

    /**
     * Tells onRequestTimedOut which kind of request ran out of time.
     */
    public enum TimeOutType{SOS, Alarm, ToggleAlarm, HomeAutomation, ZoneStatus};
}
