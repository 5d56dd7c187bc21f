package man.appworld.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import man.appworld.module.MangaModel;

/** The stored manga. */
public class DBMangaManager {

    private static final DBMangaManager instance = new DBMangaManager();

    public static DBMangaManager getInstance() {
        return instance;
    }

    private SQLiteDatabase db() {
        return DatabaseHelper.getInstance().getWritableDatabase();
    }

    /** The stored manga, or an empty one (MangaID "") when there is none. */
    public MangaModel getManga(String mangaID) {
        try (Cursor cursor = db().query("manga", null, "MangaID = ?", new String[] {mangaID}, null, null, null)) {
            return cursor.moveToFirst() ? DatabaseHelper.read(cursor, new MangaModel()) : new MangaModel();
        }
    }

    public void addManga(MangaModel manga) {
        db().insert("manga", null, DatabaseHelper.values(manga));
    }

    /** Returns the rows changed: 0 for a manga that is not stored, which the caller then adds. */
    public int updateManga(MangaModel manga) {
        return db().update("manga", DatabaseHelper.values(manga), "MangaID = ?", new String[] {manga.MangaID});
    }

    public void updateMangaNew(MangaModel manga) {
        ContentValues values = new ContentValues();
        values.put("isNew", manga.isNew ? 1 : 0);
        db().update("manga", values, "MangaID = ?", new String[] {manga.MangaID});
    }
}
