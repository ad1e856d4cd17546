/*
 * One logged data series of a device: its table, its input kind and its alarm limits. getInputName
 * turns an input code into a localized label.
 */
package unnamed;

import android.content.Context;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import pl.draterel.store_logger.R;

public class DataSeries {
    /**
     * Source-only marker with no members; nothing reads it at run time.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface InputType {
    }

    /**
     * Input codes; they are not consecutive, so only these three values name an input.
     */
    public static final int TEMPERATURE = 1;
    public static final int HUMIDITY = 3;
    public static final int DOOR = 10;
    public DeviceConfig device;
    public int id;
    public String name;
    public int configId;
    public String tableName;
    public int input;
    public float[] alarmTemperatureLow = new float[4];
    public float[] alarmTemperatureHigh = new float[4];
    public float alarmHumidityLow;
    public float alarmHumidityHigh;
    public float[] alarmDoor = new float[2];
    public int deviceId;
    public int deviceType;
    public String deviceTypeName;
    public int inputType;

    /**
     * Returns "" for any unknown code: 10 gives the door label, and 2 gives an empty string.
     */
    public static String getInputName(Context context, int input){
        switch (input){
            case DataSeries.TEMPERATURE:
                return context.getString(R.string.input_temp);
            case DataSeries.HUMIDITY:
                return context.getString(R.string.input_humidity);
            case DataSeries.DOOR:
                return context.getString(R.string.input_door);
        }
        return "";
    }
}
