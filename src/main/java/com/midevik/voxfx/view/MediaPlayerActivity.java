/*
 * Shows a player screen for the saved voice recordings. A background task lists the track files in
 * the sounds directory, the buttons step through them, and a second background task streams the
 * chosen file to an AudioTrack while feeding averaged sample points to the visualizer. mSounds,
 * sorted by track number, is the shared list; mSoundTrack is the selected index and
 * mSoundTrackPlaying the index the running playback task was started for, with -1 meaning none.
 * Play, next and previous all go through playPauseSound, which cancels any running task before
 * starting another. Share and ringtone act on the selected file, and times are counted at 88200
 * bytes per second of audio.
 */
package com.midevik.voxfx.view;

import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.BlurMaskFilter;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.midevik.voxfx.VoxFx;
import com.midevik.voxfx.premium.R;
import com.midevik.voxfx.widget.BlurLineRenderer;
import com.midevik.voxfx.widget.VisualizerView;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * It displays the playback activity.
 */
public class MediaPlayerActivity extends FragmentActivity {

    private VisualizerView mVisualizerView = null;
    private ImageButton mPlay = null;
    private ImageButton mPrev = null;
    private ImageButton mNext = null;
    private TextView mTrackView = null;
    private TextView mTagView = null;
    private TextView mTimeView = null;
    private ImageButton mShare = null;
    private ImageButton mRingtone = null;

    /**
     * Filled on the UI thread by ScanRecordsTask and kept sorted by track number, so an index here
     * is a track position, not a file order.
     */
    private ArrayList<Sound> mSounds = new ArrayList<Sound>();
    /**
     * Non-null only while a playback task is current; the next and previous handlers read this to
     * decide whether to restart playback on the new track.
     */
    private PlayRecordTask mMediaPlayer = null;

    /**
     * Selected index into mSounds; stays -1 when the scan finds no tracks, and every button
     * handler checks it, so the buttons do nothing on an empty list.
     */
    private int mSoundTrack = -1;
    /**
     * Index the current playback task was started for; playPauseSound compares it with mSoundTrack
     * to tell a pause from a track change.
     */
    private int mSoundTrackPlaying = -1;

    /**
     * Total length in seconds, cached; -1 means it must be recomputed from the file size on the
     * next display.
     */
    private int mDuration = -1;
    /**
     * Elapsed seconds, written by the playback thread and read by the UI thread when the time text
     * is redrawn.
     */
    private int mCurDuration = 0;

    /**
     * Activity creation.
     *
     * @param savedInstanceState the bundle
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_media_player);

        mVisualizerView = (VisualizerView) findViewById(R.id.visualizer);
        mPlay = (ImageButton) findViewById(R.id.play);
        mPrev = (ImageButton) findViewById(R.id.prev);
        mNext = (ImageButton) findViewById(R.id.next);
        mTrackView = (TextView) findViewById(R.id.track_text);
        mTagView = (TextView) findViewById(R.id.tag_text);
        mTimeView = (TextView) findViewById(R.id.time_text);

        mShare = (ImageButton) findViewById(R.id.share);
        mRingtone = (ImageButton) findViewById(R.id.ringtone);

        // set lined visualizer
        setBlurLineRender();

        Typeface fontSemplice = Typeface.createFromAsset(getAssets(), "semplice_regular.ttf");
        Typeface fontDuepunt = Typeface.createFromAsset(getAssets(), "duepuntozero_bold.otf");

        mTagView.setTypeface(fontSemplice);
        mTrackView.setTypeface(fontSemplice);
        mTimeView.setTypeface(fontSemplice);

        ((TextView) findViewById(R.id.share_text)).setTypeface(fontDuepunt);
        ((TextView) findViewById(R.id.play_text)).setTypeface(fontDuepunt);
        ((TextView) findViewById(R.id.ringtone_text)).setTypeface(fontDuepunt);
        ((TextView) findViewById(R.id.prev_text)).setTypeface(fontDuepunt);
        ((TextView) findViewById(R.id.next_text)).setTypeface(fontDuepunt);

        mPlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mSoundTrack != -1) {
                    playPauseSound();
                }
            }
        });

        mNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mSoundTrack != -1) {
                    // Wraps past the end, e.g. with 3 tracks index 2 becomes 3 % 3 = 0.
                    mSoundTrack = (++mSoundTrack) % mSounds.size();
                    displayTextSound();

                    // Reset so displayDurationSound measures the newly selected file instead of
                    // showing the previous track's length.
                    mDuration = -1;
                    displayDurationSound();

                    // recall play for the next track, if a track is playing
                    if (mMediaPlayer != null) {
                        // The running task was started for a different index, so playPauseSound
                        // cancels it and starts the new track rather than only pausing.
                        playPauseSound();
                    }
                }
            }
        });

        mPrev.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mSoundTrack != -1) {
                    mSoundTrack = mSoundTrack - 1;
                    if (mSoundTrack < 0) mSoundTrack = mSounds.size() - 1;
                    displayTextSound();

                    mDuration = -1;
                    displayDurationSound();

                    // recall play of the previous track, if a track is playing
                    if (mMediaPlayer != null) {
                        playPauseSound();
                    }
                }
            }
        });

        mShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mSoundTrack != -1) {
                    Intent sendIntent = new Intent();
                    sendIntent.setAction(Intent.ACTION_SEND);
                    sendIntent.setType("audio/*");
                    // The stream is a file URI built from the sounds directory and the selected
                    // file name, so the receiving app must be able to read that path.
                    sendIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file:///" + VoxFx.SOUNDS_DIRECTORY + mSounds.get(mSoundTrack).filename));
                    startActivity(Intent.createChooser(sendIntent, "Share"));
                }
            }
        });

        // Devices without telephony get a different label, and the click handler below routes them
        // to setAsSound instead of setAsRingtone.
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY)) {
            ((TextView) findViewById(R.id.ringtone_text)).setText(getString(R.string.sound));
        }
        mRingtone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mSoundTrack != -1) {
                    if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY)) {
                        setAsRingtone();
                    } else {
                        setAsSound();
                    }
                }
            }
        });

        // load sounds in a list
        new ScanRecordsTask().execute();
    }

    /**
     * Activity resume.
     */
    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Activity pause, cancel the media player task.
     */
    @Override
    protected void onPause() {
        // Stops playback when the screen leaves the foreground; the background loop checks
        // isCancelled on each chunk and exits.
        if (mMediaPlayer != null) mMediaPlayer.cancel(true);
        super.onPause();
    }

    /**
     * It displays the sound track number and tag.
     */
    private void displayTextSound() {
        if (mSoundTrack != -1) {
            mTrackView.setText("Track " + mSounds.get(mSoundTrack).track);
            mTagView.setText(mSounds.get(mSoundTrack).tag);
        }
    }

    /**
     * It displays the sound duration.
     */
    private void displayDurationSound() {
        if (mSoundTrack != -1) {
            if (mDuration == -1) {
                // Bytes after the 36 skipped at the start of the file, divided below by 88200
                // (44100 samples of 2 bytes, mono); e.g. a file of 882036 bytes gives 882000 /
                // 88200 = 10 seconds.
                mDuration = (int) (new File(VoxFx.SOUNDS_DIRECTORY + mSounds.get(mSoundTrack).filename)).length() - 36;
                mDuration /= 88200;
            }
            // Shown as mm:ss with no hours, so times of an hour or more wrap.
            mTimeView.setText(String.format("%02d:%02d / %02d:%02d", mCurDuration / 60 % 60, mCurDuration % 60, mDuration / 60 % 60, mDuration % 60));
        }
    }

    /**
     * It plays or pauses the performance of the sound.
     */
    private void playPauseSound() {
        if (mMediaPlayer != null) {
            mMediaPlayer.cancel(true);
            // Cancelling the same track is a pause; there is no saved position, so the next play
            // restarts from the beginning because doInBackground resets the elapsed time.
            boolean cancel = (mSoundTrackPlaying == mSoundTrack);
            mSoundTrackPlaying = -1;
            // is the same: just stop and return (pause)
            if (cancel) return;
        }
        // The task runs on its own thread, and execute returns it at once so it can be cancelled
        // later.
        mMediaPlayer = (PlayRecordTask) new PlayRecordTask().execute(VoxFx.SOUNDS_DIRECTORY + mSounds.get(mSoundTrack).filename);
        mSoundTrackPlaying = mSoundTrack;
    }

    private static final BlurMaskFilter.Blur eBlur = BlurMaskFilter.Blur.NORMAL;

    /**
     * It defines the renderer for the visualizer.
     */
    private void setBlurLineRender() {
        Paint linePaint = new Paint();
        linePaint.setAntiAlias(true);
        linePaint.setDither(true);
        linePaint.setColor(Color.argb(248, 0xff, 0x78, 0x00));
        linePaint.setStrokeWidth(2.2f);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeJoin(Paint.Join.ROUND);
        linePaint.setStrokeCap(Paint.Cap.ROUND);

        Paint lineBlurPaint = new Paint();
        // Copies every setting of the sharp line, then overrides color, width and mask so the
        // second paint draws a wider blurred glow under it.
        lineBlurPaint.set(linePaint);
        lineBlurPaint.setColor(Color.argb(235, 0xcd, 0x65, 0x00));
        lineBlurPaint.setStrokeWidth(3);
        lineBlurPaint.setMaskFilter(new BlurMaskFilter(15, eBlur));

        mVisualizerView.setRenderer(new BlurLineRenderer(linePaint, lineBlurPaint));
    }

    /**
     * It sets a sound as ringtone.
     */
    private void setAsRingtone() {
        // save as ringtone
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES);
        InputStream in = null;
        OutputStream out = null;
        try {
            // Creates only the last directory level; if the parent is missing the open below fails
            // and the IOException path returns before the media store is touched.
            if (!dir.exists()) dir.mkdir();
            in = new FileInputStream(VoxFx.SOUNDS_DIRECTORY + mSounds.get(mSoundTrack).filename);
            // A fixed file name, so each call overwrites the previously chosen ringtone file.
            out = new FileOutputStream(dir.getAbsolutePath() + "/" + VoxFx.SOUND_RINGTONE);
            byte[] buffer = new byte[1024];
            int len;
            // Copies in 1024-byte chunks until read reports end of stream.
            while ((len = in.read(buffer)) > 0) {
                out.write(buffer, 0, len);
            }
            in.close();
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
            try { if (in != null) in.close(); } catch (IOException ignored) { }
            try { if (out != null) out.close(); } catch (IOException ignored) { }
            return;
        }

        File ringtone = new File(dir.getAbsolutePath() + "/" + VoxFx.SOUND_RINGTONE);

        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, ringtone.getAbsolutePath());
        values.put(MediaStore.MediaColumns.TITLE, VoxFx.SOUND_RINGTONE_TITLE);
        values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/*");
        values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, false);
        values.put(MediaStore.Audio.Media.IS_ALARM, true);
        values.put(MediaStore.Audio.Media.IS_MUSIC, false);

        Uri uri = MediaStore.Audio.Media.getContentUriForPath(ringtone.getAbsolutePath());
        // Removes any existing media row for the same path before inserting, so repeated calls
        // leave one entry instead of duplicates.
        getContentResolver().delete(uri, "_data=?", new String[]{ringtone.getAbsolutePath()});
        Uri newUri = getContentResolver().insert(uri, values);
        // Makes the newly inserted row the device's default ringtone; this needs the permission to
        // write system settings.
        RingtoneManager.setActualDefaultRingtoneUri(this, RingtoneManager.TYPE_RINGTONE, newUri);

        Toast.makeText(getApplicationContext(), R.string.save_ringtone, Toast.LENGTH_SHORT).show();
    }

    /**
     * It sets a sound as a sound (for phones without ringtone).
     */
    private void setAsSound() {
        // Registers the track file in place instead of copying it, so it stays where it is in the
        // sounds directory.
        File sound = new File(VoxFx.SOUNDS_DIRECTORY + mSounds.get(mSoundTrack).filename);
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, sound.getAbsolutePath());
        // Titles fall back to the track number when the tag is empty, e.g. "VoxFx Track 3" for
        // track_3.wav.
        values.put(MediaStore.MediaColumns.TITLE, "VoxFx " + (mSounds.get(mSoundTrack).tag.length() == 0 ? "Track " + mSounds.get(mSoundTrack).track : mSounds.get(mSoundTrack).tag));
        values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/*");
        values.put(MediaStore.Audio.Media.IS_RINGTONE, false);
        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, false);
        values.put(MediaStore.Audio.Media.IS_ALARM, true);
        values.put(MediaStore.Audio.Media.IS_MUSIC, true);

        Uri uri = MediaStore.Audio.Media.getContentUriForPath(sound.getAbsolutePath());
        getContentResolver().delete(uri, "_data=?", new String[]{sound.getAbsolutePath()});
        getContentResolver().insert(uri, values);

        Toast.makeText(getApplicationContext(), R.string.save_sound, Toast.LENGTH_SHORT).show();
    }

    /**
     * It manages the asynchronous task for playing the sound.
     */
    private class PlayRecordTask extends AsyncTask<String, byte[], Void> {

        private final int AUDIO_TYPE = AudioManager.STREAM_MUSIC;
        private final int AUDIO_FREQUENCY = 44100;
        private final int AUDIO_CHANNEL = AudioFormat.CHANNEL_OUT_MONO;
        private final int AUDIO_FORMAT = AudioFormat.ENCODING_PCM_16BIT;
        private final int AUDIO_MODE = AudioTrack.MODE_STREAM;
        /**
         * Number of new visualizer points produced from each buffer read.
         */
        private final int AUDIO_SAMPLE_SIZE = 50;
        /**
         * Divisor that scales averaged 16-bit sample values into the byte range sent to the
         * visualizer.
         */
        private final int AUDIO_AMPLITUDE = 2000;

        /**
         * Pre execute, set the button to the play state.
         */
        @Override
        protected void onPreExecute() {
            mPlay.setImageResource(R.drawable.button_media_play_on);
        }

        /**
         * Plays the wav file and publishes the averaged samples for the visualizer.
         *
         * @param param the path of the track to play
         * @return null
         */
        @Override
        protected Void doInBackground(String... param) {
            if (param != null) {
                // The same size is used for the AudioTrack buffer and for each file read, so one
                // read fills one write.
                int bufferSize = AudioTrack.getMinBufferSize(AUDIO_FREQUENCY, AUDIO_CHANNEL, AUDIO_FORMAT);
                AudioTrack audio = new AudioTrack(AUDIO_TYPE, AUDIO_FREQUENCY, AUDIO_CHANNEL, AUDIO_FORMAT, bufferSize, AUDIO_MODE);
                FileInputStream fin = null;
                DataInputStream dis = null;
                byte[] buffer = new byte[bufferSize];
                ByteBuffer sample = ByteBuffer.allocate(2).order(ByteOrder.LITTLE_ENDIAN);
                // 75 bytes: the 25 points kept from the previous chunk followed by the 50 new
                // points, giving the display some overlap between updates.
                byte[] data = new byte[AUDIO_SAMPLE_SIZE + AUDIO_SAMPLE_SIZE / 2];
                try {
                    mCurDuration = 0;
                    int curSize = 0;

                    fin = new FileInputStream(param[0]);
                    dis = new DataInputStream(fin);

                    // skip wav header: audio start after byte 36
                    for (int skip = 36; skip > 0; ) {
                        // read may return fewer bytes than asked, so the loop keeps reading until
                        // 36 bytes are consumed or the stream ends.
                        int read = dis.read(buffer, 0, skip);
                        if (read < 0) break;
                        skip -= read;
                    }

                    audio.play();
                    while (!isCancelled()) {
                        int len;

                        if ((len = dis.read(buffer, 0, bufferSize)) <= -1) break;
                        curSize += len;
                        // Elapsed seconds from bytes read so far, at 88200 bytes per second; it
                        // can run slightly ahead of what is audible because it counts before
                        // writing.
                        mCurDuration = curSize / 88200;

                        // In stream mode write blocks until the bytes are queued, which paces the
                        // loop near playback speed.
                        audio.write(buffer, 0, len);

                        // shift the samples left by AUDIO_SAMPLE_SIZE
                        for (int in = AUDIO_SAMPLE_SIZE, out = 0; in < data.length; ) data[out++] = data[in++];

                        // collect of N points in the screen, just make an average of the samples,
                        // to obtain a visual simulation of real-time sampling that takes place with realtime.
                        for (int b = 0, i = AUDIO_SAMPLE_SIZE / 2, val = 0, cnt = 0; b < bufferSize; ) {
                            sample.clear();
                            sample.put(buffer[b++]);
                            sample.put(buffer[b++]);

                            // The two little-endian bytes are read back as one signed 16-bit
                            // sample and summed.
                            val += sample.getShort(0);

                            // store the averaged value, scaled by the amplitude
                            if ((cnt == (bufferSize / 2 / AUDIO_SAMPLE_SIZE) || b == bufferSize) && i < data.length) {
                                // E.g. an average of 1000 becomes 1000 * 128 / 2000 = 64.
                                data[i++] = (byte) ((val / cnt) * 128 / AUDIO_AMPLITUDE);
                                val = cnt = 0;
                            }
                            cnt++;
                        }
                        // The same array is published each time, so the visualizer receives the
                        // current contents when the UI thread handles the update.
                        publishProgress(data);
                    }
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                } finally {
                    // Releases the native audio track on every exit path, including cancellation
                    // and read errors.
                    audio.release();
                    try {
                        if (fin != null) fin.close();
                        if (dis != null) dis.close();
                    } catch (IOException e) {
                    }
                }
            }
            return null;
        }

        /**
         * Cancelled the task, set the button to the stop state.
         */
        @Override
        protected void onCancelled() {
            // Only the current task resets the shared state, since playPauseSound may already have
            // stored a newer task before this callback runs for the old one.
            if (this == mMediaPlayer) mPlay.setImageResource(R.drawable.button_media_play_off);
            if (this == mMediaPlayer) mMediaPlayer = null;
            // Clears the visualizer whether or not this task is current.
            mVisualizerView.updateVisualizer(null);
            mCurDuration = 0;
            displayDurationSound();
        }

        /**
         * Progress updates, update the view with the new pointset.
         */
        @Override
        protected void onProgressUpdate(byte[]... progress) {
            // Updates queued before a cancel still arrive, so they are dropped here to keep a
            // stopped task from redrawing.
            if (!isCancelled()) {
                if (progress != null) mVisualizerView.updateVisualizer(progress[0]);
                displayDurationSound();
            }
        }

        /**
         * Post execute, clear the visualizer and set the button to the stop state.
         *
         * @param res the result of the task
         */
        @Override
        protected void onPostExecute(Void res) {
            // Runs only when playback reaches the end of the file without being cancelled;
            // cancelled tasks go to onCancelled instead.
            mVisualizerView.updateVisualizer(null);
            mMediaPlayer = null;
            mPlay.setImageResource(R.drawable.button_media_play_off);
            mCurDuration = 0;
            displayDurationSound();
        }
    }

    /**
     * It defines a task for scan records.
     */
    private class ScanRecordsTask extends AsyncTask<Void, Sound, Void> {

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Void doInBackground(Void... nothing) {
            File dir = new File(VoxFx.SOUNDS_DIRECTORY);
            if (dir.exists()) {
                File[] files = dir.listFiles();
                if (files == null) return null;
                for (File sound : files) {
                    // A limit of 3 keeps the rest of the name together, e.g. "track_3_laugh.wav"
                    // gives track, 3, laugh.wav and "track_3.wav" gives track, 3, wav.
                    String[] split = sound.getName().split("[_\\.]", 3); // track_x_def.wav
                    try {
                        // Names with a non-numeric track number throw NumberFormatException and
                        // are skipped by the empty catch below.
                        if (split.length > 2 && (split[0].equals("track") && Integer.parseInt(split[1]) >= 0)) {
                            Sound s = new Sound();
                            s.filename = sound.getName();
                            s.track = Integer.parseInt(split[1]);
                            if (split[2].equals("wav")) {
                                s.tag = "";
                            } else {
                                // Drops the last four characters, e.g. "laugh.wav" becomes the tag
                                // "laugh".
                                s.tag = split[2].substring(0, split[2].length() - 4);
                            }
                            // Hands each match to the UI thread so mSounds is only changed there.
                            publishProgress(s);
                        }
                    } catch (NumberFormatException e) {
                    }
                }
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Sound... value) {
            mSounds.add(value[0]);
            // sort the list by track num
            Collections.sort(mSounds, new Comparator<Sound>() {
                @Override
                public int compare(Sound lhs, Sound rhs) {
                    // Track numbers are never negative here, so the subtraction cannot overflow.
                    return lhs.track - rhs.track;
                }
            });
        }

        @Override
        protected void onPostExecute(Void nothing) {
            // set the first track, if any
            if (mSounds.size() > 0) {
                // Selects the lowest track number once the whole scan is done.
                mSoundTrack = 0;
                displayTextSound();
                displayDurationSound();
            }
        }
    }

    /**
     * It defines a structure for a single sound.
     */
    private static class Sound {
        public String filename;
        public int track;
        public String tag;
    }
}
