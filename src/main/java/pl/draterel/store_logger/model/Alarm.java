/*
 * A per-type alarm setting whose enabled state and notification channels (sound, SMS, email,
 * speech) persist in shared preferences. The constructor sets a localized name from the type and
 * then loads the stored flags. Calling save writes them back, so changes to the public fields last
 * only once save is called.
 */
package pl.draterel.store_logger.model;

import android.content.Context;
import android.content.SharedPreferences;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import pl.draterel.store_logger.R;

public class Alarm {

    @Retention(RetentionPolicy.SOURCE)
    public @interface AlarmType {
    }

    public static final int ALARM_TEMPERATURE = 0;
    public static final int ALARM_HUMIDITY = 1;
    public static final int ALARM_DOOR = 2;
    public static final int ALARM_BATTERY = 3;
    public static final int ALARM_SENSOR_STATUS = 4;
    public static final int ALARM_VALIDITY = 5;

    public String name;
    public int type;
    public boolean enabled;
    public boolean smsEnabled;
    public boolean emailEnabled;
    public boolean soundEnabled;
    public boolean ttsEnabled;
    private Context context;

    /**
     * A type outside 0 to 5 matches no case, which leaves name null while load still runs for that
     * type.
     */
    public Alarm(Context context, @AlarmType int type) {
        this.context = context;
        this.type = type;

        switch (type){
            case Alarm.ALARM_TEMPERATURE:
                name = context.getString(R.string.alarm_temperature);
                break;
            case ALARM_HUMIDITY:
                name = context.getString(R.string.alarm_humidity);
                break;
            case ALARM_DOOR:
                name = context.getString(R.string.alarm_doors);
                break;
            case ALARM_BATTERY:
                name = context.getString(R.string.alarm_low_battery);
                break;
            case ALARM_SENSOR_STATUS:
                name = context.getString(R.string.alarm_sensor);
                break;
            case ALARM_VALIDITY:
                name = context.getString(R.string.alarm_sensor_time);
                break;
        }
        load();
    }

    /**
     * Every alarm uses one preference file named "Alarm", keeping types apart by suffixing each
     * key with the type number; for example, ALARM_DOOR writes "enabled2".
     */
    public void save() {
        SharedPreferences preferences = context.getSharedPreferences(getClass().getSimpleName(), Context.MODE_MULTI_PROCESS);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("enabled" + type, enabled);
        // Each channel flag is stored ANDed with enabled, so saving a disabled alarm clears its
        // channels and a later load returns them as false.
        editor.putBoolean("soundEnabled" + type, enabled && soundEnabled);
        editor.putBoolean("smsEnabled" + type, enabled && smsEnabled);
        editor.putBoolean("emailEnabled" + type, enabled && emailEnabled);
        editor.putBoolean("ttsEnabled" + type, enabled && ttsEnabled);
        // Writes synchronously, so a load that follows sees the new values.
        editor.commit();
    }

    private void load() {
        SharedPreferences preferences = context.getSharedPreferences(getClass().getSimpleName(), Context.MODE_MULTI_PROCESS);
        // A key that was never saved reads as false, so a new alarm type starts fully disabled.
        enabled = preferences.getBoolean("enabled" + type, false);
        soundEnabled = preferences.getBoolean("soundEnabled" + type, false);
        smsEnabled = preferences.getBoolean("smsEnabled" + type, false);
        emailEnabled = preferences.getBoolean("emailEnabled" + type, false);
        ttsEnabled = preferences.getBoolean("ttsEnabled" + type, false);
    }
}
