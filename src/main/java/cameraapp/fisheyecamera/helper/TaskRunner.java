/*
 * Runs an action on AsyncTask's thread pool while a progress dialog is shown. Back on the UI
 * thread it then either shows an error toast, or runs onFinished and clears the view's selection.
 * The static dialog and running flag are shared by both paths: each run replaces dialog, and
 * running stays true from onPreExecute until onPostExecute or onCancelled. executeWithDuration
 * chooses the path. A negative duration gives a plain spinner through executeWithRetry. Any other
 * duration gives a progress bar that fills over that time.
 */
package cameraapp.fisheyecamera.helper;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Handler;
import android.view.animation.LinearInterpolator;
import android.widget.Toast;

import cameraapp.fisheyecamera.R;
import cameraapp.fisheyecamera.SelectableView;

/**
 * This class allows instantly executing background tasks or executing tasks with animated progress bar.
 * 
 *
 */
public class TaskRunner
{
	/**
	 * Called on the background thread after an OutOfMemoryError, to free memory before the action
	 * is run again.
	 */
	public interface Releaser
	{
		void release();
	}

	/**
	 * Holds only the latest dialog, so dismissal always acts on the one most recently created.
	 */
	private static ProgressDialog dialog;
	public static volatile boolean running = false;

	public static void execute(final SelectableView view, final Runnable action, final Runnable onFinished)
	{
		executeWithRetry(view, action, onFinished, null);
	}

	public static void executeAnimated(final SelectableView view, final Runnable action, final Runnable onFinished,
			final int duration)
	{
		new AsyncTask<Void, Void, Void>()
		{
			// Shared by the animator listener and onPostExecute, so the check of running and the
			// switch of dialogs happen as one step.
			Object lock = new Object();
			private boolean failed;
			ObjectAnimator animator;

			@Override
			protected void onPreExecute()
			{
				running = true;
				failed = false;
				dialog = new ProgressDialog(view.getContext());
				dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				dialog.setCancelable(true);
				dialog.setMessage(view.getResources().getString(R.string.generating_png));

				dialog.show();

				// animated progress bar; switches to a spinner if the task outlasts it
				animator = ObjectAnimator.ofInt(dialog, "progress", 0, 100);
				animator.addListener(new Animator.AnimatorListener()
				{

					@Override
					public void onAnimationStart(Animator animation)
					{
					}

					@Override
					public void onAnimationRepeat(Animator animation)
					{
					}

					@Override
					public void onAnimationEnd(Animator animation)
					{
						// If the task is still running when the bar fills, the bar is swapped for
						// an open-ended spinner. Otherwise dismissal waits 300 ms so the full bar
						// stays visible.
						synchronized (lock)
						{
							if (running)
							{
								dismissDialog();
								dialog = new ProgressDialog(view.getContext());
								dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
								dialog.setCancelable(true);
								dialog.setMessage(view.getResources().getString(R.string.loading));
								dialog.show();
							}
							else
							{
								Handler handler = new Handler();
								handler.postDelayed(new Runnable()
								{
									@Override
									public void run()
									{
										dismissDialog();
									}
								}, 300);
							}
						}
					}

					@Override
					public void onAnimationCancel(Animator animation)
					{
					}

				});
				animator.setDuration(duration);
				animator.setInterpolator(new LinearInterpolator());
				animator.start();
			}

			private void dismissDialog()
			{
				if (dialog != null && dialog.isShowing())
					dialog.dismiss();
			}

			@Override
			protected Void doInBackground(Void... params)
			{
				try
				{
					action.run();
				}
				catch (Exception ex)
				{
					ex.printStackTrace();
					// Only Exceptions are caught here. Unlike executeWithRetry, there is no retry
					// on OutOfMemoryError.
					failed = true;
				}
				return null;
			}

			protected void onPostExecute(Void result)
			{
				if (failed)
				{
					ToastHelper.showToast(view.getContext(), R.string.error, Toast.LENGTH_LONG);
				}
				else
				{
					if (onFinished != null)
					{
						onFinished.run();
					}
					// Selection is cleared only on success, so after an error the view stays
					// selected.
					view.selected = false;
					view.invalidate();
				}

				synchronized (lock)
				{
					running = false;
					// While the bar is still animating, jumping to its end fires onAnimationEnd.
					// Because running is now false, that schedules the delayed dismissal. If the
					// animation already ended, the spinner is showing and is dismissed here.
					if (animator.isRunning())
						animator.setCurrentPlayTime(duration);
					else
						dismissDialog();
				}
			}

			@Override
			protected void onCancelled()
			{
				running = false;
				// Jumping the animator to its end lets its end listener dismiss the dialog, since
				// running is now false.
				animator.setCurrentPlayTime(duration);
			}

		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

	}

	public static void executeWithRetry(final SelectableView view, final Runnable action, final Runnable onFinished,
			final Releaser releaser)
	{
		// The dialog is built before the task starts, so onPreExecute only has to show it.
		dialog = new ProgressDialog(view.getContext());
		dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		dialog.setCancelable(true);
		dialog.setMessage(view.getResources().getString(R.string.loading));

		new AsyncTask<Void, Void, Void>()
		{
			private boolean failed;

			@Override
			protected void onPreExecute()
			{
				running = true;
				failed = false;
				dialog.show();
			}

			@Override
			protected Void doInBackground(Void... params)
			{
				// on OutOfMemoryError, free memory through the releaser and try again
				int attempts = 3;
				boolean retry = true;
				// With a releaser, each of up to three OutOfMemoryErrors is followed by release()
				// and another try. After the third, attempts is 0 and retry is still true. Without
				// a releaser, the first one ends the loop as a failure.
				while (retry && attempts > 0)
				{
					try
					{
						action.run();
						retry = false;
					}
					catch (OutOfMemoryError ex)
					{
						ex.printStackTrace();
						attempts--;
						if (releaser != null)
						{
							releaser.release();
							retry = true;
						}
						else
						{
							failed = true;
							break;
						}
					}
					catch (Exception ex)
					{
						ex.printStackTrace();
						failed = true;
						break;
					}
				}

				// retry is still true here only when every attempt ended in OutOfMemoryError.
				if (retry)
					failed = true;
				return null;
			}

			protected void onPostExecute(Void result)
			{
				// Dismissed before the toast or onFinished, so neither appears behind the spinner.
				dialog.dismiss();

				if (failed)
				{
					ToastHelper.showToast(view.getContext(), R.string.error, Toast.LENGTH_LONG);
				}
				else
				{
					if (onFinished != null)
					{
						onFinished.run();
					}
					view.selected = false;
					view.invalidate();
				}

				running = false;
			}

			@Override
			protected void onCancelled()
			{
				running = false;
				if (dialog != null && dialog.isShowing())
					dialog.dismiss();
			}

		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	public static void executeWithDuration(SelectableView view, Runnable action, Runnable onFinished, int duration)
	{
		// The negative-duration path passes no releaser, so an OutOfMemoryError there fails at
		// once.
		if (duration < 0)
			execute(view, action, onFinished);
		else
			executeAnimated(view, action, onFinished, duration);
	}

}
