/*
 * Stores one highlight range per page in two parallel arrays. pages holds page numbers in
 * ascending order, and ranges holds a start and a length for each page, with the pair for pages[i]
 * at ranges[2i] and ranges[2i+1]. insert adds a page only when it is absent, and insert and remove
 * keep both arrays aligned by copying them into new arrays one slot longer or shorter. Lookups go
 * through a binary search that leaves a found page's position in lastIndex, which contains,
 * getRange and remove read right after the search. The two arrays are saved and restored
 * separately, each as an int count followed by 16-bit values.
 */
package prilavel.com;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

public final class HighlightManager {
    private short[] pages = new short[0];
    private int[] ranges = new int[0];
    /**
     * Position of the page found by the most recent search. It is only meaningful right after a
     * search that found its page.
     */
    private int lastIndex;

    /**
     * Starts with empty arrays until loadPages and loadRanges fill them.
     */
    public HighlightManager(MBook app) {
    }

    public final void insert(short pageIndex, int start, int length) {
        int pos = search(pageIndex);
        // pos is -1 when the page is already stored, so its existing range is kept. Example: pages
        // {3, 7, 9} and page 8 give pos 2. pages becomes {3, 7, 8, 9}, the new pair goes to
        // ranges[4] and ranges[5], and the old pair for 9 moves to ranges[6] and ranges[7].
        if (pos != -1) {
            try {
                short[] newPages = new short[this.pages.length + 1];
                System.arraycopy(this.pages, 0, newPages, 0, pos);
                System.arraycopy(this.pages, pos, newPages, pos + 1, this.pages.length - pos);
                newPages[pos] = pageIndex;
                this.pages = newPages;

                int[] newRanges = new int[this.ranges.length + 2];
                // Each page owns two ints, so its pair starts at twice its position.
                int idx = pos << 1;
                System.arraycopy(this.ranges, 0, newRanges, 0, idx);
                System.arraycopy(this.ranges, idx, newRanges, idx + 2, this.ranges.length - idx);
                newRanges[idx] = start;
                newRanges[idx + 1] = length;
                this.ranges = newRanges;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * contains returns true when the page is stored. The search behind it leaves the page's
     * position in lastIndex.
     */
    public final void remove(short pageIndex) {
        if (contains(pageIndex)) {
            // Example: removing 8 from {3, 7, 8, 9} at pos 2 gives {3, 7, 9} and drops ranges[4]
            // and ranges[5], closing the gap.
            int pos = this.lastIndex;
            if (this.pages.length != 0) {
                try {
                    short[] newPages = new short[this.pages.length - 1];
                    System.arraycopy(this.pages, 0, newPages, 0, pos);
                    System.arraycopy(this.pages, pos + 1, newPages, pos, this.pages.length - (pos + 1));
                    this.pages = newPages;

                    int[] newRanges = new int[this.ranges.length - 2];
                    int idx = pos << 1;
                    System.arraycopy(this.ranges, 0, newRanges, 0, idx);
                    System.arraycopy(this.ranges, idx + 2, newRanges, idx, this.ranges.length - (idx + 2));
                    this.ranges = newRanges;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public final boolean contains(short pageIndex) {
        // search returns -1 only on a hit, so -1 here means the page is present.
        if (search(pageIndex) == -1) {
            return true;
        }
        return false;
    }

    public final byte[] pagesToBytes() {
        int size = this.pages.length;
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(bos);
        try {
            // Layout: an int count, then one short per page, which loadPages reads back in the
            // same order.
            dos.writeInt(size);
            for (int i = 0; i < size; i++) {
                dos.writeShort(this.pages[i]);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bos.toByteArray();
    }

    public final byte[] rangesToBytes() {
        // The count written is the array length, which is two per page, not the page count.
        int size = this.ranges.length;
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(bos);
        try {
            dos.writeInt(size);
            for (int i = 0; i < size; i++) {
                // Each value is written as a two-byte short, the same width that loadRanges reads
                // back.
                dos.writeShort(this.ranges[i]);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bos.toByteArray();
    }

    public final void loadPages(byte[] data) {
        // Null or empty input clears the pages. On a read error the old array stays, because it is
        // only replaced after the whole loop succeeds.
        if (data != null && data.length != 0) {
            ByteArrayInputStream bis = new ByteArrayInputStream(data);
            DataInputStream dis = new DataInputStream(bis);
            try {
                int length = dis.readInt();
                short[] result = new short[length];
                for (int i = 0; i < length; i++) {
                    result[i] = dis.readShort();
                }
                this.pages = result;
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            this.pages = new short[0];
        }
    }

    public final void loadRanges(byte[] data) {
        // Needs data saved together with the pages, or page positions and range pairs would not
        // line up.
        if (data != null && data.length != 0) {
            ByteArrayInputStream bis = new ByteArrayInputStream(data);
            DataInputStream dis = new DataInputStream(bis);
            try {
                int length = dis.readInt();
                int[] result = new int[length];
                for (int i = 0; i < length; i++) {
                    result[i] = dis.readShort();
                }
                this.ranges = result;
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            this.ranges = new int[0];
        }
    }

    /**
     * Yields {-1, -1} for a page without a highlight. Otherwise lastIndex, just set by the search
     * in contains, picks the pair.
     */
    public final int[] getRange(short pageIndex) {
        int[] result = new int[]{-1, -1};
        if (contains(pageIndex)) {
            int idx = this.lastIndex << 1;
            result[0] = this.ranges[idx];
            result[1] = this.ranges[idx + 1];
        }
        return result;
    }

    public final int pageCount() {
        return this.pages.length;
    }

    // Binary search: returns -1 when the value is found (its position is left in lastIndex),
    // otherwise the index at which it would be inserted.
    private int search(short value) {
        int lo = 0;
        // Example: pages {3, 7, 9} and value 8. Mid 1 (7) moves lo to 2, mid 2 (9) moves hi to 1,
        // and lo > hi returns 2, where 8 belongs. An empty array returns 0 and leaves lastIndex
        // unchanged.
        int hi = this.pages.length - 1;
        int result;
        if (this.pages != null && this.pages.length != 0) {
            while (true) {
                if (lo > hi) {
                    this.lastIndex = lo;
                    result = this.lastIndex;
                    break;
                }
                int mid = (lo + hi) / 2;
                if (value == this.pages[mid]) {
                    this.lastIndex = mid;
                    result = -1;
                    break;
                }
                if (value < this.pages[mid]) {
                    hi = mid - 1;
                } else {
                    lo = mid + 1;
                }
            }
        } else {
            result = 0;
        }
        return result;
    }
}
