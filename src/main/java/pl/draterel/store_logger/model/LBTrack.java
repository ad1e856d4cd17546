package pl.draterel.store_logger.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One row of the track table: a recorded trip. A track is still open while timestampStart equals
 * timestampEnd; timestamp is the time of its last data. Times are seconds since the epoch.
 */
public class LBTrack implements Parcelable {
    public int id;
    public String userCarId;
    public String userTrackId;
    /**
     * All three times are int seconds, so they are compared directly; an open track has equal
     * start and end.
     */
    public int timestampStart;
    public int timestamp;
    public int timestampEnd;
    public int gpsDistance;

    public LBTrack() {
    }

    /**
     * Reads in exactly the order writeToParcel writes; any field added must be added in the same
     * position in both.
     */
    protected LBTrack(Parcel in) {
        id = in.readInt();
        userCarId = in.readString();
        userTrackId = in.readString();
        timestampStart = in.readInt();
        timestamp = in.readInt();
        timestampEnd = in.readInt();
        gpsDistance = in.readInt();
    }

    /**
     * Android finds the Parcelable factory by the field name CREATOR, so this field must keep that
     * name.
     */
    public static final Creator<LBTrack> CREATOR = new Creator<LBTrack>() {
        @Override
        public LBTrack createFromParcel(Parcel in) {
            return new LBTrack(in);
        }

        @Override
        public LBTrack[] newArray(int size) {
            return new LBTrack[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The field order must match the Parcel constructor.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(userCarId);
        dest.writeString(userTrackId);
        dest.writeInt(timestampStart);
        dest.writeInt(timestamp);
        dest.writeInt(timestampEnd);
        dest.writeInt(gpsDistance);
    }
}
