/*
 * Wraps a byte stream of ISO-2022-JP style text and yields Shift_JIS bytes. Escape sequences
 * switch the current mode. ASCII bytes pass through, JIS X 0201 bytes gain 0x80, and each JIS X
 * 0208 pair becomes two bytes, the second held for the next read.
 */
package com.elvotra.siju;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.MalformedInputException;

class JisDecodingInputStream extends InputStream {
  private enum CharsetMode {ASCII, JISX0201, JISX0208};

  private CharsetMode charset = CharsetMode.ASCII;
  private InputStream src;

  /**
   * Holds the second byte of a converted pair; the next read returns it before taking new input.
   */
  private int pendingChar;
  private boolean hasPending = false;

  public JisDecodingInputStream(InputStream src)
  {
    this.src = src;
  }

  @Override
  public int read() throws IOException {
    if (hasPending) {
      hasPending = false;
      return pendingChar;
    }

    int b;
    while (true) {
      b = src.read();
      if (b != '\033')
        break;

      int b2 = src.read();

      if (b2 == '$') {
        b2 = src.read();

        if ((b2 == '@') || (b2 == 'B'))
          charset = CharsetMode.JISX0208;
        else throw new MalformedInputException(0);
      } else if (b2 == '(') {
        b2 = src.read();

        if ((b2 == 'B') || (b2 == 'J'))
          charset = CharsetMode.ASCII;
        else if (b2 == 'I')
          charset = CharsetMode.JISX0201;
        else throw new MalformedInputException(0);
      } else throw new MalformedInputException(0);
    }

    // A line break resets the mode to ASCII.
    if ((b == 0x0a) || (b == 0x0d))
      charset = CharsetMode.ASCII;

    // Bytes outside 0x21 to 0x7e, including -1 at end of stream, pass through unchanged in any
    // mode.
    switch ((b < 0x21) || (b > 0x7e) ? CharsetMode.ASCII : charset) {
    case ASCII:
      break;

    case JISX0201:
      b += 0x80;
      break;

    case JISX0208:
      int c = src.read();
      if ((c < 0x21) || (c > 0x7e))
        throw new MalformedInputException(0);

      // Convert the JIS X 0208 byte pair to its Shift_JIS form
      int lead = (b + 1) / 2 + ((b < 0x5f) ? 0x70 : 0xb0);
      // For the pair 0x30 0x21, lead is 0x31/2 + 0x70 = 0x88. Because b is even, the trail is 0x21
      // + 0x7e = 0x9f.
      pendingChar = c + ((b % 2 == 0) ? 0x7e : ((c < 0x60) ? 0x1f : 0x20));
      hasPending = true;
      return lead;

    default:
      throw new RuntimeException();
    }

    return b;
  }
}
