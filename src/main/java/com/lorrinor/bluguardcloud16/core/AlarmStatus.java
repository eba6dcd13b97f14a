/*
 * Snapshot of an alarm panel's state: two partitions of eight zones each, the two partition
 * states, a partitioned flag, seven diagnostic flags and sixteen light states. The no-argument
 * constructor builds every slot with value 0. The frame constructor fills the slots from fixed
 * byte offsets, and the copy constructor clones the values into fresh objects. The static
 * comparisons let callers tell which group of fields differs between two snapshots.
 */
package com.lorrinor.bluguardcloud16.core;

public class AlarmStatus {
    public PartitionStatus partition1Status;
    public PartitionStatus partition2Status;
    public ZoneStatus[] partition1ZoneStatus;
    public ZoneStatus[] partition2ZoneStatus;
    public boolean isPartitioned;
    public SystemDiagnostic systemDiagnostic;
    public HAStatus lightsStatus[];

    public AlarmStatus(){
        partition1Status = new PartitionStatus();
        partition2Status = new PartitionStatus();
        partition1ZoneStatus = new ZoneStatus[8];
        partition2ZoneStatus = new ZoneStatus[8];
        for(int i = 0; i < partition1ZoneStatus.length; i++) {
            partition1ZoneStatus[i] = new ZoneStatus();
            partition2ZoneStatus[i] = new ZoneStatus();
        }
        isPartitioned = false;
        systemDiagnostic = new SystemDiagnostic();
        lightsStatus = new HAStatus[16];
        for(int i = 0; i < lightsStatus.length; i++)
            lightsStatus[i] = new HAStatus();
    }

    /**
     * Copies only the int values into the objects made by this(), so the new snapshot shares no
     * status objects with copy; copy must have at least 16 light entries.
     */
    public AlarmStatus(AlarmStatus copy){
        this();

        partition1Status.status = copy.partition1Status.status;
        partition2Status.status = copy.partition2Status.status;

        for(int i = 0; i < partition1ZoneStatus.length; i++) {
            partition1ZoneStatus[i].status = copy.partition1ZoneStatus[i].status;
            partition2ZoneStatus[i].status = copy.partition2ZoneStatus[i].status;
        }

        isPartitioned = copy.isPartitioned;

        systemDiagnostic.acStatus.status = copy.systemDiagnostic.acStatus.status;
        systemDiagnostic.battery.status = copy.systemDiagnostic.battery.status;
        systemDiagnostic.cmsReporting.status = copy.systemDiagnostic.cmsReporting.status;
        systemDiagnostic.siren.status = copy.systemDiagnostic.siren.status;
        systemDiagnostic.telLineConnection.status = copy.systemDiagnostic.telLineConnection.status;
        systemDiagnostic.timer.status = copy.systemDiagnostic.timer.status;
        systemDiagnostic.userReporting.status = copy.systemDiagnostic.userReporting.status;

        for(int i = 0; i < lightsStatus.length; i++)
            lightsStatus[i].status = copy.lightsStatus[i].status;
    }

    public AlarmStatus(byte[] messageParam, String commType){
        this();
        // Only frame types >A, !A and #A with at least 31 bytes are parsed, because byte 30 is the
        // last one read; anything else leaves every value at its default. commType must not be
        // null.
        if ((commType.equals(">A") || commType.equals("!A")
                || commType.equals("#A")) && messageParam != null && messageParam.length > 30) {
            // zone status nibbles: partition 1 at bytes 8-15, partition 2 at bytes 17-24
            for (int i = 1; i < 9; i++) {
                // Only the low nibble is kept, so zone values range from 0 to 15.
                partition1ZoneStatus[i-1].status = (messageParam[i + 7] & 0x0F);
                partition2ZoneStatus[i-1].status = (messageParam[i + 16] & 0x0F);
            }

            // Bytes 0x55 and 0x66 are tested as whole values (0x66 gives true, 0x55 gives false);
            // any other byte uses bit 0, so 0x03 gives true and 0x02 gives false.
            isPartitioned = (messageParam[16] == 0x55 || messageParam[16] == 0x66) ? messageParam[16] == 0x66 : (messageParam[16] & 0x01) == 0x01;

            //PARTITION 1 STATE
            partition1Status.status = messageParam[25] - 0x30;

            //PARTITION 2 STATE
            partition2Status.status = messageParam[26] - 0x30;

            //SYSTEM DIAGNOSTIC
            //bit 0 AC Status
            systemDiagnostic.acStatus.status = messageParam[27] & 0x01;
            //bit 1 timer status
            systemDiagnostic.timer.status = (messageParam[27] >> 0x01) & 0x01;
            //bit 2 siren status
            systemDiagnostic.siren.status = (messageParam[27] >> 0x02) & 0x01;
            //bit 3 battery status
            systemDiagnostic.battery.status = (messageParam[27] >> 0x03) & 0x01;
            //bit 4 CMS reporting status
            systemDiagnostic.cmsReporting.status = (messageParam[27] >> 0x04) & 0x01;
            //bit 5 User reporting status
            systemDiagnostic.userReporting.status = (messageParam[27] >> 0x05) & 0x01;
            //bit 6 Telephone line connection status
            systemDiagnostic.telLineConnection.status = (messageParam[27] >> 0x06) & 0x01;

            //HOME AUTOMATION LIGHTS STATUS
            byte lightsByte1 = messageParam[29];
            byte lightsByte2 = messageParam[30];

            // Bit i of byte 29 sets light i and bit i of byte 30 sets light i+8; for example, byte
            // 29 = 0x05 turns on lights 0 and 2. The sign extension from >> never reaches the low
            // eight bits, so negative bytes still read correctly.
            for (int i = 0; i < 8; i++) {
                lightsStatus[i].status = (lightsByte1 >> i) & 0x01;
                lightsStatus[i + 8].status = (lightsByte2 >> i) & 0x01;
            }
        }
    }

    public AlarmStatus(BluguardMessage bm, String type) {
        // Parses the whole frame held in bm.parameter; the frame type comes from type, not from
        // bm.command.
        this(bm.parameter, type);
    }

    /**
     * Compares only the sixteen light states.
     */
    public static boolean isHAEqual(AlarmStatus firstAs, AlarmStatus secondAs){
        for(int i = 0; i < 16; i++)
            if(firstAs.lightsStatus[i].status != secondAs.lightsStatus[i].status)
                return false;
        return true;
    }

    /**
     * Indexes 0-7 check the partition 1 zones and 8-15 the partition 2 zones; partition states,
     * diagnostics and isPartitioned are not compared.
     */
    public static boolean isStatusEqual(AlarmStatus firstAs, AlarmStatus secondAs){
        for(int i = 0; i < 16; i++){
            if(i < 8){
                if(firstAs.partition1ZoneStatus[i].status != secondAs.partition1ZoneStatus[i].status)
                    return false;
            }
            else{
                if(firstAs.partition2ZoneStatus[i - 8].status != secondAs.partition2ZoneStatus[i - 8].status)
                    return false;
            }
        }
        return true;
    }

    /**
     * True when both partition states match; zones and lights are ignored.
     */
    public static boolean isPartitionStatusEqual(AlarmStatus firstAs, AlarmStatus secondAs){
        if(firstAs.partition1Status.status != secondAs.partition1Status.status ||
                firstAs.partition2Status.status != secondAs.partition2Status.status)
            return false;
        return true;
    }
}
