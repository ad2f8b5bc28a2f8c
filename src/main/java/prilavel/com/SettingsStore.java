/*
 * Keeps the shared Config settings as a single record in an RMS record store. buildSettings writes
 * the fields in a fixed order and loadSettings reads them back in the same order, so a field added
 * to one must be added at the same place in the other. On first use the empty store gets a
 * one-byte placeholder, which is at once replaced by the current Config values; later loads copy
 * the stored values back into Config.
 */
package prilavel.com;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

public final class SettingsStore {
    private RecordStore store;
    private final String storeName = "SettingDb" + Config.storeSuffix;

    public SettingsStore() {
        try {
            // Passing true creates the store when it does not exist; if opening fails, store stays
            // null and each later call fails inside its own try block, printing only the stack
            // trace.
            store = RecordStore.openRecordStore(storeName, true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static byte[] buildSettings() {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        try {
            dos.writeByte(Config.fontSize);

            dos.writeByte(Config.fontType);

            dos.writeByte(Config.textSize);
            dos.writeByte(Config.volume);
            dos.writeByte(Config.registerState);

            dos.writeByte(Config.sixthOption);

            dos.writeByte(Config.seventhOption);

            // The saved page is written as two bytes, so only its low 16 bits are kept.
            dos.writeShort(Config.savedPage);

            dos.writeBoolean(Config.soundEnabled);

            // Each array is written as a short length followed by one byte per element, and
            // loadSettings sizes the new array from that length; a 3-element array takes 2 + 3 = 5
            // bytes.
            dos.writeShort(Config.cfgRemindKeys.length);
            for (int index = 0; index < Config.cfgRemindKeys.length; index++) {
                dos.writeByte(Config.cfgRemindKeys[index]);
            }

            dos.writeShort(Config.cfgRemindValues.length);
            for (int index = 0; index < Config.cfgRemindValues.length; index++) {
                dos.writeByte(Config.cfgRemindValues[index]);
            }

            dos.writeShort(Config.cfgHighlightKeys.length);
            for (int index = 0; index < Config.cfgHighlightKeys.length; index++) {
                dos.writeByte(Config.cfgHighlightKeys[index]);
            }

            dos.writeShort(Config.cfgHighlightValues.length);
            for (int index = 0; index < Config.cfgHighlightValues.length; index++) {
                dos.writeByte(Config.cfgHighlightValues[index]);
            }
            // writeUTF writes a two-byte length followed by the string in modified UTF-8, and
            // readUTF reverses it.
            dos.writeUTF(Config.storagePath);
            dos.writeUTF(Config.secondText);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // If an exception is thrown, the bytes written up to that point are still returned, so the
        // stored record can end early.
        return baos.toByteArray();
    }

    /**
     * Returns true when the store was empty and a placeholder was added, which tells the caller to
     * write real data. The first record added to a new store gets ID 1, so every later read and
     * write uses record 1. An exception also yields true.
     */
    private boolean ensureRecord() {
        try {
            if (store.getNumRecords() == 0) {
                byte[] rec = new byte[]{(byte) 0};
                store.addRecord(rec, 0, rec.length);
                return true;
            } else {
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    private boolean writeRecord(byte[] data, int index) {
        try {
            // This replaces record 1, which ensureRecord creates when the store is empty.
            store.setRecord(1, data, 0, data.length);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    private byte[] readRecord(int index) {
        byte[] buf = null;
        try {
            buf = store.getRecord(1);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return buf;
    }

    public final void loadSettings() {
        // On first run the current Config defaults are saved instead of read.
        if (ensureRecord()) {
            byte[] data = buildSettings();
            writeRecord(data, 1);
        } else {
            final byte[] record = readRecord(1);
            ByteArrayInputStream bais = new ByteArrayInputStream(record);
            DataInputStream in = new DataInputStream(bais);
            // Each field is assigned as soon as it is read. If reading fails partway, the earlier
            // fields hold stored values and the rest keep what they had.
            try {
                Config.fontSize = in.readByte();
                Config.fontType = in.readByte();
                Config.textSize = in.readByte();
                Config.volume = in.readByte();
                Config.registerState = in.readByte();

                Config.sixthOption = in.readByte();

                Config.seventhOption = in.readByte();

                Config.savedPage = in.readShort();

                Config.soundEnabled = in.readBoolean();

                Config.cfgRemindKeys = new byte[in.readShort()];
                for (int index = 0; index < Config.cfgRemindKeys.length; index++) {
                    Config.cfgRemindKeys[index] = in.readByte();
                }

                Config.cfgRemindValues = new byte[in.readShort()];
                for (int index = 0; index < Config.cfgRemindValues.length; index++) {
                    Config.cfgRemindValues[index] = in.readByte();
                }

                Config.cfgHighlightKeys = new byte[in.readShort()];
                for (int index = 0; index < Config.cfgHighlightKeys.length; index++) {
                    Config.cfgHighlightKeys[index] = in.readByte();
                }

                Config.cfgHighlightValues = new byte[in.readShort()];
                for (int index = 0; index < Config.cfgHighlightValues.length; index++) {
                    Config.cfgHighlightValues[index] = in.readByte();
                }

                Config.storagePath = in.readUTF();
                Config.secondText = in.readUTF();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public final void saveSettings() {
        // Overwrites the record with a fresh snapshot of Config; loadSettings must have run first
        // so that record 1 exists.
        writeRecord(buildSettings(), 1);
    }

    public final void closeStore() {
        try {
            // After closing, any read or write on this instance fails and only prints a trace.
            store.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
