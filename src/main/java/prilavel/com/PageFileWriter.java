/*
 * Writes a page of text to a UTF-16LE file named Page<n>_<timestamp>.txt under Config.storagePath
 * and then Config.cfgRootPath. setPageData supplies the text and page number. save then ensures
 * the folders exist, picking a storage path first through chooseStorageRoot when none is set, and
 * calls writePageFile. All methods share the one connection field, and both save and writePageFile
 * return 0 on success and -1 on failure.
 */
package prilavel.com;

import java.io.DataOutputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.TimeZone;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;

public final class PageFileWriter
{
    private FileConnection connection;
    private String content;
    private int pageNumber;

    public PageFileWriter()
    {
        connection = null;
    }

    public final void setPageData(String text, int page)
    {
        content = text;
        pageNumber = page;
    }

    public final byte save()
    {
        try
        {
            // An empty storagePath triggers the root search; if that finds and creates no folder,
            // save returns -1.
            if (Config.storagePath.length() == 0 && !chooseStorageRoot())
            {
                return -1;
            }
            connection = null;
            connection = (FileConnection)Connector.open(Config.storagePath,Connector.READ_WRITE);
            
	        // A newly made storage folder always gets its cfgRootPath subfolder; an existing one
	        // gets it only when missing. Both branches then write the file.
	        if (!connection.exists())
	        {
                connection.mkdir();
                connection.close();

                connection = (FileConnection) Connector.open((new StringBuffer())
                        .append(Config.storagePath)
                        .append("/").append(Config.cfgRootPath).append("/")
                        .toString(), Connector.READ_WRITE);
                connection.mkdir();
                connection.close();
                return writePageFile();
	        }
            connection.close();
            connection = (FileConnection)Connector.open((new StringBuffer()).append(Config.storagePath).append("/").append(Config.cfgRootPath).append("/").toString(),Connector.READ_WRITE);
            if (!connection.exists())
               connection.mkdir();
            connection.close();
        	return writePageFile();
        }
        catch (Exception e)
        {
        	e.printStackTrace();
        	closeConnection();
        }
        return -1;
    }


    /**
     * Returns false only when no other or others folder was found or created; on success the path
     * is stored in Config.storagePath and settings are saved.
     */
    private boolean chooseStorageRoot()
    {
        boolean createdOther = false;
        int rootCount = 0;
        String folderNames[] = {"",""};
        String paths[] = new String[20];
        String othersPath = "";
        boolean exists = false;
        // Lowercases Config.platformName in place. One vendor string in it makes the singular name
        // be tried first; any other platform tries the plural first.
        Config.platformName = Config.platformName.toLowerCase();
        if (Config.platformName.indexOf("sonyericsson")!=-1)
        {
              folderNames[0] = "other";
              folderNames[1] = "others";
        }
        else
        {
              folderNames[0] = "others";
              folderNames[1] = "other";
        }
    	Enumeration roots = FileSystemRegistry.listRoots();
        while (roots.hasMoreElements())
        {
            String root = (String) roots.nextElement();
            // Only root names ending in '/' are kept, in listing order, in a 20-slot array.
            if (root.charAt(root.length() - 1) == '/')
            {
            	rootCount++;
            	paths[rootCount - 1] = root;
            }
        }

        // Searches roots from the last kept to the first, trying both folder names on each; the
        // first existing path wins and stays in othersPath.
        int k = rootCount;
        while (k > 0 && !exists)
        {
        	String pathPrefix = new StringBuffer("file://localhost/").append(paths[k - 1]).toString();
        	for(int j=0;j<folderNames.length;j++)
        	{
        		othersPath = new StringBuffer().append(pathPrefix).append(folderNames[j]).toString();	
        		if (fileExists(othersPath))
        		{
        			exists = true;
        			break;
        		}
        	}
            k--;
        }

        if (!exists)
        {
	        // With no folder found, tries to create others on each root, again last first, and
	        // stops at the first success. A failed root is logged and the next one tried.
	        k = rootCount;
	        while (k > 0)
	        {
	        	String pathPrefix = new StringBuffer("file://localhost/").append(paths[k - 1]).toString();
	            othersPath = new StringBuffer().append(pathPrefix).append("others").toString();
	            try
	            {
	            	connection = (FileConnection)Connector.open(othersPath,Connector.READ_WRITE);
	                connection.mkdir();
	                connection.close();
	                connection = null;
	                createdOther = true;
	                break;
	            }
	            catch (Exception e)
	            {
	            	e.printStackTrace();	
	            }
	            closeConnection();
	            k--;
	        }
        }
        if(exists||createdOther)
        {
	        Config.storagePath=othersPath;
	        Config.cfgOwner.SaveData();	
        }
        
    	// When both steps fail, othersPath holds the last attempted path, but Config.storagePath
    	// is left unchanged.
    	if(!exists && !createdOther)
    		return false;
        return true;
    }

    private boolean fileExists(String path)
    {
        boolean found = false;
        try
        {
            // Any exception counts as not found, and the connection is closed and nulled either
            // way.
            connection = (FileConnection) Connector.open(path,Connector.READ);
            if (connection != null && connection.exists())
                found = true;
        }
        catch (Exception e)
        {
        	e.printStackTrace();
        }
        closeConnection();
        return found;
    }

    private void closeConnection()
    {
        // Close errors are only logged, and connection is nulled in every case, so later calls
        // never see a closed connection left in the field.
        try
        {
            if (connection != null)
                connection.close();
        }
        catch (Exception e)
        {
        	e.printStackTrace();
        }
        connection = null;
    }

    private static String padTwo(int value, int digits)
    {
        String text = Integer.toString(value);
        // Prepends zeros until the text is two characters: 7 gives "07", while 12 and 123 stay as
        // they are.
        for (int len = text.length(); len < 2; len++)
        {
            text = new StringBuffer().append("0").append(text).toString();
        }
        return text;
    }

    private byte writePageFile()
    {
        DataOutputStream outputStream = null;
        try
        {
            TimeZone timezone = TimeZone.getTimeZone("GMT+3:30");
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeZone(timezone);
            Date date = new Date();
            calendar.setTime(date);
            int year = calendar.get(Calendar.YEAR);
            // Calendar months are zero-based
            int month = calendar.get(Calendar.MONTH) + 1;
            int day = calendar.get(Calendar.DAY_OF_MONTH);
            // HOUR runs 0 to 11, so adding 12 for PM gives a 24-hour value: 3 PM becomes 15.
            int hour = calendar.get(Calendar.HOUR);
            int minute = calendar.get(Calendar.MINUTE);
            int second = calendar.get(Calendar.SECOND);
            int ampm = calendar.get(Calendar.AM_PM);
            if (ampm == Calendar.PM)
            {
                hour += 12;
            }
            if (minute >= 60)
            {
                minute -= 60;
                hour++;
            }
            if (hour >= 24)
            {
                hour -= 24;
            }
            // The timestamp is the year, then two-digit month and day, a dash, then two-digit
            // hour, minute and second; 9:05:07 PM ends in -210507.
            String timestamp = (new StringBuffer()).append(year).append(
                padTwo(month, 2)).append(padTwo(day, 2)).append("-").append(
                padTwo(hour, 2)).append(padTwo(minute, 2)).append(padTwo(second, 2))
                .toString();
            String path = (new StringBuffer()).append(Config.storagePath).append("/")
                .append(Config.cfgRootPath).append("/")
                .append("Page").append(pageNumber).append("_").append(
                		timestamp).append(
                    ".txt").toString();
            connection = (FileConnection)Connector.open(path,Connector.READ_WRITE);
            // An existing file with the same name is deleted and recreated, so it holds only this
            // write.
            if (connection.exists())
            {
                connection.delete();
            }
            connection.create();
            outputStream = connection.openDataOutputStream();
            // UTF-16LE byte order mark
            outputStream.write(255);
            outputStream.write(254);
            for (int i = 0; i < content.length(); i++)
            {
                short code = (short) content.charAt(i);
                // Writes each char low byte then high byte, which is little-endian. The short cast
                // makes chars at or above 0x8000 negative; % still gives the right low 8 bits, and
                // the shift (not /, which rounds toward zero) gives the high byte.
                outputStream.writeByte((code % 256));
                outputStream.writeByte((code >> 8));
            }
            outputStream.close();
            connection.close();
            return 0;
        }
        catch (Exception e)
        {
        	// On failure the stream is closed with any second error ignored, then the connection
        	// is closed, and -1 is returned.
        	e.printStackTrace();
        	try
        	{
        	    if (outputStream != null)
        	        outputStream.close();
        	}
        	catch (Exception closeError)
        	{
        	}
        	closeConnection();
        }
        return -1;
    }
}
