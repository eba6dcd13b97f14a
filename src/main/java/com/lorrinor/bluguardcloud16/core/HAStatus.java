/*
 * Holds one home-automation light state; toString maps 0 to Off, 1 to On, and throws for any other
 * value.
 */
package com.lorrinor.bluguardcloud16.core;

public class HAStatus {
    public final String STATUSES[] = {"Off","On"};

    public int status;

    public HAStatus(){
        status = 0;
    }

    public HAStatus(int status){
        this.status = status;
    }

    public String toString(){
        return STATUSES[status];
    }
}
