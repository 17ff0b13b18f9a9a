/*
 * saveInBackground is ignored: each save writes before returning and replaces any row for the same
 * path. readBuffer gives a null buffer when no row exists, or when the row has expired (expiration
 * at or before now) and readExpired is false.
 */
package org.alnezo.mobile.specific;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.HashMap;

import org.alnezo.mobile.generated.IByteBuffer;
import org.alnezo.mobile.generated.IByteBufferResult;
import org.alnezo.mobile.generated.IStorage;
import org.alnezo.mobile.generated.TimeInterval;
import org.alnezo.mobile.generated.URL;

// Stand-in for the globe library's Android storage: buffers in an SQLite database in the
// context's databases dir, keyed by URL path, each with its expiry time.
public class SQLiteStorage_Android extends IStorage
{
	private static final String NAME = "globe_storage.db";
	// One open helper per database file, shared by every storage on it and never closed.
	private static final HashMap<String, SQLiteOpenHelper> HELPERS = new HashMap<>();

	private final SQLiteOpenHelper _helper;

	public SQLiteStorage_Android(Context context)
	{
		synchronized (HELPERS)
		{
			_helper = HELPERS.computeIfAbsent(context.getDatabasePath(NAME).getPath(), path -> new SQLiteOpenHelper(context, NAME, null, 1)
			{
				@Override
				public void onCreate(SQLiteDatabase db)
				{
					db.execSQL("CREATE TABLE buffer (name TEXT PRIMARY KEY, contents BLOB NOT NULL, expiration INTEGER NOT NULL)");
				}

				@Override
				public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
				{
				}
			});
		}
	}

	@Override
	public final void saveBuffer(URL id, IByteBuffer buffer, TimeInterval timeToExpires, boolean saveInBackground)
	{
		final ContentValues values = new ContentValues();
		values.put("name", id._path);
		values.put("contents", buffer.getValues());
		values.put("expiration", System.currentTimeMillis() + timeToExpires.milliseconds());
		_helper.getWritableDatabase().insertWithOnConflict("buffer", null, values, SQLiteDatabase.CONFLICT_REPLACE);
	}

	@Override
	public final IByteBufferResult readBuffer(URL id, boolean readExpired)
	{
		try (Cursor cursor = _helper.getReadableDatabase().query("buffer", new String[] { "contents", "expiration" },
				"name = ?", new String[] { id._path }, null, null, null))
		{
			if (!cursor.moveToFirst())
				return new IByteBufferResult(null, false);
			final boolean expired = cursor.getLong(1) <= System.currentTimeMillis();
			return new IByteBufferResult((expired && !readExpired) ? null : new IByteBuffer(cursor.getBlob(0)), expired);
		}
	}
}
