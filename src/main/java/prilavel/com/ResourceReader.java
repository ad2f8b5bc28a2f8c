/*
 * Reads the book's packaged resources: a table of page counts per file, a table of page marks, the
 * numbered page files, a password prefix and a license check file. A global page number is mapped
 * through the count table to a file number and a page within that file. Each page file starts with
 * a two-byte count, then four-byte start offsets that count from the end of that table, then the
 * page data. getPage opens the file anew on each call. readPageBytes keeps the stream and its
 * offset table between calls and only skips forward, so the stream, currentFile, pageOffsets and
 * offsetsPosition fields carry state from one call to the next.
 */
package prilavel.com;

import java.io.InputStream;

public final class ResourceReader
{

    /**
     * Loads the count table first, which also sets Config.totalPages, and then the mark table. A
     * missing resource leaves its array null.
     */
    public ResourceReader(MBook mbook)
    {
        currentFile = 0;
        pageInfo = null;
        stream = null;
        pageOffsets = null;
        offsetsPosition = 0;
        pageMarks = null;
        mainBook = mbook;
        loadPageInfo();
        // PAL gives one byte per page, and a byte of 1 marks the page. It is indexed by the
        // global 1-based page, as in getPage and isPageMarked.
        String location = "/mth.da/1/PAL";
        try
        {
            this.stream = this.getClass().getResourceAsStream(location);
            if (this.stream == null)
            {
                this.pageMarks = null;
            } else
            {
                // available() is taken as the whole resource length, so the table is sized and
                // filled with one read.
                this.pageMarks = new byte[this.stream.available()];
                this.stream.read(this.pageMarks);
                this.stream.close();
                this.stream = null;
            }
        }
        catch (Exception exc)
        {
            exc.printStackTrace();
            this.stream = null;
        }
    }

    /**
     * Reads the info resource as two-byte counts, one per page file, and sums them into
     * Config.totalPages. For example, counts 10 and 20 give 30. The running total is a short, so
     * it wraps above 32767.
     */
    private void loadPageInfo()
    {
        String location = "/mth.da/1/info";
        try
        {
            stream = getClass().getResourceAsStream(location);
            if (stream == null)
            {
                pageInfo = null;
            } else
            {
                // Each entry takes two bytes, so a 40-byte resource gives 20 counts and an odd
                // trailing byte is ignored.
                pageInfo = new short[(short)(stream.available() / 2)];
                byte countBytes[] = new byte[2];
                short total = 0;
                for (int i = 0; i < pageInfo.length; i++)
                {
                    stream.read(countBytes);
                    pageInfo[i] = ImageUtil.toShort(countBytes[0], countBytes[1]);
                    total = (short)(total + pageInfo[i]);
                }

                stream.close();
                stream = null;
                Config.totalPages = total;
            }
        }
        catch (Exception exc)
        {
            exc.printStackTrace();
            stream = null;
        }
    }

    /**
     * Maps a global 1-based page to {file number, page within file}. For example, counts {10,20}
     * and page 15 give {2,5}. Past the total, filePage[0] stays 1 and filePage[1] is page minus the total.
     */
    private short[] findPage(int page)
    {
        short filePage[] = {
            (short) 1, (short) 1
        };
        short sum = 0;
        // Each step tests the page against the running sum including file i. With counts {10,20},
        // page 10 matches the first file because 10 <= 10, which gives {1,10}.
        for (short i = 0; i < pageInfo.length; i++)
        {
            if (page <= pageInfo[i] + sum)
            {
                filePage[0] = (short) (i + 1);
                break;
            }
            sum += pageInfo[i];
        }

        // The page within the file is the page minus the counts of all earlier files. Page 0 or
        // below gives a value of 0 or less, which callers treat as no page.
        filePage[1] = (short) (page - sum);
        return filePage;
    }

    /**
     * Returns the raw bytes of a global page by opening its file afresh, and also sets
     * Config.pageMarked from the mark table. Pages that map to a position of 0 or less return the
     * one-byte placeholder.
     */
    public final byte[] getPage(int page)
    {
        // The single byte -33 is returned when a page cannot be located, and readPageEntry and
        // readPageBytes return the same value.
        byte pageData[] = {
            -33
        };
        short filePage[] = findPage(page);
        int position;
        if ((position = filePage[1]) > 0 && filePage[0] != -1)
        {
            currentFile = filePage[0];
            String location = (new StringBuffer()).append("/mth.da/1/").append(currentFile).toString();
            // This fails if PAL was missing, because pageMarks is then null.
            Config.pageMarked = pageMarks[page - 1] == 1;
            pageData = readPageEntry(position, location);
        }
        return pageData;
    }

    /**
     * Reads one page from a page file in a single pass. It reads the count, skips to the offsets
     * of the page and the page after it, then skips the rest of the table plus the start offset to
     * reach the data. It returns an empty array when the file is absent and the placeholder when
     * page lies outside 1..count-1 or the read fails.
     */
    public final byte[] readPageEntry(int page, String location)
    {
        byte noData[] = new byte[0];
        byte pageData[] = {
            -33
        };
        try
        {
            stream = getClass().getResourceAsStream(location);
            if (stream == null)
            {
                return noData;
            }
            byte countBytes[] = new byte[2];
            stream.read(countBytes);
            short pageCount;
            // The count includes a closing end offset, so a file with a count of 5 holds pages 1
            // to 4.
            if (page > (pageCount = ImageUtil.toShort(countBytes[0], countBytes[1])) - 1 || page <= 0)
            {
                stream.close();
                return pageData;
            }
            // Skips the offsets of earlier pages, four bytes each, so page 3 skips 8 bytes.
            stream.skip(page - 1 << 2);
            byte offsetBytes[] = new byte[4];
            stream.read(offsetBytes);
            int startIndex = ImageUtil.readInt(offsetBytes);
            stream.read(offsetBytes);
            // A page's size is the next page's start offset minus its own.
            int dataSize = ImageUtil.readInt(offsetBytes) - startIndex;
            // Moves past the remaining offsets to the end of the table, then on by startIndex.
            // With a count of 5 and page 3, 4 bytes of the table remain.
            stream.skip((pageCount - page - 1 << 2) + startIndex);
            byte[] data = new byte[dataSize];
            stream.read(data);
            stream.close();
            return data;
        }
        catch (Exception exc)
        {
            exc.printStackTrace();
            try
            {
                stream.close();
            }
            catch (Exception closeError)
            {
            }
        }
        return pageData;
    }

    /**
     * Clearing the current file makes the next readPageBytes reopen its file and reload the offset
     * table, even for the same file.
     */
    public final void resetPage()
    {
        currentFile = 0;
    }

    /**
     * Sequential page reader. It keeps the page file stream and its offset table across calls, and
     * offsetsPosition records how far into the data area the stream has read. It returns an empty
     * array if reading fails and the placeholder for pages that map to no position.
     */
    public final byte[] readPageBytes(int page)
    {
        byte dataBytes[] = new byte[0];
        byte pageData[] = {
            -33
        };
        short filePage[] = findPage(page);
        int position;
        if ((position = filePage[1]) > 0 && filePage[0] != -1)
        {
            // The offset table is reloaded only when a different file is needed. Moving to another
            // file closes the previous stream first.
            if (filePage[0] != currentFile)
            {
                currentFile = filePage[0];
                String location = (new StringBuffer()).append("/mth.da/1/").append(this.currentFile).toString();
                try
                {
                    if (this.stream != null)
                        this.stream.close();
                    this.stream = this.getClass().getResourceAsStream(location);
                    if (this.stream == null)
                    {
                        this.pageOffsets = null;
                    } else
                    {
                        byte countBytes[] = new byte[2];
                        this.stream.read(countBytes);
                        short pageCount = ImageUtil.toShort(countBytes[0], countBytes[1]);
                        this.pageOffsets = new int[pageCount];
                        byte offsetBytes[] = new byte[4];
                        for (int i = 0; i < pageCount; i++)
                        {
                            this.stream.read(offsetBytes);
                            int startIndex = ImageUtil.readInt(offsetBytes);
                            this.pageOffsets[i] = startIndex;
                        }

                        // Position 0 is the first byte after the offset table, where the stream
                        // now sits.
                        this.offsetsPosition = 0;
                    }
                }
                catch (Exception ie)
                {
                    ie.printStackTrace();
                }
            }
            try
            {
                int startOffset = pageOffsets[position - 1];
                int dataSize = pageOffsets[position] - startOffset;
                // The skip is measured from where the last read stopped. Reading page 2 and then
                // page 3 skips nothing, because page 3 starts where page 2 ends. Within one file,
                // pages must be read in rising order unless resetPage forces a reload.
                stream.skip(startOffset - offsetsPosition);
                dataBytes = new byte[dataSize];
                stream.read(dataBytes);
                // Records the stream's new place in the data area for the next call.
                offsetsPosition = startOffset + dataSize;
            }
            catch (Exception exc)
            {
                exc.printStackTrace();
            }
            return dataBytes;
        } else
        {
            return pageData;
        }
    }

    /**
     * Drops the offset table. currentFile is left unchanged.
     */
    public final void clearOffsets()
    {
        pageOffsets = null;
    }

    /**
     * Derives a three-character prefix from the resource's last four bytes and hands it to the
     * password manager. The bytes become characters through the platform default encoding.
     */
    public final void loadPassword()
    {
        try
        {
            String location = "/mth.fh/mth.fs";
            InputStream is = getClass().getResourceAsStream(location);
            byte data[] = new byte[4];
            // Skipping available() minus four bytes relies on available() reporting the full
            // remaining length.
            is.skip(is.available() - data.length);
            is.read(data);
            // The last four bytes hold a base value followed by three offsets from it
            byte pass[] = new byte[3];
            pass[0] = (byte) (data[1] - data[0]);
            pass[1] = (byte) (data[2] - data[0]);
            pass[2] = (byte) (data[3] - data[0]);
            String temp = new String(pass);
            mainBook.managePass.setPrefix(temp);
            is.close();
        }
        catch (Exception exc)
        {
            Exception e = exc;
            exc.printStackTrace();
        }
    }

    /**
     * Works out three values from the byte-coded license resource and compares them. The result is
     * false only when the first value equals the third but not the second. It is true otherwise,
     * and also when reading or decoding throws.
     */
    public final boolean checkLicense()
    {
        ImageUtil sl = mainBook.glfu;
        int i = 0;
        boolean ok = true;
        int values[] = new int[3];
        int data[] = new int[3];
        try
        {
            byte file[] = sl.readBytes("/mth.al/mth.ud");
            byte mode[] = new byte[values.length];
            int current_position = 0;
            for (i = 0; i < values.length; i++)
            {
                // Each record starts with a length byte and then a mapped starting code. A length
                // of 5 means one starting code plus two operand-and-code pairs.
                mode[i] = file[current_position++];
                values[i] = mapCode(ImageUtil.toUnsigned(file[current_position++]));
                // Each step consumes two bytes: an operand and a mapped code
                for (int j = 1; j < mode[i]; j += 2)
                {
                    data[0] = values[i];
                    data[1] = ImageUtil.toUnsigned(file[current_position++]);
                    data[2] = mapCode(ImageUtil.toUnsigned(file[current_position++]));
                    // The running value enters each step through data[0], so the steps apply in
                    // file order.
                    values[i] = mainBook.scrollbar.applyOp(data);
                }

            }

            if (values[0] == values[1])
            {
                ok = true;
            } else
            if (values[0] == values[2])
            {
                ok = false;
            } else
            {
                ok = true;
            }
        }
        catch (Exception exc)
        {
            Exception e = exc;
            exc.printStackTrace();
            ok = true;
        }
        return ok;
    }

    /**
     * Codes 0–49 and 50–99 are looked up in two tables, and 100 or more pass through unchanged.
     * For example, code 57 reads highCodes[7].
     */
    private static int mapCode(int code)
    {
        if (code < 50)
        {
            return CodeTable.lowCodes[code];
        }
        if (code < 100)
        {
            return CodeTable.highCodes[code - 50];
        } else
        {
            return code;
        }
    }

    /**
     * Uses the same 1-based page number as getPage, so page 1 reads pageMarks[0].
     */
    public final boolean isPageMarked(int page)
    {
        if (pageMarks[page - 1] == 1)
        {
            return true;
        } else
        {
            return false;
        }
    }

    private MBook mainBook;
    /**
     * Number of the page file whose offsets readPageBytes currently holds. The value 0 means none.
     */
    private short currentFile;
    private short pageInfo[];
    /**
     * Stream shared by the readers in this class. readPageBytes leaves it open between calls.
     */
    private InputStream stream;
    private int pageOffsets[];
    /**
     * Bytes read past the end of the offset table in the current file, used to turn absolute
     * offsets into forward skips.
     */
    private int offsetsPosition;
    private byte pageMarks[];
}
