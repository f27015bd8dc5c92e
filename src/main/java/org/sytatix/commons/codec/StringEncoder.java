package org.sytatix.commons.codec;

import org.apache.commons.codec.EncoderException;

/**
 * String form of Encoder. A failure is reported as an EncoderException.
 */
public abstract interface StringEncoder
  extends Encoder
{
  public abstract String encode(String source)
    throws EncoderException;
}
