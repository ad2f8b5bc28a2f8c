package prilavel.com;

import java.io.DataInputStream;
import java.io.InputStream;

/**
 * The chapter lists that ReaderCanvas shows, read once by load() from /mth.da/2/list
 * (big-endian):
 *   u16 L = number of lists (list numbers 0..L-1, list 0 is the root list)
 *   then for each list: u16 R = number of rows, then R rows of
 *     s16 first page, s16 end page + 1, s16 kind, u8 n, n bytes label (glyph codes)
 * A kind above 0 opens the reader at the first page; a kind of 0 or below opens list -kind.
 * getListLabels(n) returns the labels of list n and makes it the list getListRows() answers for.
 * A missing resource or list number gives an empty list.
 */
public final class LoadListScreen {
    /**
     * Empty tables until load() succeeds, so the getters give empty lists before load or after a
     * failure.
     */
    private byte[][][] labels = new byte[0][][];
    private short[][][] rows = new short[0][][];
    private int currentList = -1;

    public LoadListScreen(MBook book) {
    }

    public final void load() {
        InputStream is = getClass().getResourceAsStream("/mth.da/2/list");
        if (is == null)
            return;
        try {
            DataInputStream in = new DataInputStream(is);
            int listCount = in.readUnsignedShort();
            byte[][][] newLabels = new byte[listCount][][];
            short[][][] newRows = new short[listCount][][];
            for (int l = 0; l < listCount; l++) {
                int rowCount = in.readUnsignedShort();
                newLabels[l] = new byte[rowCount][];
                // Three shorts per row: {first page, end page + 1, kind}.
                newRows[l] = new short[rowCount][3];
                for (int r = 0; r < rowCount; r++) {
                    newRows[l][r][0] = in.readShort();
                    newRows[l][r][1] = in.readShort();
                    newRows[l][r][2] = in.readShort();
                    // The label length is one unsigned byte, so a label holds at most 255 glyph
                    // codes.
                    newLabels[l][r] = new byte[in.readUnsignedByte()];
                    in.readFully(newLabels[l][r]);
                }
            }
            // Fields are replaced only after the whole resource is parsed; a truncated resource
            // keeps the tables held before.
            labels = newLabels;
            rows = newRows;
            in.close();
        } catch (Exception exc) {
            exc.printStackTrace();
        }
    }

    /**
     * Labels of list listNo, one per row. The arrays are copies, so callers may change them.
     */
    public final byte[][] getListLabels(int listNo) {
        // Kept even when out of range, so getListRows then returns no rows.
        currentList = listNo;
        if (listNo < 0 || listNo >= labels.length)
            return new byte[0][];
        byte[][] data = new byte[labels[listNo].length][];
        for (int i = 0; i < data.length; i++) {
            data[i] = new byte[labels[listNo][i].length];
            System.arraycopy(labels[listNo][i], 0, data[i], 0, data[i].length);
        }
        return data;
    }

    /**
     * Rows {first page, end page + 1, kind} of the list last given by getListLabels, aligned with
     * its labels.
     */
    public final short[][] getListRows() {
        // No rows until getListLabels names a list that exists.
        if (currentList < 0 || currentList >= rows.length)
            return new short[0][3];
        short[][] info = new short[rows[currentList].length][3];
        for (int i = 0; i < info.length; i++)
            System.arraycopy(rows[currentList][i], 0, info[i], 0, 3);
        return info;
    }
}
