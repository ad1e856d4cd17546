package pl.draterel.store_logger.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A configuration requested for one logger or sensor, sent to the service with the "new-config"
 * command (extra "config"). id is the device id, sensorId the BLE address. Limits are in degrees
 * and percent; step and samp are the logger's intervals in minutes, wakeup its Wi-Fi wake-up time
 * in minutes, power the BLE save interval.
 */
public class AlarmConfig implements Parcelable {
    public int id;
    public String sensorId;
    public String name;
    /**
     * Default sizes only; sendConfig replaces both arrays with clones of the reading's arrays, so
     * their length follows the reading.
     */
    public float[] lowLimits = new float[4];
    public float[] highLimits = new float[4];
    public float levelLow;
    public float levelHigh;
    public int[] alarmDoorTime = new int[2];
    public int step;
    public int samp;
    public int inputConfigs;
    public int wakeup;
    public int power;

    public AlarmConfig() {
    }

    /**
     * Reads in exactly the order writeToParcel writes; a null array written by writeToParcel comes
     * back as null.
     */
    protected AlarmConfig(Parcel in) {
        id = in.readInt();
        sensorId = in.readString();
        name = in.readString();
        lowLimits = in.createFloatArray();
        highLimits = in.createFloatArray();
        levelLow = in.readFloat();
        levelHigh = in.readFloat();
        alarmDoorTime = in.createIntArray();
        step = in.readInt();
        samp = in.readInt();
        inputConfigs = in.readInt();
        wakeup = in.readInt();
        power = in.readInt();
    }

    /**
     * Android finds the Parcelable factory by the field name CREATOR, so this field must keep that
     * name.
     */
    public static final Creator<AlarmConfig> CREATOR = new Creator<AlarmConfig>() {
        @Override
        public AlarmConfig createFromParcel(Parcel in) {
            return new AlarmConfig(in);
        }

        @Override
        public AlarmConfig[] newArray(int size) {
            return new AlarmConfig[size];
        }
    };

    @Override
    public int describeContents() {
        // Holds no file descriptors, so no content flags are reported.
        return 0;
    }

    /**
     * The field order must match the Parcel constructor.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(sensorId);
        dest.writeString(name);
        dest.writeFloatArray(lowLimits);
        dest.writeFloatArray(highLimits);
        dest.writeFloat(levelLow);
        dest.writeFloat(levelHigh);
        dest.writeIntArray(alarmDoorTime);
        dest.writeInt(step);
        dest.writeInt(samp);
        dest.writeInt(inputConfigs);
        dest.writeInt(wakeup);
        dest.writeInt(power);
    }
}
