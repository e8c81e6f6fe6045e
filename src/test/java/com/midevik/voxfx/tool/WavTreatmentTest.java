/*
 * Saves a ramp as the normal voice and runs WavTreatment directly on the test thread. It then
 * checks that the progress dialog was dismissed and that the pitch-shift file exists and begins
 * with exactly the input samples.
 */
package com.midevik.voxfx.tool;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.ProgressDialog;

import com.midevik.voxfx.Sounds;
import com.midevik.voxfx.VoxFx;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class WavTreatmentTest {

    @Test
    public void pitchShiftPassWritesPitchshiftVoiceFromNormalVoice() throws Exception {
        Sounds.clear();
        short[] input = Sounds.ramp(5000);
        Sounds.write(VoxFx.SOUND_NORMAL, input);
        // A ProgressDialog needs a window, so a real Activity is built and set up first.
        ProgressDialog loading = ProgressDialog.show(Robolectric.setupActivity(Activity.class), "", "");

        new WavTreatment(loading).run();

        assertFalse(loading.isShowing());
        File output = new File(VoxFx.SOUNDS_DIRECTORY + VoxFx.SOUND_PITCHSHIFT);
        assertTrue(output.exists());
        // Only the input's length is compared, so the output may be longer; with a ramp, any
        // shifted or reordered sample fails the check.
        assertArrayEquals(input, Arrays.copyOf(Sounds.samples(output), input.length));
    }
}
