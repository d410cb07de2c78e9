package com.lanviza.sdk.audio;

final class Quarter16Resampler implements Resampler
{
    /**
     * {@inheritDocs}
     */
    @Override
    public byte[] resample(final byte[] in, int off, final int len)
    {
        if (len == 0)
            return new byte[0];

        // Keeps one 16-bit sample of every four. The stride is 8 bytes, 2 copied and 6 skipped, so
        // 8 input bytes give 2; a last group of 2 to 7 bytes gives its first sample as well.
        final byte[] output = new byte[((len + 6) >> 3) << 1];

        int i = 0;

        final int end = off + len - 1;
        while (off < end)
        {
            output[i++] = in[off++];
            output[i++] = in[off++];
            off += 6;
        }

        return output;
    }

    /**
     * {@inheritDocs}
     */
    @Override
    public int scaleLength(final int len)
    {
        return ((len + 6) >> 3) << 1;
    }
}
