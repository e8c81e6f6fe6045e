/*
 * Writes and reads back test recordings in VoxFx.SOUNDS_DIRECTORY and pumps the Robolectric main
 * looper for tests whose work runs in the background. write drives WavWriter in a fixed order
 * (open, header, data, header again, close), and samples reads such a file back after asserting
 * its header fields.
 */
package com.midevik.voxfx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.Drawable;
import android.os.Looper;

import com.midevik.voxfx.tool.WavWriter;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

/** Test helpers: mono 16-bit 44100 Hz WAV files in the sounds folder, written with WavWriter. */
public final class Sounds {

    /**
     * Empties the folder but keeps it, creating it when it is missing; a non-empty subfolder
     * survives, because delete fails on it without an error.
     */
    public static void clear() {
        File dir = new File(VoxFx.SOUNDS_DIRECTORY);
        File[] files = dir.listFiles();
        // listFiles gives null when the folder does not exist yet.
        if (files != null) for (File file : files) file.delete();
        dir.mkdirs();
    }

    public static File write(String name, short[] samples) throws IOException {
        WavWriter writer = new WavWriter(VoxFx.SOUNDS_DIRECTORY);
        writer.openWav(name);
        // Written before any data with sizes still zero, then again after the data so that its
        // size fields count the bytes written, as WavWriterTest checks.
        writer.writeHeader((short) 1, 44100, (short) 16);
        ByteBuffer data = ByteBuffer.allocate(samples.length * 2).order(ByteOrder.LITTLE_ENDIAN);
        for (short sample : samples) data.putShort(sample);
        writer.writeData(data.array());
        writer.writeHeader((short) 1, 44100, (short) 16);
        writer.closeWav();
        // Joined by plain concatenation, so this names the written file only when SOUNDS_DIRECTORY
        // ends with a separator.
        return new File(VoxFx.SOUNDS_DIRECTORY + name);
    }

    public static short[] constant(int count, int value) {
        short[] samples = new short[count];
        // Values outside -32768..32767 wrap when cast to short.
        java.util.Arrays.fill(samples, (short) value);
        return samples;
    }

    public static short[] ramp(int count) {
        short[] samples = new short[count];
        // Example: count 4 gives -2, -1, 0, 1. No two samples are equal, so a shifted or reversed
        // copy shows in a comparison; counts over 65536 wrap past the short range.
        for (int i = 0; i < count; i++) samples[i] = (short) (i - count / 2);
        return samples;
    }

    /** The whole file, little-endian. */
    public static ByteBuffer read(File file) throws IOException {
        return ByteBuffer.wrap(Files.readAllBytes(file.toPath())).order(ByteOrder.LITTLE_ENDIAN);
    }

    /** The samples of a mono 16-bit 44100 Hz WAV whose header sizes match its data. */
    public static short[] samples(File wav) throws IOException {
        ByteBuffer data = read(wav);
        // Offsets in the 44-byte header: 22 is the channel count, 24 the sample rate, 34 the bits
        // per sample and 40 the data size, which must equal the file length minus 44.
        assertEquals(1, data.getShort(22));
        assertEquals(44100, data.getInt(24));
        assertEquals(16, data.getShort(34));
        assertEquals(wav.length() - 44, data.getInt(40));
        short[] samples = new short[data.getInt(40) / 2];
        data.position(44);
        // The short view takes the buffer's little-endian order and starts at position 44, where
        // the samples begin.
        data.asShortBuffer().get(samples);
        return samples;
    }

    /** The resource a drawable was loaded from. */
    public static int idOf(Drawable drawable) {
        return shadowOf(drawable).getCreatedFromResId();
    }

    /** Runs the main looper until the condition holds, for 20 s at most. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            // The looper is idled before each check, so even a condition that already holds lets
            // posted tasks run once; waitFor(() -> true) relies on this.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            assertTrue("timed out", System.currentTimeMillis() < end);
            // The sleep gives background threads time to progress between checks.
            Thread.sleep(10);
        }
    }
}
