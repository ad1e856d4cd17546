/*
 * Carries records, a count, online, busy and paused flags and a timestamp, and can travel in a
 * parcel. writeToParcel and the Parcel constructor must keep the same order. track is not written,
 * so a Status rebuilt from a parcel has a null track.
 */
package pl.draterel.store_logger.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class Status implements Parcelable
{
    public ArrayList<LBData> records;
    public int count;
    public boolean online;
    public LBTrack track;
    public boolean busy;
    public boolean paused;
    public long timestamp;

    public Status() {}

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeInt(count);
        // Booleans travel as single bytes and are read back as true for any non-zero value.
        dest.writeByte((byte)(online ? 1 : 0));
        dest.writeByte((byte)(busy ? 1 : 0));
        dest.writeByte((byte)(paused ? 1 : 0));
        dest.writeLong(timestamp);
        // records is written last as a typed list, and the constructor reads it last with
        // LBData.CREATOR to match.
        dest.writeTypedList(records);
    }

    public Status(Parcel in)
    {
        count = in.readInt();
        online = in.readByte() != 0;
        busy = in.readByte() != 0;
        paused = in.readByte() != 0;
        timestamp = in.readLong();
        records = in.createTypedArrayList(LBData.CREATOR);
    }

    public static final Creator<Status> CREATOR = new Creator<Status>()
    {
        @Override
        public Status createFromParcel(Parcel in)
        {
            return new Status(in);
        }

        @Override
        public Status[] newArray(int size)
        {
            return new Status[size];
        }
    };
}
