package com.lorrinor.bluguardcloud16.models;

/**
 * One panel account as DatabaseHelper stores it. accId is the row's _id; the other values are
 * kept as text.
 */
public class AccountSpec {
    public int accId;
    public String name;
    public String deviceId;
    public String localIp;
    public String port;
    public String pw;
    public String timeout;

    public int getAccId() {
        return accId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getLocalIp() {
        return localIp;
    }

    public void setLocalIp(String localIp) {
        this.localIp = localIp;
    }

    public String getPort() {
        return port;
    }

    public void setPort(String port) {
        this.port = port;
    }

    public String getPw() {
        return pw;
    }

    public void setPw(String pw) {
        this.pw = pw;
    }

    public String getTimeout() {
        return timeout;
    }

    public void setTimeout(String timeout) {
        this.timeout = timeout;
    }

    /**
     * An account with a device id; addAccount matches such accounts by that id.
     */
    public boolean isCloud() {
        return deviceId != null && !deviceId.isEmpty();
    }
}
