package org.sytatix.commons.codec;

import org.apache.commons.codec.DecoderException;

/**
 * Base decoder contract for any Object. A failure is reported as a DecoderException.
 */
public abstract interface Decoder
{
  public abstract Object decode(Object source)
    throws DecoderException;
}
