package de.tortador.newsapp;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ImageView;

import java.util.HashMap;

/**
 * Loads one picture in the background and sets it on its view. At most as many tasks run as
 * MainActivity.canExecuteBgImageTask() allows; the others wait in MainActivity.todoLater until a
 * running one ends.
 */
public class ImageLoadingTask extends AsyncTask<String, Void, Bitmap> {

	/** When set, the loaded bitmap is also stored here under its URL. */
	public HashMap<String, Bitmap> putCache;
	/** Scale the picture down to the row picture's size. */
	public boolean scale;
	public boolean hideImageOnFailure;

	private final ImageView imageView;
	private final boolean cacheAllowed;
	private final int contextId;
	private String url;

	public ImageLoadingTask(ImageView imageView, boolean cacheAllowed, int contextId) {
		this.imageView = imageView;
		this.cacheAllowed = cacheAllowed;
		this.contextId = contextId;
	}

	public ImageLoadingTask(ImageView imageView, int contextId) {
		this(imageView, true, contextId);
	}

	public int getContextId() {
		return contextId;
	}

	public void executeNowOrLater(String url) {
		this.url = url;
		synchronized (MainActivity.todoLater) {
			if (!MainActivity.canExecuteBgImageTask()) {
				MainActivity.todoLater.add(this);
				return;
			}
		}
		start();
	}

	private void start() {
		MainActivity.addImageTask(this);
		executeOnExecutor(THREAD_POOL_EXECUTOR, url);
	}

	@Override
	protected Bitmap doInBackground(String... urls) {
		Bitmap b = MainActivity.getImage(urls[0], cacheAllowed, true);
		if (b != null && scale) {
			b = Tools.scaleBitmapSized(b, Tools.pixelsToDip(Constants.TABLE_ROW_HEIGHT));
		}
		HashMap<String, Bitmap> cache = putCache;
		if (b != null && cache != null) {
			synchronized (cache) {
				cache.put(urls[0], b);
			}
		}
		return b;
	}

	@Override
	protected void onPostExecute(Bitmap b) {
		MainActivity.removeImageTask(this);
		if (b != null) {
			imageView.setImageBitmap(b);
		} else if (hideImageOnFailure) {
			imageView.setVisibility(View.GONE);
		}
		checkFollowupTasks(false);
	}

	@Override
	protected void onCancelled() {
		MainActivity.removeImageTask(this);
		checkFollowupTasks(false);
	}

	/**
	 * Drops the waiting tasks of a screen; -1 drops all of them.
	 */
	public static void cancelTasksFor(int contextId) {
		synchronized (MainActivity.todoLater) {
			for (int i = MainActivity.todoLater.size() - 1; i >= 0; i--) {
				if (contextId == -1 || MainActivity.todoLater.get(i).contextId == contextId) {
					MainActivity.todoLater.remove(i);
				}
			}
		}
	}

	/**
	 * Starts waiting tasks while there is room for them, or all of them when force is set.
	 */
	public static void checkFollowupTasks(boolean force) {
		while (true) {
			ImageLoadingTask next;
			synchronized (MainActivity.todoLater) {
				if (MainActivity.todoLater.isEmpty() || !(force || MainActivity.canExecuteBgImageTask())) {
					return;
				}
				next = MainActivity.todoLater.remove(0);
			}
			next.start();
		}
	}
}
