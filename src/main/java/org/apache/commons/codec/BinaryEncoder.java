package org.apache.commons.codec;

/**
 * Byte-array form of Encoder. A failure is reported as an EncoderException.
 */
public abstract interface BinaryEncoder
  extends Encoder
{
  public abstract byte[] encode(byte[] source)
    throws EncoderException;
}
