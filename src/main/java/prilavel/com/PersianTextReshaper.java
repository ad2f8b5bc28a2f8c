/*
 * Reorders a byte-encoded text in place for display. The buffer is split into words at bytes -10
 * and -32. Inside each word, every run that starts with a byte from 0 to 118 or from -31 up is
 * mirrored end to end. Before the mirror, paired codes are swapped with their partners, and
 * sub-runs of bytes from -85 to -66 are reversed first so the final mirror leaves them in their
 * original order. Bytes -33 at the end of a run stay where they are.
 */
package prilavel.com;

public final class PersianTextReshaper {

    /**
     * Accepts 0 to 118 and -85 to -1. This is wider than the start test in reshape, so a run
     * opened by a byte from 0 to 118 or from -31 up can continue through bytes from -85 to -32.
     */
    private static boolean isPersianLetter(byte b) {
        if (b >= 0 && b <= 118 || b >= -85)
            return true;
        else
            return false;
    }

    /**
     * Marks bytes -85 to -66, whose sub-runs are reversed ahead of the whole run so they keep
     * their order.
     */
    private static boolean isReversedLetter(byte b) {
        if (b >= -85 && b <= -66)
            return true;
        else
            return false;
    }

    public final void reshape(byte[] text) {
        int length = text.length;

        for (int i = 0; i < length; i++) {
            int word_start = i;

            // Advances i to the next -10 or -32 byte or to the end; the outer loop's i++ then
            // steps over that separator.
            for (; i < length && text[i] != -10 && text[i] != -32; i++);

            int word_end = i;

            for (; word_start < word_end; word_start++) {
                byte currentByte;

                // Only a byte from 0 to 118 or from -31 up opens a run; any other byte is left in
                // place and skipped.
                if ((currentByte = text[word_start]) >= 0 && currentByte <= 118 || currentByte >= -31) {

                    int letter_start = word_start;
                    boolean firstInRun = true;

                    do {
                        if (word_start >= word_end) {
                            break;
                        }

                        if (!PersianTextReshaper.isPersianLetter(text[word_start])) {
                            break;
                        }

                        if (text[word_start] == -33 && firstInRun) {
                            break;
                        }

                        if (PersianTextReshaper.isPersianLetter(text[word_start])) {
                            firstInRun = false;
                        }

                        word_start++;
                    } while (true);

                    int letter_end;
                    int pos;

                    // Steps back over -33 bytes at the run's end so they are not moved; a run's
                    // first byte is never -33, so this stops at letter_start at the latest.
                    for (letter_end = word_start - 1; text[letter_end] == -33; letter_end--);

                    pos = letter_start;

                    // swap the paired byte codes before the run is reversed
                    for (int symStart = pos; symStart <= letter_end; symStart++) {
                        switch (text[symStart]) {
                            default:
                                break;

                            case -58:
                                text[symStart] = -57;
                                break;

                            case -57:
                                text[symStart] = -58;
                                break;

                            case -46:
                                text[symStart] = -44;
                                break;

                            case -44:
                                text[symStart] = -46;
                                break;

                            case -40:
                                text[symStart] = -38;
                                break;

                            case -38:
                                text[symStart] = -40;
                                break;

                            case -36:
                                text[symStart] = -35;
                                break;

                            case -35:
                                text[symStart] = -36;
                                break;
                        }
                    }

                    // Example: a run a b X Y with X and Y in -85..-66 becomes a b Y X here and X Y
                    // b a after the full reversal below, so X Y keep their order.
                    for (; pos <= letter_end; pos++) {
                        if (!PersianTextReshaper.isReversedLetter(text[pos])) {
                            continue;
                        }

                        int subStart = pos;

                        for (; pos <= letter_end && PersianTextReshaper.isReversedLetter(text[pos]); pos++);

                        for (int subEnd = pos - 1; subStart <= subEnd; subEnd--, subStart++) {
                            byte temp = text[subStart];
                            text[subStart] = text[subEnd];
                            text[subEnd] = temp;
                        }

                        // Undoes the for-loop increment, since pos already stands on the first
                        // byte after the sub-run.
                        pos--;
                    }

                    for (; letter_start <= letter_end; letter_end--, letter_start++) {
                        byte temp = text[letter_start];
                        text[letter_start] = text[letter_end];
                        text[letter_end] = temp;
                    }

                    // Offsets the outer loop's increment so the byte that ended the run is
                    // examined next rather than skipped.
                    word_start--;
                }
            }
        }
    }
}
