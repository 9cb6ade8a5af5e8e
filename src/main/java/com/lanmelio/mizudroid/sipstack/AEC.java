package com.lanmelio.mizudroid.sipstack;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Software echo canceller and noise suppressor of one call leg, over speex_jni (Mediaench). Its
 * thread cleans the captured frames handed to it; process(pcm,count) returns the frames cleaned so far,
 * so the caller may get fewer bytes, or none, back.
 */
public class AEC extends Thread
{
	final CallLine leg;
	final Mediaench media;
	/** sample rate */
	public float sampleRate;
	/** true while the thread runs */
	public volatile boolean running;
	int index;
	final LinkedBlockingQueue<byte[]> captured = new LinkedBlockingQueue<byte[]>(), cleaned = new LinkedBlockingQueue<byte[]>();

	public AEC(CallLine leg, String name)
	{
		super("aec " + name);
		this.leg = leg;
		media = new Mediaench(PhoneCore.getInstance(), 0, false);
	}

	/**
	 * Sets up speex_jni instance index for frames of frameBytes at sampleRate: noise suppression as
	 * the denoise setting decides (PhoneCore.denoise; volume is the recorder's microphone gain), and
	 * echo cancelling over filterFrames frames when mode is above 0. Returns 0 if that fails.
	 */
	public final int init(int index, int mode, int level, int enabled, int filterFrames, float volume, int sampleRate, int frameBytes)
	{
		this.index = index;
		media.loadLibrary();
		return media.speexInit(index, mode, sampleRate, frameBytes / 2, filterFrames, level, 0, enabled, PhoneCore.denoise);
	}

	public final int process(byte[] pcm, int count)
	{
		byte[] frame = new byte[count];
		System.arraycopy(pcm, 0, frame, 0, count);
		captured.offer(frame);
		frame = cleaned.poll();
		if (frame == null)
			return 0;
		System.arraycopy(frame, 0, pcm, 0, Math.min(frame.length, pcm.length));
		return frame.length;
	}

	/**
	 * The far-end signal: a frame played to the speaker (AudioPlayer), which the echo canceller
	 * takes out of what the microphone hears next.
	 */
	public final void played(byte[] pcm, int offset, int count)
	{
		media.speexProcess(index, offset == 0 ? pcm : java.util.Arrays.copyOfRange(pcm, offset, offset + count), count, null, 0);
	}

	public void run()
	{
		running = true;
		try
		{
			while (running)
			{
				byte[] frame = captured.poll(100, TimeUnit.MILLISECONDS);
				if (frame == null)
					continue;
				byte[] out = new byte[frame.length];
				int len = media.speexProcess(index, frame, frame.length, out, out.length);
				cleaned.offer(len == out.length ? out : frame);
			}
		}
		catch (InterruptedException e)
		{
		}
		running = false;
	}

	/** Stops the thread and frees the instance. */
	public final void stopCanceller()
	{
		running = false;
		interrupt();
		try
		{
			join();
		}
		catch (InterruptedException e)
		{
		}
		media.speexDestroy(index);
	}
}
