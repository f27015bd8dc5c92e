package org.apache.commons.codec;

/**
 * String form of Encoder. A failure is reported as an EncoderException.
 */
public abstract interface StringEncoder
  extends Encoder
{
  public abstract String encode(String source)
    throws EncoderException;
}
