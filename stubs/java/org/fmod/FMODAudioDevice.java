// Stand-in for FMOD's Android audio device (org.fmod.FMODAudioDevice), which streams the FMOD Ex
// mix to the device. The FMOD Ex stand-in in stubs/fmodex makes no sound, so this plays nothing.
package org.fmod;

public class FMODAudioDevice {

	/**
	 * Returns at once without streaming anything, whereas the real start begins sending FMOD's
	 * output to the device.
	 */
	public void start()
	{
	}

	public void stop()
	{
	}
}
