package com.callazo.green.common;

import com.callazo.green.common.launcher.MonitoredLauncher;
import com.callazo.launcher.LaunchException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.RandomAccessFile;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Rewrites zip files whose format version or central directory is not usable.
 */
public class ZipConvert
{
  private static final CJTrace trace = new CJTrace(ZipConvert.class);

  /**
   * Suffix for the temporary rewrite placed beside the original file.
   */
  private static final String TMP_EXT = ".CVRT_TMP";
  /**
   * convertIfMissingCEN recognises this case by exact message match, so the text must stay
   * identical to the one thrown by findVersion.
   */
  private static final String CEN_MISSING_MESSAGE = "File corrupt: cannot find central directory";

  /**
   * Exit codes returned by the child VM running main, checked by convertIfNecessary.
   */
  private static final int EXIT_OK = 50;
  private static final int EXIT_ERROR = 51;

  private static long CENSIG = 0x2014b50L; //start of central directory
  private static long ENDSIG = 0x06054b50L;//end of central directory

  private static int CEN_HDR_SIZE = 46; // size of the central directory header
  private static int END_HDR_SIZE = 22; // size of the end directory header

  /**
   * Converts the specified zip file if its central directory entry is missing.
   *
   * @param file the file to check for a central directory entry.
   * @return true if the zip file has been converted to include a valid central
   * directory entry; false if the zip file's central directory is not missing.
   * @throws java.io.IOException if the file cannot be rewritten.
   */
  public static boolean convertIfMissingCEN(File file) throws IOException
  {
    try
    {
      //check the location of the central directory
      findVersion(file);
    }
    catch(IOException e)
    {
      //if the central directory is missing then fix the file
      if(e.getMessage().equals(CEN_MISSING_MESSAGE))
      {
        File tmpfile = new File(file.getParent(), file.getName() + TMP_EXT);
        rewriteZip(file, tmpfile);
        deleteAndReplaceWith(file, tmpfile);
        return true;
      }
      //no other issues cause re-writes
    }
    return false;
  }

  /**
   * Converts the specified file if necessary.
   * See {@link #convertIfNecessary(File)} for more details of what necessary means.
   *
   * @param file the file to convert if necessary.
   * @throws IOException if the file cannot be read or converted.
   */
  public static void convertIfNecessary(String file) throws IOException
  {
    convertIfNecessary(new File(file));
  }

  /**
   * Converts the specified file if its zip format version is not 2.0.
   * The file is rewritten in a separate VM, retrying up to five times.
   * Missing files and directories are ignored.
   *
   * @param file the file to check and convert.
   * @throws IOException if the file cannot be read or converted.
   */
  public static void convertIfNecessary(File file) throws IOException
  {
    //check if the file does exists
    if(!file.exists() || file.isDirectory())
    {
      return;
    }
    int version = findVersion(file);
    //zip format version 2.0
    if(version != 0x14)
    {
      if (trace.general) trace.info("Converting \"" + file.getPath() + "\" because zip version was: " + version);

      // Exit codes other than EXIT_OK and EXIT_ERROR retry the conversion, up to five attempts in
      // all.
      for (int i = 0; i < 5; i++)
      {

        StringBuffer errorMsg = new StringBuffer();
        int exitCode;
        try
        {
          exitCode = MonitoredLauncher.spawnVM(ZipConvert.class.getName() + ' ' + file.getAbsolutePath(), null, errorMsg, errorMsg);
        }
        catch (LaunchException e)
        {
          throw new IOException("Failed to spawnVM while converting file",e);
        }
        catch (InterruptedException e)
        {
          throw new InterruptedIOException("Process interrupted while converting file");
        }

        if (exitCode == EXIT_OK)
          return;
        else if (exitCode == EXIT_ERROR)
        {
          // The child VM serialises its failure to a file in the working directory; both VMs must
          // share that directory for the cause to arrive.
          Throwable ex = loadException();
          if (ex == null)
          {
            if (trace.general) trace.error("Error converting: " + errorMsg.toString(), new Throwable());

            throw new IOException("Error converting file");
          }
          else
          {
            if (trace.general) trace.error("Error converting: ", ex);
            throw (IOException) new IOException("Error converting file").initCause(ex);
          }
        }

      }
      throw new IOException("Error converting file -- too many retries");
    }
  }

  /**
   * Returns the zip version found in the first central directory header.
   * The zip file specification can be broken into {Entries}{Central Directory}{Comment}.
   * The ENDHDR {End Header} specifies information about the {Central Directory}{Comment} parts.
   * In specific this method checks for the CEN (central directory) headers.
   * These are identified by a signature value.
   */
  private static int findVersion(File zfile) throws IOException
  {
    // The cast to int truncates lengths over 2 GB.
    long size = (int) zfile.length();
    long pos = size - 1;
    RandomAccessFile raf = new RandomAccessFile(zfile, "r");
    try
    {
      int readSize = 1024;
      byte[] buf = new byte[2 * readSize];  // search buffer needs 2 * READSIZE
      // Scans backward through at most 0xFFFF bytes, the largest comment length plus room for the
      // end header.
      while (pos != 0 && ((size - pos) < 0xFFFF))
      {
        int count = 0xFFFF - (int) (size - pos); // get count bytes
        if (count > readSize)
        {
          count = readSize;
        }

        // copy old buf into 2nd half of search buffer
        System.arraycopy(buf, 0, buf, count, readSize);
        pos -= count;
        if (pos < 0)
        {
          pos = 0;
        }
        raf.seek(pos);
        raf.read(buf, 0, count);
        for (int i = 0; i < count; i++)
        {
          if ((buf[i] == ((ENDSIG) & 0xff)))
          {
            if (get32(buf, i) == ENDSIG)  //found signature
            {
              long ENDpos = pos + i;
              int commentLength = get16(buf, i + END_HDR_SIZE - 2); //-2 is offset from end sig
              // The candidate is accepted only if header plus comment ends exactly at end of file,
              // rejecting signature bytes inside comment data.
              if (ENDpos + END_HDR_SIZE + commentLength != size)
              {
                continue;
              }
              // Offset 12 of the end header holds the central directory size.
              long CENsize = get32(buf, i + 12);  //12 offset of CENsize
              if (CENsize < 0 || CENsize > ENDpos)
              {
                throw new IOException("File corrupt: invalid central directory size");
              }
              // Assumes the directory sits directly before the end header, as it does with no
              // trailing data.
              long CENpos = ENDpos - CENsize; //position in file where CEN starts
              raf.seek(CENpos);
              raf.read(buf, 0, CEN_HDR_SIZE);
              if (get32(buf, 0) == CENSIG)
              {
                // Byte 4 of a central header is "version made by"; 0x14 means 2.0.
                return get8(buf, 4); //version number
              }
            }
          }
        }
      }
      throw new IOException(CEN_MISSING_MESSAGE);
    }
    finally
    {
      raf.close();
    }
  }


  private static final int get8(byte[] b, int off)
  {
    return b[off] & 0xff;
  }

  private static final int get16(byte[] b, int off)
  {
    // Little-endian: bytes 0x50 0x4b give 0x4b50.
    return get8(b, off) | (get8(b, off + 1) << 8);
  }

  private static final long get32(byte[] b, int off)
  {
    // Built as a long so values with the top bit set stay positive.
    return get16(b, off) | ((long) get16(b, off + 2) << 16);
  }

  private static Throwable loadException()
  {
    File errFile = new File("zpcvrt_err.ser");
    if (!errFile.exists())
    {
      return null;
    }
    ObjectInputStream ois = null;
    try
    {
      ois = new ObjectInputStream(new FileInputStream(errFile));
      Throwable e = (Throwable) ois.readObject();
      return e;
    }
    catch (Exception ex)
    {
      return null;
    }
    finally
    {
      FileHelper.closeQuiet(ois);
      // Deleted even when reading fails, so a stale error never leaks into a later conversion.
      errFile.delete();
    }
  }

  private static void saveException(Throwable e)
  {
    ObjectOutputStream oos = null;
    try
    {
      File errFile = new File("zpcvrt_err.ser");
      oos = new ObjectOutputStream(new FileOutputStream(errFile));
      oos.writeObject(e);
    }
    catch (IOException ex)
    {
      // the exception cannot be saved; ignore
    }
    finally
    {
      FileHelper.closeQuiet(oos);
    }
  }

  public static void main(String[] args)
  {
    if (args.length != 1)
      System.exit(EXIT_ERROR);

    File infile = new File(args[0]);
    // Same naming as in convertIfMissingCEN, so both produce the same temporary name.
    File outfile = new File(infile.getPath() + TMP_EXT);

    try
    {
      try
      {
        rewriteZip(infile, outfile);
      }
      catch (IOException e)
      {
        saveException(e);
        e.printStackTrace(System.err);
        // System.exit prevents the outer catch from running again after this.
        System.exit(EXIT_ERROR);
      }
      deleteAndReplaceWith(infile, outfile);
      System.exit(EXIT_OK);
    }
    catch (Throwable e)
    {
      if (outfile.exists() && infile.exists())
        outfile.delete();
      saveException(e);
      e.printStackTrace(System.err);
      System.exit(EXIT_ERROR);
    }
  }

  private static void rewriteZip(File infile, File outfile) throws IOException
  {
    ZipInputStream zis = null;
    ZipOutputStream zos = null;
    try
    {
      zis = new ZipInputStream(new FileInputStream(infile));
      zos = new ZipOutputStream(new FileOutputStream(outfile));

      ZipEntry entry = zis.getNextEntry();
      while (entry != null)
      {
        // Only name and time are copied; the output stream recomputes sizes, CRC and the central
        // directory, which is what repairs the file.
        final ZipEntry newEntry = new ZipEntry(entry.getName());
        newEntry.setTime(entry.getTime());
        zos.putNextEntry(newEntry);
        FileHelper.streamCopy(zis, zos);
        entry = zis.getNextEntry();
      }
    }
    finally
    {
      if (zis != null)
        zis.close();
      if (zos != null)
        zos.close();
    }
  }

  private static void deleteAndReplaceWith(File oldfile, File newfile) throws IOException
  {
    boolean isReadOnly = !oldfile.canWrite();
    long lastModifiedTime = oldfile.lastModified();

    // The original is deleted before the rename, so a failed rename leaves only the temporary
    // file.
    if (!oldfile.delete())
      throw new IOException("Cannot delete old file");

    if (!newfile.renameTo(oldfile))
      throw new IOException("Cannot rename new file");

    // Restores the timestamp and read-only flag so the rewrite is invisible apart from content.
    oldfile.setLastModified(lastModifiedTime);

    if (isReadOnly)
      oldfile.setReadOnly();
  }
}
