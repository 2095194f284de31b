/*
 * Reads numbered entries from a resource file laid out as a little-endian int header followed by
 * blobs, each prefixed by its little-endian length. openStream seeks to an entry by skipping the
 * blobs before it. The load methods then read one or several consecutive blobs from that point,
 * turning them into images where asked. Failures are caught and reported as null, and garbage
 * collection and yields are requested between allocations.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class ResourceLoader
{
  /**
   * Name and entry index of the latest load request. They are updated before reading, so they name
   * the entry in progress.
   */
  public static int currentIndex = -1;
  public static String currentName = "none";

  /**
   * Scratch buffer shared by loadImages and readBytes. It only grows, and readBytes hands it out,
   * so its contents change on the next read.
   */
  private static byte[] buffer = new byte[0x4000];

  public static Image loadImage(String url, int index, MIDlet owner)
  {
    currentName = url;
    currentIndex = index;

    byte[] entry = loadBytes(url, index, owner);

    if(entry == null)
    {
      return null;
    }

    Image image = Image.createImage(entry, 0, entry.length);

    entry = null;
    sleep(1);
    System.gc();
    Thread.yield();

    return image;
  }

  public static Image[] loadImages(String url, int index, int count, MIDlet owner)
  {
    InputStream s = null;
    try
    {
      currentName = url;
      currentIndex = index;

      s = openStream(url, index, owner);
      int i = 0;
    
      Image[] images = new Image[count];

      // Entries are consecutive, so one stream serves all count images without seeking again.
      for(i = 0; i < count; i++)
      {
        currentIndex = index+i;
        int length = LittleEndianIo.readIntLE(s);
        if(buffer.length < length)
        {
          buffer = null;
          System.gc(); Thread.yield();
          buffer = new byte[length];
        }

        new DataInputStream(s).readFully(buffer, 0, length);

        images[i] = Image.createImage(buffer, 0, length);

        System.gc(); Thread.yield();
      }

      s.close();
      s = null;

      sleep(1);
      System.gc(); Thread.yield();

      return images;
    }
    catch(Exception e)
    {
      close(s);
      System.gc();
      return null;
    }
  }

  public static byte[] loadBytes(String url, int index, MIDlet owner)
  {
    InputStream s = null;
    try
    {
      // A negative index yields null without opening the resource.
      if (index < 0)
          return null;

      s = openStream(url, index, owner);

      int length = LittleEndianIo.readIntLE(s);
      byte[] data = new byte[length];
      new DataInputStream(s).readFully(data, 0, length);
      s.close();
      s = null;

      System.gc(); Thread.yield();
      return data;
    }
    catch(Exception e)
    {
      close(s);
      System.gc();
      Thread.yield();

      return null;
    }
  }

  public static InputStream openStream(String url, int index, MIDlet owner)
  {
    InputStream s = null;
    try
    {
      /* Get the input stream. */
      s = owner.getClass().getResourceAsStream(url);
      LittleEndianIo.readIntLE(s);

      // Example: index 2 skips the first two length-prefixed blobs, leaving the stream at the
      // third entry's length.
      for(int i = 0; i < index; i++)
      {
        new DataInputStream(s).skipBytes(LittleEndianIo.readIntLE(s));
      }

      return s;

    }
    catch(Exception e)
    {
      close(s);
      return null;
    }
  }

  public static byte[] readBytes(InputStream s)
  {
    try
    {
      int length = LittleEndianIo.readIntLE(s);
      if(buffer.length < length)
      {
        buffer = null;
        System.gc();
        buffer = new byte[length];
      }

      new DataInputStream(s).readFully(buffer, 0, length);

      // The returned array may be longer than the blob just read.
      return buffer;
    }
    catch(Exception e)
    {
      return null;
    }
  }

  static void close(InputStream s)
  {
    try
    {
      if (s != null)
        s.close();
    }
    catch (Exception e) { }
  }

  public static final void sleep(int ms)
  {
    try
    {
      if (ms > 0)
        Thread.sleep(ms);
    }
    catch (Exception ieeexc) { }
  }
}
