/*
 * Encoder that maps a string to an encoded string.
 */
package org.apache.commons.codec;

public interface StringEncoder
  extends Encoder
{
  String encode(String source)
    throws EncoderException;
}
