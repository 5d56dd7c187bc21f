package man.appworld.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import man.appworld.module.ChapterModel;

/** The stored chapters of each manga, numbered from 1, the newest. */
public class DBChapterManager {

    private static final DBChapterManager instance = new DBChapterManager();

    public static DBChapterManager getInstance() {
        return instance;
    }

    private SQLiteDatabase db() {
        return DatabaseHelper.getInstance().getWritableDatabase();
    }

    /** The manga's chapters in number order. */
    public List<ChapterModel> getListChapter(String mangaID) {
        List<ChapterModel> list = new ArrayList<>();
        try (Cursor cursor = db().query("chapter", null, "MangaID = ?", new String[] {mangaID}, null, null, "iNum")) {
            while (cursor.moveToNext()) list.add(DatabaseHelper.read(cursor, new ChapterModel()));
        }
        return list;
    }

    /** The manga's chapters keyed by ChapterID. */
    public Map<String, ChapterModel> getMapChapter(String mangaID) {
        Map<String, ChapterModel> map = new HashMap<>();
        for (ChapterModel chapter : getListChapter(mangaID)) map.put(chapter.ChapterID, chapter);
        return map;
    }

    /** Chapter number 1, the newest, or null when the manga has no stored chapter. */
    public ChapterModel getFirstChapter(String mangaID) {
        try (Cursor cursor = db().query("chapter", null, "MangaID = ? AND iNum = 1", new String[] {mangaID}, null, null, null)) {
            return cursor.moveToFirst() ? DatabaseHelper.read(cursor, new ChapterModel()) : null;
        }
    }

    /** Makes the stored chapters of the manga equal to the list. */
    public void updateAllChapter(List<ChapterModel> list, String mangaID) {
        SQLiteDatabase db = db();
        db.beginTransaction();
        try {
            db.delete("chapter", "MangaID = ?", new String[] {mangaID});
            for (ChapterModel chapter : list) {
                ContentValues values = DatabaseHelper.values(chapter);
                values.put("MangaID", mangaID);
                db.insert("chapter", null, values);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /** Stores a chapter's page list. */
    public void updateChapImageContent(String content, String chapterID) {
        ContentValues values = new ContentValues();
        values.put("Content", content);
        db().update("chapter", values, "ChapterID = ?", new String[] {chapterID});
    }
}
