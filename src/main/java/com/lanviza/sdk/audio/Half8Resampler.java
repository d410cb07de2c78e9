/*
 * Halves 8-bit data by copying every other byte from off onward. The output is len >> 1 bytes, so
 * with an odd length the last byte is dropped: for example, 5 bytes keep only bytes 0 and 2.
 */
package com.lanviza.sdk.audio;

final class Half8Resampler implements Resampler
{
    /**
     * {@inheritDocs}
     */
    @Override
    public byte[] resample(final byte[] in, int off, final int len)
    {
        if (len == 0)
            return new byte[0];

        final byte[] output = new byte[len >> 1];

        int i = 0;

        final int end = off + len - 1;
        while (off < end)
        {
            output[i++] = in[off++];
            off += 1;
        }

        return output;
    }

    /**
     * {@inheritDocs}
     */
    @Override
    public int scaleLength(final int len)
    {
        return len >> 1;
    }
}
