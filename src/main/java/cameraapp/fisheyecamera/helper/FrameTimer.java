/*
 * Averages elapsed milliseconds between start() and tick() pairs over batches of count intervals,
 * logs each batch's average under the tag, then starts a new batch.
 */
package cameraapp.fisheyecamera.helper;

import android.util.Log;

/**
 * Measure an averaged time which takes to execute some operations.
 * 
 *
 */
public class FrameTimer
{
	long startTime;
	public double totalMillis = 0;
	String tag;
	int remaining;
	int count;

	public FrameTimer(String tag, int count)
	{
		this.tag = tag;
		this.remaining = count;
		this.count = remaining;
	}

	public void start()
	{
		startTime = System.currentTimeMillis();
	}

	public void tick()
	{
		if (remaining > 0)
		{
			totalMillis += System.currentTimeMillis() - startTime;
			remaining--;
		}
		else
		{
			// The tick that reaches this branch adds no interval of its own. With count 3, three
			// intervals are summed and the fourth tick logs total/3.
			totalMillis /= count;
			Log.e(tag, String.valueOf(totalMillis));
			totalMillis = 0;
			remaining = count;
		}
	}
}
