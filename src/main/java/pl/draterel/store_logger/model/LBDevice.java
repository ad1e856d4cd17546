/*
 * A mutable record of one logger device: identifiers, signal strength, network addresses and alarm
 * thresholds. The annotations have source retention and no members, so they are absent at runtime.
 */
package pl.draterel.store_logger.model;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class LBDevice {

    @Retention(RetentionPolicy.SOURCE)
    public @interface DeviceType {
    }

    @Retention(RetentionPolicy.SOURCE)
    public @interface ModuleType {
    }
    /**
     * The module and device-type constants reuse the same values; 0 means WIFI or TERMOMETER
     * depending on the field it is read from.
     */
    public static final int MODULE_WIFI = 0;
    public static final int MODULE_BLE = 1;
    public static final int TERMOMETER = 0;
    public static final int TERMOHIGROMETER = 1;
    public static final int TERMODOORMETER = 2;
    public static final int TERMOMETER_LB533 = 3;
    public int id;
    public int trackId;
    public String name;
    public int rssi;
    public int deviceId;
    /**
     * These arrays are allocated at their fixed sizes (4 and 2) when the object is created, so
     * indexes past those sizes throw.
     */
    public float[] alarmTemperatureLow = new float[4];
    public float[] alarmTemperatureHigh = new float[4];
    public float alarmHumidityLow;
    public float alarmHumidityHigh;
    public float[] alarmDoor = new float[2];
    public boolean deleted;
    public String macAddresss;
    public String ipAddress;
    public int inputConfigs;
    public boolean selected;
    public String typeName;
    public int deviceType;
}
