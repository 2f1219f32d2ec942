/*
 * Holds one row of playback data (row id, server id, type, media id and a string value) and
 * carries it between Android components as a Parcelable. writeToParcel writes the long id and then
 * four strings, and createFromParcel must read them back in exactly that order.
 */
package app.sbox.leanback.trezorx.database;

import android.os.Parcel;
import android.os.Parcelable;

import kotlin.jvm.internal.Intrinsics;

public final class PlayData implements Parcelable {

    /**
     * Not final, and neither is value; serverId, type and mediaId cannot change after
     * construction.
     */
    public long rowId;

    public final String serverId;

    public final String type;

    public final String mediaId;

    public String value;

    public PlayData(long rowId, String serverId, String type, String mediaId, String value) {
        this.rowId = rowId;
        this.serverId = serverId;
        this.type = type;
        this.mediaId = mediaId;
        this.value = value;
    }

    public static final Creator<PlayData> CREATOR
            = new Creator<PlayData>() {
        @Override
        public PlayData createFromParcel(android.os.Parcel source) {
            Intrinsics.checkNotNullParameter(source, "parcel");
            // Java evaluates arguments left to right, so these reads follow the write order in
            // writeToParcel; reordering either side would shift each string into the wrong field.
            return new PlayData(source.readLong(), source.readString(), source.readString(), source.readString(), source.readString());
        }

        @Override
        public PlayData[] newArray(int size) {
            return new PlayData[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(android.os.Parcel dest, int flags) {
        Intrinsics.checkNotNullParameter(dest, "out");
        dest.writeLong(rowId);
        dest.writeString(serverId);
        dest.writeString(type);
        dest.writeString(mediaId);
        dest.writeString(value);
    }
}
