/*
 * Drives PanelActivity under Robolectric. It covers the six effect radio buttons and their LED
 * images, the frequency and reverse seek bars, playback of the recording, saving through a dialog
 * into a numbered track slot with a background pass, and the tutorial overlay chosen by locale.
 * Each test clears the sounds folder first and restores the default locale afterwards, because one
 * test changes it.
 */
package com.midevik.voxfx.view;

import static com.midevik.voxfx.Sounds.idOf;
import static com.midevik.voxfx.Sounds.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.SeekBar;

import com.midevik.voxfx.Sounds;
import com.midevik.voxfx.VoxFx;
import com.midevik.voxfx.premium.R;
import com.midevik.voxfx.widget.TutoViewer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class PanelActivityTest {

    /**
     * Effects and LEDs are paired by index, so the two arrays must keep the same order; the effect
     * tags run "1" to "6".
     */
    private static final int[] EFFECTS = {R.id.effect_1, R.id.effect_2, R.id.effect_3, R.id.effect_4, R.id.effect_5, R.id.effect_6};
    private static final int[] LEDS = {R.id.effect_1_led, R.id.effect_2_led, R.id.effect_3_led, R.id.effect_4_led, R.id.effect_5_led, R.id.effect_6_led};

    /**
     * Captured when the test instance is built, before a test changes the locale, so tearDown can
     * put it back.
     */
    private final Locale locale = Locale.getDefault();
    private ActivityController<PanelActivity> controller;
    private PanelActivity panel;
    private ImageButton play;

    @Before
    public void setUp() {
        Sounds.clear();
    }

    @After
    public void tearDown() {
        Locale.setDefault(locale);
    }

    private void open() {
        controller = Robolectric.buildActivity(PanelActivity.class).setup();
        panel = controller.get();
        play = panel.findViewById(R.id.play);
    }

    @Test
    public void opensWithEffectsBarsAndNativePlayer() throws Exception {
        Sounds.write(VoxFx.SOUND_NORMAL, Sounds.constant(44100, 1000));
        open();
        for (int i = 0; i < 6; i++) {
            assertEquals(String.valueOf(i + 1), panel.findViewById(EFFECTS[i]).getTag());
            assertEquals(R.drawable.indicator_off, idOf(panel.findViewById(LEDS[i]).getBackground()));
        }
        SeekBar frequency = panel.findViewById(R.id.frequency_bar);
        SeekBar reverse = panel.findViewById(R.id.reverse_bar);
        // Frequency has five steps, 0 to 4, and starts in the middle; reverse is 0 (off) or 1
        // (on).
        assertEquals(4, frequency.getMax());
        assertEquals(2, frequency.getProgress());
        assertEquals(1, reverse.getMax());
        assertEquals(0, reverse.getProgress());
        assertFalse(panel.findViewById(R.id.tuto_layout).isShown());
        assertEquals(R.drawable.button_play_off, idOf(play.getDrawable()));

        // The player that onStart created plays the recording.
        play.performClick();
        assertEquals(R.drawable.button_play_on, idOf(play.getDrawable()));
    }

    @Test
    public void effectClickTogglesItsLedAndResumeKeepsIt() throws Exception {
        open();
        RadioButton tremolo = panel.findViewById(R.id.effect_2);
        ImageView led = panel.findViewById(R.id.effect_2_led);
        tremolo.performClick();
        assertTrue(tremolo.isChecked());
        assertEquals(R.drawable.indicator_on, idOf(led.getBackground()));
        // Clicking a checked RadioButton normally leaves it checked, so this uncheck comes from
        // the activity's own click handling.
        tremolo.performClick();
        assertFalse(tremolo.isChecked());
        assertEquals(R.drawable.indicator_off, idOf(led.getBackground()));

        panel.findViewById(R.id.effect_5).performClick();
        // A full pause, stop, start and resume cycle must keep effect 5 on and effect 2 off.
        controller.pause().stop().start().resume();
        assertEquals(R.drawable.indicator_on, idOf(panel.findViewById(R.id.effect_5_led).getBackground()));
        assertEquals(R.drawable.indicator_off, idOf(led.getBackground()));
    }

    @Test
    public void playShowsOnUntilTheSoundEndsOrASecondPress() throws Exception {
        open();
        play.performClick();
        // With no recording, play shows a toast and the button stays off.
        assertEquals("Cannot find the record", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.button_play_off, idOf(play.getDrawable()));

        // 4410 samples last 0.1 s, so playback ends by itself and the button turns off without a
        // second press.
        Sounds.write(VoxFx.SOUND_NORMAL, Sounds.constant(4410, 1000));
        play.performClick();
        assertEquals(R.drawable.button_play_on, idOf(play.getDrawable()));
        waitFor(() -> idOf(play.getDrawable()) == R.drawable.button_play_off);

        // Helium plays the pitch-shifted recording: missing at first.
        Sounds.write(VoxFx.SOUND_NORMAL, Sounds.constant(441000, 1000));
        panel.findViewById(R.id.effect_1).performClick();
        // Cleared so the check reads a new toast, not the one left from the first press.
        ShadowToast.reset();
        play.performClick();
        assertEquals("Cannot find the record", ShadowToast.getTextOfLatestToast());
        Sounds.write(VoxFx.SOUND_PITCHSHIFT, Sounds.constant(441000, 1000));
        play.performClick();
        assertEquals(R.drawable.button_play_on, idOf(play.getDrawable()));
        play.performClick();
        assertEquals(R.drawable.button_play_off, idOf(play.getDrawable()));
    }

    private View openSaveDialog() throws Exception {
        panel.findViewById(R.id.save).performClick();
        // The dialog fragment is added after the click, so the test waits until it can be found by
        // tag.
        waitFor(() -> panel.getSupportFragmentManager().findFragmentByTag("fragment_save_dialog") != null);
        return ((DialogFragment) panel.getSupportFragmentManager().findFragmentByTag("fragment_save_dialog")).getView();
    }

    /** Presses OK with the tag and waits for the pass; the samples of the file written. */
    private static short[] save(View dialog, String tag, String name) throws Exception {
        ((EditText) dialog.findViewById(R.id.editTagRecord)).setText(tag);
        dialog.findViewById(R.id.positiveButton).performClick();
        // Taken right after OK, so this is the progress dialog of the pass; checking that it shows
        // before waiting makes sure the wait really covers the pass.
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        waitFor(() -> !progress.isShowing());
        // samples also asserts the file's header, so a wrong header fails here.
        return Sounds.samples(new File(VoxFx.SOUNDS_DIRECTORY + name));
    }

    @Test
    public void saveRendersTheRecordingIntoTheChosenSlot() throws Exception {
        // 22050 samples are 0.5 s; the old slot 4 file must be replaced, while slot 3 stays
        // untouched.
        short[] input = Sounds.ramp(22050);
        Sounds.write(VoxFx.SOUND_NORMAL, input);
        Sounds.write("track_4_old.wav", Sounds.constant(10, 0));
        Sounds.write("track_3.wav", Sounds.constant(10, 0));
        open();

        // Left stays on slot 1, right stops at 5; back to 4.
        View dialog = openSaveDialog();
        ImageView track = dialog.findViewById(R.id.track_view);
        dialog.findViewById(R.id.track_left).performClick();
        assertEquals("1", track.getTag().toString());
        for (int i = 0; i < 5; i++) dialog.findViewById(R.id.track_right).performClick();
        assertEquals("5", track.getTag().toString());
        assertEquals(R.drawable.track_5, idOf(track.getDrawable()));
        dialog.findViewById(R.id.track_left).performClick();
        assertEquals(R.drawable.track_4, idOf(track.getDrawable()));
        short[] normal = save(dialog, "mine", "track_4_mine.wav");
        assertFalse(new File(VoxFx.SOUNDS_DIRECTORY + "track_4_old.wav").exists());
        assertTrue(new File(VoxFx.SOUNDS_DIRECTORY + "track_3.wav").exists());
        assertArrayEquals(input, Arrays.copyOf(normal, input.length));

        // Faster and reversed, into slot 1 with no tag.
        ((SeekBar) panel.findViewById(R.id.frequency_bar)).setProgress(4);
        ((SeekBar) panel.findViewById(R.id.reverse_bar)).setProgress(1);
        // With no tag the file is named after the slot alone.
        short[] fast = save(openSaveDialog(), "", "track_1.wav");
        assertTrue(fast.length < normal.length);
        // Reversed, so the output starts with the ramp's last sample.
        assertEquals(input[input.length - 1], fast[0]);
        // Bound: 22050 × 44100 = 972405000, which still fits an int, / 54100 = 17974 with integer
        // division. Over those samples the output must never rise, as a reversed ramp falls.
        for (int i = 1; i < input.length * 44100 / 54100; i++) assertTrue(fast[i] <= fast[i - 1]);
    }

    @Test
    public void helpShowsTheTutorialOfTheLanguageAndBackHidesItThenLeaves() throws Exception {
        Locale.setDefault(new Locale("es"));
        open();
        TutoViewer tuto = panel.findViewById(R.id.tuto_layout);
        assertEquals(R.drawable.tuto_panel_es, idOf(tuto.getBackground()));
        // The first back press only hides the tutorial; the second one finishes the activity.
        panel.findViewById(R.id.help).performClick();
        assertTrue(tuto.isShown());
        panel.onBackPressed();
        assertFalse(tuto.isShown());
        assertFalse(panel.isFinishing());
        panel.onBackPressed();
        assertTrue(panel.isFinishing());

        // A new activity is opened with German, which gets the English tutorial image.
        Locale.setDefault(Locale.GERMAN);
        open();
        assertEquals(R.drawable.tuto_panel_en, idOf(panel.findViewById(R.id.tuto_layout).getBackground()));
    }
}
