/*
 * Drives a voice-effects panel. Six toggle buttons switch effects in a WavTreatment player, and
 * two seek bars choose a frequency offset and a reverse value. The play button starts playback and
 * polls the player on a Timer every 500 ms until isProcessed returns -1. The mEffectsSelected
 * flags are the state shared by the play, resume and save paths; onStart builds a fresh player and
 * onResume re-applies the selected effects to it. Save opens a dialog fragment that gets the
 * settings as arguments, deletes existing files for the chosen track slot and renders a new file
 * on a background thread.
 */
package com.midevik.voxfx.view;

import android.app.ProgressDialog;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.midevik.voxfx.VoxFx;
import com.midevik.voxfx.premium.R;
import com.midevik.voxfx.tool.WavTreatment;
import com.midevik.voxfx.widget.TutoViewer;

import java.io.File;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class PanelActivity extends FragmentActivity
{
	/**
	 * Toggles, selection flags and indicator images share one index, which is the button's tag
	 * minus one.
	 */
	private RadioButton[] mEffects    	= new RadioButton[6];
	private boolean[]	  mEffectsSelected = new boolean[6];
	private ImageView[]	  mEffectsLeds 	= new ImageView[6];
	private SeekBar      mFrequency    	= null;
	private SeekBar      mReverse      	= null;
	private ImageButton  mPlay     		= null;
	/**
	 * One Timer serves every playback and is cancelled only in onDestroy, because a cancelled
	 * Timer can no longer schedule tasks.
	 */
	private Timer        mTimer        	= new Timer();
	private Button   	 mSave         	= null;

	private WavTreatment mPlayer   		= null;
	private TutoViewer 	 mTuto     		= null;

	private boolean		 mIsPlaying		= false;

	/**
	 * Maps the frequency seek bar position to the offset passed to the player, e.g. position 0
	 * gives -10000 and position 2 gives 0. The bar's maximum must stay at 4 or lookups go out of
	 * bounds.
	 */
	static int[] frequencyTab = {-10000,-5000,0,5000,10000};

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_panel);

        Typeface fontDuepunt= Typeface.createFromAsset(getAssets(), "duepuntozero_regular.otf");

        mEffects[0] = (RadioButton)this.findViewById(R.id.effect_1);
		mEffects[0].setOnClickListener(mEffectClick);
		mEffectsLeds[0] = (ImageView)this.findViewById(R.id.effect_1_led);

		mEffects[1] = (RadioButton)this.findViewById(R.id.effect_2);
		mEffects[1].setOnClickListener(mEffectClick);
		mEffectsLeds[1] = (ImageView)this.findViewById(R.id.effect_2_led);

		mEffects[2] = (RadioButton)this.findViewById(R.id.effect_3);
		mEffects[2].setOnClickListener(mEffectClick);
		mEffectsLeds[2] = (ImageView)this.findViewById(R.id.effect_3_led);

		mEffects[3] = (RadioButton)this.findViewById(R.id.effect_4);
		mEffects[3].setOnClickListener(mEffectClick);
		mEffectsLeds[3] = (ImageView)this.findViewById(R.id.effect_4_led);

		mEffects[4] = (RadioButton)this.findViewById(R.id.effect_5);
		mEffects[4].setOnClickListener(mEffectClick);
		mEffectsLeds[4] = (ImageView)this.findViewById(R.id.effect_5_led);

		mEffects[5] = (RadioButton)this.findViewById(R.id.effect_6);
		mEffects[5].setOnClickListener(mEffectClick);
		mEffectsLeds[5] = (ImageView)this.findViewById(R.id.effect_6_led);

		for ( int i=0; i < mEffectsSelected.length; i++)
			mEffectsSelected[i]=false;

		mFrequency  = (SeekBar) findViewById(R.id.frequency_bar);
		mReverse    = (SeekBar) findViewById(R.id.reverse_bar);
		mPlay = (ImageButton)this.findViewById(R.id.play);
		mPlay.setOnClickListener(new OnClickListener()
		{
			public void onClick(View v)
			{
				// A press during playback acts as stop and returns before any new playback is set
				// up.
				if (mIsPlaying)
				{
					mIsPlaying = false;
					mPlayer.StopFile();
					// purge only drops tasks that are already cancelled from the timer queue; it
					// does not cancel the polling task itself.
					mTimer.purge();
					mPlay.setImageResource(R.drawable.button_play_off);
					return;
				}

				// Progress indexes frequencyTab directly, e.g. progress 1 gives -5000.
				int frequency = frequencyTab[mFrequency.getProgress()];
				// Reverse is passed to the player as the raw progress; the analytics entry below
				// treats only 1 as true.
				int reverse   = mReverse.getProgress();

                String sound       = VoxFx.SOUND_NORMAL;
                // Analytics is logged before play is attempted, so a play that fails is recorded
                // as well.
                Map<String, String> params = new HashMap<String, String>();
                params.put("Helium",        (mEffectsSelected[0] == true) ? "true" : "false");
                params.put("Tremolo",       (mEffectsSelected[1] == true) ? "true" : "false");
                params.put("Distorsion",    (mEffectsSelected[2] == true) ? "true" : "false");
                params.put("Flange",        (mEffectsSelected[3] == true) ? "true" : "false");
                params.put("Reverb",        (mEffectsSelected[4] == true) ? "true" : "false");
                params.put("Echo",          (mEffectsSelected[5] == true) ? "true" : "false");
                params.put("Frequency", frequency + "");
                params.put("Reverse",       (reverse == 1) ? "true" : "false");
                FlurryAgent.logEvent("Play_Effects", params);

				// Helium is never activated as a player effect; selecting it switches the source
				// sound to the pitch-shifted one instead.
				if ( mEffectsSelected[0] == true ) sound = VoxFx.SOUND_PITCHSHIFT;
				
				// On a false return only the toast is shown, and mIsPlaying and the button image
				// stay off.
				if (mPlayer.play(sound, frequency, reverse) == false)
				{
					Toast.makeText(PanelActivity.this, "Cannot find the record", Toast.LENGTH_LONG).show();
				}
				else
				{
					mIsPlaying = true;
					mPlay.setImageResource(R.drawable.button_play_on);
					
					mTimer.purge();
					// Starts at once, then repeats every 500 ms on the timer's own thread. When
					// isProcessed returns -1, the task cancels itself and posts the button reset
					// to the UI thread, since views must not be touched from the timer thread.
					mTimer.scheduleAtFixedRate(new TimerTask()
					{
						@Override
						public void run()
						{
							mIsPlaying = true;
							mPlayer.Update();
							if ( mPlayer.isProcessed() ==-1)
							{
								cancel();
								mIsPlaying = false;
								runOnUiThread(new Runnable()
								{
									public void run()
									{
										mPlay.setImageResource(R.drawable.button_play_off);
									}
								});
							}
						}
					}, 0, 500);
				}
			}
		});

		mSave = (Button)this.findViewById(R.id.save);
		mSave.setTypeface(fontDuepunt);
		mSave.setOnClickListener(new OnClickListener()
			{
				public void onClick(View v)
				{
					FlurryAgent.logEvent("Save_Tracks");

                    showSaveDialog();
                }
			}
		);

		mTuto = (TutoViewer) this.findViewById(R.id.tuto_layout);
		Locale locale = Locale.getDefault();

		// Only the first two letters of the language code choose the tutorial image, and any other
		// language falls back to English.
		String lang = locale.getLanguage().substring(0, 2);
		if (lang.equals("ar")) mTuto.setBackgroundResource(R.drawable.tuto_panel_ar);
		else if (lang.equals("tr")) mTuto.setBackgroundResource(R.drawable.tuto_panel_tr);
		else if (lang.equals("es")) mTuto.setBackgroundResource(R.drawable.tuto_panel_es);
		else if (lang.equals("pt")) mTuto.setBackgroundResource(R.drawable.tuto_panel_pt);
		else mTuto.setBackgroundResource(R.drawable.tuto_panel_en);


		findViewById(R.id.help).setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("Tuto", "Playback");
                    FlurryAgent.logEvent("Help_Clic", params);
                    mTuto.show();
                }
			}
		);
	}

	@Override
	public void onBackPressed()
	{
		// Back closes a visible tutorial first; only when the tutorial is hidden does it leave the
		// activity.
		if ( mTuto.isShown() )
			mTuto.hide();
		else
		{
			FlurryAgent.logEvent("Back_Clic");
			super.onBackPressed();
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// Re-applies the stored selection to the player built in onStart. Index i maps to effect
		// number i+1, matching the button tags, and Helium at i=0 is skipped just as in the click
		// handler. Indicators are turned on only; they are not turned off here.
		mPlayer.RemoveEffect(0);
		for (int i=0; i<6; i++)
		{
			if ( mEffectsSelected[i] == true  )
			{
				if (i != 0) mPlayer.ActiveEffect(i+1);
				mEffectsLeds[i].setBackgroundResource(R.drawable.indicator_on);
			}
		}
		mPlay.setImageResource(R.drawable.button_play_off);
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		// A new player is made on each start, so effect state is rebuilt in the onResume that
		// follows.
		mPlayer = new WavTreatment();
	}

	@Override
	protected void onStop()
	{
		// Stops the player, but the Timer itself is kept for the next playback.
		mTimer.purge();
		mPlayer.stop();
		super.onStop();
	}

	@Override
	protected void onDestroy()
	{
		mTimer.cancel();
		super.onDestroy();
	}

	/**
	 * Each effect button carries a tag from 1 to 6, e.g. tag 3 uses index 2. Selecting activates
	 * the player effect with the same number, except the one equal to PITCHSHIFT_EFFECT, which is
	 * only read at play time. Deselecting removes the effect and unchecks the RadioButton by hand,
	 * because clicking a checked RadioButton does not uncheck it.
	 */
	private OnClickListener mEffectClick = new OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			int index = Integer.parseInt(v.getTag().toString());

			if (mEffectsSelected[index-1] == false)
			{
				if (index != WavTreatment.PITCHSHIFT_EFFECT) mPlayer.ActiveEffect(index);

				mEffectsLeds[index-1].setBackgroundResource(R.drawable.indicator_on);
				mEffectsSelected[index-1] = true;
			}
			else
			{
				mPlayer.RemoveEffect(index);

				mEffectsLeds[index-1].setBackgroundResource(R.drawable.indicator_off);
				mEffectsSelected[index-1] = false;
				mEffects[index-1].setChecked(false);
			}
		}
	};

    /**
     * Passes the raw seek bar positions; the dialog turns frequency into an offset through
     * frequencyTab itself.
     */
    private void showSaveDialog()
    {
        FragmentManager fm = getSupportFragmentManager();
        SaveDialog.newInstance(mFrequency.getProgress(), mReverse.getProgress(),
                mEffectsSelected[0]).show(fm, "fragment_save_dialog");
    }


    /**
     * Static so the framework can recreate it without the activity instance; it reads settings
     * only from its arguments bundle.
     */
    public static class SaveDialog extends DialogFragment
	{
        ImageView mTrack         = null;
        private ImageButton mTrackLeft   = null;
        private ImageButton mTrackRight  = null;
        EditText   mEditTagRecord = null;

        /**
         * Holds images for five track slots. mTrack's tag holds the current slot from 1 to 5, and
         * slot n uses array entry n-1.
         */
        Drawable[] mDrawableTrack = new Drawable[5];

        public static DialogFragment newInstance(int frequency, int reverse, boolean pitchshift)
        {
            DialogFragment dialog = new SaveDialog();
            Bundle arg = new Bundle();
            arg.putInt("frequency", frequency);
            arg.putInt("reverse", reverse);
            arg.putBoolean("pitchshift", pitchshift);

            dialog.setArguments(arg);
            return dialog;
        }

        @Override
        public void onCreate(Bundle savedInstanceState)
        {
            super.onCreate(savedInstanceState);
            setStyle(DialogFragment.STYLE_NO_TITLE, 0);

            mDrawableTrack[0] = getResources().getDrawable(R.drawable.track_1);
            mDrawableTrack[1] = getResources().getDrawable(R.drawable.track_2);
            mDrawableTrack[2] = getResources().getDrawable(R.drawable.track_3);
            mDrawableTrack[3] = getResources().getDrawable(R.drawable.track_4);
            mDrawableTrack[4] = getResources().getDrawable(R.drawable.track_5);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
        {
            getDialog().getWindow().setBackgroundDrawableResource(android.R.color.transparent);

            View view = inflater.inflate(R.layout.dialog_save, container);

            mTrackLeft   = (ImageButton)view.findViewById(R.id.track_left);
            mTrackRight  = (ImageButton)view.findViewById(R.id.track_right);
            mTrack       = (ImageView) view.findViewById(R.id.track_view);
            mEditTagRecord = (EditText) view.findViewById(R.id.editTagRecord);

            mTrackLeft.setOnClickListener(new OnClickListener()
            {
                public void onClick(View v)
                {
                    // Steps one slot down, e.g. tag 3 gives index 2, which shows track_2 and sets
                    // the tag to 2. At slot 1 the index is 0, so nothing changes.
                    int index = Integer.parseInt(mTrack.getTag().toString()) - 1;
                    if (index >= 1)
                    {
                        mTrack.setImageDrawable(mDrawableTrack[index - 1]);
                        mTrack.setTag(index);
                    }
                }
            });

            mTrackRight.setOnClickListener(new OnClickListener()
            {
                public void onClick(View v)
                {
                    // Steps one slot up, e.g. tag 4 gives 5 and shows track_5. At slot 5 the index
                    // becomes 6, so nothing changes.
                    int index = Integer.parseInt(mTrack.getTag().toString()) + 1;
                    if (index < 6)
                    {
                        mTrack.setImageDrawable(mDrawableTrack[index - 1]);
                        mTrack.setTag(index);
                    }
                }
            });

            view.findViewById(R.id.positiveButton).setOnClickListener(new OnClickListener()
            {
                public void onClick(View v)
                {
                    String input = VoxFx.SOUND_NORMAL;

                    File dir = new File(VoxFx.SOUNDS_DIRECTORY);
                    // Before rendering, removes every file whose name starts with "track_" plus
                    // the slot number, and also its MediaStore row, so the slot ends up holding
                    // only the new file.
                    for (File file : dir.listFiles())
                    {
                        // The compared length is 6 plus the slot text length, so the whole
                        // "track_N" prefix must match.
                        if (file.getName().regionMatches(0, "track_" + mTrack.getTag().toString(), 0, 6 + mTrack.getTag().toString().length()))
                        {
                            Uri uri      = MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath());
                            getActivity().getContentResolver().delete(
                                uri,
                                MediaStore.MediaColumns.DATA + "=?",
                                new String[] { file.getAbsolutePath() });
                            file.delete();
                        }
                    }

                    if (getArguments().getBoolean("pitchshift")) input = VoxFx.SOUND_PITCHSHIFT;
                    
                    // Output is named "track_N.wav", or "track_N_<tag>.wav" when a tag was typed.
                    // The frequency argument goes through frequencyTab, while reverse is passed as
                    // raw progress.
                    WavTreatment tr = new WavTreatment(ProgressDialog.show(getActivity(), "", getResources().getString(R.string.loading)),
                            input,
                            "track_" + mTrack.getTag().toString() + ((mEditTagRecord.getText().length() > 0) ? "_" + mEditTagRecord.getText().toString() + ".wav": ".wav"),
                            frequencyTab[getArguments().getInt("frequency")],
                            getArguments().getInt("reverse"));

                    // Rendering runs on its own thread with the progress dialog, and the save
                    // dialog is dismissed without waiting for it.
                    new Thread(tr).start();
                    dismiss();
                }
            });

            return view;
        }
    }
}
