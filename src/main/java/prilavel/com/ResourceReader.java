package prilavel.com;

import java.io.InputStream;

/**
 * Reads book pages from resources under /mth.da/1. The info file lists how many pages each
 * resource file holds. Each file starts with a 2-byte count, followed by 4-byte offsets, followed
 * by the data.
 */
public final class ResourceReader
{

    public ResourceReader(MBook mbook)
    {
        currentPage = 0;
        pageInfo = null;
        stream = null;
        pageOffsets = null;
        offsetsPosition = 0;
        paletteData = null;
        mainBook = mbook;
        loadPageInfo();
        ResourceReader tmpReader = this;
        // PAL gives one byte per page, and a byte of 1 marks the page. It is indexed by the
        // global 1-based page, as in getPage and isPageMarked.
        String location = "/mth.da/1/PAL";
        try
        {
            tmpReader.stream = tmpReader.getClass().getResourceAsStream(location);
            if (tmpReader.stream == null)
            {
                tmpReader.paletteData = null;
            } else
            {
                tmpReader.paletteData = new byte[tmpReader.stream.available()];
                tmpReader.stream.read(tmpReader.paletteData);
                tmpReader.stream.close();
                tmpReader.stream = null;
            }
        }
        catch (Exception exc)
        {
            Exception ie = exc;
            exc.printStackTrace();
            tmpReader.stream = null;
        }
    }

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
                // Two bytes per file count. The sum is kept in a short, so it wraps after 32767
                // pages.
                pageInfo = new short[(short)(stream.available() / 2)];
                byte helper[] = new byte[2];
                short _sum = 0;
                for (int i1 = 0; i1 < pageInfo.length; i1++)
                {
                    stream.read(helper);
                    pageInfo[i1] = ImageUtil.toShort(helper[0], helper[1]);
                    _sum = (short)(_sum + pageInfo[i1]);
                }

                stream.close();
                stream = null;
                Config.totalPages = _sum;
            }
        }
        catch (Exception exc)
        {
            Exception ie = exc;
            exc.printStackTrace();
            stream = null;
        }
    }

    /**
     * Maps a global 1-based page to {file number, page within file}. For example, counts {10,20}
     * and page 15 give {2,5}. Past the total, temp[0] stays 1 and temp[1] is page minus the total.
     */
    private short[] findPage(int page)
    {
        short temp[] = {
            (short) 1, (short) 1
        };
        short sum = 0;
        for (short i = 0; i < pageInfo.length; i++)
        {
            if (page <= pageInfo[i] + sum)
            {
                temp[0] = (short) (i + 1);
                break;
            }
            sum += pageInfo[i];
        }

        temp[1] = (short) (page - sum);
        return temp;
    }

    public final byte[] getPage(int page)
    {
        byte pageData[] = {
            -33
        };
        short tmpPage[] = findPage(page);
        int position;
        if ((position = tmpPage[1]) > 0 && tmpPage[0] != -1)
        {
            currentPage = tmpPage[0];
            String location = (new StringBuffer()).append("/mth.da/1/").append(currentPage).toString();
            // This fails if PAL was missing, because paletteData is then null.
            Config.pageMarked = paletteData[page - 1] == 1;
            pageData = readPageEntry(position, location);
        }
        return pageData;
    }

    public final byte[] readPageEntry(int page, String location)
    {
        byte byArray[] = new byte[0];
        byte pageData[] = {
            -33
        };
        try
        {
            stream = getClass().getResourceAsStream(location);
            if (stream == null)
            {
                return byArray;
            }
            byte num[] = new byte[2];
            stream.read(num);
            short pageCount;
            // Slot page-1 and slot page are read as the start and the end, so the last slot only
            // serves as an end. That is why page must be below pageCount.
            if (page > (pageCount = ImageUtil.toShort(num[0], num[1])) - 1 || page <= 0)
            {
                stream.close();
                return pageData;
            }
            // page-1 << 2 is (page-1)*4, since shift binds more loosely than subtraction.
            stream.skip(page - 1 << 2);
            byte index[] = new byte[4];
            stream.read(index);
            int startIndex = ImageUtil.readInt(index);
            stream.read(index);
            int endIndex = ImageUtil.readInt(index) - startIndex;
            // Skips the remaining offset slots, then startIndex bytes. Offsets are relative to the
            // end of the table.
            stream.skip((pageCount - page - 1 << 2) + startIndex);
            byte[] data = new byte[endIndex];
            stream.read(data);
            stream.close();
            return data;
        }
        catch (Exception exc)
        {
            Exception tmpException = exc;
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

    public final void resetPage()
    {
        currentPage = 0;
    }

    /**
     * Like getPage, but it keeps the stream of the current file open and reads forward.
     * offsetsPosition tracks how far into the data section the stream is, so pages of one file
     * must be requested in increasing order because skip cannot go back.
     */
    public final byte[] readPageBytes(int page)
    {
        byte dataBytes[] = new byte[0];
        byte pageData[] = {
            -33
        };
        short tmpPage[] = findPage(page);
        int position;
        if ((position = tmpPage[1]) > 0 && tmpPage[0] != -1)
        {
            // The offset table is reloaded only when a different file is needed. Moving to another
            // file closes the previous stream first.
            if (tmpPage[0] != currentPage)
            {
                currentPage = tmpPage[0];
                ResourceReader tmpReader = this;
                String location = (new StringBuffer()).append("/mth.da/1/").append(tmpReader.currentPage).toString();
                try
                {
                    if (tmpReader.stream != null)
                        tmpReader.stream.close();
                    tmpReader.stream = tmpReader.getClass().getResourceAsStream(location);
                    if (tmpReader.stream == null)
                    {
                        tmpReader.pageOffsets = null;
                    } else
                    {
                        byte num[] = new byte[2];
                        tmpReader.stream.read(num);
                        short pageCount = ImageUtil.toShort(num[0], num[1]);
                        tmpReader.pageOffsets = new int[pageCount];
                        byte index[] = new byte[4];
                        for (int i = 0; i < pageCount; i++)
                        {
                            tmpReader.stream.read(index);
                            int startIndex = ImageUtil.readInt(index);
                            tmpReader.pageOffsets[i] = startIndex;
                        }

                        tmpReader.offsetsPosition = 0;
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
                // pageOffsets[position] must exist, so the last table slot is only an end marker.
                int dataSize = pageOffsets[position] - startOffset;
                stream.skip(startOffset - offsetsPosition);
                dataBytes = new byte[dataSize];
                stream.read(dataBytes);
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

    public final void clearOffsets()
    {
        pageOffsets = null;
    }

    public final void loadPassword()
    {
        try
        {
            String location = "/mth.fh/mth.fs";
            InputStream is = getClass().getResourceAsStream(location);
            byte data[] = new byte[4];
            // Reads only the last four bytes of the file.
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
                mode[i] = file[current_position++];
                // Each of the three values takes a step count byte, then a start code, then pairs
                // until j reaches that count.
                values[i] = mapCode(ImageUtil.toUnsigned(file[current_position++]));
                // Each step consumes two bytes: an operand and a mapped code
                for (int j = 1; j < mode[i]; j += 2)
                {
                    data[0] = values[i];
                    data[1] = ImageUtil.toUnsigned(file[current_position++]);
                    data[2] = mapCode(ImageUtil.toUnsigned(file[current_position++]));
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
     * Codes below 100 are translated through CodeTable. Codes of 100 and above pass through
     * unchanged.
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

    public final boolean isPageMarked(int page)
    {
        // page is 1-based.
        if (paletteData[page - 1] == 1)
        {
            return true;
        } else
        {
            return false;
        }
    }

    private MBook mainBook;
    private short currentPage;
    private short pageInfo[];
    private InputStream stream;
    private int pageOffsets[];
    private int offsetsPosition;
    private byte paletteData[];
}
