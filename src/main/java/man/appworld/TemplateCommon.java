package man.appworld;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import man.appworld.module.ChapterModel;
import man.appworld.module.MangaModel;
import man.appworld.pl.common.PrivateCommon;
import man.appworld.sixteen.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

/**
 * Layouts that several modules share: 8 is MangaDex's public API (pl and vi), 9 a paged reader site (pt's
 * ninemanga hosts), 10 bato.to's chapter pages (pl).
 */
public class TemplateCommon {

    /** MangaDex's at-home call that gives a chapter's pages; pl's settings may replace it ("MANGA_CHAPTER_API:"). */
    public static String MANGA_CHAPTER_API_8 = "https://api.mangadex.org/at-home/server/%s";

    /**
     * Fills the model from MangaDex's API (the title's UUID comes from a ".../title/<id>" link) and returns
     * its chapters in the language of the module in use, newest first.
     */
    public static List<ChapterModel> loadMangaTemplate8(MangaModel model, String link) throws JSONException {
        String id = link.replaceAll(".*/title/([^/?#]+).*", "$1");
        JSONObject data = new JSONObject(new HtmlSource(String.format(PrivateCommon.MANGA_API_DETAIL, id)).getHtmlContent()).getJSONObject("data");
        JSONObject attributes = data.getJSONObject("attributes");

        List<String> genres = new ArrayList<>();
        JSONArray tags = attributes.optJSONArray("tags");
        for (int i = 0; tags != null && i < tags.length(); i++) {
            genres.add(localized(tags.getJSONObject(i).getJSONObject("attributes").optJSONObject("name")));
        }
        Set<String> authors = new LinkedHashSet<>();
        JSONArray relationships = data.optJSONArray("relationships");
        for (int i = 0; relationships != null && i < relationships.length(); i++) {
            JSONObject relationship = relationships.getJSONObject(i);
            JSONObject values = relationship.optJSONObject("attributes");
            if (values == null) continue;
            String type = relationship.optString("type");
            if (type.equals("author") || type.equals("artist")) authors.add(text(values, "name"));
            if (type.equals("cover_art")) model.ImgLink = String.format(PrivateCommon.MANGA_COVER_LINK, id, text(values, "fileName"));
        }

        String status = text(attributes, "status");
        if (status.equalsIgnoreCase("ongoing")) status = AppCommon.getResString(R.string.string_status_ongoing);
        if (status.equalsIgnoreCase("completed")) status = AppCommon.getResString(R.string.string_status_completed);

        model.Description = localized(attributes.optJSONObject("description"));
        model.Genres = String.join(", ", genres);
        model.Author = String.join(", ", authors);
        model.Status = status;
        model.Link = String.format(PrivateCommon.MANGA_DETAIL_LINK, id);
        model.UpdateDate = date(text(attributes, "updatedAt"));

        String feed = String.format(PrivateCommon.MANGA_API_CHAPTER, id).replace("translatedLanguage[]=pl", "translatedLanguage[]=" + AppCommon.LANGUAGE);
        JSONArray chapters = new JSONObject(new HtmlSource(feed).getHtmlContent()).getJSONArray("data");
        List<ChapterModel> list = new ArrayList<>();
        for (int i = 0; i < chapters.length(); i++) {
            JSONObject chapter = chapters.getJSONObject(i);
            JSONObject values = chapter.getJSONObject("attributes");
            String name = (values.isNull("volume") ? "" : "Vol. " + text(values, "volume") + " ")
                    + (values.isNull("chapter") ? "Oneshot" : "Ch. " + text(values, "chapter"))
                    + (AppCommon.isEmpty(text(values, "title")) ? "" : " - " + text(values, "title"));

            ChapterModel item = new ChapterModel();
            item.ChapterID = AppCommon.makeID(model.MangaID, name);
            item.MangaID = model.MangaID;
            item.iNum = i + 1;
            item.Name = name;
            item.Link = String.format(PrivateCommon.MANGA_CHAPTER_LINK, chapter.getString("id"));
            item.UpdateDate = date(text(values, values.isNull("publishAt") ? "updatedAt" : "publishAt"));
            list.add(item);
        }
        if (!list.isEmpty()) {
            model.Chapter = list.get(0).Name;
            model.ChapterLink = list.get(0).Link;
        }
        return list;
    }

    /** The page links of a MangaDex chapter (".../chapter/<id>"), in page order. */
    public static List<String> getChapterTemplate_8(String manga, String chapterID, String link) throws JSONException {
        String id = link.replaceAll(".*/chapter/([^/?#]+).*", "$1");
        JSONObject answer = new JSONObject(new HtmlSource(String.format(MANGA_CHAPTER_API_8, id)).getHtmlContent());
        JSONObject chapter = answer.getJSONObject("chapter");
        String form = PrivateCommon.MANGA_IMAGE_LINK.replace(AppCommon.getHost(PrivateCommon.MANGA_IMAGE_LINK, ""), answer.getString("baseUrl"));
        JSONArray files = chapter.getJSONArray("data");
        List<String> list = new ArrayList<>();
        for (int i = 0; i < files.length(); i++) list.add(String.format(form, chapter.getString("hash"), files.getString(i)));
        return list;
    }

    /**
     * Fills the model from a manga page of a paged reader site and returns its chapters, newest first. The
     * page holds the cover and "Label: value" lines in ".book-info" ("Gênero(s):" with a link per genre,
     * "Autor:", "Status:"), the description in ".description" and the chapters in ".chapters li", each a
     * link and its ".date".
     */
    public static List<ChapterModel> loadMangaTemplate_9(MangaModel model, String url) {
        String host = AppCommon.getHost(url, "");
        Element body = new HtmlSource(url).getDocumentViaServer().body();
        model.ImgLink = AppCommon.makeUrl(host, body.select(".book-info img").attr("src"));
        for (Element line : body.select(".book-info li")) {
            String text = line.text().trim();
            if (text.startsWith("Gênero(s):")) model.Genres = AppCommon.getNodeArrValue(line, ", ", "");
            if (text.startsWith("Autor:")) model.Author = text.replace("Autor:", "").trim();
            if (text.startsWith("Status:")) model.Status = text.replace("Status:", "").trim();
        }
        model.Description = AppCommon.getNodeValue(body.selectFirst(".description"), model.Description);
        model.Link = url;

        List<ChapterModel> list = new ArrayList<>();
        for (Element item : body.select(".chapters li")) {
            Element a = item.selectFirst("a");
            if (a == null) continue;
            ChapterModel chapter = new ChapterModel();
            chapter.ChapterID = AppCommon.makeID(model.MangaID, a.text().trim());
            chapter.MangaID = model.MangaID;
            chapter.iNum = list.size() + 1;
            chapter.Name = a.text().trim();
            chapter.Link = AppCommon.makeUrl(host, a.attr("href"));
            chapter.UpdateDate = AppCommon.getNodeValue(item.selectFirst(".date"), "");
            list.add(chapter);
        }
        if (!list.isEmpty()) {
            model.UpdateDate = list.get(0).UpdateDate;
            model.Chapter = list.get(0).Name;
            model.ChapterLink = list.get(0).Link;
        }
        return list;
    }

    /**
     * The pages of a paged reader chapter, in page order: the select "page-list" lists the pages'
     * addresses (the first is this page) and each page holds one ".reader-img".
     */
    public static List<MangaModel.ImageModel> getChapterTemplate_9(String manga, String chapterID, String link) {
        String host = AppCommon.getHost(link, "");
        Document document = new HtmlSource(link).getDocumentViaServer();
        List<MangaModel.ImageModel> list = new ArrayList<>();
        Iterator<Element> pages = document.select("select[name=page-list] option").iterator();
        for (int i = 1; pages.hasNext(); i++) {
            String page = pages.next().attr("value");
            Document pageDocument = i == 1 ? document : new HtmlSource(AppCommon.makeUrl(host, page)).getDocumentViaServer();
            list.add(image(manga, i, AppCommon.makeUrl(host, pageDocument.select(".reader-img").attr("src"))));
        }
        return list;
    }

    /** The pages of a bato.to chapter, in page order: the page shows them all, each an "img.page-img". */
    public static List<MangaModel.ImageModel> getChapterTemplate_10(String manga, String chapterID, String link) {
        String host = AppCommon.getHost(link, "");
        List<MangaModel.ImageModel> list = new ArrayList<>();
        for (Element img : new HtmlSource(link).getDocumentViaServer().select("img.page-img")) {
            list.add(image(manga, list.size() + 1, AppCommon.makeUrl(host, img.attr("src"))));
        }
        return list;
    }

    private static MangaModel.ImageModel image(String manga, int number, String link) {
        MangaModel.ImageModel image = new MangaModel.ImageModel();
        image.Name = (manga + "/" + number + ".jpg").replaceAll("[^\\w\u0430-\u044f\u0410-\u042f0-9_/.-]+", "");
        image.Link = link;
        image.iNum = number;
        return image;
    }

    /** A JSON string value, "" for a missing or null one. */
    private static String text(JSONObject object, String name) {
        return object.isNull(name) ? "" : object.optString(name);
    }

    /** The value of a language map in the language in use, else in English, else the first one. */
    private static String localized(JSONObject values) {
        if (values == null) return "";
        if (values.has(AppCommon.LANGUAGE)) return text(values, AppCommon.LANGUAGE);
        if (values.has("en")) return text(values, "en");
        Iterator<String> keys = values.keys();
        return keys.hasNext() ? text(values, keys.next()) : "";
    }

    private static String date(String value) {
        return AppCommon.convertDateString(value, "yyyy-MM-dd'T'HH:mm:ssXXX");
    }
}
