/*
 * Copies the requested range into a new array without resampling, and scaleLength returns its
 * input, so the stored length equals the appended length.
 */
package com.lanviza.sdk.audio;

final class PassThroughResampler implements Resampler
{
    /**
     * {@inheritDocs}
     */
    @Override
    public byte[] resample(final byte[] in, final int off, final int len)
    {
        byte[] output = new byte[len];
        System.arraycopy(in, off, output, 0, len);
        return output;
    }

    /**
     * {@inheritDocs}
     */
    @Override
    public int scaleLength(final int len)
    {
        return len;
    }
}
