package app.parcel;

import android.os.Parcel;
import android.util.SparseIntArray;

public final class ParcelVersionedParcel extends VersionedParcel {
    public final int end;
    public int position;
    public final Parcel parcel;
    public final SparseIntArray offsets = new SparseIntArray();
    public int currentField = -1;

    public ParcelVersionedParcel(Parcel parcel, int position, int end, String name) {
        this.parcel = parcel;
        this.end = end;
        this.position = position;
    }

    // Each field is stored as [size][fieldId][data]; skip fields until the wanted id is found
    @Override
    public final boolean readField(int fieldId) {
        // position only moves forward, so fields must be requested in the order they were written;
        // a skipped field cannot be read later.
        int found = -1;

        while (position < end) {
            parcel.setDataPosition(position);

            int size = parcel.readInt();
            int field = parcel.readInt();
            // size counts from the size int itself, so position lands on the next field's header;
            // the last field's size is never patched (0), so that field runs to end.
            position = size == 0 ? end : position + size;

            if (field == fieldId) {
                // Leaves the parcel just after the id, at the field's data.
                found = parcel.dataPosition();
                break;
            }
        }

        // A missing id leaves position at or past end, so later calls return false at once.
        if (found == -1) {
            return false;
        }

        parcel.setDataPosition(found);
        return true;
    }

    // Closes the previous field by patching its size, then writes the header of the new one
    @Override
    public final void writeField(int fieldId) {
        int previous = currentField;

        if (previous >= 0) {
            int offset = offsets.get(previous);
            int dataPosition = parcel.dataPosition();

            parcel.setDataPosition(offset);
            parcel.writeInt(dataPosition - offset);
            parcel.setDataPosition(dataPosition);
        }

        currentField = fieldId;
        offsets.put(fieldId, parcel.dataPosition());
        // Placeholder size, patched when the next field starts.
        parcel.writeInt(0);
        parcel.writeInt(fieldId);
    }
}
