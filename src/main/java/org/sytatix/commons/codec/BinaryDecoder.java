package org.sytatix.commons.codec;

import org.apache.commons.codec.DecoderException;

/**
 * Byte-array form of Decoder. A failure is reported as a DecoderException.
 */
public abstract interface BinaryDecoder
  extends Decoder
{
  public abstract byte[] decode(byte[] source)
    throws DecoderException;
}
