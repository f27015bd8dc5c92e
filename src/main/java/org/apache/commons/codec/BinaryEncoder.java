/*
 * Encoder that maps a byte array to a byte array.
 */
package org.apache.commons.codec;

public interface BinaryEncoder
  extends Encoder
{
  byte[] encode(byte[] source)
    throws EncoderException;
}
