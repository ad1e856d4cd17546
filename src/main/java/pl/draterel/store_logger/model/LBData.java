/*
 * Decodes binary logger frames into LBData records and carries those records between Android
 * components through Parcel or Java serialization. fromBytes checks the first byte and passes most
 * frames to parseFrame. parseFrame checks the declared length and checksum, then walks the
 * length-prefixed title, name and raw blocks. It hands the remaining payload to parseDataV1 or
 * parseDataV3 for status frames, or to parseDataV2 for archive frames. The static modeByDevice map
 * links calls: parseDataV1 stores each device's mode there, and parseDataV2 reads it back to scale
 * the second channel. Payload words are little-endian; the device id is big-endian.
 */
package pl.draterel.store_logger.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.SparseIntArray;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;

import unnamed.AppLog;
import unnamed.UdpServer;

/**
 * A mutable record whose public fields the static decoders fill in place; each decoder writes only
 * the fields its layout carries, so the rest keep the defaults below.
 */
public class LBData implements Parcelable, Serializable {
    /**
     * Process-wide map from deviceId to the mode last decoded by parseDataV1; SparseIntArray.get
     * returns 0 for an id never stored, so archive frames from an unseen device are scaled as mode
     * 0.
     */
    public static SparseIntArray modeByDevice = new SparseIntArray();

    public boolean archiveEnded = false;
    public int length;
    public String title;
    public int deviceId;
    public String name = "";

    /**
     * Indexed by sensor 0-3; parseDataV1 fills only index 0 and parseDataV3 fills all four, each
     * as a signed 16-bit value divided by 10.
     */
    public float[] temperatures = new float[4];
    public float level;
    public int interval;
    public int period;
    public int baseTime;
    public int wakeupMs;
    public long receivedAt;
    public int saveInterval;
    public int rssi;
    public int protocolVersion;
    public int inputConfigs;
    public long lastUpdate;
    public byte[] raw;
    public boolean dirty;
    public int mode;
    public int moduleType = 0;
    /**
     * Epoch-style seconds for each archive record, indexed by record number in step with
     * profileA..F; with 128 slots, a larger record index throws out of bounds, which makes
     * parseFrame return null when it happens in parseDataV2 and truncates recordCount in
     * parseDataV3.
     */
    public int[] timestamps = new int[128];

    public boolean[] sensorFlags = new boolean[4];
    public boolean[] doorFlags = new boolean[2];
    public float[] minValues = new float[4];
    public float[] maxValues = new float[4];
    public int[] counters = new int[2];
    public int[] limits = new int[2];

    public boolean[] lowAlerts = new boolean[4];
    public boolean[] highAlerts = new boolean[4];

    public boolean levelLowAlert;
    public boolean levelHighAlert;
    public float levelLow;
    public float levelHigh;
    public boolean[] doorAlerts = new boolean[2];
    public boolean[] statusFlagsA = new boolean[2];
    public boolean[] statusFlagsB = new boolean[2];
    public boolean[] errorFlags = new boolean[6];

    /**
     * Archive samples per record: the decoders put channels 0-3 here through profileD after
     * dividing by 10, while channels 4 and 5 go to profileE and profileF unscaled, except that
     * parseDataV1 and version 0 of parseDataV2 divide profileE by 10 in mode 1.
     */
    public float[] profileA = new float[128];
    public float[] profileB = new float[128];
    public float[] profileC = new float[128];
    public float[] profileD = new float[128];
    public float[] profileE = new float[128];
    public float[] profileF = new float[128];

    public boolean timeWakeUp;
    public boolean batteryAlarm;
    public int batteryLevel;
    public int currentPage;
    public int spanEnd;
    public int archivePage;
    public int lastPage;
    public int peakA;
    public int peakB;
    public int peakC;
    public int tempCelsiusA;
    public int tempCelsiusB;
    public float ratio;

    public boolean isArchiveData = false;
    public int recordCount;

    public boolean hasHistory = false;
    public boolean sending = false;
    public boolean sent = false;
    public boolean visible = true;
    public int lastIndex = -1;
    public boolean locked = false;
    public String macAddress;
    public boolean hasNote;
    public String ipAddress;
    public boolean extended = false;

    public LBData() {
    }

    /**
     * Dispatches on the first byte: 0xC1 is logged as cp1250 text and yields null, 0x41 is parsed
     * as an archive frame only when the second byte is 0x89 (null otherwise), and any other value,
     * 0x81 included, is parsed as a status frame. An empty array throws here, before parseFrame's
     * catch can apply.
     */
    public static LBData fromBytes(final byte[] bytes) {
        int commandId = bytes[0] & 0xFF;

        if (commandId == 0xC1) {
            try {
                AppLog.log("Command ERROR --> "+new String(bytes, "cp1250"));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            return null;
        } else if (commandId == 0x41) {
            int payloadType = bytes[1] & 0xFF;
            return payloadType == 0x89 ? parseFrame(bytes, true) : null;
        } else if (commandId == 0x81) {
            return parseFrame(bytes, false);
        } else {
            return parseFrame(bytes, false);
        }
    }

    /**
     * Combines four bytes from pos, most significant first; for example bytes 00 00 01 02 give
     * 258, and a leading byte of 0x80 or more gives a negative int.
     */
    public static int readBigEndianInt(final byte[] bytes, final int pos) {
        int value = 0;
        value += (bytes[pos] & 255) << 24;
        value += (bytes[pos + 1] & 255) << 16;
        value += (bytes[pos + 2] & 255) << 8;
        value += (bytes[pos + 3] & 255) << 0;
        return value;
    }

    /**
     * Tile label: the logger's name, or its serial number while it has no name yet.
     */
    public static String formatName(final String name, final int serialNumber) {
        // Null and empty names both fall back to the serial number.
        if (name == null || name.length() == 0) {
            return String.valueOf(serialNumber);
        }
        return name;
    }

    /**
     * Mode 0 keeps the string; any other mode cuts it at the last underscore, so "ab_cd_1" becomes
     * "ab_cd" and a string without one is returned as is. s must be non-null when mode is not 0.
     */
    public static String stripSuffix(final int mode, final String s) {
        if (mode == 0) {
            return s;
        }

        if (s.contains("_")) {
            return s.substring(0, s.lastIndexOf("_"));
        }

        return s;
    }

    /**
     * Decodes an archive frame: two page words, then an 8-byte header (channel mask, interval in
     * minutes, 3-byte start minute, record count, 16-bit checksum), then the sample block that the
     * header checksum covers. version 1 uses one 2-byte slot per enabled channel; version 0 uses
     * one or two fixed channels. Any failed check leaves recordCount at 0.
     */
    public static void parseDataV2(final byte[] bytes, int starTime, final LBData data, final int version) {
        // The caller passes the start of the header block; stepping back 2 reaches the two page
        // words read below.
        starTime -= 2;
        // Requires the page words and the whole 8-byte header to lie before the frame's final
        // checksum byte.
        if (starTime < 0 || starTime + 4 + 8 > bytes.length - 1) {
            data.recordCount = 0;
            return;
        }
        int checksumLo = bytes[starTime] & 255;
        int checksumHi = bytes[starTime + 1] & 255;
        // Little-endian word; bytes 0x05, 0x01 give 5 + 256 = 261.
        int page = checksumLo + (checksumHi << 8);
        checksumLo = bytes[starTime + 2] & 255;
        checksumHi = bytes[starTime + 3] & 255;
        int lastPage = checksumLo + (checksumHi << 8);
        data.archivePage = page;
        data.lastPage = lastPage;

        // Drops the frame's last byte so the header and samples exclude the frame checksum.
        byte[] validData = Arrays.copyOfRange(bytes, starTime + 4, bytes.length - 1);
        int sensorMask = 255 & validData[0];
        int intervalMinutes = 255 & validData[1];

        // Version 0 needs the mask's top bit set to carry samples, while version 1 accepts any
        // non-zero mask.
        boolean isStatusFrame = version == 0 ? (sensorMask >> 7 & 1) == 1 : sensorMask != 0;
        // The start minute is a 3-byte little-endian count, turned into seconds and shifted by a
        // fixed offset; bytes 2..4 of 0x10, 0x00, 0x00 give 16 * 60 = 960 seconds past that
        // offset.
        int left_time = (((255 & validData[4]) << 16) + ((255 & validData[3]) << 8) + (255 & validData[2])) * 60 + 1325376000;
        int records = 255 & validData[5];
        int receivedChecksum = (255 & validData[6]) + ((255 & validData[7]) << 8);
        boolean singleChannelForV3 = (sensorMask & 1) == 0;
        int record = 0;
        int channel = 0;
        ArrayList channels = new ArrayList();

        data.mode = modeByDevice.get(data.deviceId);
        data.isArchiveData = true;
        data.recordCount = records;
        // Version 0 sizing: 2 bytes per record when mask bit 0 is clear, 4 (two channels) when
        // set; version 1 recomputes this below from its channel count.
        int valueOffset = (singleChannelForV3 ? 2 : 4) * records;
        int channelCount = 0;

        int length;
        if (version == 1) {
            int sensorIndex;
            for (sensorIndex = 0; sensorIndex < 6; ++sensorIndex) {
                // Each of mask bits 0-5 enables one channel: bits 0-3 are sensors, bits 4-5 door
                // inputs, and the enabled indexes are kept in order to route the interleaved
                // samples.
                length = sensorMask >> sensorIndex & 1;
                channelCount += length;
                if (length == 1) {
                    channels.add(sensorIndex);
                }

                if (sensorIndex < 4) {
                    data.sensorFlags[sensorIndex] = length == 1;
                }

                if (sensorIndex > 3) {
                    data.doorFlags[sensorIndex - 4] = length == 1;
                }
            }

            data.interval = intervalMinutes;
            // Mask 0b010011 enables channels 0, 1 and 4, so 5 records take 5 * 3 * 2 = 30 bytes.
            valueOffset = records * channelCount * 2;
        } else {
            data.interval = intervalMinutes;
        }

        length = valueOffset + 8;
        // Arrays.copyOfRange zero-pads past the end of validData, so a short frame yields zero
        // samples instead of throwing.
        byte[] rawData = Arrays.copyOfRange(validData, 0, length);

        int checksum = 0;
        int newChecksum;

        // Plain byte sum over header and samples, skipping the two checksum bytes themselves at
        // offsets 6 and 7.
        for (newChecksum = 0; newChecksum < rawData.length; ++newChecksum) {
            if (newChecksum != 6 && newChecksum != 7) {
                checksum += rawData[newChecksum] & 255;
            }
        }

        // A frame that is not a status frame, or that fails the sum, keeps its page numbers but
        // reports no records.
        if (!isStatusFrame) {
            data.recordCount = 0;
        } else if (checksum != receivedChecksum) {
            data.recordCount = 0;
        } else {
            int receivedIndex;
            if (version == 0) {
                for (receivedIndex = 0; receivedIndex < valueOffset; receivedIndex += 2) {
                    length = 8 + receivedIndex;
                    // Low byte unsigned plus signed high byte gives a signed 16-bit value; bytes
                    // 0x38, 0xFF give 56 - 256 = -200, stored as -20.0.
                    float t1 = (float) ((rawData[length] & 255) + (rawData[length + 1] << 8)) * 1.0F / 10.0F;
                    int currentTime = data.interval * record * 60 + left_time;

                    data.profileA[record] = t1;
                    if (!singleChannelForV3) {
                        // In two-channel mode the second word of the record is consumed here, so
                        // the loop advances 4 bytes per record.
                        int t2 = readUnsignedShort(rawData, 8+(receivedIndex += 2), false);
                        data.profileE[record] = (float) t2 / (float) (data.mode == 1 ? 10 : 1);
                    }

                    data.timestamps[record++] = currentTime;
                }
            } else {
                record = 0;
                for (receivedIndex = 0; receivedIndex < valueOffset; receivedIndex += 2) {
                    // Samples are interleaved channel by channel within each record, so the
                    // channel list gives the destination of each 2-byte word.
                    int valueIndex = (Integer) channels.get(channel);
                    int currentTime = data.interval * record * 60 + left_time;
                    data.timestamps[record] = currentTime;
                    int i = 8 + receivedIndex;
                    int value = (rawData[i] & 255) + (rawData[i + 1] << 8);
                    switch (valueIndex) {
                        case 0:
                            data.profileA[record] = (float) value * 1.0F / 10.0F;
                            break;
                        case 1:
                            data.profileB[record] = (float) value * 1.0F / 10.0F;
                            break;
                        case 2:
                            data.profileC[record] = (float) value * 1.0F / 10.0F;
                            break;
                        case 3:
                            data.profileD[record] = (float) value * 1.0F / 10.0F;
                            break;
                        case 4:
                            data.profileE[record] = value;
                            break;
                        case 5:
                            data.profileF[record] = value;
                            break;
                    }

                    // After the last enabled channel the next record starts; its timestamp is
                    // interval minutes later than the previous one.
                    if (++channel >= channelCount) {
                        ++record;
                        channel = 0;
                    }
                }
            }
        }
    }

    /**
     * Decodes a single-sensor status frame starting at dataPos and stores the resulting mode in
     * modeByDevice. It appends up to 20 archive records, each stamped interval minutes earlier
     * than the one before. endPos bounds the archive reads; the fixed fields up to dataPos + 48
     * are read without a length check.
     */
    public static void parseDataV1(final byte[] bytes, int endPos, final int dataPos, final LBData data) {
        int statusFlags = readUnsignedShort(bytes, dataPos, false);
        int alarmFlags = readUnsignedShort(bytes, dataPos + 2, false);

        // This layout always carries sensor 0.
        data.sensorFlags[0] = true;

        if ((statusFlags & 1) == 1) {
            data.mode = 0;
        }

        if ((statusFlags & 1) == 1) {
            data.mode = 1;
        }

        // Bit 15 takes precedence over bit 0: mode 2 also marks door input 0 as present.
        if ((statusFlags & 32768) == 32768) {
            data.mode = 2;
            data.doorFlags[0] = true;
        }

        // Stored so later archive frames from this device, decoded by parseDataV2, scale their
        // second channel the same way.
        modeByDevice.put(data.deviceId, data.mode);

        int fullFlag = (statusFlags & 4) >> 2;
        int flagB = (statusFlags & 8) >> 3;
        int flagC = (statusFlags & 16) >> 4;
        int flagD = (statusFlags & 32) >> 5;
        fullFlag &= flagB;
        fullFlag &= flagC;
        fullFlag &= flagD;
        // timeWakeUp is false only when status bits 2 to 5 are all set.
        data.timeWakeUp = (fullFlag == 0);

        int kindBit0 = (statusFlags & 0x800) >> 11;    // bit 11
        int kindBit1 = (statusFlags & 0x400) >> 10;    // bit 10
        int kindBit2 = (statusFlags & 0x1000) >> 12;   // bit 12

        // Three status bits weighted 2, 4 and 1 give a level from 0 to 7; bits 10 and 12 set give
        // 4 + 1 = 5, and any level up to 3 raises batteryAlarm.
        data.batteryLevel = kindBit0 * 2 + kindBit1 * 4 + kindBit2;

        data.batteryAlarm = false;
        if (data.batteryLevel <= 3) {
            data.batteryAlarm = true;
        }

        int sensorIndex = 0;

        int flag1 = (alarmFlags & 32) >> 5;
        data.lowAlerts[sensorIndex] = (flag1 == 1);

        int flag2 = (alarmFlags & 64) >> 6;
        data.highAlerts[sensorIndex] = (flag2 == 1);

        if (data.mode == 1) {
            flag1 = (alarmFlags & 128) >> 7;
            data.levelLowAlert = (flag1 == 1);

            flag2 = (alarmFlags & 256) >> 8;
            data.levelHighAlert = (flag2 == 1);
        }

        int tempPos = dataPos + 6;
        // Signed little-endian temperature in tenths.
        int temperature = (bytes[tempPos] & 255) + (bytes[tempPos + 1] << 8);
        data.temperatures[sensorIndex] = (float) temperature * 1.0F / 10.0F;

        int level;

        if (data.mode == 1) {
            level = readUnsignedShort(bytes, dataPos + 8, false);
            data.level = (float) level * 1.0F / 10.0F;
        }

        if (data.mode == 2) {
            level = (alarmFlags & 256) >> 8;
            data.doorAlerts[sensorIndex] = (level == 1);
            level = (alarmFlags & '\u8000') >> 15;
            data.statusFlagsB[sensorIndex] = (level == 1);
            alarmFlags = readUnsignedShort(bytes, dataPos + 8, false);
            data.counters[sensorIndex] = alarmFlags;
        }

        int value = readUnsignedShort(bytes, dataPos + 12, false);
        // The word is in seconds and is stored in milliseconds.
        data.wakeupMs = value * 1000;

        int offset = dataPos + 18;
        value = readUnsignedShort(bytes, offset, false);
        // One word packs interval in its low byte and period in its high byte; 0x0A05 gives
        // interval 5 and period 10.
        data.interval = value & 255;
        data.period = value >> 8 & 255;

        offset = dataPos + 20;
        int lowByte = 255 & bytes[offset];
        int maxValue = bytes[offset + 1];
        // Minimum and maximum limits are signed tenths, decoded like the temperature.
        float minV = (float) (lowByte + (maxValue << 8)) / 10.0F;

        offset = dataPos + 22;
        lowByte = 255 & bytes[offset];
        maxValue = bytes[offset + 1];
        float maxV = (float) (lowByte + (maxValue << 8)) / 10.0F;

        data.minValues[sensorIndex] = minV;
        data.maxValues[sensorIndex] = maxV;

        int startIndex;

        if (data.mode == 1) {
            startIndex = dataPos + 24;
            lowByte = bytes[startIndex] & 0xFF;
            temperature = bytes[startIndex + 1];
            float t1 = (lowByte + (temperature << 8)) / 10.0F;

            startIndex = dataPos + 26;
            lowByte = bytes[startIndex] & 0xFF;
            temperature = bytes[startIndex + 1];
            float t2 = (lowByte + (temperature << 8)) / 10.0F;

            data.levelLow = t1;
            data.levelHigh = t2;
        }

        if (data.mode == 2) {
            startIndex = dataPos + 26;
            lowByte = bytes[startIndex] & 0xFF;
            temperature = bytes[startIndex + 1];
            int limit = lowByte + (temperature << 8);
            data.limits[sensorIndex] = limit;
        }

        // Alerts already set by the device stay set; otherwise they are raised when the current
        // reading is outside the limits.
        if (!data.lowAlerts[sensorIndex] && data.temperatures[0] < minV) {
            data.lowAlerts[sensorIndex] = true;
        }

        if (!data.highAlerts[sensorIndex] && data.temperatures[0] > maxV) {
            data.highAlerts[sensorIndex] = true;
        }

        startIndex = dataPos + 32;
        int left_time = readUnsignedShort(bytes, startIndex, false);
        int pos = dataPos + 34;
        int timeHigh = readUnsignedShort(bytes, pos, false);
        // Two words form a 32-bit seconds count plus the fixed offset; unlike the archive start
        // below, it is not multiplied by 60.
        left_time += 1325376000 + (timeHigh << 16);

        int currentPage = readUnsignedShort(bytes, dataPos + 36, false);
        int spanEnd = readUnsignedShort(bytes, dataPos + 38, false);

        data.baseTime = left_time;
        data.currentPage = currentPage;
        data.spanEnd = spanEnd;

        int peakAValue = readUnsignedShort(bytes, dataPos + 40, false);
        int peakBValue = readUnsignedShort(bytes, dataPos + 42, false);
        int peakCValue = readUnsignedShort(bytes, dataPos + 44, false);
        pos = dataPos + 46;
        int tempA = bytes[pos];
        int tempB = bytes[pos + 1];

        data.peakA = 10 * peakAValue;
        data.peakB = 10 * peakBValue;
        data.peakC = 10 * peakCValue;
        // Maps a signed byte linearly onto 0-100 with integer division: 0 gives 50, 120 gives 100,
        // -120 gives 0.
        data.tempCelsiusA = (tempA + 120) * 100 / 240;
        data.tempCelsiusB = (tempB + 120) * 100 / 240;

        // A frame that ends before the archive header keeps its live values and reports no
        // records.
        if (dataPos + 48 + 2 >= endPos) {
            AppLog.log( "No archive data");
            return;
        } else {
            int archiveLow = readUnsignedShort(bytes, dataPos + 48, false);
            int archiveHigh = readUnsignedShort(bytes, dataPos + 48 + 2, false);
            // The high byte of the second word is the record count, capped at 20; its low byte is
            // bits 16-23 of the start minute.
            data.recordCount = archiveHigh >> 8;
            if (data.recordCount > 20) {
                data.recordCount = 20;
            }

            // With low word 0x0010 and high word 0x0301: count 3, minute 16 + (1 << 16) = 65552,
            // time offset + 65552 * 60.
            int archiveTime = archiveLow + ((archiveHigh & 255) << 16);
            archiveTime = 1325376000 + archiveTime * 60;
            int valueIndex = 0;

            for (int record = 0; record < data.recordCount; ++record) {
                // Stops at the first sample that would run past endPos and reports only the
                // complete records before it.
                if (dataPos + 52 + 2 * valueIndex + 1 >= endPos) {
                    data.recordCount = record;
                    return;
                }

                int lowValue = bytes[dataPos + 52 + 2 * valueIndex] & 255;
                int highValue = bytes[dataPos + 52 + 2 * valueIndex + 1];
                float t1 = (float) (lowValue + (highValue << 8)) * 1.0F / 10.0F;
                data.profileA[record] = t1;
                // Modes 1 and 2 store a second word per record, so valueIndex advances twice for
                // those records.
                if (data.mode == 2 || data.mode == 1) {
                    ++valueIndex;
                    int t2 = readUnsignedShort(bytes, dataPos + 52 + 2 * valueIndex, false);
                    data.profileE[record] = (float) t2 / (float) (data.mode == 1 ? 10 : 1);
                }

                // Records run backwards in time from the archive start.
                data.timestamps[record] = archiveTime - data.interval * record * 60;
                ++valueIndex;
            }

        }
    }

    /**
     * Decodes a four-sensor, two-door status frame starting at dataPos. It returns false, leaving
     * only the status, error, wake-up and battery fields set, when the marker words at dataPos + 6
     * and + 8 do not match. Otherwise it fills readings, limits, channel flags and interleaved
     * archive records, with timestamps running backwards from the archive start.
     */
    public static boolean parseDataV3(final byte[] bytes, int dataPos, final LBData data) {
        int statusFlags;
        int alarmStatus;
        int alarmFlags;

        statusFlags = readUnsignedShort(bytes, dataPos, false);
        alarmFlags = readUnsignedShort(bytes,dataPos + 2, false);
        alarmStatus = readUnsignedShort(bytes, dataPos + 4, false);

        data.errorFlags[0] = (alarmFlags >> 5 & 1) == 1;
        data.errorFlags[1] = (alarmFlags >> 6 & 1) == 1;
        data.errorFlags[2] = (alarmFlags >> 7 & 1) == 1;
        data.errorFlags[3] = (alarmFlags >> 8 & 1) == 1;
        data.errorFlags[4] = (alarmFlags >> 9 & 1) == 1;
        data.errorFlags[5] = (alarmFlags >> 10 & 1) == 1;
        data.statusFlagsB[0] = (statusFlags >> 14 & 1) == 1;
        data.statusFlagsB[1] = (statusFlags >> 15 & 1) == 1;

        int flagA = statusFlags >> 2 & 1;
        int flagB = statusFlags >> 3 & 1;
        int flagC = statusFlags >> 4 & 1;
        int flagD = statusFlags >> 5 & 1;
        flagA &= flagB;
        flagA &= flagC;
        flagA &= flagD;
        data.timeWakeUp = (flagA == 0);

        int kindA = statusFlags >> 11 & 1;
        int kindB = statusFlags >> 10 & 1;
        int kindC = statusFlags >> 12 & 1;
        data.batteryLevel = kindA * 2 + kindB * 4 + kindC;
        data.extended = (statusFlags >> 9 & 1) == 1;

        int alarmGroupA = readUnsignedShort(bytes, dataPos + 6, false);
        int alarmGroupB = readUnsignedShort(bytes, dataPos + 8, false);
        // The two marker words must equal these fixed values for the rest of the layout to apply.
        boolean isAlarmFrame = alarmGroupA == 4369 && alarmGroupB == 204;
        if (!isAlarmFrame) {
            return false;
        }

        data.mode = 2;

        // Alarm bits come in pairs per sensor: bit 2i is low and bit 2i+1 is high for sensor i,
        // and bits 9 and 11 are the two door alerts.
        alarmStatus = readUnsignedShort(bytes,dataPos + 10, false);
        alarmFlags = readUnsignedShort(bytes, dataPos + 12, false);

        data.lowAlerts[0] = (alarmStatus & 1) == 1;
        data.highAlerts[0] = (alarmStatus >> 1 & 1) == 1;
        data.lowAlerts[1] = (alarmStatus >> 2 & 1) == 1;
        data.highAlerts[1] = (alarmStatus >> 3 & 1) == 1;
        data.lowAlerts[2] = (alarmStatus >> 4 & 1) == 1;
        data.highAlerts[2] = (alarmStatus >> 5 & 1) == 1;
        data.lowAlerts[3] = (alarmStatus >> 6 & 1) == 1;
        data.highAlerts[3] = (alarmStatus >> 7 & 1) == 1;
        data.doorAlerts[0] = (alarmStatus >> 9 & 1) == 1;
        data.doorAlerts[1] = (alarmStatus >> 11 & 1) == 1;

        int dataBase = dataPos + 14;
        int temperatureA = (255 & bytes[dataBase]) + (bytes[dataBase + 1] << 8);
        data.temperatures[0] = (float) temperatureA * 1.0F / 10.0F;

        dataBase = dataPos + 16;
        temperatureA = (255 & bytes[dataBase]) + (bytes[dataBase + 1] << 8);
        data.temperatures[1] = (float) temperatureA * 1.0F / 10.0F;

        dataBase = dataPos + 18;
        temperatureA = (255 & bytes[dataBase]) + (bytes[dataBase + 1] << 8);
        data.temperatures[2] = (float) temperatureA * 1.0F / 10.0F;

        dataBase = dataPos + 20;
        temperatureA = (255 & bytes[dataBase]) + (bytes[dataBase + 1] << 8);
        data.temperatures[3] = (float) temperatureA * 1.0F / 10.0F;

        dataBase = dataPos + 22;
        temperatureA = (bytes[dataBase] & 255) + (bytes[dataBase + 1] << 8);
        data.counters[0] = temperatureA;

        dataBase = dataPos + 24;
        temperatureA = (bytes[dataBase] & 255) + (bytes[dataBase + 1] << 8);
        data.counters[1] = temperatureA;

        // Out-of-range readings, at or below -100.0 or at or above 250.0, set the error flag of
        // that sensor as well as the flag from the alarm word.
        for (temperatureA = 0; temperatureA < 4; ++temperatureA) {
            if (data.temperatures[temperatureA] <= -100.0F || data.temperatures[temperatureA] >= 250.0F) {
                data.errorFlags[temperatureA] = true;
            }
        }

        // Hundredths; a word of 250 gives 2.5.
        int valueA = readUnsignedShort(bytes, dataPos + 30, false);
        data.ratio = (float) valueA * 1.0F / 100.0F;
        valueA = readUnsignedShort(bytes, dataPos + 32, false);
        data.wakeupMs = valueA * 1000;
        // Stamps the decode time from the device clock, not from the frame.
        data.receivedAt = System.currentTimeMillis();

        valueA = readUnsignedShort(bytes, dataPos + 38, false);
        data.interval = valueA & 255;

        valueA = readUnsignedShort(bytes, dataPos + 38, false);

        data.period = valueA >> 8 & 255;

        for (int sensorIndex = 0; sensorIndex < 4; ++sensorIndex) {
            dataBase = dataPos + 40 + sensorIndex * 4;
            int minBits = 255 & bytes[dataBase];
            int minHigh = bytes[dataBase + 1];
            float minTemperature = (float) (minBits + (minHigh << 8)) / 10.0F;

            dataBase = dataPos + 40 + sensorIndex * 4 + 2;
            int maxBits = 255 & bytes[dataBase];
            int maxHigh = bytes[dataBase + 1];
            float maxTemperature = (float) (maxBits + (maxHigh << 8)) / 10.0F;

            data.minValues[sensorIndex] = minTemperature;
            data.maxValues[sensorIndex] = maxTemperature;
        }

        for (temperatureA = 0; temperatureA < 2; ++temperatureA) {
            dataBase = dataPos + 58 + 4 * temperatureA;
            alarmGroupA = 255 & bytes[dataBase];
            alarmGroupB = bytes[dataBase + 1];
            int finalT = alarmGroupA + (alarmGroupB << 8);
            data.limits[temperatureA] = finalT;
        }

        dataBase = dataPos + 76 + 1;
        byte flags = bytes[dataBase];
        // flags is a signed byte, so 0x13 gives 0xD3 = 211, while a flags byte of 0x80 or more
        // sign-extends to a negative value.
        data.inputConfigs = (0xC0 | flags);
        ArrayList sensorMask = new ArrayList();
        int channelCount = 0;

        // Bits 0-5 enable channels as in parseDataV2; their indexes route the interleaved samples
        // below.
        for (int shift = 0; shift < 6; ++shift) {
            int bit = flags >> shift & 1;
            channelCount += bit;
            if (bit == 1) {
                sensorMask.add(shift);
            }
        }

        for (int bit = 0; bit < 4; ++bit) {
            data.sensorFlags[bit] = (flags >> bit & 1) == 1;
        }

        for (int bit = 0; bit < 2; ++bit) {
            data.doorFlags[bit] = (flags >> bit + 4 & 1) == 1;
        }

        // Same 32-bit seconds construction as in parseDataV1, shifted by the fixed offset.
        int baseTimeOffset = readUnsignedShort(bytes,dataPos + 78, false);
        baseTimeOffset += 1325376000 + (readUnsignedShort(bytes,dataPos + 80, false) << 16);
        int currentPage = readUnsignedShort(bytes, dataPos + 82, false);
        int spanEnd = readUnsignedShort(bytes, dataPos + 84, false);
        int peakAValue = readUnsignedShort(bytes, dataPos + 86, false);
        int peakBValue = readUnsignedShort(bytes, dataPos + 88, false);
        int peakCValue = readUnsignedShort(bytes, dataPos + 90, false);
        dataBase = dataPos + 92;
        byte tA = bytes[dataBase];
        byte tB = bytes[dataBase + 1];

        data.baseTime = baseTimeOffset;
        data.currentPage = currentPage;
        data.spanEnd = spanEnd;
        data.peakA = 10 * peakAValue;
        data.peakB = 10 * peakBValue;
        data.peakC = 10 * peakCValue;
        data.tempCelsiusA = (tA + 120) * 100 / 240;
        data.tempCelsiusB = (tB + 120) * 100 / 240;

        int svm = 0;
        try {
            alarmGroupA = readUnsignedShort(bytes,dataPos + 94, false);
            alarmGroupB = readUnsignedShort(bytes,dataPos + 96, false);
            // High byte of the second word is the record count, unlike parseDataV1 not capped; the
            // low byte extends the start minute.
            int count = alarmGroupB >> 8;
            data.recordCount = count;
            baseTimeOffset = alarmGroupA + ((alarmGroupB & 255) << 16);
            baseTimeOffset = 1325376000 + baseTimeOffset * 60;
            int recIdx = 0;

            // Reads count * channelCount words starting at dataPos + 98, moving to the next,
            // earlier record after each full set of channels.
            for (int i = 0; i < count * 2 * channelCount; i += 2) {
                int valueType = (Integer) sensorMask.get(recIdx);
                int sampleTime = baseTimeOffset - data.interval * svm * 60;
                data.timestamps[svm] = sampleTime;
                int valueBase = dataPos + 98 + i;
                int value = (bytes[valueBase] & 255) + (bytes[valueBase + 1] << 8);
                switch(valueType) {
                    case 0:
                        data.profileA[svm] = (float)value * 1.0F / 10.0F;
                        break;
                    case 1:
                        data.profileB[svm] = (float)value * 1.0F / 10.0F;
                        break;
                    case 2:
                        data.profileC[svm] = (float)value * 1.0F / 10.0F;
                        break;
                    case 3:
                        data.profileD[svm] = (float)value * 1.0F / 10.0F;
                        break;
                    case 4:
                        data.profileE[svm] = value;
                        break;
                    case 5:
                        data.profileF[svm] = value;
                }

                if (++recIdx >= channelCount) {
                    ++svm;
                    recIdx = 0;
                }
            }
        } catch (Exception e) {
            // Any read past the frame or past the 128-slot arrays ends decoding; only records
            // completed before it are reported.
            data.recordCount = svm;
        }

        return true;
    }

    /**
     * Validates a frame and parses its common blocks, then dispatches the payload: skip selects
     * parseDataV2 (version 1 when the title contains "533"), otherwise "533" selects parseDataV3
     * and anything else parseDataV1. Frames too short for their declared fields, or with a zero
     * title length, make this return null.
     */
    public static LBData parseFrame(final byte[] bytes, final boolean skip) {
        try {
            // Bytes 2-3 hold the declared frame length, big-endian; a length beyond the array
            // makes arraycopy throw, and the catch below returns null.
            int length = ((bytes[2] & 255) << 8) + (bytes[3] & 255);
            byte[] frame = new byte[length];
            System.arraycopy(bytes, 0, frame, 0, length);
            byte reportedChecksum = frame[frame.length - 1];
            // The frame's last byte must match UdpServer.checksum computed over the copied frame.
            final byte calculatedChecksum = UdpServer.checksum(frame);
            if (reportedChecksum != calculatedChecksum) {
                AppLog.log("WRONG SUM " + reportedChecksum + " == " + calculatedChecksum);
                return null;
            }
            LBData lbData = new LBData();
            lbData.length = length;
            int titleLength = frame[5] & 255;
            // The title length byte counts one byte beyond the text: a length of 5 copies bytes 7
            // to 10, and a length of 0 makes copyOfRange throw IllegalArgumentException.
            byte[] titleBytes = Arrays.copyOfRange(frame, 7, titleLength - 1 + 7);
            try {
                lbData.title = new String(titleBytes, "cp1250");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            int pos = titleLength + 5 + 2;
            // Skips the next block: its length byte at pos plus one more byte before the data.
            pos += 2 + (frame[pos] & 255);
            // The device id is the one big-endian field in the frame.
            lbData.deviceId = readUnsignedShort(frame,pos + 2, true);
            // a 0x0F marker means a length-prefixed name follows
            boolean hasName = (frame[pos + 9] & 255) == 15;
            int extra = 0;
            int fieldLength;
            byte[] nameBytes;

            if (hasName) {
                // The name has the same layout as the title: length byte, one more byte, then
                // length - 1 bytes of cp1250 text.
                fieldLength = frame[pos + 2 + 8] & 255;
                nameBytes = Arrays.copyOfRange(frame, pos + 2 + 2 + 8, fieldLength - 1 + (pos + 2 + 2 + 8));

                try {
                    lbData.name = new String(nameBytes,"cp1250");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                extra += 2 + fieldLength;
            }

            // The raw block's length byte sits at the same place as the name's would, shifted by
            // the name block when present.
            fieldLength = frame[pos + 2 + 8 + extra] & 255;
            lbData.raw = new byte[fieldLength];

            for(int k = 0; k < fieldLength; ++k) {
                lbData.raw[k] = frame[pos + 2 + 8 + 1 + extra + k];
            }

            // the optional block's length byte lies 10 bytes after the raw block's length byte
            extra += 18;
            fieldLength = frame[pos + 2 + extra] & 255;
            // A zero length means no block, so only the two header bytes after it are skipped.
            if (fieldLength > 0) {
                extra += 2 + fieldLength;
            }
            extra += 2;
            boolean is533 = lbData.title.contains("533");
            boolean noError = !lbData.errorFlags[0];
            if (noError) {
                if (skip) {
                    parseDataV2(frame, pos + 2 + extra, lbData, is533 ? 1 : 0);
                } else if (is533) {
                    parseDataV3(frame, pos + 2 + extra, lbData);
                } else {
                    parseDataV1(frame, frame.length, pos + 2 + extra, lbData);
                }
            }

            return lbData;
        } catch (IndexOutOfBoundsException | IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * Reads two bytes as 0-65535 in the given byte order; bytes 0x34, 0x12 give 0x1234 = 4660
     * little-endian and 0x3412 = 13330 big-endian.
     */
    public static int readUnsignedShort(final byte[] bytes, final int pos, boolean bigEndian) {
        if (bigEndian) {
            int high = (bytes[pos] & 255) << 8;
            int low = bytes[pos + 1] & 255;
            return high + low;
        } else {
            int low = bytes[pos] & 255;
            int high = (bytes[pos + 1] & 255) << 8;
            return low + high;
        }
    }

    public static final Creator<LBData> CREATOR = new Creator<LBData>() {
        public LBData createFromParcel(Parcel in) {
            return new LBData(in);
        }

        public LBData[] newArray(int size) {
            return new LBData[size];
        }
    };

    /**
     * Reads fields in exactly the order writeToParcel writes them; a change to one method's order
     * must be mirrored in the other or every following field is misread.
     */
    public LBData(Parcel in) {
        this.archiveEnded = (in.readByte() != 0);
        this.length = in.readInt();
        this.title = in.readString();
        this.deviceId = in.readInt();
        this.name = in.readString();
        this.mode = in.readInt();
        this.moduleType = in.readInt();
        this.interval = in.readInt();
        this.period = in.readInt();
        this.baseTime = in.readInt();
        this.level = in.readFloat();
        this.sensorFlags = in.createBooleanArray();
        this.doorFlags = in.createBooleanArray();
        this.temperatures = in.createFloatArray();
        this.lastUpdate = in.readLong();
        this.counters = in.createIntArray();
        this.ratio = in.readFloat();
        this.batteryLevel = in.readInt();
        this.minValues = in.createFloatArray();
        this.maxValues = in.createFloatArray();
        this.limits = in.createIntArray();
        this.lowAlerts = in.createBooleanArray();
        this.highAlerts = in.createBooleanArray();
        this.doorAlerts = in.createBooleanArray();
        this.statusFlagsA = in.createBooleanArray();
        this.statusFlagsB = in.createBooleanArray();
        this.errorFlags = in.createBooleanArray();
        this.levelLowAlert = (in.readByte() != 0);
        this.levelHighAlert = (in.readByte() != 0);
        this.levelLow = in.readFloat();
        this.levelHigh = in.readFloat();
        this.profileA = in.createFloatArray();
        this.profileB = in.createFloatArray();
        this.profileC = in.createFloatArray();
        this.profileD = in.createFloatArray();
        this.profileE = in.createFloatArray();
        this.profileF = in.createFloatArray();
        this.timeWakeUp = (in.readByte() != 0);
        this.batteryAlarm = (in.readByte() != 0);
        this.wakeupMs = in.readInt();
        this.receivedAt = in.readLong();
        this.raw = in.createByteArray();
        this.currentPage = in.readInt();
        this.spanEnd = in.readInt();
        this.archivePage = in.readInt();
        this.lastPage = in.readInt();
        this.peakA = in.readInt();
        this.peakB = in.readInt();
        this.peakC = in.readInt();
        this.tempCelsiusA = in.readInt();
        this.tempCelsiusB = in.readInt();
        this.isArchiveData = (in.readByte() != 0);
        this.recordCount = in.readInt();
        this.timestamps = in.createIntArray();
        this.hasHistory = (in.readByte() != 0);
        this.sending = (in.readByte() != 0);
        this.sent = (in.readByte() != 0);
        this.visible = (in.readByte() != 0);
        this.dirty = (in.readByte() != 0);
        this.lastIndex = in.readInt();
        this.locked = (in.readByte() != 0);
        this.macAddress = in.readString();
        this.hasNote = (in.readByte() != 0);
        this.saveInterval = in.readInt();
        this.rssi = in.readInt();
        this.ipAddress = in.readString();
        this.protocolVersion = in.readInt();
        this.inputConfigs = in.readInt();
        this.extended = (in.readByte() != 0);
    }

    /**
     * The write order here defines the parcel layout that the Parcel constructor reads back.
     */
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByte((byte) (archiveEnded ? 1 : 0));
        dest.writeInt(length);
        dest.writeString(title);
        dest.writeInt(deviceId);
        dest.writeString(name);
        dest.writeInt(mode);
        dest.writeInt(moduleType);
        dest.writeInt(interval);
        dest.writeInt(period);
        dest.writeInt(baseTime);
        dest.writeFloat(level);
        dest.writeBooleanArray(this.sensorFlags);
        dest.writeBooleanArray(this.doorFlags);
        dest.writeFloatArray(this.temperatures);
        dest.writeLong(lastUpdate);
        dest.writeIntArray(counters);
        dest.writeFloat(ratio);
        dest.writeInt(batteryLevel);
        dest.writeFloatArray(this.minValues);
        dest.writeFloatArray(this.maxValues);
        dest.writeIntArray(this.limits);
        dest.writeBooleanArray(this.lowAlerts);
        dest.writeBooleanArray(this.highAlerts);
        dest.writeBooleanArray(this.doorAlerts);
        dest.writeBooleanArray(this.statusFlagsA);
        dest.writeBooleanArray(this.statusFlagsB);
        dest.writeBooleanArray(this.errorFlags);
        dest.writeByte((byte) (this.levelLowAlert ? 1 : 0));
        dest.writeByte((byte) (this.levelHighAlert ? 1 : 0));
        dest.writeFloat(levelLow);
        dest.writeFloat(levelHigh);
        dest.writeFloatArray(this.profileA);
        dest.writeFloatArray(this.profileB);
        dest.writeFloatArray(this.profileC);
        dest.writeFloatArray(this.profileD);
        dest.writeFloatArray(this.profileE);
        dest.writeFloatArray(this.profileF);
        dest.writeByte((byte) (this.timeWakeUp ? 1 : 0));
        dest.writeByte((byte) (this.batteryAlarm ? 1 : 0));
        dest.writeInt(this.wakeupMs);
        dest.writeLong(this.receivedAt);
        dest.writeByteArray(this.raw);
        dest.writeInt(this.currentPage);
        dest.writeInt(this.spanEnd);
        dest.writeInt(this.archivePage);
        dest.writeInt(this.lastPage);
        dest.writeInt(this.peakA);
        dest.writeInt(this.peakB);
        dest.writeInt(this.peakC);
        dest.writeInt(this.tempCelsiusA);
        dest.writeInt(this.tempCelsiusB);
        dest.writeByte((byte) (this.isArchiveData ? 1 : 0));
        dest.writeInt(this.recordCount);
        dest.writeIntArray(this.timestamps);
        dest.writeByte((byte) (this.hasHistory ? 1 : 0));
        dest.writeByte((byte) (this.sending ? 1 : 0));
        dest.writeByte((byte) (this.sent ? 1 : 0));
        dest.writeByte((byte) (this.visible ? 1 : 0));
        dest.writeByte((byte) (this.dirty ? 1 : 0));
        dest.writeInt(this.lastIndex);
        dest.writeByte((byte) (this.locked ? 1 : 0));
        dest.writeString(this.macAddress);
        dest.writeByte((byte) (this.hasNote ? 1 : 0));
        dest.writeInt(this.saveInterval);
        dest.writeInt(this.rssi);
        dest.writeString(this.ipAddress);
        dest.writeInt(this.protocolVersion);
        dest.writeInt(this.inputConfigs);
        dest.writeByte((byte) (this.extended ? 1 : 0));
    }

    /**
     * 0 declares that the parcel carries no special objects such as file descriptors.
     */
    public int describeContents() {
        return 0;
    }
}
