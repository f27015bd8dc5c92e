/*
 * Decoder that maps a string to a decoded string.
 */
package org.apache.commons.codec;

public interface StringDecoder
  extends Decoder
{
  String decode(String source)
    throws DecoderException;
}
