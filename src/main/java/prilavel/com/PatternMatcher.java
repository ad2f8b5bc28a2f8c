/*
 * Finds a byte pattern in a window of text bytes. Both sides are compared through mapChar, so
 * different byte values can count as equal, and text bytes in -23..-16 are ignored inside a match.
 * After setText, setPattern and resetPosition, each find returns the next match index and moves
 * position past it, or returns -1.
 */
package prilavel.com;

public final class PatternMatcher {
    private byte[] text;
    private byte[] pattern;
    private int start;
    private int end;

    private int position = 0;

    /**
     * Cached pattern length; setPattern sets it, and find uses it for its scan bound.
     */
    private int patternLength;

    private final byte[] charMap = {0, 0, 35, 38, 4, 4, 4, 7, 7, 56, 10, 10, 12, 12, 65, 65, 67, 82, 93, 108, 20, 20, 20, 23, 23, 23, 26, 26, 28, 28, 30, 30, 30, 30, 34, 35, 35, 35, 38, 38, 38, 4, 42, 42, 42, 42, 7, 7, 48, 48, 48, 48, 52, 52, 52, 52, 56, 56, 56, 59, 59, 61, 61, 63, 63, 65, 65, 67, 67, 67, 70, 70, 70, 70, 74, 74, 74, 74, 78, 78, 78, 78, 82, 82, 82, 85, 85, 85, 85, 89, 89, 89, 89, 93, 93, 93, 96, 96, 96, 96, 100, 100, 100, 100, 104, 104, 104, 104, 108, 108, 108, 20, 23, 28, 28, 115, 116, 116, 116};
    private final byte[] altCharMap = {-31, -31, -29, -29, -27, -27, -25, -25};

    /**
     * Folds a byte for comparison: 0..118 go through charMap, -31..-24 through altCharMap (-31
     * reads index 0), and -85..-76 rise by 10 (-80 gives -70). Other values down to -111 stay as
     * they are, and -128..-112 rise by 26 (-120 gives -94).
     */
    private byte mapChar(byte c) {
        if (c >= 0 && c < 119) return charMap[c];
        else if (c >= -31 && c <= -24) return altCharMap[c + 31];
        else if (c < 119 && c > -112) {
            if (c >= -85 && c <= -76) return (byte) (c + 10);
            return c;
        }
        return (byte) (c + 26);
    }

    public final int find()
    {
        int startPos = this.position;
        int endPos = this.end;

        if(this.text == null || this.pattern == null || this.text.length == 0 || this.pattern.length == 0)
            return -1;

        int i;
        int p;
        int m;
        // The last start tried is where the pattern fits exactly; skipped bytes inside a match can
        // still push m toward endPos.
        for (i = startPos; i < endPos - patternLength + 1; i++) {

            // bytes in -23..-16 are skipped while matching
            if (this.text[i] >= -23 && this.text[i] <= -16)
                continue;
            boolean isMatch = true;
            for (p = 0, m = i; m < endPos && p < pattern.length; p++, m++) {
                // If ignored bytes run to the window end, m steps back one so text[m] stays in
                // range.
                while ((m < endPos && this.text[m] >= -23 && this.text[m] <= -16)) {
                    m++;
                    if (m >= endPos) {
                        m--;
                        break;
                    }
                }
                if (mapChar(text[m]) != mapChar(pattern[p])) {
                    isMatch = false;
                    break;
                }
            }
            // p must also reach the pattern length, because the inner loop can stop at endPos with
            // pattern bytes still unmatched.
            if (isMatch && p == pattern.length) {
                // Resumes patternLength after the start, even when skipped bytes made the match
                // span more text.
                this.position = i + patternLength;
                return i;
            }
        }
        return -1;
    }

    public final void setPattern(byte[] pattern)
    {
        this.pattern = pattern;
        // The pattern must be non-null here, although find itself checks for null.
        this.patternLength = this.pattern.length;
    }


    public final void setText(byte[] value, int offset, int size)
    {
        this.text = null;
        this.text = value;
        // Matching always starts from index 0 and ends at size; the offset argument is not used.
        this.start = 0;
        this.end = size;
    }

    public final void resetPosition()
    {
        // Must be called after setText, which does not move position.
        this.position = this.start;
    }
}
