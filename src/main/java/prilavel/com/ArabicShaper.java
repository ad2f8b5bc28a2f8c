/*
 * Rewrites a byte-coded text in place so that each letter takes the contextual form its neighbours
 * call for: isolated, initial, medial or final. shape walks the caller's array once and tracks
 * three positions: the previous letter, the current one and the next one. It skips mark bytes
 * (-23..-1), so a mark never counts as a neighbour. For each step it reduces the current byte to a
 * base code through mapChar's two lookup tables. It then picks the form from two flags: whether
 * the previous letter connects forward, and whether the next one can be connected to. The array is
 * kept in the buffer field, which toFinalForm and skipMarks read and write.
 */
package prilavel.com;

public final class ArabicShaper {
    /**
     * Holds the caller's array for the current shape call and is set before any helper that uses
     * it runs. toFinalForm and skipMarks dereference it, so they work only after shape has stored
     * it. The array is changed in place and stays referenced after shape returns.
     */
    private byte[] buffer = null;
    /**
     * Gives the base code for each code 0..118, indexed by the code itself, so all forms of one
     * letter lead to the same entry. For example, charMap[4], charMap[5], charMap[6] and
     * charMap[41] are all 4, and 5, 6 and 41 are the values the initial, medial and final switches
     * write for base 4.
     */
    private final byte[] charMap = {0, 0, 35, 38, 4, 4, 4, 7, 7, 56, 10, 10, 12, 12, 65, 65, 67, 82, 93, 108, 20, 20, 20, 23, 23, 23, 26, 26, 28, 28, 30, 30, 30, 30, 34, 35, 35, 35, 38, 38, 38, 4, 42, 42, 42, 42, 7, 7, 48, 48, 48, 48, 52, 52, 52, 52, 56, 56, 56, 59, 59, 61, 61, 63, 63, 65, 65, 67, 67, 67, 70, 70, 70, 70, 74, 74, 74, 74, 78, 78, 78, 78, 82, 82, 82, 85, 85, 85, 85, 89, 89, 89, 89, 93, 93, 93, 96, 96, 96, 96, 100, 100, 100, 100, 104, 104, 104, 104, 108, 108, 108, 20, 23, 28, 28, 115, 116, 116, 116};
    /**
     * Plays the same role for codes -31..-24, indexed by code + 31. For example, -30 gives index 1
     * and so -31, and -24 gives index 7 and so -25.
     */
    private final byte[] rangeMap = {-31, -31, -29, -29, -27, -27, -25, -25};

    // Maps any contextual form back to its base (isolated) code.
    private byte mapChar(byte b) {
        // The upper bound keeps the index inside charMap. The table is read only for non-negative
        // codes.
        if (b >= 0 && b < 119) {
            return this.charMap[b];
        }
        // Marks -23..-1, codes below -31 and bytes 119..127 are not table codes and pass through
        // unchanged, so every shaping switch falls to its default case and leaves them as they
        // are.
        if (b < -31 || b > -24) {
            return b;
        }
        return this.rangeMap[b + 31];
    }

    // Characters that never connect to the following character.
    private static boolean isNonJoiner(byte b) {
        // The list holds both base codes and the forms the shaping switches write for them, such
        // as 0 and 1, 10 and 11, -31 and -30. shape tests the previous letter after it has already
        // been rewritten, so the rewritten form must still count as a non-joiner.
        byte[] codes = {34, 0, 1, 10, 11, 59, 60, 12, 13, 61, 62, 63, 64, 26, 27, 115, -31, -30, -27, -26, -25, -24};
        for (byte i = 0; i < codes.length; i++) {
            if (codes[i] == b) {
                return true;
            }
        }
        return false;
    }

    /**
     * Only code 115 matches. shape uses it, together with the range test, to stop a letter from
     * joining forward into the byte after it.
     */
    private static boolean isSpecialSpace(byte b) {
        byte[] codes = {115};
        for (byte i = 0; i < codes.length; i++) {
            if (codes[i] == b) {
                return true;
            }
        }
        return false;
    }

    /**
     * Writes the final form of the letter at i, looked up by its base code, so an earlier initial
     * or medial form is replaced as well. Codes without a final form, including those mapChar
     * passes through, fall to the default case and stay as they are. For non-joiners such as 0 or
     * 10, it writes the same value as the medial switch in shape.
     */
    private void toFinalForm(int i) {
        switch (mapChar(this.buffer[i])) {
            case -31:
                this.buffer[i] = -30;
                return;
            case -29:
                this.buffer[i] = -28;
                return;
            case -27:
                this.buffer[i] = -26;
                return;
            case -25:
                this.buffer[i] = -24;
                return;
            case 0:
                this.buffer[i] = 1;
                return;
            case 4:
                this.buffer[i] = 41;
                return;
            case 7:
                this.buffer[i] = 46;
                return;
            case 10:
                this.buffer[i] = 11;
                return;
            case 12:
                this.buffer[i] = 13;
                return;
            case 20:
                this.buffer[i] = 111;
                return;
            case 23:
                this.buffer[i] = 112;
                return;
            case 26:
                this.buffer[i] = 27;
                return;
            case 28:
                this.buffer[i] = 113;
                return;
            case 30:
                this.buffer[i] = 31;
                return;
            case 35:
                this.buffer[i] = 36;
                return;
            case 38:
                this.buffer[i] = 39;
                return;
            case 42:
                this.buffer[i] = 43;
                return;
            case 48:
                this.buffer[i] = 49;
                return;
            case 52:
                this.buffer[i] = 53;
                return;
            case 56:
                this.buffer[i] = 57;
                return;
            case 59:
                this.buffer[i] = 60;
                return;
            case 61:
                this.buffer[i] = 62;
                return;
            case 63:
                this.buffer[i] = 64;
                return;
            case 65:
                this.buffer[i] = 14;
                return;
            case 67:
                this.buffer[i] = 16;
                return;
            case 70:
                this.buffer[i] = 71;
                return;
            case 74:
                this.buffer[i] = 75;
                return;
            case 78:
                this.buffer[i] = 79;
                return;
            case 82:
                this.buffer[i] = 83;
                return;
            case 85:
                this.buffer[i] = 86;
                return;
            case 89:
                this.buffer[i] = 90;
                return;
            case 93:
                this.buffer[i] = 94;
                return;
            case 96:
                this.buffer[i] = 97;
                return;
            case 100:
                this.buffer[i] = 101;
                return;
            case 104:
                this.buffer[i] = 105;
                return;
            case 108:
                this.buffer[i] = 109;
                return;
            default:
                return;
        }
    }

    /**
     * The first index from index on, below length, that holds no mark, or length. Bytes -23..-1
     * are marks; they are passed over so that a letter's neighbour is the next real letter, not a
     * mark placed on it.
     */
    private int skipMarks(int index, int length) {
        while (index < length && this.buffer[index] >= -23 && this.buffer[index] < 0) {
            index++;
        }
        return index;
    }

    /**
     * Shapes the first length bytes of text in place. A length of 0 or 1 returns at once without
     * storing text in buffer. For {4, 4, 4} the result is {5, 6, 41}: initial, medial, then final
     * from the tail step. For {0, 4} nothing changes, because 0 has no initial form and, being a
     * non-joiner, leaves 4 isolated.
     */
    public final void shape(byte[] text, int length) {
        if (length <= 1) {
            return;
        }
        this.buffer = text;
        // prev starts at 0 and prevJoins starts false, so the first letter can only take its
        // initial form or stay as it is.
        int prev = 0;
        int pos = 0;
        boolean prevJoins = false;
        // Marks on the first letter are passed over as in the loop below; with only marks after
        // it, nothing can join.
        int next = skipMarks(1, length);
        if (next >= length) {
            return;
        }
        // The next byte can be joined to when it lies in -31..118 and is not 115. Whether that
        // letter connects onward does not matter for this flag.
        boolean nextJoins = this.buffer[next] < 119 && this.buffer[next] > -32 && !isSpecialSpace(this.buffer[next]);
        // Each pass shapes pos from the two flags, then moves prev to pos and pos to next and
        // finds the following letter. The loop always leaves through one of the breaks below
        // before shaping the last letter, so that letter is handled by the tail step after the
        // loop.
        while (pos < length - 1) {
            // When neither neighbour joins, the byte keeps its current value, which is not reduced
            // to its base code.
            if (prevJoins || nextJoins) {
                if (prevJoins && nextJoins) {
                    // medial form
                    // Both neighbours connect, so the letter takes its medial form. mapChar first
                    // reduces any earlier form to its base code.
                    switch (mapChar(this.buffer[pos])) {
                        case -31:
                            this.buffer[pos] = -30;
                            break;
                        case -29:
                            this.buffer[pos] = -28;
                            break;
                        case -27:
                            this.buffer[pos] = -26;
                            break;
                        case -25:
                            this.buffer[pos] = -24;
                            break;
                        // Non-joiners such as 0, 10 and 12 take the same value as their final form
                        // here, because they cannot connect to the letter after them.
                        case 0:
                            this.buffer[pos] = 1;
                            break;
                        case 4:
                            this.buffer[pos] = 6;
                            break;
                        case 7:
                            this.buffer[pos] = 47;
                            break;
                        case 10:
                            this.buffer[pos] = 11;
                            break;
                        case 12:
                            this.buffer[pos] = 13;
                            break;
                        case 20:
                            this.buffer[pos] = 22;
                            break;
                        case 23:
                            this.buffer[pos] = 25;
                            break;
                        case 26:
                            this.buffer[pos] = 27;
                            break;
                        case 28:
                            this.buffer[pos] = 114;
                            break;
                        case 30:
                            this.buffer[pos] = 33;
                            break;
                        case 35:
                            this.buffer[pos] = 37;
                            break;
                        case 38:
                            this.buffer[pos] = 40;
                            break;
                        case 42:
                            this.buffer[pos] = 45;
                            break;
                        case 48:
                            this.buffer[pos] = 51;
                            break;
                        case 52:
                            this.buffer[pos] = 55;
                            break;
                        case 56:
                            this.buffer[pos] = 58;
                            break;
                        case 59:
                            this.buffer[pos] = 60;
                            break;
                        case 61:
                            this.buffer[pos] = 62;
                            break;
                        case 63:
                            this.buffer[pos] = 64;
                            break;
                        case 65:
                            this.buffer[pos] = 66;
                            break;
                        case 67:
                            this.buffer[pos] = 69;
                            break;
                        case 70:
                            this.buffer[pos] = 73;
                            break;
                        case 74:
                            this.buffer[pos] = 77;
                            break;
                        case 78:
                            this.buffer[pos] = 81;
                            break;
                        case 82:
                            this.buffer[pos] = 17;
                            break;
                        case 85:
                            this.buffer[pos] = 88;
                            break;
                        case 89:
                            this.buffer[pos] = 92;
                            break;
                        case 93:
                            this.buffer[pos] = 95;
                            break;
                        case 96:
                            this.buffer[pos] = 99;
                            break;
                        case 100:
                            this.buffer[pos] = 103;
                            break;
                        case 104:
                            this.buffer[pos] = 107;
                            break;
                        case 108:
                            this.buffer[pos] = 110;
                            break;
                        case 116:
                            this.buffer[pos] = 118;
                            break;
                        default:
                            break;
                    }
                } else if (!prevJoins && nextJoins) {
                    // initial form
                    // Only letters that can connect forward have an initial form. Non-joiners such
                    // as 0 or 10 fall through to the default case and stay as they are.
                    switch (mapChar(this.buffer[pos])) {
                        case 4:
                            this.buffer[pos] = 5;
                            break;
                        case 7:
                            this.buffer[pos] = 8;
                            break;
                        case 20:
                            this.buffer[pos] = 21;
                            break;
                        case 23:
                            this.buffer[pos] = 24;
                            break;
                        case 28:
                            this.buffer[pos] = 29;
                            break;
                        case 30:
                            this.buffer[pos] = 32;
                            break;
                        // Some initial forms lie below their base code; for example, 35 becomes 2,
                        // and charMap[2] leads back to 35.
                        case 35:
                            this.buffer[pos] = 2;
                            break;
                        case 38:
                            this.buffer[pos] = 3;
                            break;
                        case 42:
                            this.buffer[pos] = 44;
                            break;
                        case 48:
                            this.buffer[pos] = 50;
                            break;
                        case 52:
                            this.buffer[pos] = 54;
                            break;
                        case 56:
                            this.buffer[pos] = 9;
                            break;
                        case 65:
                            this.buffer[pos] = 15;
                            break;
                        case 67:
                            this.buffer[pos] = 68;
                            break;
                        case 70:
                            this.buffer[pos] = 72;
                            break;
                        case 74:
                            this.buffer[pos] = 76;
                            break;
                        case 78:
                            this.buffer[pos] = 80;
                            break;
                        case 82:
                            this.buffer[pos] = 84;
                            break;
                        case 85:
                            this.buffer[pos] = 87;
                            break;
                        case 89:
                            this.buffer[pos] = 91;
                            break;
                        case 93:
                            this.buffer[pos] = 18;
                            break;
                        case 96:
                            this.buffer[pos] = 98;
                            break;
                        case 100:
                            this.buffer[pos] = 102;
                            break;
                        case 104:
                            this.buffer[pos] = 106;
                            break;
                        case 108:
                            this.buffer[pos] = 19;
                            break;
                        case 116:
                            this.buffer[pos] = 117;
                            break;
                        default:
                            break;
                    }
                } else if (prevJoins && !nextJoins) {
                    // Only the previous letter connects, so this letter ends a joined run; for
                    // example, base 4 becomes 41.
                    toFinalForm(pos);
                }
            }
            // Shifts the window forward, so the letter just shaped becomes prev and the join test
            // below reads its rewritten byte.
            prev = pos;
            pos = next;
            next++;
            // Reaching length here means pos is the last byte of the text.
            if (next >= length) {
                break;
            }
            // skip diacritics
            next = skipMarks(next, length);
            // Marks up to the end leave the current letter as the last one.
            if (next >= length) {
                break;
            }
            nextJoins = true;
            // Recomputes prevJoins from the rewritten previous letter. Since isNonJoiner lists the
            // rewritten forms of non-joiners too, the result matches what the base code would
            // give.
            boolean joins = this.buffer[prev] < 119 && this.buffer[prev] > -32 && !isNonJoiner(this.buffer[prev]);
            // The next letter cannot be joined to when it lies outside -31..118 or is 115.
            if (this.buffer[next] >= 119 || this.buffer[next] <= -32 || isSpecialSpace(this.buffer[next])) {
                nextJoins = false;
            }
            prevJoins = joins;
        }
        // The last letter reached gets its final form only when the letter before it connects
        // forward; otherwise it stays as it is. With {4, -5, 4}, the loop makes the first byte 5
        // and skips the mark -5, and this step turns the last 4 into 41.
        boolean tailJoins = this.buffer[prev] < 119 && this.buffer[prev] > -32 && !isNonJoiner(this.buffer[prev]);
        if (tailJoins) {
            toFinalForm(pos);
        }
    }
}
