/*
 * Holds one zone state; toString names 0 to 3 as Close, Open, Alarm and Bypassed, and returns an
 * empty string for anything else, such as parsed nibbles 4 to 15.
 */
package com.lorrinor.bluguardcloud16.core;

public class ZoneStatus {
    public final String STATUSES[] = {"Close", "Open", "Alarm", "Bypassed"};
    public int status;


    public ZoneStatus(){
        status = 0;
    }

    public ZoneStatus(int status){
        this.status = status;
    }

    public String toString(){
        switch (status){
            case 0:
            case 1:
            case 2:
            case 3:
                return STATUSES[status];
        }
        return "";
    }
}
