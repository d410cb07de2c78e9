/*
 * Maps an AudioFormat to one of five shared resamplers, chosen by comparing sampleRate with
 * outputRate; the resamplers hold no fields, so every caller can share one instance of each.
 */
package com.lanviza.sdk.audio;

public class SamplerFactory
{
    private static final Resampler PASS_THROUGH  = new PassThroughResampler();
    private static final Resampler QUARTER_16    = new Quarter16Resampler();
    private static final Resampler QUARTER_8     = new Quarter8Resampler();
    private static final Resampler HALF_16       = new Half16Resampler();
    private static final Resampler HALF_8        = new Half8Resampler();

    /**
     * Creates a resampler for raw audio data
     */
    public static Resampler create(final AudioFormat format)
    {
        // The rates must match exactly. 44100 to 11025 picks QUARTER_16 for 16-bit mono, and 44100
        // to 22050 picks HALF_16. Each else binds to the inner if, so a quarter-ratio format that
        // is not mono 8- or 16-bit goes on to the half test and then to PASS_THROUGH.
        if (format.sampleRate == format.outputRate << 2)
            if (format.channels == 1 && format.bitsPerSample == 16)
                return QUARTER_16;
            else if (format.channels == 1 && format.bitsPerSample == 8)
                return QUARTER_8;

        if (format.sampleRate == format.outputRate << 1)
            if (format.channels == 1 && format.bitsPerSample == 16)
                return HALF_16;
            else if (format.channels == 1 && format.bitsPerSample == 8)
                return HALF_8;

        return PASS_THROUGH;
    }
}
