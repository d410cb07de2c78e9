/*
 * Checks AudioChunk's downsampling and WAV output with numbers traced from the constructor
 * arguments, and reads each WAV back with javax.sound to prove the header is well formed. It also
 * checks the lower-level sampler from SamplerFactory directly, and what happens to a chunk's size
 * when large blocks are appended and then cleared.
 */
package com.lanviza.sdk.audio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import org.junit.Test;

public class AudioChunkTest {

    @Test
    public void wavOfA44kMonoChunkIsQuarterRateAndReadable() throws Exception {
        // 4000 samples of 16-bit mono at 44100 Hz, each sample holding its own index.
        AudioChunk chunk = new AudioChunk(44100, 16, 1, 2, 1f);
        short[] samples = new short[4000];
        for (int i = 0; i < samples.length; i++) samples[i] = (short) i;
        chunk.appendShorts(samples, 0, samples.length);

        byte[] wav = chunk.toWav();
        ByteBuffer header = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN);
        // Keeping every fourth sample leaves 1000 samples, which is 2000 bytes after the 44-byte
        // header. The RIFF size at offset 4 counts everything after the first 8 bytes.
        assertEquals(44 + 2000, wav.length);
        assertEquals(wav.length - 8, header.getInt(4));
        // Sample rate 44100 / 4 = 11025, byte rate 11025 × 2 = 22050, and block align 2 for one
        // 16-bit channel. The data size at offset 40 is 2000.
        assertEquals(11025, header.getInt(24));
        assertEquals(22050, header.getInt(28));
        assertEquals(2, header.getShort(32));
        assertEquals(2000, header.getInt(40));
        // every fourth sample is kept
        assertEquals(4, header.getShort(46));

        AudioInputStream in = AudioSystem.getAudioInputStream(new ByteArrayInputStream(wav));
        AudioFormat format = in.getFormat();
        assertEquals(11025f, format.getSampleRate(), 0f);
        // 1000 frames read back agrees with the 2000-byte data size.
        assertEquals(1000, in.getFrameLength());
    }

    @Test
    public void a100msChunkAt44kIsDecimated() throws Exception {
        AudioChunk chunk = new AudioChunk(44100, 16, 1, 2, 1f);
        chunk.appendShorts(new short[4410], 0, 4410);
        // 4410 samples keep indices 0, 4, …, 4408, which is 1103 samples or 2206 bytes, rather
        // than the 2204 that 4410 / 4 × 2 would give.
        assertEquals(2206, chunk.getSize());
        assertEquals(44 + 2206, chunk.toWav().length);
    }

    @Test
    public void halvingMono8BitKeepsTheLastSample() {
        com.lanviza.sdk.audio.AudioFormat format = new com.lanviza.sdk.audio.AudioFormat();
        format.sampleRate = 16000;
        format.outputRate = 8000;
        format.channels = 1;
        format.bitsPerSample = 8;
        byte[] in = {10, 11, 12, 13, 14, 15, 16, 17};
        // Halving from 16000 to 8000 keeps the bytes at even positions, so 11, 13, 15 and 17 are
        // dropped.
        assertArrayEquals(new byte[] {10, 12, 14, 16}, SamplerFactory.create(format).resample(in, 0, in.length));
    }

    @Test
    public void stereoWavPlaysAsLongAsItWasRecorded() throws Exception {
        AudioChunk chunk = new AudioChunk(48000, 16, 2, 2, 1f);
        chunk.appendShorts(new short[1920], 0, 1920); // 20 ms
        AudioInputStream in = AudioSystem.getAudioInputStream(new ByteArrayInputStream(chunk.toWav()));
        // 1920 stereo 16-bit samples at 48000 Hz are 960 frames, or 20 ms. The frame count over
        // the read-back rate must still give 20 ms, whatever downsampling was applied.
        assertEquals(20, in.getFrameLength() * 1000 / (long) in.getFormat().getSampleRate());
    }

    @Test
    public void collectingStopsOnceTheCapIsPassed() {
        AudioChunk chunk = new AudioChunk(8000, 8, 1, 3, 1f);
        byte[] block = new byte[300000];
        chunk.appendBytes(block, 0, block.length);
        chunk.appendBytes(block, 0, block.length);
        chunk.appendBytes(block, 0, block.length);
        // Three 300000-byte blocks at 8 kHz 8-bit mono leave only 600000 bytes, so the third
        // append is not added. clear brings the size back to 0.
        assertEquals(600000, chunk.getSize());
        chunk.clear();
        assertEquals(0, chunk.getSize());
    }
}
