package prilavel.com;

/**
 * Reorders visual-order byte text in place, word by word, reversing right-to-left letter runs.
 */
public final class PersianTextReshaper {

    /**
     * Accepts bytes 0..118, or unsigned 171..255.
     */
    private static boolean isPersianLetter(byte b) {
        if (b >= 0 && b <= 118 || b >= -85)
            return true;
        else
            return false;
    }

    /**
     * Unsigned 171..190. These runs keep their original order, because they are reversed once here
     * and once again with the whole run.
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

            // Bytes -10 and -32 separate words.
            for (; i < length && text[i] != -10 && text[i] != -32; i++);

            int word_end = i;

            for (; word_start < word_end; word_start++) {
                byte currentByte;

                if ((currentByte = text[word_start]) >= 0 && currentByte <= 118 || currentByte >= -31) {

                    int letter_start = word_start;
                    boolean flag2 = true;

                    do {
                        if (word_start >= word_end) {
                            break;
                        }

                        if (!PersianTextReshaper.isPersianLetter(text[word_start])) {
                            break;
                        }

                        // A leading -33 stops the run before any letter is taken.
                        if (text[word_start] == -33 && flag2) {
                            break;
                        }

                        if (PersianTextReshaper.isPersianLetter(text[word_start])) {
                            flag2 = false;
                        }

                        word_start++;
                    } while (true);

                    int letter_end;
                    int tmpLetterStart;

                    // Trailing -33 bytes stay outside the reversed run.
                    for (letter_end = word_start - 1; text[letter_end] == -33; letter_end--);

                    tmpLetterStart = letter_start;
                    byte[] symbol = text;

                    // swap the paired byte codes before the run is reversed
                    for (int symStart = tmpLetterStart; symStart <= letter_end; symStart++) {
                        switch (symbol[symStart]) {
                            default:
                                break;

                            case -58:
                                symbol[symStart] = -57;
                                break;

                            case -57:
                                symbol[symStart] = -58;
                                break;

                            case -46:
                                symbol[symStart] = -44;
                                break;

                            case -44:
                                symbol[symStart] = -46;
                                break;

                            case -40:
                                symbol[symStart] = -38;
                                break;

                            case -38:
                                symbol[symStart] = -40;
                                break;

                            case -36:
                                symbol[symStart] = -35;
                                break;

                            case -35:
                                symbol[symStart] = -36;
                                break;
                        }
                    }

                    for (; tmpLetterStart <= letter_end; tmpLetterStart++) {
                        if (!PersianTextReshaper.isReversedLetter(symbol[tmpLetterStart])) {
                            continue;
                        }

                        int subStart = tmpLetterStart;

                        for (; tmpLetterStart <= letter_end && PersianTextReshaper.isReversedLetter(symbol[tmpLetterStart]); tmpLetterStart++);

                        for (int subEnd = tmpLetterStart - 1; subStart <= subEnd; subEnd--, subStart++) {
                            byte temp = symbol[subStart];
                            symbol[subStart] = symbol[subEnd];
                            symbol[subEnd] = temp;
                        }

                        tmpLetterStart--;
                    }

                    for (; letter_start <= letter_end; letter_end--, letter_start++) {
                        byte temp = text[letter_start];
                        text[letter_start] = text[letter_end];
                        text[letter_end] = temp;
                    }

                    // This undoes the loop's increment so the byte that ended the run is examined
                    // next.
                    word_start--;
                }
            }
        }
    }
}
