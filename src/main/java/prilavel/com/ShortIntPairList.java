/*
 * Keeps parallel arrays of short keys and int values sorted by key, then by value, as a set of
 * distinct pairs. insert and removeAt rebuild both arrays one entry longer or shorter, so entries
 * stay paired by index. keysToBytes and valuesToBytes write a 4-byte count followed by big-endian
 * elements, and loadKeys and loadValues read that form back. A load must run before insert,
 * contains or size, because they read keys.length.
 */
package prilavel.com;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

public final class ShortIntPairList {
    private short[] keys;
    private int[] values;
    /**
     * Last position found by insert or contains: the matching index, or the slot where a missing
     * entry would go.
     */
    private int insertIndex;
    private MBook book;

    public ShortIntPairList(MBook book)
    {
        this.book = book;
    }

    /**
     * Binary search over pairs ordered by key, then value; an existing pair returns false with
     * nothing changed. Example: keys {1,3}, values {5,2}, inserting (3,1): middle 0 has 1<3 so
     * lStart=1; middle 1 has key 3 and 1<2 so lEnd=0; the slot is 1, giving keys {1,3,3} and
     * values {5,1,2}.
     */
    public final boolean insert(short key, int value)
    {
        int index;
        int middle;
        short[] newKeys;
        int lStart = 0;
        int lEnd = (short)this.keys.length - 1;
        if (keys != null && keys.length != 0)
        {
            while (true)
            {
                if (lStart > lEnd) {
                    this.insertIndex = lStart;
                    index = this.insertIndex;
                    break;
                }

                middle = (lStart + lEnd) / 2;
                if (key == keys[middle] && value == values[middle])
                {
                    this.insertIndex = middle;
                    index = -1;
                    break;
                }
                else if (key < keys[middle] || (key == keys[middle] && value < values[middle]))
                    lEnd = middle - 1;
                else
                    lStart = middle + 1;

            }
        }
        else
        {
            index = 0;
        }

        // -1 means the pair is already present
        if(index != -1) {

            short oldKeysLength = (short)this.keys.length;
            newKeys = new short[oldKeysLength + 1];
            try {
                System.arraycopy(this.keys, 0, newKeys, 0, index);
                System.arraycopy(this.keys, index, newKeys, index + 1, oldKeysLength - index);
                newKeys[index] = key;
                this.keys = newKeys;

                int oldValuesLength = this.values.length;
                int[] newValues = new int[oldValuesLength + 1];
                System.arraycopy(this.values, 0, newValues, 0, index);
                System.arraycopy(this.values, index, newValues, index + 1, oldValuesLength - index);
                newValues[index] = value;
                this.values = newValues;

            } catch (Exception e)
            {
                // A copy failure is only printed, and true is still returned.
                e.printStackTrace();
            }

            return true;
        }
        return false;
    }

    /**
     * Copies both arrays around index; an empty list is left as it is. An index outside
     * 0..size()-1 makes the first arraycopy throw before keys is replaced, and the exception is
     * printed. Example: keys {1,3,4} with index 1 gives {1,4}.
     */
    public final void removeAt(short index)
    {
        int oldLength = (short)this.keys.length;
        short[] newKeys;
        if (oldLength != 0)
        {
            newKeys = new short[oldLength - 1];
            try {
                System.arraycopy(this.keys, 0, newKeys, 0, index);
                System.arraycopy(this.keys, index + 1, newKeys, index, oldLength - (index + 1));
                this.keys = newKeys;

                int oldValuesLength = this.values.length;
                int[] newValues = new int[oldValuesLength - 1];
                System.arraycopy(this.values, 0, newValues, 0, index);
                System.arraycopy(this.values, index + 1, newValues, index, oldValuesLength - (index + 1));
                this.values = newValues;

            } catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    /**
     * Searches keys alone, so a key is found whatever its value; with duplicate keys, any one of
     * them may set insertIndex.
     */
    public final boolean contains(short key)
    {
        int index;
        int middle;
        int lStart = 0;

        int lEnd = (short)this.keys.length - 1;

        if (keys != null && keys.length != 0)
        {
            while (true)
            {
                if (lStart > lEnd) {
                    this.insertIndex = lStart;
                    index = this.insertIndex;
                    break;
                }

                middle = (lStart + lEnd) / 2;
                if (key == keys[middle])
                {
                    this.insertIndex = middle;
                    index = -1;
                    break;
                }
                else if (key < keys[middle])
                    lEnd = middle - 1;
                else
                    lStart = middle + 1;

            }
        }
        else
        {
            index = 0;
        }

        return index == -1;

    }

    /**
     * The count goes first as a 4-byte int, then each key as 2 bytes, so three keys give 4 + 6 =
     * 10 bytes.
     */
    public final byte[] keysToBytes()
    {
        short length = (short)this.keys.length;
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(outputStream);
        try
        {
            dos.writeInt(length);
            for (int i = 0; i < length; i++)
            {
                dos.writeShort(this.keys[i]);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return outputStream.toByteArray();
    }

    /**
     * Returns the internal array itself, so writes by a caller change the list without keeping it
     * sorted.
     */
    public final short[] getKeys()
    {
        return this.keys;
    }

    /**
     * Same layout with 4-byte values, so three values give 4 + 12 = 16 bytes.
     */
    public final byte[] valuesToBytes()
    {
        int length = this.values.length;
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(outputStream);
        try {
            dos.writeInt(length);
            for (int i = 0; i < length; i++) {
                dos.writeInt(this.values[i]);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return outputStream.toByteArray();
    }

    public final int[] getValues()
    {
        return this.values;
    }

    /**
     * Null or empty input gives an empty array. Short input throws inside the loop, which is
     * caught, so the previous keys stay.
     */
    public final void loadKeys(byte[] storedKeys)
    {
        if (storedKeys != null && storedKeys.length != 0)
        {
            ByteArrayInputStream inputStream = new ByteArrayInputStream(storedKeys);
            DataInputStream dis = new DataInputStream(inputStream);
            int length;
            short[] newKeys;
            try {
                length = dis.readInt();
                newKeys = new short[length];

                for (int i = 0; i < length; i++) {
                    newKeys[i] = dis.readShort();
                }
                this.keys = newKeys;
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else
        {
            this.keys = new short[0];
        }
    }

    /**
     * Mirrors loadKeys; keys and values must come from the same list so their indices stay paired.
     */
    public final void loadValues(byte[] storedValues)
    {
        if (storedValues != null && storedValues.length != 0) {
            ByteArrayInputStream inputStream = new ByteArrayInputStream(storedValues);
            DataInputStream dis = new DataInputStream(inputStream);
            int length;
            int[] newValues;
            try {
                length = dis.readInt();
                newValues = new int[length];

                for (int i = 0; i < length; i++) {
                    newValues[i] = dis.readInt();
                }
                this.values = newValues;
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {

            this.values = new int[0];
        }
    }

    /**
     * Counts keys only; insert and removeAt keep values at the same length.
     */
    public final short size()
    {
        return (short)this.keys.length;
    }

    // Decodes six bytes from the resource file; the result is not kept
    public final void loadResourceKey() {
        byte[] s = new byte[6];
        try {
            byte[] q = this.book.glfu.readBytes("/mth.al/mth.cr");
            // j starts as the first byte minus 5 and is negated if odd. Each output byte adds j to
            // the next input byte, and j flips sign after each step, so at least seven input bytes
            // are needed. Example: first byte 10 gives j=5, then -5, so s[0]=q[1]-5 and
            // s[1]=q[2]+5.
            byte j = (byte) (q[0] - 5);
            if (j % 2 != 0) {
                j = (byte) (-j);
            }
            for (int i = 0; i < s.length; i++) {
                s[i] = (byte) (j + q[i + 1]);
                j = (byte) (-j);
            }
        } catch (Exception p) {
            p.printStackTrace();
        }
    }
}
