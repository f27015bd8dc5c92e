package org.apache.commons.codec;

/**
 * Byte-array form of Decoder. A failure is reported as a DecoderException.
 */
public abstract interface BinaryDecoder
  extends Decoder
{
  public abstract byte[] decode(byte[] source)
    throws DecoderException;
}
