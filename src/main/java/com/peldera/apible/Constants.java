/*
 * Public names under which CarStatus.update stores decoded values in m_variables, and which
 * callers pass to getIntVar, getBitVar and the other typed getters.
 */
package com.peldera.apible;

import androidx.annotation.Keep;

@Keep
public class Constants {
    public static final String FUEL = "Fuel";
    /**
     * ODOMETER and HEARTBEAT have the same text as the raw rule names "Odometer" and "Heartbeat",
     * but they key the public map, not the raw map.
     */
    public static final String ODOMETER = "Odometer";
    public static final String DONGLE = "Dongle";
    public static final String HEARTBEAT = "Heartbeat";

    public static final String ODOMETER_SCALE = "OdoScale";
    public static final String LOW_BEAM = "LowBeam";
    public static final String HIGH_BEAM = "HighBeam";
    public static final String HAZARDS = "Hazards";
    public static final String DOORS = "Doors";
    public static final String KL15 = "KL15";
    public static final String ENGINE_FAULT = "EngineFault";
    public static final String POSITION_LIGHTS = "PositionLights";
    public static final String LOW_FUEL = "LowFuel";

    /**
     * Each alarm name is filled from a raw name ending in NOTIF. The matching ENABLE entries are
     * stored under literal names that have no constant here.
     */
    public static final String ENGINE_ALARM = "EngineNotif";
    public static final String EPS_ALARM = "EpsNotif";
    public static final String ASC_ALARM = "AscNotif";
    public static final String BRAKE_SYSTEM_ALARM = "BrakeSystemNotif";
    public static final String ABS_ALARM = "AbsNotif";
    public static final String IMMOBILIZER_ALARM = "OssImmoNotif";
    public static final String KOS_ALARM = "KosNotif";
    public static final String SRS_ALARM = "SrsNotif";
    public static final String AT_ALARM = "AtNotif";
    public static final String OIL_ALARM = "OilNotif";
    public static final String CHARGER_ALARM = "ChargeNotif";

    public static final String BRAKE_FLUID_ALARM = "BrakeFluidNotif";
    public static final String ELECTRIC_ALARM = "OssElecNotif";
    public static final String STEERING_ALARM = "OssSteeNotif";
}
