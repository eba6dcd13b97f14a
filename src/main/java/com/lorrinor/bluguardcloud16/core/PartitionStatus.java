/*
 * Holds one partition state; toString names 0 to 3 as Disarmed, Armed, Emergency and Alarms, and
 * returns an empty string for other values, including negatives.
 */
package com.lorrinor.bluguardcloud16.core;

public class PartitionStatus {
    public final String STATUSES[] = {"Disarmed", "Armed", "Emergency", "Alarms"};
    public int status;

    public PartitionStatus(){
        status = 0;
    }

    public PartitionStatus(int status){
        this.status = status;
    }

    public String toString(){
        switch(status){
            case 0:
            case 1:
            case 2:
            case 3:
                return STATUSES[status];
        }
        return "";
    }
}
