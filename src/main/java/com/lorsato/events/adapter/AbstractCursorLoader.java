package com.lorsato.events.adapter;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.content.AsyncTaskLoader;

/**
 * A loader for a cursor from any source: subclasses build the cursor, this class loads it in the
 * background, hands it over and closes the cursors it replaces.
 */
public abstract class AbstractCursorLoader extends AsyncTaskLoader<Cursor> {

	private Cursor lastCursor = null;

	public AbstractCursorLoader(Context context) {
		super(context);
	}

	/**
	 * Runs on the loader's background thread.
	 */
	protected abstract Cursor buildCursor();

	@Override
	public Cursor loadInBackground() {
		Cursor cursor = buildCursor();
		if (cursor != null) {
			// Fills the cursor window here, off the main thread.
			cursor.getCount();
		}
		return cursor;
	}

	@Override
	public void deliverResult(Cursor cursor) {
		if (isReset()) {
			if (cursor != null) {
				cursor.close();
			}
			return;
		}
		Cursor oldCursor = lastCursor;
		lastCursor = cursor;
		if (isStarted()) {
			super.deliverResult(cursor);
		}
		if (oldCursor != null && oldCursor != cursor && !oldCursor.isClosed()) {
			oldCursor.close();
		}
	}

	@Override
	protected void onStartLoading() {
		if (lastCursor != null) {
			deliverResult(lastCursor);
		}
		if (takeContentChanged() || lastCursor == null) {
			forceLoad();
		}
	}

	@Override
	protected void onStopLoading() {
		cancelLoad();
	}

	@Override
	public void onCanceled(Cursor cursor) {
		if (cursor != null && !cursor.isClosed()) {
			cursor.close();
		}
	}

	@Override
	protected void onReset() {
		super.onReset();
		onStopLoading();
		if (lastCursor != null && !lastCursor.isClosed()) {
			lastCursor.close();
		}
		lastCursor = null;
	}
}
