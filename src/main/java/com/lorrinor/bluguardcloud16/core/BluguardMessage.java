/*
 * Wraps one raw panel frame: the two-character id comes from bytes 1-2 and the command from bytes
 * 3-4, while parameter keeps the whole frame, which AlarmStatus parses by byte offset.
 */
package com.lorrinor.bluguardcloud16.core;

import java.util.Arrays;

public class BluguardMessage {
    public String id;
    public String command;
    public byte[] parameter;

    public BluguardMessage(){
    }

    public BluguardMessage(Byte[] tempParam){
        // Unboxes each element, so a null element throws; the frame must hold at least five bytes.
        byte[] newParam = new byte[tempParam.length];
        for(int i = 0; i < tempParam.length; i++)
            newParam[i] = tempParam[i];
        id = (char)newParam[1] + "" + (char)newParam[2];
        command = (char)newParam[3] + "" + (char)newParam[4];
        parameter = newParam;
    }

    /**
     * Keeps the caller's array, not a copy.
     */
    public BluguardMessage(byte[] params){
        id = (char)params[1] + "" + (char)params[2];
        command = (char)params[3] + "" + (char)params[4];
        parameter = params;
    }

    public String toString(){
        String str = "";
        for(int i = 0; i < parameter.length; i++)
            str += parameter[i] + " ";
        return str.trim();
    }

    /**
     * Equality and hashCode depend only on the frame bytes, which also determine id and command.
     */
    @Override
    public boolean equals(Object obj) {
        if(!(obj instanceof BluguardMessage))
            return false;

        BluguardMessage g = (BluguardMessage)obj;
        if(g.parameter.length != this.parameter.length)
            return false;
        for(int i = 0; i < this.parameter.length; i++)
            if(g.parameter[i] != this.parameter[i])
                return false;
        return true;
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(parameter);
    }
}
