/*
 * Base encoder contract that converts an arbitrary object, reporting failure through
 * EncoderException.
 */
package org.apache.commons.codec;

public interface Encoder
{
  Object encode(Object source)
    throws EncoderException;
}
