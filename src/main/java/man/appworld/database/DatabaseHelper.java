package man.appworld.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import man.appworld.module.UserModel;

/**
 * The local database: the stored manga, their chapters (with each chapter's page list) and the user. A
 * table's columns are named after the public fields of its model.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

    private static DatabaseHelper instance;

    public static synchronized DatabaseHelper getInstance() {
        return instance;
    }

    /** Opens the database of the running application; AppCommon calls it when the app starts. */
    public static synchronized void init(Context context) {
        if (instance != null) instance.close();
        instance = new DatabaseHelper(context);
    }

    private DatabaseHelper(Context context) {
        super(context, "manga.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE manga (MangaID TEXT PRIMARY KEY, Name TEXT, Description TEXT, Rate TEXT, Views TEXT,"
                + " Genres TEXT, Author TEXT, Category TEXT, ImgLink TEXT, Link TEXT, UpdateDate TEXT, Status TEXT,"
                + " Chapter TEXT, ChapterLink TEXT, Note TEXT, Timestamp INTEGER, iTemplate INTEGER,"
                + " isCompleted INTEGER, isNew INTEGER, isSynced INTEGER)");
        db.execSQL("CREATE TABLE chapter (ChapterID TEXT, MangaID TEXT, iNum INTEGER, Name TEXT, Description TEXT,"
                + " Link TEXT, UpdateDate TEXT, Content TEXT, Timestamp INTEGER, isSynced INTEGER)");
        db.execSQL("CREATE TABLE user (Email TEXT, Block TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public UserModel getUser() {
        try (Cursor cursor = getReadableDatabase().query("user", null, null, null, null, null, null)) {
            return cursor.moveToFirst() ? read(cursor, new UserModel()) : null;
        }
    }

    /** Stores the user, its Block list included. */
    public void updateUser(UserModel user) {
        if (getWritableDatabase().update("user", values(user), null, null) == 0) {
            getWritableDatabase().insert("user", null, values(user));
        }
    }

    /** The model's public fields as the columns of its table. */
    static ContentValues values(Object model) {
        ContentValues values = new ContentValues();
        try {
            for (Field field : model.getClass().getFields()) {
                if (Modifier.isStatic(field.getModifiers())) continue;
                Object value = field.get(model);
                if (value instanceof Boolean) values.put(field.getName(), (Boolean) value ? 1 : 0);
                else if (value instanceof Number) values.put(field.getName(), ((Number) value).longValue());
                else values.put(field.getName(), (String) value);
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        return values;
    }

    /** Fills the model's public fields from the cursor's row; a NULL column leaves the field's value. */
    static <T> T read(Cursor cursor, T model) {
        try {
            for (Field field : model.getClass().getFields()) {
                int column = cursor.getColumnIndex(field.getName());
                if (Modifier.isStatic(field.getModifiers()) || column < 0 || cursor.isNull(column)) continue;
                if (field.getType() == boolean.class) field.setBoolean(model, cursor.getInt(column) != 0);
                else if (field.getType() == long.class) field.setLong(model, cursor.getLong(column));
                else if (field.getType() == int.class) field.setInt(model, cursor.getInt(column));
                else field.set(model, cursor.getString(column));
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        return model;
    }
}
