/*
 * Implements VersionedParcelBase over an Android Parcel. Each field is written as a header holding
 * a size and a field id, followed by its value, and fields are read back by hopping from header to
 * header. Writers call writeFieldHeader before each field; this patches the size of the previous
 * field, so the last field's size is only filled in when closeSection runs again. Readers call
 * skipToField, which moves readPosition forward by each stored size within the window from
 * startPosition to endPosition. createNested opens another instance on the same Parcel that shares
 * the method and class caches and has a deeper indent.
 */
package parcel;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.SparseIntArray;

import java.lang.reflect.Method;

public class ParcelImpl extends VersionedParcelBase {
    /**
     * The end of the readable window; skipToField stops here.
     */
    public final int endPosition;
    public final String indent;
    public final Parcel parcel;
    public final int startPosition;
    /**
     * Maps each written field id to the Parcel position of its size placeholder.
     */
    public final SparseIntArray offsets = new SparseIntArray();
    /**
     * The id of the field being written; -1 means no field is open yet.
     */
    public int currentIndex = -1;
    /**
     * The Parcel position of the next header to read.
     */
    public int readPosition = 0;
    /**
     * The id from the last header read; -1 before any header has been read.
     */
    public int currentKey = -1;

    // Writes a size placeholder followed by the field id; the size is filled in by closeSection().
    @Override // parcel.VersionedParcelBase
    public void writeFieldHeader(int code) {
        // Worked example: the header starts at 100, the size occupies 100 to 104, the id 104 to
        // 108, and an int value ends at 112; closing then writes 12 at 100.
        closeSection();
        this.currentIndex = code;
        this.offsets.put(code, this.parcel.dataPosition());
        this.parcel.writeInt(0);
        this.parcel.writeInt(code);
    }

    public ParcelImpl(Parcel parcel) {
        // Reads or writes from the Parcel's current position to its data size, with an empty
        // indent and new caches.
        this(parcel, parcel.dataPosition(), parcel.dataSize(), "", new n.a_2<String, Method>(), new n.a_2<String, Method>(), new n.a_2<String, Class>());
    }

    public ParcelImpl(Parcel parcel, int start, int end, String prefix, n.a_2<String, Method> readCache, n.a_2<String, Method> writeCache, n.a_2<String, Class> inflatedCache) {
        super(readCache, writeCache, inflatedCache);
        this.parcel = parcel;
        this.startPosition = start;
        this.endPosition = end;
        this.readPosition = start;
        this.indent = prefix;
    }

    // Back-fills the size of the currently open field.
    @Override // parcel.VersionedParcelBase
    public void closeSection() {
        int i = this.currentIndex;
        // With no field open, nothing is patched.
        if (i >= 0) {
            int offset = this.offsets.get(i);
            int pos = this.parcel.dataPosition();
            // Jumps back to the placeholder, writes the distance covered, which includes the
            // header's own 8 bytes, and then restores the position so further writes append.
            this.parcel.setDataPosition(offset);
            this.parcel.writeInt(pos - offset);
            this.parcel.setDataPosition(pos);
        }
    }

    @Override // parcel.VersionedParcelBase
    public VersionedParcelBase createNested() {
        Parcel parcel = this.parcel;
        int parcelStart = parcel.dataPosition();
        int start = this.readPosition;
        // The nested window starts at the Parcel's current position and ends at readPosition, or
        // at the outer end if no header has been read yet.
        if (start == this.startPosition) {
            start = this.endPosition;
        }
        return new ParcelImpl(parcel, parcelStart, start, this.indent + "  ", this.readCache, this.writeCache, this.inflatedCache);
    }

    @Override // parcel.VersionedParcelBase
    public boolean readBoolean() {
        // Any nonzero int reads as true, matching writeBoolean's 1 and 0.
        return this.parcel.readInt() != 0;
    }

    @Override // parcel.VersionedParcelBase
    public byte[] readByteArray() {
        int len = this.parcel.readInt();
        // A length of -1 is the null marker from writeByteArray; 0 gives an empty array.
        if (len < 0) {
            return null;
        }
        byte[] bytes = new byte[len];
        // Parcel.readByteArray also reads its own stored length and throws if it differs from the
        // array size, so the two lengths must agree.
        this.parcel.readByteArray(bytes);
        return bytes;
    }

    @Override // parcel.VersionedParcelBase
    public CharSequence readCharSequence() {
        return TextUtils.CHAR_SEQUENCE_CREATOR.createFromParcel(this.parcel);
    }

    @Override // parcel.VersionedParcelBase
    public int readInt() {
        return this.parcel.readInt();
    }

    @Override // parcel.VersionedParcelBase
    public <T extends Parcelable> T readParcelable() {
        // The Parcelable's creator is looked up with this class's class loader.
        return (T) this.parcel.readParcelable(ParcelImpl.class.getClassLoader());
    }

    @Override // parcel.VersionedParcelBase
    public String readString() {
        return this.parcel.readString();
    }

    @Override // parcel.VersionedParcelBase
    public void writeBoolean(boolean val) {
        this.parcel.writeInt(val ? 1 : 0);
    }

    @Override // parcel.VersionedParcelBase
    public void writeByteArray(byte[] b) {
        if (b != null) {
            this.parcel.writeInt(b.length);
            this.parcel.writeByteArray(b);
            return;
        }
        this.parcel.writeInt(-1);
    }

    @Override // parcel.VersionedParcelBase
    public void writeCharSequence(CharSequence val) {
        TextUtils.writeToParcel(val, this.parcel, 0);
    }

    @Override // parcel.VersionedParcelBase
    public void writeInt(int val) {
        this.parcel.writeInt(val);
    }

    @Override // parcel.VersionedParcelBase
    public void writeParcelable(Parcelable p) {
        this.parcel.writeParcelable(p, 0);
    }

    @Override // parcel.VersionedParcelBase
    public void writeString(String val) {
        this.parcel.writeString(val);
    }

    // Walks the field headers until the requested field is reached or passed.
    @Override // parcel.VersionedParcelBase
    public boolean skipToField(int fieldId) {
        while (true) {
            int i = this.readPosition;
            if (i >= this.endPosition) {
                // At the end of the window, the result is true only if the last header read was
                // for this field.
                return this.currentKey == fieldId;
            } else if (this.currentKey == fieldId) {
                return true;
            } else {
                // Stops early when the current key's decimal text sorts after the requested id's
                // decimal text.
                if (String.valueOf(this.currentKey).compareTo(String.valueOf(fieldId)) > 0) {
                    return false;
                }
                // For example, with readPosition 100 it reads size 12 and the key, and moves
                // readPosition to 112, the next header; the Parcel is left just after the id, at
                // the field's value.
                this.parcel.setDataPosition(this.readPosition);
                int size = this.parcel.readInt();
                this.currentKey = this.parcel.readInt();
                this.readPosition += size;
            }
        }
    }
}
