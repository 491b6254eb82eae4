/*
 * Reads a data entry's whole stream into memory, decodes it with the class's charset name and
 * keeps the text up to the first NUL character. A read failure propagates as IOException. Any
 * failure in decoding or trimming is rethrown as FsException that carries the original as its
 * cause.
 */
package com.dalralin.backup.server.fs.header;

import com.dalralin.backup.server.fs.FsDataEntry;
import com.dalralin.backup.server.fs.FsException;
import com.dalralin.backup.server.fs.TextSource;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class StreamText
  implements TextSource
{
  private String text;
  private static final String charsetName = "".intern();

  public StreamText(FsDataEntry source)
    throws IOException, FsException
  {
    ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    copy(source.getData(), buffer);
    try
    {
      this.text = new String(buffer.toByteArray(), charsetName);

      // indexOf(0) finds char code 0, so the text a, b, NUL, c becomes ab; text without a NUL is
      // kept whole.
      int nullPosition = this.text.indexOf(0);
      if (nullPosition >= 0)
        this.text = this.text.substring(0, nullPosition);
    }
    catch (Exception ex)
    {
      FsException ex2 = new FsException(ex.getMessage());
      ex2.initCause(ex);
      throw ex2;
    }
  }

  @Override
  public String getText() {
    return this.text;
  }

  /**
   * Copies in 8 KB chunks until read returns -1, then closes both streams, including the stream
   * taken from the entry.
   */
  private void copy(InputStream in, OutputStream out) throws IOException {
    byte[] buffer = new byte[8192];

    while (true) {
      int numBytes = in.read(buffer, 0, buffer.length);
      if (numBytes == -1) {
        break;
      }
      out.write(buffer, 0, numBytes);
      out.flush();
    }

    in.close();
    out.close();
  }
}
