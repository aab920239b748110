/*
 * Keeps each named store to one record, read or replaced whole. write logs errors and openInput
 * turns them into null, so neither throws.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

/**
 * One-record stores: record 1 holds the data.
 */
public final class RmsStore {
    public static final void write(String name, byte[] data) {
        try {
            RecordStore rs = RecordStore.openRecordStore(name, true);
            if (rs.getNumRecords() == 0) {
                // A fresh store numbers its first record 1, so later writes replace that record.
                rs.addRecord(data, 0, data.length);
            } else {
                rs.setRecord(1, data, 0, data.length);
            }
            rs.closeRecordStore();
        } catch (Exception e) {
            GameUtil.log("RmsStore.write " + name + " " + e);
        }
    }

    // null when the store is missing or empty
    public static final DataInputStream openInput(String name) {
        try {
            RecordStore rs = RecordStore.openRecordStore(name, false);
            byte[] data = rs.getNumRecords() == 0 ? null : rs.getRecord(1);
            // The store is closed before returning; the stream reads bytes already fetched.
            rs.closeRecordStore();
            return data == null ? null : new DataInputStream(new ByteArrayInputStream(data));
        } catch (Exception e) {
            return null;
        }
    }
}
