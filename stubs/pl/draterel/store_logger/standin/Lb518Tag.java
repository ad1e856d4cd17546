/*
 * Stand-in for an LB-518 BLE temperature (or temperature + humidity) tag, for tests under
 * Robolectric. It plays the tag on Robolectric's Bluetooth shadows (BluetoothDevice, BluetoothGatt,
 * BluetoothLeScanner): it advertises service data under GattAttributes.DATA_SERVICE laid out as
 * BleServer.onAdvertisementData parses it, and answers the GATT session chain: password check (a
 * wrong password is refused with GATT_WRITE_NOT_PERMITTED), reads and writes of the
 * characteristics, and archive notifications (2 records per packet + a byte-sum checksum).
 * Callbacks are posted to the main looper, like a real stack delivers them later.
 *
 * It compiles against android.jar alone: the few Robolectric shadow calls go through reflection,
 * so the class can sit in the same source root as the other stand-ins. It only works under
 * Robolectric.
 */
package pl.draterel.store_logger.standin;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import pl.draterel.store_logger.manager.GattAttributes;

public class Lb518Tag {
    public static final int MODEL_TEMPERATURE = 0x3801;
    public static final int MODEL_HUMIDITY = 0x3901;
    public static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    // What the tag advertises
    public final String address;
    public final int deviceId;
    public int model = MODEL_HUMIDITY;
    public int firmware = 0x23;
    public int battery = 80;
    public float temperature = 21.5f;
    public float humidity = 45.0f;
    public int rssi = -60;
    public String bluetoothName = "LB518";

    // What the tag keeps
    public String password = "000000";
    public boolean refusePasswordChange;
    public int alarmLow = -20;
    public int alarmHigh = 40;
    public byte[] name = new byte[0];
    public int power = 2;
    public int saveInterval = 60;
    public int broadcastInterval = 10;
    public int route = 0;
    public byte[] time;
    /** Archive records, each 7 bytes (firmware 0x23) or 6 bytes (other firmware). */
    public List<byte[]> records = new ArrayList<>();

    // What happened
    public final List<String> writes = new ArrayList<>();
    /** Every GATT event, in order, for a test's failure message. */
    public final List<String> events = new ArrayList<>();
    public int connections;
    public boolean authenticated;

    public final BluetoothDevice device;
    public final BluetoothGattService service;
    public final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * @param deviceId the serial as printed (decimal digits); the tag sends its digits as hex
     *                 nibbles, so BleServer reads it back with parseInt(toHexString(x))
     */
    public Lb518Tag(BluetoothAdapter adapter, String address, int deviceId) {
        this.address = address;
        this.deviceId = deviceId;
        service = new BluetoothGattService(UUID.fromString(GattAttributes.DATA_SERVICE), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (String uuid : new String[]{GattAttributes.GATT_SENSOR_ID, GattAttributes.GATT_BROADCAST_INTERVAL,
                GattAttributes.GATT_PASSWORD, GattAttributes.GATT_POWER, GattAttributes.GATT_SAVE_INTERVAL,
                GattAttributes.GATT_SAVED_COUNT, GattAttributes.GATT_ALARM, GattAttributes.GATT_TIME,
                GattAttributes.GATT_ARCHIVED_DATA, GattAttributes.GATT_ROUTE, GattAttributes.GATT_NAME}) {
            BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(UUID.fromString(uuid),
                    BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE
                            | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                    BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
            // Robolectric answers a read only for a characteristic that holds a value.
            characteristic.setValue(new byte[0]);
            if (uuid.equals(GattAttributes.GATT_ARCHIVED_DATA)) {
                characteristic.addDescriptor(new BluetoothGattDescriptor(CCCD,
                        BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
            }
            service.addCharacteristic(characteristic);
        }
        device = adapter.getRemoteDevice(address);
        Object shadowDevice = shadowOf(device);
        call(shadowDevice, "setName", bluetoothName);
        call(shadowDevice, "setGattConnectionInterceptor", interceptor());
    }

    // ---------------------------------------------------------------- advertising

    /** Service data as BleServer.onAdvertisementData reads it (14 bytes). */
    public byte[] serviceData() {
        byte[] data = new byte[14];
        data[0] = 0x01;
        data[1] = (byte) (model >> 8);
        data[2] = (byte) model;
        data[3] = (byte) firmware;
        int id = (int) Long.parseLong(Integer.toString(deviceId), 16);
        data[4] = (byte) (id >> 24);
        data[5] = (byte) (id >> 16);
        data[6] = (byte) (id >> 8);
        data[7] = (byte) id;
        data[8] = (byte) battery;
        int t = Math.round(Math.abs(temperature) * 100);
        data[10] = (byte) (((t >> 8) & 0x3F) | (temperature < 0 ? 0x40 : 0));
        data[11] = (byte) t;
        int h = Math.round(humidity * 100);
        data[12] = (byte) ((h >> 8) & 0x3F);
        data[13] = (byte) h;
        return data;
    }

    /** A whole advertisement: one "service data, 128-bit UUID" structure (AD type 0x21). */
    public ScanResult scanResult() {
        byte[] payload = serviceData();
        UUID uuid = UUID.fromString(GattAttributes.DATA_SERVICE);
        byte[] record = new byte[2 + 16 + payload.length];
        record[0] = (byte) (1 + 16 + payload.length);
        record[1] = 0x21;
        long lsb = uuid.getLeastSignificantBits();
        long msb = uuid.getMostSignificantBits();
        for (int i = 0; i < 8; i++) {
            record[2 + i] = (byte) (lsb >> (8 * i));
            record[10 + i] = (byte) (msb >> (8 * i));
        }
        System.arraycopy(payload, 0, record, 18, payload.length);
        return new ScanResult(device, ScanRecord.parseFromBytes(record), rssi, SystemClock.elapsedRealtimeNanos());
    }

    /**
     * Hands one advertisement to every scan running on the adapter's LE scanner (the hardware
     * filter on the service data is taken as passed).
     */
    @SuppressWarnings("unchecked")
    public void advertise(BluetoothAdapter adapter) {
        Object shadowScanner = shadowOf(adapter.getBluetoothLeScanner());
        Set<ScanCallback> callbacks = (Set<ScanCallback>) call(shadowScanner, "getScanCallbacks");
        for (ScanCallback callback : new ArrayList<>(callbacks)) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, scanResult());
        }
    }

    // ---------------------------------------------------------------- GATT

    private Object interceptor() {
        try {
            Class<?> type = Class.forName("org.robolectric.shadows.ShadowBluetoothDevice$BluetoothGattConnectionInterceptor",
                    true, Lb518Tag.class.getClassLoader());
            return Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, new InvocationHandler() {
                @Override
                public Object invoke(Object proxy, Method method, Object[] args) {
                    if (method.getName().equals("onNewGattConnection")) {
                        onNewGattConnection((BluetoothGatt) args[0]);
                        return null;
                    }
                    if (method.getName().equals("equals")) {
                        return proxy == args[0];
                    }
                    if (method.getName().equals("hashCode")) {
                        return System.identityHashCode(proxy);
                    }
                    return "Lb518Tag interceptor";
                }
            });
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException("Lb518Tag works only under Robolectric", e);
        }
    }

    /** connectGatt: the tag takes the app's callback and answers in its place. */
    private void onNewGattConnection(final BluetoothGatt gatt) {
        final Object shadowGatt = shadowOf(gatt);
        BluetoothGattCallback app = (BluetoothGattCallback) call(shadowGatt, "getGattCallback");
        call(shadowGatt, "setGattCallback", new TagCallback(app));
        call(shadowGatt, "addDiscoverableService", service);
        call(shadowGatt, "allowCharacteristicNotification", characteristic(GattAttributes.GATT_ARCHIVED_DATA));
        connections++;
        authenticated = false;
        handler.post(new Runnable() {
            @Override
            public void run() {
                call(shadowGatt, "notifyConnection", address);
            }
        });
    }

    public BluetoothGattCharacteristic characteristic(String uuid) {
        return service.getCharacteristic(UUID.fromString(uuid));
    }

    /** The current value of a characteristic as the tag answers a read. */
    public byte[] readValue(String uuid) {
        switch (uuid) {
            case GattAttributes.GATT_BROADCAST_INTERVAL:
                return new byte[]{(byte) broadcastInterval, (byte) (broadcastInterval >> 8)};
            case GattAttributes.GATT_SAVE_INTERVAL:
                return new byte[]{(byte) saveInterval, (byte) (saveInterval >> 8)};
            case GattAttributes.GATT_POWER:
                return new byte[]{(byte) power};
            case GattAttributes.GATT_NAME:
                byte[] value = new byte[name.length + 1];
                value[0] = (byte) name.length;
                System.arraycopy(name, 0, value, 1, name.length);
                return value;
            case GattAttributes.GATT_ALARM:
                return new byte[]{(byte) alarmLow, (byte) alarmHigh};
            case GattAttributes.GATT_SAVED_COUNT:
                return new byte[]{(byte) records.size(), (byte) (records.size() >> 8)};
            case GattAttributes.GATT_ROUTE:
                return new byte[]{(byte) route};
            case GattAttributes.GATT_TIME:
                return time != null ? time : new byte[6];
            default:
                return new byte[0];
        }
    }

    public static byte[] passwordBytes(String password) {
        byte[] bytes = new byte[6];
        for (int i = 0; i < password.length() && i < 6; i++) {
            bytes[i] = (byte) (password.charAt(i) - '0');
        }
        return bytes;
    }

    /** A write as the tag takes it; returns the GATT status it answers with. */
    public int write(BluetoothGattCharacteristic characteristic) {
        String uuid = characteristic.getUuid().toString();
        byte[] value = characteristic.getValue() != null ? characteristic.getValue() : new byte[0];
        writes.add(uuid + " " + toHex(value));
        events.add("write " + uuid.substring(4, 8) + " " + toHex(value));
        if (uuid.equals(GattAttributes.GATT_PASSWORD)) {
            if (!authenticated) {
                if (Arrays.equals(Arrays.copyOf(value, 6), passwordBytes(password))) {
                    authenticated = true;
                    return BluetoothGatt.GATT_SUCCESS;
                }
                return BluetoothGatt.GATT_WRITE_NOT_PERMITTED;
            }
            // A second write in one session is a new password.
            if (refusePasswordChange) {
                // The tag keeps and echoes its own password.
                characteristic.setValue(passwordBytes(password));
            } else {
                StringBuilder text = new StringBuilder();
                for (int i = 0; i < 6; i++) {
                    text.append((char) ('0' + value[i]));
                }
                password = text.toString();
            }
            return BluetoothGatt.GATT_SUCCESS;
        }
        if (!authenticated) {
            return BluetoothGatt.GATT_WRITE_NOT_PERMITTED;
        }
        switch (uuid) {
            case GattAttributes.GATT_ALARM:
                alarmLow = value[0];
                alarmHigh = value[1];
                break;
            case GattAttributes.GATT_NAME:
                name = Arrays.copyOfRange(value, 1, 1 + (value[0] & 0xff));
                break;
            case GattAttributes.GATT_POWER:
                power = value[0];
                break;
            case GattAttributes.GATT_SAVE_INTERVAL:
                saveInterval = (value[0] & 0xff) | ((value[1] & 0xff) << 8);
                break;
            case GattAttributes.GATT_TIME:
                time = value.clone();
                break;
            case GattAttributes.GATT_ROUTE:
                route = 1;
                break;
            default:
                break;
        }
        return BluetoothGatt.GATT_SUCCESS;
    }

    /** The archive as notification packets: 2 records each, then the byte sum of the rest. */
    public List<byte[]> archivePackets() {
        List<byte[]> packets = new ArrayList<>();
        for (int i = 0; i < records.size(); i += 2) {
            int count = Math.min(2, records.size() - i);
            int size = records.get(i).length;
            byte[] packet = new byte[count * size + 1];
            byte sum = 0;
            for (int r = 0; r < count; r++) {
                System.arraycopy(records.get(i + r), 0, packet, r * size, size);
            }
            for (int j = 0; j < packet.length - 1; j++) {
                sum += packet[j];
            }
            packet[packet.length - 1] = sum;
            packets.add(packet);
        }
        return packets;
    }

    /** A 7-byte record (firmware 0x23, humidity model): unix time, humidity and temperature. */
    public static byte[] record7(long unixSeconds, float humidity, float temperature) {
        int h = Math.round(humidity * 10);
        int t = Math.round(temperature * 10);
        if (t < 0) {
            t += 2048;
        }
        int bits = (h << 14) | (t << 3);
        return new byte[]{(byte) (unixSeconds >> 24), (byte) (unixSeconds >> 16), (byte) (unixSeconds >> 8), (byte) unixSeconds,
                (byte) (bits >> 16), (byte) (bits >> 8), (byte) bits};
    }

    /** A 6-byte record (other firmware): packed date (month 1-12), then humidity and whole degrees. */
    public static byte[] record6Humidity(int month, int day, int hour, int minute, int second, int humidity, int temperature) {
        int date = (month << 28) | (day << 23) | (hour << 18) | (minute << 12) | (second << 6);
        return new byte[]{(byte) (date >> 24), (byte) (date >> 16), (byte) (date >> 8), (byte) date,
                (byte) (humidity & 0x7F), (byte) temperature};
    }

    /** A 6-byte record of a temperature-only tag: packed date and a 11-bit temperature in 0.1 °C. */
    public static byte[] record6Temperature(int month, int day, int hour, int minute, int second, float temperature) {
        int t = Math.round(temperature * 10);
        if (t < 0) {
            t += 2048;
        }
        int date = (month << 28) | (day << 23) | (hour << 18) | (minute << 12) | (second << 6);
        return new byte[]{(byte) (date >> 24), (byte) (date >> 16), (byte) (date >> 8), (byte) date,
                (byte) ((t << 4) >> 8), (byte) (t << 4)};
    }

    /**
     * The tag side of the connection. Robolectric's BluetoothGatt shadow calls it at once; the tag
     * answers and passes each event on to the app's callback later, on the main looper.
     */
    private class TagCallback extends BluetoothGattCallback {
        final BluetoothGattCallback app;

        TagCallback(BluetoothGattCallback app) {
            this.app = app;
        }

        @Override
        public void onConnectionStateChange(final BluetoothGatt gatt, final int status, final int newState) {
            events.add("state " + status + " " + newState);
            if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                authenticated = false;
            }
            handler.post(new Runnable() {
                @Override
                public void run() {
                    app.onConnectionStateChange(gatt, status, newState);
                }
            });
        }

        @Override
        public void onServicesDiscovered(final BluetoothGatt gatt, final int status) {
            events.add("services " + status);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    app.onServicesDiscovered(gatt, status);
                }
            });
        }

        @Override
        public void onCharacteristicRead(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, final int status) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    byte[] value = readValue(characteristic.getUuid().toString());
                    events.add("read " + characteristic.getUuid().toString().substring(4, 8) + " " + toHex(value));
                    // as the framework does: the value is set, then the callback of API 33 gets it
                    // (its default passes on to the older one)
                    characteristic.setValue(value);
                    app.onCharacteristicRead(gatt, characteristic, value, status);
                }
            });
        }

        @Override
        public void onCharacteristicWrite(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, int status) {
            final int answer = write(characteristic);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    app.onCharacteristicWrite(gatt, characteristic, answer);
                }
            });
        }

        @Override
        public void onDescriptorWrite(final BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            final BluetoothGattCharacteristic characteristic = descriptor.getCharacteristic();
            if (!authenticated || !Arrays.equals(descriptor.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
                return;
            }
            for (final byte[] packet : archivePackets()) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        characteristic.setValue(packet);
                        app.onCharacteristicChanged(gatt, characteristic, packet);
                    }
                });
            }
        }
    }

    // ---------------------------------------------------------------- Robolectric, by reflection

    public static Object shadowOf(Object instance) {
        try {
            Class<?> shadow = Class.forName("org.robolectric.shadow.api.Shadow", true, Lb518Tag.class.getClassLoader());
            return shadow.getMethod("extract", Object.class).invoke(null, instance);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Lb518Tag works only under Robolectric", e);
        }
    }

    public static Object call(Object target, String name, Object... args) {
        for (Class<?> type = target.getClass(); type != null; type = type.getSuperclass()) {
            for (Method method : type.getDeclaredMethods()) {
                if (method.getName().equals(name) && method.getParameterTypes().length == args.length) {
                    try {
                        method.setAccessible(true);
                        return method.invoke(target, args);
                    } catch (ReflectiveOperationException e) {
                        throw new IllegalStateException(name, e);
                    }
                }
            }
        }
        throw new IllegalStateException("no method " + name);
    }

    public static String toHex(byte[] bytes) {
        StringBuilder text = new StringBuilder();
        for (byte b : bytes) {
            text.append(String.format("%02X", b & 0xff));
        }
        return text.toString();
    }
}
