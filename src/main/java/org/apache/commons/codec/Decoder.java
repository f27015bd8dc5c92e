/*
 * Base decoder contract that converts an arbitrary object, reporting failure through
 * DecoderException.
 */
package org.apache.commons.codec;

public interface Decoder
{
  Object decode(Object source)
    throws DecoderException;
}
