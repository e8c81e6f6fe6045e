/*
 * Holds app-wide constants: a web page address, a storage folder on external storage, fixed WAV
 * file names for temporary, saved, voice and ringtone recordings, a ringtone title, an integer
 * frequency and an ads switch.
 */
package com.midevik.voxfx;

import android.os.Environment;

public class VoxFx {
	// URL of the app's web page
	public static final String WEB_MIDEVIK = "http://studio.example/voxfx/";
	
	/**
	 * Ends in a slash, so a name such as tmp.wav can be appended directly to form a full path.
	 */
	public static final String SOUNDS_DIRECTORY = Environment.getExternalStorageDirectory() + "/VoxFx/";
	public static final String SOUND_TEMPORARY = "tmp.wav";
	public static final String SOUND_SAVED_1 = "track_1.wav";
	public static final String SOUND_SAVED_2 = "track_2.wav";
	public static final String SOUND_SAVED_3 = "track_3.wav";
	public static final String SOUND_SAVED_4 = "track_4.wav";
	public static final String SOUND_SAVED_5 = "track_5.wav";
	public static final String SOUND_NORMAL = "normalVoice.wav";
	public static final String SOUND_PITCHSHIFT = "pitchshiftVoice.wav";
	public static final String SOUND_RINGTONE = "ringtone_voxfx.wav";
	public static final String SOUND_RINGTONE_TITLE = "Ringtone Vox&Fx";
	public static final int FREQUENCY = 44100;

	/**
	 * This is a compile-time constant set to false, so code guarded by it can be dropped when
	 * compiled.
	 */
	public static final boolean ACTIVATE_ADS = false;
}
