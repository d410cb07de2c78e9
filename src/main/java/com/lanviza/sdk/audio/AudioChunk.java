/*
 * Collects raw PCM audio, given as bytes or 16-bit samples, and reduces it with a Resampler chosen
 * once in the constructor. The pieces are kept in a synchronized list until toWav joins them
 * behind a 44-byte WAV header. Mono 8- and 16-bit input above 22050 Hz is stored at a quarter of
 * its rate. Appending stops once byteCount reaches 512 KiB, and clear empties the list so
 * recording can start again.
 */
package com.lanviza.sdk.audio;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A handler class for audio samples. It can also provide a wave file as a byte array.
 */
public class AudioChunk {

    /**
     * Template copied to the front of every toWav result. toWav overwrites the chunk size, channel
     * count, sample rate, byte rate, block align, bits per sample and data size, all
     * little-endian, and keeps the remaining bytes as written here.
     */
    private final static byte[] WAV_HEADER =
        {
            0x52, 0x49, 0x46, 0x46, // ChunkID
            0x30, 0x30, 0x30, 0x30, // ChunkSize
            0x57, 0x41, 0x56, 0x45, // Format
            0x66, 0x6d, 0x74, 0x20, // Subchunk1ID
            0x10, 0x0,  0x0,  0x0,  // Subchunk1Size
            0x01, 0x0,              // AudioFormat
            0x01, 0x0,              // NumChannels
            0x0,  0x0,  0x0,  0x0,  // SampleRate
            0x0,  0x0,  0x0,  0x0,  // ByteRate
            0x04, 0x0,              // BlockAlign
            0x10, 0x0,              // BitsPerSample
            0x64, 0x61, 0x74, 0x61, // Subchunk2ID
            0x0,  0x0,  0x0,  0x0   // Subchunk2Size
        };

    private int sampleRate;

    private int encoding;
    private int channels;
    private int bitsPerSample;
    private int byteCount = 0;

    private float gain;

    /**
     * Iterating a synchronizedList needs the list's own lock, which toWav takes; add and clear
     * lock internally.
     */
    private List chunks = Collections.synchronizedList(new ArrayList());

    private AudioFormat format;

    private Resampler resampler = null;

    public AudioChunk(int sampleRate, int bpp, int channels, int encoding, float gain)
    {
        this.sampleRate    = sampleRate;
        this.bitsPerSample = bpp;
        this.channels      = channels;
        this.encoding      = encoding;
        this.gain          = gain;

        this.format        = new AudioFormat();
        this.format.sampleRate    = sampleRate;
        this.format.outputRate    = sampleRate;
        this.format.bitsPerSample = bpp;
        this.format.channels      = channels;

        // Mono 8- or 16-bit rates above 22050 Hz are cut to a quarter (the only formats
        // SamplerFactory decimates). For example, 44100 becomes 11025, while 22050 stays unchanged.
        if (sampleRate > 22050 && channels == 1 && (bpp == 8 || bpp == 16))
            this.format.outputRate = sampleRate >> 2;

        // The resampler is fixed here, so every appended chunk is reduced the same way.
        this.resampler     = SamplerFactory.create(this.format);
    }

    public void setGain(float gain)
    {
        this.gain = gain;
    }

    public void appendBytes(byte[] bytes, int off, int len)
    {
        // stop collecting once 512 KiB of resampled data are stored
        if (byteCount < 524288)
        {
            bytes = resampler.resample(bytes, off, len);
            chunks.add(bytes);
            // scaleLength equals the resampled array's length, so byteCount counts stored bytes.
            // Because the limit is tested first, the last accepted chunk can pass 512 KiB: at
            // 480000, a 200000-byte call through the quarter 16-bit resampler still adds 50000.
            byteCount += resampler.scaleLength(len);
        }
    }

    public void appendShorts(short[] shorts, int off, int len)
    {
        // Splits each short low byte first, the byte order 16-bit WAV data uses; for example,
        // 0x1234 becomes 0x34 then 0x12.
        byte[] bytes = new byte[len * 2];

        int i = 0, b = 0, x = off;
        while (i < len)
        {
            bytes[b++] = (byte) (shorts[x] & 0xff);
            bytes[b++] = (byte) (shorts[x] >> 8 & 0xff);
            i++;
            x++;
        }

        this.appendBytes(bytes, 0, len * 2);
    }

    public int getSampleRate()
    {
        return format.sampleRate;
    }

    public int getOutputRate() { return format.outputRate; }

    public int getBitsPerSample()
    {
        return this.bitsPerSample;
    }

    public int getChannels()
    {
        return channels;
    }

    public int getEncoding()
    {
        return encoding;
    }

    public int getSize()
    {
        return byteCount;
    }

    public float getGain()
    {
        return gain;
    }

    /**
     * Only the stored data and the count are reset; the format and resampler stay, so recording
     * resumes with the same settings.
     */
    public void clear()
    {
        this.chunks.clear();
        this.byteCount = 0;
    }

    /**
     * Builds a new array from the current chunks on each call; the header is copied first and then
     * patched in place.
     */
    public byte[] toWav() throws IOException
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(WAV_HEADER);

        synchronized (chunks)
        {
            for (Object chunk : chunks)
                out.write((byte[]) chunk, 0, ((byte[]) chunk).length);
        }

        byte[] output = out.toByteArray();

        // Example for 16-bit mono at 11025 Hz with 1000 data bytes: output is 1044 bytes, size
        // 1036, dataSize 1000, byteRate 22050 and block align 2.
        int sampleRate0 = format.outputRate;
        int byteRate  = format.outputRate * (this.bitsPerSample >> 3) * this.channels;
        int size      = output.length - 8;
        int dataSize  = output.length - WAV_HEADER.length;

        output[4] = (byte) (size >> 0  & 0xff);
        output[5] = (byte) (size >> 8  & 0xff);
        output[6] = (byte) (size >> 16 & 0xff);
        output[7] = (byte) (size >> 24 & 0xff);

        output[22] = (byte) (channels & 0xff);

        output[24] = (byte) (sampleRate0 >> 0  & 0xff);
        output[25] = (byte) (sampleRate0 >> 8  & 0xff);
        output[26] = (byte) (sampleRate0 >> 16 & 0xff);
        output[27] = (byte) (sampleRate0 >> 24 & 0xff);

        output[28] = (byte) (byteRate >> 0  & 0xff);
        output[29] = (byte) (byteRate >> 8  & 0xff);
        output[30] = (byte) (byteRate >> 16 & 0xff);
        output[31] = (byte) (byteRate >> 24 & 0xff);

        output[32] = (byte) ((this.bitsPerSample >> 3) * this.channels & 0xff);

        output[34] = (byte) (this.bitsPerSample >> 0 & 0xff);
        output[35] = (byte) (this.bitsPerSample >> 8 & 0xff);

        output[40] = (byte) (dataSize >> 0  & 0xff);
        output[41] = (byte) (dataSize >> 8  & 0xff);
        output[42] = (byte) (dataSize >> 16 & 0xff);
        output[43] = (byte) (dataSize >> 24 & 0xff);

        return output;
    }

}
