/*
 * Halves 16-bit mono data by copying one two-byte sample and skipping the next, starting at off.
 * The output length is ((len + 2) >> 2) << 1, so 8 bytes give 4, 7 bytes also give 4 because a
 * trailing group of 2 or 3 bytes yields one sample, and 5 bytes give 2.
 */
package com.lanviza.sdk.audio;

final class Half16Resampler implements Resampler
{
    /**
     * {@inheritDocs}
     */
    @Override
    public byte[] resample(final byte[] in, int off, final int len)
    {
        if (len == 0)
            return new byte[0];

        final byte[] output = new byte[((len + 2) >> 2) << 1];

        int i = 0;

        final int end = off + len - 1;
        while (off < end)
        {
            output[i++] = in[off++];
            output[i++] = in[off++];
            off += 2;
        }

        return output;
    }


    /**
     * {@inheritDocs}
     */
    @Override
    public int scaleLength(final int len)
    {
        return ((len + 2) >> 2) << 1;
    }
}
