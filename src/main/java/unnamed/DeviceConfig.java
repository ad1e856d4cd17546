package unnamed;

/**
 * One device row of the device table.
 */
public class DeviceConfig {
    public int id;
    public int deviceId;
    public int inputConfigs;
    public String name;
    public String address;
    public float alarmHumidityLow;
    public float alarmHumidityHigh;
    public boolean enabled;
    public String typeName;
    public String ipAddress;
    public int deviceType;
    public boolean removed;
    public int rssi;
    public float alarmTemperatureLow[];
    public float alarmTemperatureHigh[];
    public float alarmDoor[];

    /**
     * Fixed sizes: four low and four high temperature limits, two door values.
     */
    public DeviceConfig()
    {
        alarmTemperatureLow = new float[4];
        alarmTemperatureHigh = new float[4];
        alarmDoor = new float[2];
    }
}
