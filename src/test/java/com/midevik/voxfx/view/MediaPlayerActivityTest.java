/*
 * Drives MediaPlayerActivity under Robolectric against WAV files written into the sounds folder. A
 * ShadowAudioTrack listener records every buffer the player writes and then blocks on a semaphore.
 * The test therefore controls how far playback gets by releasing permits. It observes the result
 * through written, the time text, the play button's drawable and the drawn visualizer. waitFor
 * pumps the main looper while the player's own thread runs. Other tests cover track order and
 * naming from file names, wrap-around navigation, sharing, and saving as a ringtone or sound
 * depending on telephony.
 */
package com.midevik.voxfx.view;

import static com.midevik.voxfx.Sounds.idOf;
import static com.midevik.voxfx.Sounds.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.midevik.voxfx.Sounds;
import com.midevik.voxfx.VoxFx;
import com.midevik.voxfx.premium.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Semaphore;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MediaPlayerActivityTest {

    /** What the player wrote to its AudioTrack; each write waits for a permit. */
    private final List<byte[]> written = new CopyOnWriteArrayList<>();
    /**
     * Starts at zero, so the first write blocks until a release; each permit lets exactly one more
     * write return. The listener records data before acquiring, so written can hold one more
     * buffer than the permits released.
     */
    private final Semaphore permits = new Semaphore(0);

    /**
     * Kept so tests can pause and resume the activity.
     */
    private ActivityController<MediaPlayerActivity> controller;
    private MediaPlayerActivity player;
    private ImageButton play;

    @Before
    public void setUp() {
        Sounds.clear();
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> {
            // Cloned so the recorded bytes stay as written even if the same array is refilled for
            // a later write.
            written.add(data.clone());
            try {
                permits.acquire();
            } catch (InterruptedException e) {
                // Restores the interrupt flag, so the player's thread can still see that it was
                // interrupted.
                Thread.currentThread().interrupt();
            }
        });
    }

    /** Lets a task still playing run to its end, so the next test's tasks can start. */
    @After
    public void tearDown() {
        // Enough permits that a write left blocked, and any write after it, returns at once.
        permits.release(1000000);
        // null resets the JVM's default zone to the one it started with, undoing the Kolkata zone
        // set in a test.
        TimeZone.setDefault(null);
    }

    private void open() {
        controller = Robolectric.buildActivity(MediaPlayerActivity.class).setup();
        player = controller.get();
        play = player.findViewById(R.id.play);
    }

    private String text(int id) {
        return ((TextView) player.findViewById(id)).getText().toString();
    }

    private void openOnTrack(String track) throws Exception {
        open();
        // The track text is filled in after the tracks are loaded, so the test waits for it
        // instead of reading it at once.
        waitFor(() -> text(R.id.track_text).equals(track));
    }

    /** The first sample of the last write, after the 36 header bytes skipped in a first write. */
    private short lastSample() {
        // With constant-sample tracks any even offset reads the track's value; offset 8 skips the
        // 'data' tag and size at the start of the first buffer, which begins at file offset 36.
        return ByteBuffer.wrap(written.get(written.size() - 1)).order(ByteOrder.LITTLE_ENDIAN).getShort(8);
    }

    @Test
    public void opensWithTheTracksSortedOrDoesNothingWithout() throws Exception {
        open();
        // With no tracks, every button must do nothing; the waitFor just below idles the looper
        // once, so any work these clicks posted has run before the checks.
        for (int id : new int[] {R.id.play, R.id.next, R.id.prev, R.id.share, R.id.ringtone}) player.findViewById(id).performClick();
        waitFor(() -> true);
        assertEquals("", text(R.id.track_text));
        assertNull(shadowOf(player).getNextStartedActivity());
        assertTrue(written.isEmpty());

        // Only track_N[_tag] names appear: track_x and notes are skipped, since next goes 2 → 5 →
        // 2. Opening on Track 2 shows the list is sorted by number, not by write order. 44100
        // samples at 44100 Hz last 1 s and 88200 last 2 s.
        Sounds.write("track_5_xyz.wav", Sounds.constant(44100, 0));
        Sounds.write("track_2_def.wav", Sounds.constant(88200, 0));
        Sounds.write("track_x.wav", Sounds.constant(10, 0));
        Sounds.write("notes.wav", Sounds.constant(10, 0));
        // Durations do not move with a zone that is off the hour.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
        openOnTrack("Track 2");
        assertEquals("def", text(R.id.tag_text));
        assertEquals("00:00 / 00:02", text(R.id.time_text));
        player.findViewById(R.id.next).performClick();
        assertEquals("Track 5", text(R.id.track_text));
        assertEquals("00:00 / 00:01", text(R.id.time_text));
        player.findViewById(R.id.next).performClick();
        assertEquals("Track 2", text(R.id.track_text));
    }

    private boolean visualizerLineAt(float heightFraction) {
        View visualizer = player.findViewById(R.id.visualizer);
        // Renders the visualizer into a bitmap and tests the pixel in its middle column at the
        // given fraction of its height.
        Bitmap bitmap = Bitmap.createBitmap(visualizer.getWidth(), visualizer.getHeight(), Bitmap.Config.ARGB_8888);
        visualizer.draw(new Canvas(bitmap));
        int pixel = bitmap.getPixel(bitmap.getWidth() / 2, (int) (bitmap.getHeight() * heightFraction));
        // Red channel above 0xc0 and blue below 0x40; for example, 0xFFFF2010 has red 0xFF and
        // blue 0x10, so it matches.
        return (pixel >> 16 & 0xff) > 0xc0 && (pixel & 0xff) < 0x40;
    }

    @Test
    public void playStreamsTheTrackToTheVisualizerPausesAndEnds() throws Exception {
        File track = Sounds.write("track_1.wav", Sounds.constant(44100 * 3, 1000));
        openOnTrack("Track 1");
        play.performClick();
        // The button turns on at the click, before any write has returned.
        assertEquals(R.drawable.button_media_play_on, idOf(play.getDrawable()));
        // 200 permits at the first write's 1024 bytes each are 204800 bytes, about 2.3 s of 16-bit
        // mono at 44100 Hz: past 00:02 but short of the 3 s end.
        permits.release(200);
        waitFor(() -> text(R.id.time_text).equals("00:02 / 00:03"));
        byte[] start = new byte[1024];
        // The first write starts at file offset 36, so it begins with the 'data' tag and the data
        // size before the samples.
        System.arraycopy(Files.readAllBytes(track.toPath()), 36, start, 0, 1024);
        assertArrayEquals(start, written.get(0));
        // The samples average to 1000, drawn a quarter of the height from the top.
        assertTrue(visualizerLineAt(0.25f));
        // Nothing is drawn at the mirrored point below the middle.
        assertFalse(visualizerLineAt(0.75f));

        play.performClick();
        // A second click pauses; one permit frees the write in progress, so the player can notice
        // the pause, turn the button off and clear the visualizer.
        permits.release();
        waitFor(() -> idOf(play.getDrawable()) == R.drawable.button_media_play_off);
        assertFalse(visualizerLineAt(0.25f));

        play.performClick();
        permits.release(2);
        // Pausing the activity mid-play must also stop playback; the permits free whichever write
        // is blocked at the time.
        controller.pause();
        permits.release();
        waitFor(() -> idOf(play.getDrawable()) == R.drawable.button_media_play_off);

        controller.resume();
        play.performClick();
        permits.release(100000);
        waitFor(() -> idOf(play.getDrawable()) == R.drawable.button_media_play_off);
        // After playing to the end, the position shown goes back to 00:00.
        assertEquals("00:00 / 00:03", text(R.id.time_text));
    }

    @Test
    public void nextAndPreviousWrapAndMovePlayback() throws Exception {
        Sounds.write("track_1.wav", Sounds.constant(44100, 1000));
        Sounds.write("track_2_abc.wav", Sounds.constant(44100, -1000));
        openOnTrack("Track 1");
        // Previous from the first track wraps to the last; a track without a tag shows an empty
        // tag text.
        player.findViewById(R.id.prev).performClick();
        assertEquals("Track 2", text(R.id.track_text));
        assertEquals("abc", text(R.id.tag_text));
        player.findViewById(R.id.next).performClick();
        assertEquals("Track 1", text(R.id.track_text));
        assertEquals("", text(R.id.tag_text));

        play.performClick();
        permits.release(2);
        // After 2 permits the third write is recorded while it waits, so this wait ends with the
        // first track's samples in written.
        waitFor(() -> written.size() > 2);
        assertEquals(1000, lastSample());
        player.findViewById(R.id.next).performClick();
        permits.release(3);
        // Next while playing moves playback to the -1000 track, and the button stays on.
        waitFor(() -> lastSample() == -1000);
        assertEquals(R.drawable.button_media_play_on, idOf(play.getDrawable()));
    }

    @Test
    public void shareSendsTheTrackFile() throws Exception {
        Sounds.write("track_3_abc.wav", Sounds.constant(100, 0));
        openOnTrack("Track 3");
        player.findViewById(R.id.share).performClick();
        // Share starts a chooser wrapping an ACTION_SEND of the track as audio.
        Intent chooser = shadowOf(player).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("audio/*", send.getType());
        assertEquals(Uri.parse("file:///" + VoxFx.SOUNDS_DIRECTORY + "track_3_abc.wav"), send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    private ContentValues lastInsert() {
        List<?> inserts = shadowOf(player.getContentResolver()).getInsertStatements();
        // Robolectric's ShadowContentResolver records every insert; this reads the values of the
        // last one.
        return ((org.robolectric.shadows.ShadowContentResolver.InsertStatement) inserts.get(inserts.size() - 1)).getContentValues();
    }

    @Test
    public void ringtoneWithTelephonyOrSoundWithout() throws Exception {
        File track = Sounds.write("track_1_abc.wav", Sounds.constant(1000, 7));
        PackageManager packages = RuntimeEnvironment.getApplication().getPackageManager();
        shadowOf(packages).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        // With telephony the button is labelled ringtone. The click copies the file byte for byte
        // into the public Ringtones folder as VoxFx.SOUND_RINGTONE, inserts it into MediaStore
        // flagged as a ringtone and makes it the default ringtone.
        openOnTrack("Track 1");
        assertEquals(player.getString(R.string.ringtone), text(R.id.ringtone_text));
        player.findViewById(R.id.ringtone).performClick();
        File ringtone = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES), VoxFx.SOUND_RINGTONE);
        assertArrayEquals(Files.readAllBytes(track.toPath()), Files.readAllBytes(ringtone.toPath()));
        assertEquals(ringtone.getAbsolutePath(), lastInsert().getAsString(MediaStore.MediaColumns.DATA));
        assertTrue(lastInsert().getAsBoolean(MediaStore.Audio.Media.IS_RINGTONE));
        assertTrue(RingtoneManager.getActualDefaultRingtoneUri(player, RingtoneManager.TYPE_RINGTONE).toString()
                .startsWith(MediaStore.Audio.Media.getContentUriForPath(ringtone.getAbsolutePath()).toString()));
        assertEquals(player.getString(R.string.save_ringtone), ShadowToast.getTextOfLatestToast());

        shadowOf(packages).setSystemFeature(PackageManager.FEATURE_TELEPHONY, false);
        // A new activity is built so that the changed feature applies from creation, which the new
        // label shows.
        openOnTrack("Track 1");
        assertEquals(player.getString(R.string.sound), text(R.id.ringtone_text));
        player.findViewById(R.id.ringtone).performClick();
        assertEquals(track.getAbsolutePath(), lastInsert().getAsString(MediaStore.MediaColumns.DATA));
        assertFalse(lastInsert().getAsBoolean(MediaStore.Audio.Media.IS_RINGTONE));
        // Without telephony the track file itself is inserted, not flagged as a ringtone, and
        // titled "VoxFx " plus its tag.
        assertEquals("VoxFx abc", lastInsert().getAsString(MediaStore.MediaColumns.TITLE));
        assertEquals(player.getString(R.string.save_sound), ShadowToast.getTextOfLatestToast());
    }
}
