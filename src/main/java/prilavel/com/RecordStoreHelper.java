/*
 * Wraps the MIDP record store calls so that no exception reaches the caller. Each method prints
 * the stack trace of whatever is thrown and returns a fallback value instead: null for a store or
 * a record, false for close and set, and -1 for record IDs. The helper keeps no state, so callers
 * pass the store returned by openStore into the other methods and must check the returned values.
 * If the open fails it yields null, and every later call on that null store fails inside its own
 * catch and returns its fallback value.
 */
package prilavel.com;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.microedition.rms.RecordStoreNotOpenException;

public final class RecordStoreHelper {
    public final RecordStore openStore(String name) {
        RecordStore store = null;

        try {
            // Passing true creates the store when it does not exist yet, so a missing store is
            // created rather than reported.
            store = RecordStore.openRecordStore(name, true);
        } catch (RecordStoreNotFoundException e) {
            e.printStackTrace();
        } catch (RecordStoreFullException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (RecordStoreException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return store;
    }

    public final boolean closeStore(RecordStore store) {
        boolean closed = false;

        try {
            store.closeRecordStore();
            closed = true;
        } catch (RecordStoreNotOpenException e) {
            e.printStackTrace();
        } catch (RecordStoreException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return closed;
    }

    public final int addRecord(RecordStore store, byte[] data) {
        // RMS record IDs start at 1, so -1 cannot be mistaken for a real ID.
        int recordId = -1;

        try {
            // Stores the whole array from offset 0; a null array throws before the call, ends in
            // the generic catch and returns -1.
            recordId = store.addRecord(data, 0, data.length);
        } catch (RecordStoreNotOpenException e) {
            e.printStackTrace();
        } catch (RecordStoreFullException e) {
            e.printStackTrace();
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (RecordStoreException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return recordId;
    }

    public final boolean setRecord(RecordStore store, byte[] data, int recordId) {
        boolean written = false;

        try {
            // Replaces the content of an existing ID; an unknown or deleted ID raises
            // InvalidRecordIDException and the method returns false.
            store.setRecord(recordId, data, 0, data.length);
            written = true;
        } catch (RecordStoreNotOpenException e) {
            e.printStackTrace();
        } catch (InvalidRecordIDException e) {
            e.printStackTrace();
        } catch (RecordStoreFullException e) {
            e.printStackTrace();
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (RecordStoreException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return written;
    }

    public final int getNextRecordID(RecordStore store) {
        int nextId = -1;

        try {
            // Reports the ID that the next addRecord on this store will be given, without adding
            // anything.
            nextId = store.getNextRecordID();
        } catch (RecordStoreNotOpenException e) {
            e.printStackTrace();
        } catch (RecordStoreException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return nextId;
    }

    public final byte[] getRecord(RecordStore store, int recordId) {
        byte[] record = null;

        try {
            // A record that exists but holds no data also comes back as null, so null does not by
            // itself mean failure.
            record = store.getRecord(recordId);
        } catch (RecordStoreNotOpenException e) {
            e.printStackTrace();
        } catch (InvalidRecordIDException e) {
            e.printStackTrace();
        } catch (RecordStoreException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return record;
    }

}
