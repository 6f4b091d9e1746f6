/*
 * Small helpers that read a stream or file into a String and write a String to a file. Failures
 * are printed and reported through the return value: null from the readers, false from the writer.
 */
package com.gallavik.XGS;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class XGSUtils
{
    /**
     * Reads one byte at a time and casts each to a char with no charset decoding, so a two-byte
     * UTF-8 character becomes two chars. The stream is not closed here; the caller owns it. On
     * IOException any partial text is dropped and null is returned.
     */
    public static String inputStreamToString(InputStream stream)
    {
        String s = null;
        try
        {
            StringBuilder stringBuilder = new StringBuilder();
            int c = 0;
            // Stops at -1 (end of stream); an empty stream yields "".
            while (c != -1)
            {
                c = stream.read();
                if (c != -1)
                {
                    stringBuilder.append((char)c);
                }
            }

            s = stringBuilder.toString();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        return s;
    }

    public static String fileToString(File file)
    {
        String s = null;
        try
        {
            InputStream inputStream = new FileInputStream(file);
            s = inputStreamToString(inputStream);
            inputStream.close();
        }
        catch (FileNotFoundException e)
        {
            e.printStackTrace();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        return s;
    }

    /**
     * Returns true only when the write and close both succeed. createNewFile returns false for an
     * existing file, and FileOutputStream then truncates it. getBytes uses the platform default
     * charset.
     */
    public static boolean stringToFile(String sFilename, String sContents)
    {
        boolean ret = false;
        java.io.File file = new java.io.File(sFilename);
        try
        {
            file.createNewFile();
            java.io.OutputStream tombstoneOutputStream = new java.io.FileOutputStream(file);
            try
            {
                tombstoneOutputStream.write(sContents.getBytes());
            }
            finally
            {
                // Closed even when the write fails
                tombstoneOutputStream.close();
            }
            ret = true;
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        return ret;
    }
}
