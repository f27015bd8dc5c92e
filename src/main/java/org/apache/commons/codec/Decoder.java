package org.apache.commons.codec;

/**
 * Base decoder contract for any Object. A failure is reported as a DecoderException.
 */
public abstract interface Decoder
{
  public abstract Object decode(Object source)
    throws DecoderException;
}
