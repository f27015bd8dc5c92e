package org.apache.commons.codec;

/**
 * Base encoder contract for any Object. A failure is reported as an EncoderException.
 */
public abstract interface Encoder
{
  public abstract Object encode(Object source)
    throws EncoderException;
}
