package org.apache.commons.codec;

/**
 * String form of Decoder. A failure is reported as a DecoderException.
 */
public abstract interface StringDecoder
  extends Decoder
{
  public abstract String decode(String source)
    throws DecoderException;
}
