package org.sytatix.commons.codec;

import org.apache.commons.codec.DecoderException;

/**
 * String form of Decoder. A failure is reported as a DecoderException.
 */
public abstract interface StringDecoder
  extends Decoder
{
  public abstract String decode(String source)
    throws DecoderException;
}
