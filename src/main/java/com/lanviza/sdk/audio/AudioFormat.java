/*
 * Mutable holder of input rate, sample size, channel count and output rate, read by
 * SamplerFactory.
 */
package com.lanviza.sdk.audio;

public class AudioFormat {

    public int sampleRate, bitsPerSample, channels, outputRate;

}
