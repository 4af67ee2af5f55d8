/*
 * Discards every byte written and only counts them, giving the size an output would have without
 * keeping it.
 */
package app.encoder;

import java.io.OutputStream;

final class CountingOutputStream extends OutputStream {
  private long count = 0L;

  long getCount() {
    return count;
  }

  @Override
  public void write(int b) {
    count++;
  }

  @Override
  public void write(byte[] b) {
    count += b.length;
  }

  @Override
  public void write(byte[] b, int off, int len) {
    // The last test catches int overflow, where off plus len wraps around to a negative number.
    if (off < 0 || off > b.length || len < 0 || off + len > b.length || off + len < 0) {
      throw new IndexOutOfBoundsException();
    }
    count += len;
  }
}
