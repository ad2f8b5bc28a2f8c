package prilavel.com;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

/**
 * Keeps all settings as one serialized record, record id 1, in a record store.
 */
public final class SettingsStore {
    private RecordStore store;
    private final String storeName = "SettingDb" + Config.storeSuffix;

    public SettingsStore() {
        try {
            store = RecordStore.openRecordStore(storeName, true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Field order here must match loadSettings exactly; adding or reordering a field breaks
     * reading of records already stored. Lists carry a short length prefix, so each holds at most
     * 32767 entries.
     */
    private static byte[] buildSettings() {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        try {
            dos.writeByte(Config.firstOption);

            dos.writeByte(Config.secondOption);

            dos.writeByte(Config.thirdOption);
            dos.writeByte(Config.fourthOption);
            dos.writeByte(Config.fifthOption);

            dos.writeByte(Config.sixthOption);

            dos.writeByte(Config.seventhOption);

            dos.writeShort(Config.shortOption);

            dos.writeBoolean(Config.flagOption);

            dos.writeShort(Config.firstList.length);
            for (int index = 0; index < Config.firstList.length; index++) {
                dos.writeByte(Config.firstList[index]);
            }

            dos.writeShort(Config.secondList.length);
            for (int index = 0; index < Config.secondList.length; index++) {
                dos.writeByte(Config.secondList[index]);
            }

            dos.writeShort(Config.thirdList.length);
            for (int index = 0; index < Config.thirdList.length; index++) {
                dos.writeByte(Config.thirdList[index]);
            }

            dos.writeShort(Config.fourthList.length);
            for (int index = 0; index < Config.fourthList.length; index++) {
                dos.writeByte(Config.fourthList[index]);
            }
            // writeUTF fails on a null string; the exception is only printed and the bytes written
            // so far are still returned.
            dos.writeUTF(Config.firstText);
            dos.writeUTF(Config.secondText);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return baos.toByteArray();
    }

    /**
     * Returns true when the store was empty and a one-byte placeholder was added, so the caller
     * must overwrite it with full settings. It also returns true after an error.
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

    /**
     * The index argument is ignored; record 1 is always written.
     */
    private boolean writeRecord(byte[] data, int index) {
        try {
            store.setRecord(1, data, 0, data.length);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Returns null on failure, which makes the reading stream in loadSettings fail.
     */
    private byte[] readRecord(int index) {
        byte[] buf = null;
        try {
            buf = store.getRecord(1);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return buf;
    }

    /**
     * On first run, writes the current Config values as defaults; otherwise reads them back in the
     * order buildSettings wrote them.
     */
    public final void loadSettings() {
        if (ensureRecord()) {
            byte[] data = buildSettings();
            writeRecord(data, 1);
        } else {
            // A partial or older record stops mid-read; fields read before the failure keep their
            // new values and the rest keep old ones.
            final byte[] record = readRecord(1);
            ByteArrayInputStream bais = new ByteArrayInputStream(record);
            DataInputStream in = new DataInputStream(bais);
            try {
                Config.firstOption = in.readByte();
                Config.secondOption = in.readByte();
                Config.thirdOption = in.readByte();
                Config.fourthOption = in.readByte();
                Config.fifthOption = in.readByte();

                Config.sixthOption = in.readByte();

                Config.seventhOption = in.readByte();

                Config.shortOption = in.readShort();

                Config.flagOption = in.readBoolean();

                Config.firstList = new byte[in.readShort()];
                for (int index = 0; index < Config.firstList.length; index++) {
                    Config.firstList[index] = in.readByte();
                }

                Config.secondList = new byte[in.readShort()];
                for (int index = 0; index < Config.secondList.length; index++) {
                    Config.secondList[index] = in.readByte();
                }

                Config.thirdList = new byte[in.readShort()];
                for (int index = 0; index < Config.thirdList.length; index++) {
                    Config.thirdList[index] = in.readByte();
                }

                Config.fourthList = new byte[in.readShort()];
                for (int index = 0; index < Config.fourthList.length; index++) {
                    Config.fourthList[index] = in.readByte();
                }

                Config.firstText = in.readUTF();
                Config.secondText = in.readUTF();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public final void saveSettings() {
        writeRecord(buildSettings(), 1);
    }

    public final void closeStore() {
        try {
            store.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
