/*
 * Writes a PCM WAV file with a 44-byte little-endian header into a directory given at
 * construction. Calls go openWav, writeHeader, then any number of writeData calls that count bytes
 * into mDataSize, and finally closeWav. Calling writeHeader again before closing rewrites the
 * header at offset 0 with the real sizes.
 */
package com.midevik.voxfx.tool;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

public class WavWriter {

	//RiffHeader, chunkSize, WaveFmt, Subchunk1Id, Subchunk1Size, AudioFormat, NumChannels, SampleRate, ByteRate, BlockAlign, BitsPerSample, Subchunk2Id, Subchunk2Size
	
	private String mPath;
	private RandomAccessFile mOut ;
	private int mDataSize;
	
	public WavWriter(String path) 
	{
		mPath = path;
		mOut = null;
		mDataSize = 0;
		File file = new File(mPath);
		// The filename from openWav is appended directly to this path.
		if (file.exists() == false)
			file.mkdirs();
	}
	
	public void	openWav(String filename) throws FileNotFoundException, IOException
	{
		mOut = new RandomAccessFile(mPath + filename, "rw");
		// Truncates an existing file so no old bytes remain, and counts none of an earlier file's.
		mOut.setLength(0);
		mDataSize = 0;
	}
	
	public void closeWav() throws IOException
	{
		if (mOut != null) {
			mOut.close();
			mOut = null;
		}
	}
	
	public void writeHeader(short channels, int samplerate, short bitespersample) throws IOException
	{
		short AudioFormat = 1;
		short NumChannels = channels;
		int SampleRate = samplerate;
		short BitsPerSample = bitespersample;
		
		short BlockAlign = (short) (NumChannels * BitsPerSample / 8);
		// Mono 16-bit at 44100 Hz gives BlockAlign 2 and ByteRate 88200.
		int ByteRate = SampleRate * BlockAlign;
		mOut.seek(0);
		// RandomAccessFile writes big-endian, so every number is byte-reversed to the
		// little-endian order WAV uses.
		mOut.writeBytes("RIFF");
		// RIFF size counts the 36 header bytes after this field plus the data bytes.
		mOut.writeInt(Integer.reverseBytes(mDataSize + 36));
		mOut.writeBytes("WAVE");
		mOut.writeBytes("fmt ");
		mOut.writeInt(Integer.reverseBytes(16));
		mOut.writeShort(Short.reverseBytes(AudioFormat));
		mOut.writeShort(Short.reverseBytes(NumChannels));
		mOut.writeInt(Integer.reverseBytes(SampleRate));
		mOut.writeInt(Integer.reverseBytes(ByteRate));
		mOut.writeShort(Short.reverseBytes(BlockAlign));
		mOut.writeShort(Short.reverseBytes(BitsPerSample));
		mOut.writeBytes("data");
		mOut.writeInt(Integer.reverseBytes(mDataSize));
	}
	
	public void writeData(byte[] data) throws IOException
	{
		mOut.write(data);		
		// Data written before writeHeader would be overwritten by the header at offset 0.
		mDataSize += data.length;
	}
	
	public final int getDataSize()
	{
		return (mDataSize);
	}
	
}
