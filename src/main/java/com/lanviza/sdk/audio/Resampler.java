package com.lanviza.sdk.audio;

/**
 * Offsets and lengths are in bytes. For any len, scaleLength(len) must equal the length of the
 * array resample returns.
 */
public interface Resampler
{
    /**
     * Resamples the given raw audio data chunk.
     *
     * @param in
     *          A chunk of audio data
     * @param off
     *          Offset to the first sample to be used
     * @param len
     *          Length of the non-resampled chunk
     * @return
     *          A resampled chunk
     */
    public byte[] resample(final byte[] in, final int off, final int len);

    /**
     * @return the effective length of the resampled audio data.
     */
    public int scaleLength(final int len);
}
