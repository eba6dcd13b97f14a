/*
 * Holds one diagnostic flag; toString maps 0 to Fail and 1 to OK, and throws for any other value.
 */
package com.lorrinor.bluguardcloud16.core;

public class SystemStatus {
    public final String[] STATUSES = {"Fail", "OK"};
    public int status;

    public SystemStatus(){
        status = 0;
    }

    public SystemStatus(int status){
        this.status = status;
    }


    public String toString(){
        return STATUSES[status];
    }
}
