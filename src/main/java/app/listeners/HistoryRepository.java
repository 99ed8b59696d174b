package app.listeners;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The dictation history: one SQLite table "history" that the dictation screen, the keyboard and the overlay write to
 * and the history screen reads, exports and clears.
 */
public final class HistoryRepository extends SQLiteOpenHelper {
    private static HistoryRepository instance;

    private final Context context;
    /** Inserts run here, one after another, off the caller's thread. */
    private final ExecutorService writer = Executors.newSingleThreadExecutor();

    private HistoryRepository(Context context) {
        // Schema version 1. onUpgrade does nothing, so raising this number leaves the table as it
        // is.
        super(context, "history.db", null, 1);
        this.context = context;
    }

    /** The store of the application. */
    public static synchronized HistoryRepository getInstance(Context context) {
        Context app = context.getApplicationContext();
        // A store made for another application context is replaced rather than reused.
        if (instance == null || instance.context != app) {
            instance = new HistoryRepository(app);
        }
        return instance;
    }

    @Override
    public final void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE history (id INTEGER PRIMARY KEY AUTOINCREMENT, text TEXT NOT NULL,"
                + " createdAt INTEGER NOT NULL, lang TEXT, model TEXT, durationMs INTEGER NOT NULL DEFAULT 0)");
    }

    @Override
    public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /** Saves a dictation with the current time; onDone (may be null) runs on the writer thread once it is stored. */
    public final void add(String text, String lang, String model, long durationMs, Runnable onDone) {
        // Taken at the call rather than when the write runs, so a busy queue does not shift the
        // stored time.
        final long createdAt = System.currentTimeMillis();
        // One thread, so inserts land in the order add was called.
        writer.execute(() -> {
            ContentValues row = new ContentValues();
            row.put("text", text);
            row.put("createdAt", createdAt);
            row.put("lang", lang);
            row.put("model", model);
            row.put("durationMs", durationMs);
            getWritableDatabase().insert("history", null, row);
            if (onDone != null) {
                onDone.run();
            }
        });
    }

    /** The rows whose text contains the query (all rows for a null or blank query), newest first. */
    public final ArrayList<HistoryEntry> search(String query) {
        String q = query == null ? "" : query.trim();
        ArrayList<HistoryEntry> entries = new ArrayList<>();
        try (Cursor c = getReadableDatabase().query("history",
                new String[]{"id", "text", "createdAt", "lang", "model", "durationMs"},
                q.isEmpty() ? null : "text LIKE ?", q.isEmpty() ? null : new String[]{"%" + q + "%"},
                null, null, "createdAt DESC, id DESC")) {
            while (c.moveToNext()) {
                // Column indexes follow the projection order above.
                entries.add(new HistoryEntry(c.getLong(0), c.getString(1), c.getLong(2), c.getString(3),
                        c.getString(4), c.getLong(5)));
            }
        }
        return entries;
    }
}
