/*
 * Converts a MangaModel or a chapter list to and from the JSON that the sync server stores, by
 * reflection over the models' public fields. toJSON writes every public instance field under its
 * own name, and fromJSON reads back only the keys the JSON holds, choosing the setter by the
 * field's type. toJSONString pairs with toMangaModel and toChapterList.
 */
package man.appworld;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

import man.appworld.module.ChapterModel;
import man.appworld.module.MangaModel;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** The JSON form of the models that the sync server stores, keyed by their public fields' names. */
public class JSONData {

    public static String toJSONString(MangaModel manga) {
        return toJSON(manga).toString();
    }

    public static String toJSONString(List<ChapterModel> chapters) {
        JSONArray array = new JSONArray();
        for (ChapterModel chapter : chapters) array.put(toJSON(chapter));
        return array.toString();
    }

    public static MangaModel toMangaModel(String json) throws JSONException {
        return fromJSON(new JSONObject(json), new MangaModel());
    }

    public static List<ChapterModel> toChapterList(String json) throws JSONException {
        JSONArray array = new JSONArray(json);
        List<ChapterModel> list = new ArrayList<>();
        // Each element must be an object, or getJSONObject throws JSONException;
        // getAllChaptersData turns that into null.
        for (int i = 0; i < array.length(); i++) list.add(fromJSON(array.getJSONObject(i), new ChapterModel()));
        return list;
    }

    private static JSONObject toJSON(Object model) {
        JSONObject json = new JSONObject();
        try {
            for (Field field : model.getClass().getFields()) {
                // Static fields are skipped, so constants stay out of the JSON; org.json drops a
                // key whose value is null, so null fields are left out.
                if (!Modifier.isStatic(field.getModifiers())) json.put(field.getName(), field.get(model));
            }
        } catch (IllegalAccessException | JSONException e) {
            throw new IllegalStateException(e);
        }
        return json;
    }

    private static <T> T fromJSON(JSONObject json, T model) {
        try {
            for (Field field : model.getClass().getFields()) {
                String name = field.getName();
                // A key that is missing leaves the model's default in place, so a partial answer
                // overwrites only the fields it names.
                if (Modifier.isStatic(field.getModifiers()) || !json.has(name)) continue;
                // The opt getters turn a value of the wrong kind into false or 0 instead of
                // throwing, so "abc" for an int field gives 0; optString gives a number as text,
                // so 5 becomes "5".
                if (field.getType() == boolean.class) field.setBoolean(model, json.optBoolean(name));
                else if (field.getType() == long.class) field.setLong(model, json.optLong(name));
                else if (field.getType() == int.class) field.setInt(model, json.optInt(name));
                else field.set(model, json.optString(name));
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        return model;
    }
}
