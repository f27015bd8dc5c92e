/*
 * Decoder that maps a byte array to a byte array.
 */
package org.apache.commons.codec;

public interface BinaryDecoder
  extends Decoder
{
  byte[] decode(byte[] source)
    throws DecoderException;
}
