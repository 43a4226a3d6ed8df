/*
 * Decodes three payloads of at least 20 bytes into named vehicle values and notifies a listener.
 * update runs every rule of the shared OtcBle parser against the payload that the rule's source
 * number selects. It stores each result in m_tempData under the rule name, then copies a fixed
 * subset into m_variables under public names, mostly from Constants. The typed getters read only
 * m_variables. clear empties both maps and resets hasAnyData.
 */
package com.peldera.apible;

import androidx.annotation.Keep;

import com.peldera.apible.blecontrol.interfaces.OnUpdatedValues;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

@Keep
public class CarStatus {

    /**
     * m_variables holds the public names the getters read. m_tempData holds every rule result
     * keyed by rule name, and getRawData exposes it.
     */
    private HashMap<String, BleVariable> m_variables;
    private HashMap<String, BleVariable> m_tempData;

    public OnUpdatedValues onUpdate;

    /**
     * False until one update completes, and false again after clear.
     */
    public boolean hasAnyData = false;

    public CarStatus() {
        m_variables = new HashMap<>();
        m_tempData = new HashMap<>();
    }

    /**
     * Converts a degrees-and-minutes pair to decimal degrees: deg holds degrees times 100 plus
     * whole minutes, and dec holds minute fractions in ten-thousandths. For deg 4025 and dec 5000
     * the result is 40 + 25.5/60 = 40.425. For deg -4025, truncating division gives -40 and -25,
     * and the sign carries this to -40.425. A deg of 32767 returns 0.
     */
    private double getFloatValue(int deg, int dec) {
        double result = 0;
        if (deg != 32767) {
            int integerPart = deg / 100;
            int decimalPart = (deg % 100);
            double auxDecimalPart = Math.round(dec) / 10000.0;

            int signo = (deg < 0) ? -1 : 1;
            result = integerPart + signo * ((Math.abs(decimalPart) + auxDecimalPart) / 60.0);
        }
        return result;
    }

    private int invertBytes(int data) {
        // Swaps the two low bytes and sign-extends the result: 0x1234 becomes 0x3412, and 0x0080
        // becomes -32768.
        return Short.reverseBytes((short) data);
    }

    public void clear() {
        m_variables.clear();
        m_tempData.clear();
        hasAnyData = false;
    }


    public Integer getIntVar(String variableName) {
        // Returns null both when the name is absent and when update stored null under it.
        if (m_variables.get(variableName) != null) {
            return m_variables.get(variableName).getIntValue();
        }
        return null;
    }

    public byte[] getByteArrayVar(String variableName) {
        if (m_variables.get(variableName) != null) {
            return m_variables.get(variableName).getValue();
        }
        return null;
    }

    public Byte getByteVar(String variableName) {
        // A stored null also comes back as null, so this matches the null checks in the other
        // getters.
        if (m_variables.containsKey(variableName)) {
            return m_variables.get(variableName) != null ? m_variables.get(variableName).getByteValue() : null;
        }
        return null;
    }

    public Boolean getBitVar(String variableName) {
        if (m_variables.get(variableName) != null) {
            return m_variables.get(variableName).getBitValue();
        }
        return null;
    }

    public Float getFloatVar(String variableName) {
        if (m_variables.get(variableName) != null) {
            return m_variables.get(variableName).getFloatValue();
        }
        return null;
    }

    public boolean contains(String variableName) {
        // True even when the stored value is null, because update writes every mapped name whether
        // or not a rule produced it.
        return m_variables.containsKey(variableName);
    }

    public HashMap<String, BleVariable> getRawData() {
        // The live map is returned, so changes a caller makes show up in later reads.
        return m_tempData;
    }

    public void update(byte[] carStatusBytes, byte[] gpsStatusBytes, byte[] vinBytes) {
        // Any null array, or one shorter than 20 bytes, aborts the whole update: nothing changes
        // and onUpdate is not called.
        if (carStatusBytes == null || carStatusBytes.length < 20 || gpsStatusBytes == null || gpsStatusBytes.length < 20 || vinBytes == null || vinBytes.length < 20) {
            return;
        }

        Map.Entry<String, BleParser.ParseRule> entry;
        byte[] sourceArray;
        BleParser parser = OtcBle.getInstance().parser;
        Iterator<Map.Entry<String, BleParser.ParseRule>> iter = parser.getMap().entrySet().iterator();
        while (iter.hasNext()) {
            entry = iter.next();
            // Sources 9, 10 and 11 pick the car, GPS and VIN payloads. Any other source gets a
            // null array, which parser.get accepts only when the rule's byte range is empty.
            switch (entry.getValue().source) {
                case 9:
                    sourceArray = carStatusBytes;
                    break;
                case 10:
                    sourceArray = gpsStatusBytes;
                    break;
                case 11:
                    sourceArray = vinBytes;
                    break;
                default:
                    sourceArray = null;
                    break;
            }
            byte[] result = parser.get(entry.getKey(), sourceArray);
            // Entries in m_tempData persist across updates, and each rule overwrites its own key.
            m_tempData.put(entry.getKey(), new BleVariable(result));
        }

        // If no rule has the raw name, get returns null, and the public name is stored mapped to
        // null.
        m_variables.put(Constants.FUEL, this.m_tempData.get("FUEL_GAUGE"));
        m_variables.put(Constants.ODOMETER, this.m_tempData.get("Odometer"));
        m_variables.put(Constants.DONGLE, this.m_tempData.get("DONGLE"));
        m_variables.put(Constants.HEARTBEAT, this.m_tempData.get("Heartbeat"));
        m_variables.put(Constants.ODOMETER_SCALE, this.m_tempData.get("ODO_SCALE"));
        m_variables.put(Constants.LOW_BEAM, this.m_tempData.get("LOBEAM_ON"));
        m_variables.put(Constants.HIGH_BEAM, this.m_tempData.get("HIBEAM_ON"));
        m_variables.put(Constants.HAZARDS, this.m_tempData.get("HAZ_SW"));
        m_variables.put(Constants.DOORS, this.m_tempData.get("ALL_DOOR"));
        m_variables.put(Constants.KL15, this.m_tempData.get("IG1_SW_ON"));
        m_variables.put(Constants.ENGINE_FAULT, this.m_tempData.get("MIL_LMP_RQ"));
        m_variables.put(Constants.POSITION_LIGHTS, this.m_tempData.get("SLAMP_ACTV"));
        m_variables.put("Latitude", this.m_tempData.get("LatitudeBytes"));
        m_variables.put("Longitude", this.m_tempData.get("LongitudeBytes"));
        // The literal "LowFuel" equals Constants.LOW_FUEL, so both reach the same entry.
        m_variables.put("LowFuel", this.m_tempData.get("LOW_FUEL_LEVEL"));
        m_variables.put("TracklogStart", this.m_tempData.get("TRACKLOG_0"));
        m_variables.put("TracklogEnd", this.m_tempData.get("TRACKLOG_N"));

        m_variables.put("StatuslogStart", this.m_tempData.get("STATLOG_0"));
        m_variables.put("StatuslogEnd", this.m_tempData.get("STATLOG_N"));

        m_variables.put(Constants.ENGINE_ALARM, this.m_tempData.get("CHECK_ENGINE_NOTIF"));
        m_variables.put(Constants.EPS_ALARM, this.m_tempData.get("EPS_NOTIF"));
        m_variables.put(Constants.ASC_ALARM, this.m_tempData.get("ASC_NOTIF"));
        m_variables.put(Constants.BRAKE_SYSTEM_ALARM, this.m_tempData.get("BRAKE_SYSTEM_NOTIF"));
        m_variables.put(Constants.ABS_ALARM, this.m_tempData.get("ABS_NOTIF"));
        m_variables.put(Constants.IMMOBILIZER_ALARM, this.m_tempData.get("OSS_IMMO_NOTIF"));
        m_variables.put(Constants.KOS_ALARM, this.m_tempData.get("KOS_NOTIF"));
        m_variables.put(Constants.SRS_ALARM, this.m_tempData.get("SRS_NOTIF"));
        m_variables.put(Constants.AT_ALARM, this.m_tempData.get("AT_NOTIF"));
        m_variables.put(Constants.OIL_ALARM, this.m_tempData.get("OIL_NOTIF"));
        m_variables.put(Constants.CHARGER_ALARM, this.m_tempData.get("CHARGE_NOTIF"));
        m_variables.put("AnyDoorNotif", this.m_tempData.get("ANY_DOOR_NOTIF"));

        m_variables.put(Constants.BRAKE_FLUID_ALARM, this.m_tempData.get("BRAKE_FLUID_NOTIF"));
        m_variables.put("EngineOnoffNotif", this.m_tempData.get("ENGINE_ONOFF_NOTIF"));
        m_variables.put(Constants.ELECTRIC_ALARM, this.m_tempData.get("OSS_ELEC_NOTIF"));
        m_variables.put(Constants.STEERING_ALARM, this.m_tempData.get("OSS_STEE_NOTIF"));
        m_variables.put("LowFuelLevelNotif", this.m_tempData.get("LOW_FUEL_LEVEL_NOTIF"));

        m_variables.put("EpsEnable", this.m_tempData.get("EPS_ENABLE"));
        m_variables.put("AscEnable", this.m_tempData.get("ASC_ENABLE"));
        m_variables.put("BrakeSystemEnable", this.m_tempData.get("BRAKE_SYSTEM_ENABLE"));
        m_variables.put("AbsEnable", this.m_tempData.get("ABS_ENABLE"));
        m_variables.put("OssImmoEnable", this.m_tempData.get("OSS_IMMO_ENABLE"));
        m_variables.put("KosEnable", this.m_tempData.get("KOS_ENABLE"));
        m_variables.put("SrsEnable", this.m_tempData.get("SRS_ENABLE"));
        m_variables.put("TracklogEnable", this.m_tempData.get("TRACKLOG_ENABLE"));
        m_variables.put("LowFuelLevelEnable", this.m_tempData.get("LOW_FUEL_LEVEL_ENABLE"));
        m_variables.put("OssSteeEnable", this.m_tempData.get("OSS_STEE_ENABLE"));
        m_variables.put("OssElecEnable", this.m_tempData.get("OSS_ELEC_ENABLE"));
        m_variables.put("BrakeFluidEnable", this.m_tempData.get("BRAKE_FLUID_ENABLE"));
        m_variables.put("AtEnable", this.m_tempData.get("AT_ENABLE"));
        m_variables.put("OilEnable", this.m_tempData.get("OIL_ENABLE"));
        m_variables.put("ChargeEnable", this.m_tempData.get("CHARGE_ENABLE"));
        m_variables.put("EngineEnable", this.m_tempData.get("CHECK_ENGINE_ENABLE"));

        // onUpdate runs before hasAnyData is set, so on the first update the listener still sees
        // false.
        if (onUpdate != null) {
            onUpdate.update();
        }

        hasAnyData = true;
    }
}
