/*
 * Runs native audio code that either plays sounds from the sounds directory or renders an input
 * WAV into an output file with effects applied. The no-argument constructor starts an FMOD audio
 * device and initialises playback, which play and stop then use. As a Runnable, run sets up native
 * processing for the two paths, pumps Update until isProcessed reports -1, tears down, and
 * dismisses any progress dialog. The static block loads both native libraries before any native
 * method is called.
 */
package com.midevik.voxfx.tool;

import android.app.ProgressDialog;
import android.util.Log;

import com.midevik.voxfx.VoxFx;

import java.io.File;

import org.fmod.FMODAudioDevice;

public class WavTreatment implements Runnable {

	private ProgressDialog mLoading = null;
	private String filenames[] = new String[2];
	private float mFrequency;
	private int mReverse;
	private FMODAudioDevice mFMODAudioDevice;

	public static final int PITCHSHIFT_EFFECT = 1;
	public static final int TREMOLO_EFFECT = 2;
	public static final int DISTORSION_EFFECT = 3;
	public static final int FLANGE_EFFECT = 4;
	public static final int REVERB_EFFECT = 5;
	public static final int ECHO_EFFECT = 6;

	public WavTreatment(ProgressDialog loading, String input, String output, float frequency, int reverse) 
	{
		mLoading = loading;
		filenames[0] = input;
		filenames[1] = output;
		mFrequency = frequency;
		// A reverse flag of 1 becomes -1 and any other value becomes 1, so 0 yields 1.
		mReverse = 1;
		if (reverse == 1)
			mReverse = -1;
	}
	
	public WavTreatment() 
	{
		filenames[0] = VoxFx.SOUND_NORMAL;
		filenames[1] = VoxFx.SOUND_PITCHSHIFT;
		mFMODAudioDevice = new FMODAudioDevice();
		mFMODAudioDevice.start();
		Create();
		Init();
	}

	public WavTreatment(ProgressDialog loading) 
	{
		mLoading = loading;
		filenames[0] = VoxFx.SOUND_NORMAL;
		filenames[1] = VoxFx.SOUND_PITCHSHIFT;
		ActiveEffect(PITCHSHIFT_EFFECT);
		mFrequency = 0;
		mReverse = 1;
	}

	public void stop()
	{
		// Teardown runs only when no progress dialog is held.
		if (mLoading == null)
		{
			ReleaseFX();
			Destroy();
			mFMODAudioDevice.stop();
		}
	}
	
	public boolean play(String sound, int frequency, int reverse) 
	{
		File file = new File(VoxFx.SOUNDS_DIRECTORY + sound);
		int rev = 1;
		if (reverse == 1)
			rev = -1;
		// Returns true only when the file exists and PlayFile does not return -1.
		if (file.exists() == true)
		{
			if (PlayFile(VoxFx.SOUNDS_DIRECTORY + sound, frequency, rev) != -1)
				return (true);
		}
		return (false);
	}

	public void run() 
	{
		boolean process = true;
		// If the output is not the pitch-shift file, the existing playback state is destroyed
		// first and rebuilt after processing.
		if (VoxFx.SOUND_PITCHSHIFT.compareTo(filenames[1]) != 0)
		{
			Destroy();
		}
		Create();
		CreateFX(VoxFx.SOUNDS_DIRECTORY + filenames[0], VoxFx.SOUNDS_DIRECTORY + filenames[1], mFrequency, mReverse);
		while (process == true) 
		{
			Update();
			// Rendering finishes only when the native side reports -1.
			if (isProcessed() == -1)
				process = false;
		}
		ReleaseFX();
		Destroy();
		if (VoxFx.SOUND_PITCHSHIFT.compareTo(filenames[1]) != 0)
		{
			Log.d("WavTreatment", "Pitchshift pitchshiftVoice.wav " + filenames[1]);
			Create();
			Init();
		}
		if (mLoading != null)
		{
			// Any exception while dismissing the dialog is ignored.
			try {
				mLoading.dismiss();
			} catch (Exception e) {
			}
		}
	}

	private native int Create();
	public native int StopFile();
	public native void ActiveEffect(int effect);
	public native void RemoveEffect(int effect);
	private native int Init();
	private native int PlayFile(String filename, float freq, int reverse);
	private native int ReleaseFX();
	private native int CreateFX(String filein, String fileout, float freq, int reverse);
	private native int Destroy();
	public native int Update();
	public native double isProcessed();

	static 
	{
		System.loadLibrary("fmodex");
		System.loadLibrary("main");
	}
}
