/*
 * Implements AppCommon.IMangaCommon for one group of manga sites. It loads remote configuration,
 * scrapes manga details, chapter lists and chapter image lists, and collects the IDs of recently
 * updated manga. Every scrape passes its link through getTemplateHost, which maps the link's host
 * to a layout number that picks the parsing branch. Results are merged with rows already stored
 * through DBMangaManager and DBChapterManager. When AppCommon.USE_HOST is set, results are first
 * read from the remote copy and afterwards uploaded to it through AppCommon. The static host
 * strings and the parallel LIST_MANGA_HOST, LIST_MANGA_LINK and LIST_MANGA_TEMPLATE arrays are
 * shared state that getServerData may rewrite, so it should run before links are built or matched.
 */
package man.appworld.ar.common;

import android.text.format.DateUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import man.appworld.AppCommon;
import man.appworld.HtmlSource;
import man.appworld.JSONData;
import man.appworld.StorageUtils;
import man.appworld.database.DBChapterManager;
import man.appworld.database.DBMangaManager;
import man.appworld.database.DatabaseHelper;
import man.appworld.module.ChapterModel;
import man.appworld.module.MangaModel;

import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * All configuration lives in static fields, so every instance, including the one from getInstance,
 * sees the same values.
 */
public class PrivateCommon implements AppCommon.IMangaCommon {

    /** Config value */
    public static final String SERVER_FOLDER = "MangaArab";
    public static final String FOLDER_MANGA_COVER = "MangaArab_CV";
    public static final String FOLDER_MANGA_DOWNLOAD = "MangaArab_DL";
    public static final String PREFS_MANGA = "MangaArabInfo";
    public static final String PREFS_MANGADB = "MangaArab_preferences";
    public static final String MAP_URL = AppCommon.APP_SETTING_DATA +"map_arabic.tvt";

    /**
     * These templates are not final because getServerData rewrites their host part when a
     * HOST_URL_CHANGE line arrives. MANGA_HOST takes one %s, MANGA_HOST_GENRES takes two, and
     * MANGA_LIST_UPDATED takes one %d page number, which getListUpdate fills with 1 to 4.
     */
    public static String MANGA_HOST = "https://manga.ae/manga/order:%s|";
    public static String MANGA_HOST_GENRES = "https://manga.ae/manga/tag:%s|order:%s|";
    public static String PAGE_NUMBER ="page:%d";
    public static String IMG_HOST = "https://manga.ae";
    public static String HOST = "https://manga.ae";
    public static String HOST_GENRES = "https://manga.ae/manga";
    public static String MANGA_LIST_UPDATED = "https://manga.ae/manga/page:%d|order:release_date";
    public static String MANGA_SEARCH = "search:%s|";
    public static String HOST_URL_CHANGE = "https://manga.ae";
    /**
     * Stays empty until getServerData reads a line starting with LINK:.
     */
    public static String LINK_LOAD_COOKIE = "";

    /**
     * Source of the KEY:value lines parsed by getServerData.
     */
    public static String DATA_URL = AppCommon.APP_SETTING_CONFIG +"arabic.tvt";

    public static List<StorageUtils.StorageInfo> listStorage = null;

    /**
     * Arrays.asList gives a fixed-size list: entries can be read but not added or removed.
     */
    public static List<String> ADULT_GENRES = Arrays.asList("18+", "جوشي", "ايتشي", "سينين");

    /**
     * Index i here lines up with index i of LIST_MANGA_LINK and LIST_MANGA_TEMPLATE, and
     * getTemplateHost relies on that. Keep the three arrays the same length and order when editing
     * them or replacing them from server data. Entry 0 copies HOST's value at class load and is
     * not changed by a later HOST_URL_CHANGE.
     */
    public static String[] LIST_MANGA_HOST = new String[] {
            HOST,
            "http://gmanga.me",
            "https://mangaforall.com",
            "https://mangaae.com"
    };

    /**
     * Entry 0 is likewise built from HOST's value at class load, so a later HOST_URL_CHANGE does
     * not reach it.
     */
    public static String[] LIST_MANGA_LINK = new String[] {
            HOST +"/manga",
            "http://gmanga.me/mangas",
            "",
            ""
    };


    private static PrivateCommon instance;
    /**
     * Creates the instance on the first call and returns that same object afterwards.
     */
    public static PrivateCommon getInstance() {
        if (instance == null) instance = new PrivateCommon();
        return instance;
    }

    public static int getTemplateHost(String link) {
        String host = AppCommon.getHost(link, HOST).replace("https", "http").replace("//www.", "//");
        for (int i = 0; i < LIST_MANGA_HOST.length; i++) {
            String hostInfo = LIST_MANGA_HOST[i].replace("https", "http").replace("//www.", "//");
            // The test is containment, not equality. An entry that includes the host as a
            // substring counts as a match, and the lowest such index wins.
            if (hostInfo.contains(host)) {
                return LIST_MANGA_TEMPLATE[i];
            }
        }
        // A host matching no entry gets TEMPLATE_DEFAULT (0), which the scrapers handle in their
        // final else branch together with any value other than 1 or 2.
        return TEMPLATE_DEFAULT;
    }

    public static int API_GET_IMAGE = 1;
    /**
     * Holds 32 labels, the same count as LIST_GENRES_VALUE.
     */
    public static String[] LIST_GENRES = new String[] {
        "أكشن", "مغامرة", "كوميديا", "دراما", "خيال", "شونين", "فوق الطبيعة", "فنون قتالية", "غموض",
        "دوجينشي", "رعب", "ميكانيك", "إطلاقة واحدة", "نفسي", "رومانسي", "حياة مدرسية", "خيال علمي",
        "شوجو", "جزء من الحياة", "رياضي", "مأساة", "سينين", "تاريخي", "ايسكاي", "جوشي", "ايتشي",
        "ويب تونز", "مانهوا كورية", "كوميكس", "مانجا عربية", "مانوا صينية", "حريم"
    };
    public static String[] LIST_GENRES_VALUE = new String[] {
            "Action", "Adventure", "Comedy", "Drama", "Fantasy", "Shounen", "Supernatural",
            "Martial Arts", "Mystery", "Doujinshi", "Horror", "Mecha", "One-Shot", "Psychological",
            "Romance", "School-Life", "Sci-fi", "Shoujo", "Slice-of-Life", "Sports", "Tragedy", "Senin",
            "Historical", "Isekai", "Josei", "Ecchi", "Webtoons", "Korean-Manhwa", "Comics", "Arab-Manga",
            "Chinese-Manhua", "Harem"
    };


    /**
     * Reads the remote settings file and applies each KEY:value line to static fields here or in
     * AppCommon. Every key has its own if without else, so a line can trigger more than one
     * branch. A later line with the same key overwrites an earlier one.
     */
    public void getServerData() {
        // 5000 is passed to AppCommon.getStringFromUrl as its timeout argument.
        String data = AppCommon.getStringFromUrl(DATA_URL, 5000);
        // Lines are split on \n only, so a \r left at a line end stays part of that line's value.
        String[] splitter = data.split("\n");
        for (String split : splitter) {
            if (split.startsWith("EXCEPT_LINK:")) {
                AppCommon.EXCEPT_LINK = split.substring("EXCEPT_LINK:".length());
            }

            if (split.startsWith("EXCEPT_TEXT:")) {
                AppCommon.EXCEPT_TEXT = split.substring("EXCEPT_TEXT:".length());
            }

            // 11 is the length of "USER_AGENT:", so the same value goes to setUserAgent for HOST
            // here and to AppCommon.USER_AGENT further down.
            if (split.startsWith("USER_AGENT:")) {
                AppCommon.setUserAgent(HOST, split.substring(11));
            }

            if (split.startsWith("HOST_X_REQUEST:")) {
                AppCommon.HOST_X_REQUEST = split.substring("HOST_X_REQUEST:".length());
            }

            if (split.startsWith("STRING_CAPCHA:")) {
                AppCommon.STRING_CAPCHA = split.substring("STRING_CAPCHA:".length());
            }

            if (split.startsWith("STRING_5SECOND:")) {
                AppCommon.STRING_5SECOND = split.substring("STRING_5SECOND:".length());
            }

            if (split.startsWith("SHOW_SPLASH_ADS:")) {
                // Flag keys become true only when the value equals YES, ignoring case. Any other
                // text, including surrounding spaces, gives false.
                AppCommon.SHOW_SPLASH_ADS = split.substring("SHOW_SPLASH_ADS:".length()).equalsIgnoreCase("YES");
            }

            if (split.startsWith("HTTP_ACCEPT:")) {
                AppCommon.HTTP_ACCEPT = split.substring("HTTP_ACCEPT:".length());
            }

            if (split.startsWith("HTTP_ACCEPT_LANGUAGE:")) {
                AppCommon.HTTP_ACCEPT_LANGUAGE = split.substring("HTTP_ACCEPT_LANGUAGE:".length());
            }

            if (split.startsWith("USER_AGENT:")) {
                AppCommon.USER_AGENT = split.substring("USER_AGENT:".length());
            }

            if (split.startsWith("USE_HOST:")) {
                AppCommon.USE_HOST = split.substring("USE_HOST:".length()).equalsIgnoreCase("YES");
            }

            if (split.startsWith("USE_INFO_HOST:")) {
                AppCommon.USE_INFO_HOST = split.substring("USE_INFO_HOST:".length()).equalsIgnoreCase("YES");
            }

            if (split.startsWith("USE_HOST_UPDATED:")) {
                AppCommon.USE_HOST_UPDATED = split.substring("USE_HOST_UPDATED:".length()).equalsIgnoreCase("YES");
            }

            if (split.startsWith("USE_HOST_REDIRECT:")) {
                AppCommon.USE_HOST_REDIRECT = split.substring("USE_HOST_REDIRECT:".length()).equalsIgnoreCase("YES");
            }

            if (split.startsWith("USE_HOST_WEB:")) {
                AppCommon.USE_HOST_WEB = split.substring("USE_HOST_WEB:".length()).equalsIgnoreCase("YES");
            }

            if (split.startsWith("USE_SEARCH_HOST:")) {
                AppCommon.USE_SEARCH_HOST = split.substring("USE_SEARCH_HOST:".length()).equalsIgnoreCase("YES");
            }

            if (split.startsWith("USE_HOME_HOST:")) {
                AppCommon.USE_HOME_HOST = split.substring("USE_HOME_HOST:".length()).equalsIgnoreCase("YES");
            }

            if (split.startsWith("AUTO_SYNC:")) {
                AppCommon.AUTO_SYNC = split.substring("AUTO_SYNC:".length()).equalsIgnoreCase("YES");
            }

            if (split.startsWith("USE_WEB_IMAGE:")) {
                AppCommon.USE_WEB_IMAGE = split.substring("USE_WEB_IMAGE:".length()).equalsIgnoreCase("YES");
            }

            if (split.startsWith("USE_INTERCEPT:")) {
                AppCommon.USE_INTERCEPT = split.substring("USE_INTERCEPT:".length()).equalsIgnoreCase("YES");
            }

            if (split.startsWith("LIST_MANGA_HOST:")) {
                // The whole array is replaced by the semicolon-split value. Its length should
                // match LIST_MANGA_TEMPLATE, which getTemplateHost indexes with the same position.
                LIST_MANGA_HOST = split.substring("LIST_MANGA_HOST:".length()).split(";");
            }

            if (split.startsWith("LIST_MANGA_LINK:")) {
                LIST_MANGA_LINK = split.substring("LIST_MANGA_LINK:".length()).split(";");
            }

            if (split.startsWith("LIST_MANGA_BLOCK:")) {
                // Block entries from the server are added to the current user's Block list,
                // skipping ones already present, so entries the user already had are kept.
                List<String> listBlock = Arrays.asList(split.substring("LIST_MANGA_BLOCK:".length()).split(";"));
                if (listBlock.size() > 0) {
                    ArrayList<String> listCurrentBlock = AppCommon.getArrayList(AppCommon.getCurrentUser().Block);
                    for (String block : listBlock) {
                        if (!listCurrentBlock.contains(block)) {
                            listCurrentBlock.add(block);
                        }
                    }
                    // The merged list is written back as a string and saved through DatabaseHelper
                    // so it persists across runs.
                    AppCommon.getCurrentUser().Block = AppCommon.convertListToString(listCurrentBlock);
                    DatabaseHelper.getInstance().updateUser(AppCommon.getCurrentUser());
                }
            }

            // The key must be written with the literal AppCommon. prefix in the settings file for
            // this branch to match.
            if (split.startsWith("AppCommon.HOST_FORMAT_OLD:")) {
                AppCommon.HOST_FORMAT_OLD = split.substring("AppCommon.HOST_FORMAT_OLD:".length());
            }

            // replaceFirst uses AppCommon.HOST_FORMAT_OLD as a regular expression. Its line must
            // come earlier in the file than HOST_URL_CHANGE for a new value to take part in this
            // swap. PAGE_NUMBER, MANGA_SEARCH and the LIST_MANGA_* arrays are not touched here.
            if (split.startsWith("HOST_URL_CHANGE:")) {
                HOST_URL_CHANGE = split.substring("HOST_URL_CHANGE:".length());
                MANGA_HOST = MANGA_HOST.replaceFirst(AppCommon.HOST_FORMAT_OLD, HOST_URL_CHANGE);
                MANGA_HOST_GENRES = MANGA_HOST_GENRES.replaceFirst(AppCommon.HOST_FORMAT_OLD, HOST_URL_CHANGE);
                HOST = HOST.replaceFirst(AppCommon.HOST_FORMAT_OLD, HOST_URL_CHANGE);
                HOST_GENRES = HOST_GENRES.replaceFirst(AppCommon.HOST_FORMAT_OLD, HOST_URL_CHANGE);
                IMG_HOST = IMG_HOST.replaceFirst(AppCommon.HOST_FORMAT_OLD, HOST_URL_CHANGE);
                MANGA_LIST_UPDATED = MANGA_LIST_UPDATED.replaceFirst(AppCommon.HOST_FORMAT_OLD, HOST_URL_CHANGE);
            }

            // Parses every number into a new array and assigns it only after all of them succeed.
            // A non-numeric entry is caught below and leaves the previous template array in use.
            if (split.startsWith("LIST_MANGA_TEMPLATE:")) {
                String[] listTempString = split.substring("LIST_MANGA_TEMPLATE:".length()).split(";");
                try {
                    int[] listTemplate = new int[listTempString.length];
                    for (int i = 0; i < listTempString.length; i++) {
                        listTemplate[i] = Integer.parseInt(listTempString[i]);
                    }
                    LIST_MANGA_TEMPLATE = listTemplate;
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }

            if (split.startsWith("CONTAINS_TEXT:")) {
                AppCommon.CONTAINS_TEXT = split.substring("CONTAINS_TEXT:".length());
            }

            if (split.startsWith("UNCONTAINS_TEXT:")) {
                AppCommon.UNCONTAINS_TEXT = split.substring("UNCONTAINS_TEXT:".length());
            }

            // Only lines starting exactly with LINK: match. A LIST_MANGA_LINK line does not start
            // with that text, so it is not caught here.
            if (split.startsWith("LINK:")) {
                LINK_LOAD_COOKIE = split.substring("LINK:".length());
            }


        }
    }

    public static String[] SORT_ORDER = new String[] {
            "english_name|arrange:plus",
            "chapter_count",
            "views",
            "release_date"
    };
    /**
     * Default layout per LIST_MANGA_HOST position: entries 0 and 3 use layout 0, entry 1 uses
     * layout 1, and entry 2 uses layout 2.
     */
    public static int[] LIST_MANGA_TEMPLATE = new int[] {
            0,
            1,
            2,
            0
    };

    /**
     * Returned by getTemplateHost when no host entry matches.
     */
    public static int TEMPLATE_DEFAULT = 0;


    public PrivateCommon() {
    }

    /**
     * Fills the given MangaModel and its chapter list, first from the remote copy when
     * AppCommon.USE_HOST is set and then by scraping the page in the layout chosen for the link's
     * host. Results are saved through DBMangaManager and DBChapterManager. Runs network calls on
     * the calling thread. Layouts 0 and 1 are not wrapped in try, so parse errors there reach the
     * caller.
     */
    public void getManga(String mangaName, MangaModel manga, String mangaUrl) {
        // Throttle: a manga fetched less than an hour ago is not refetched. Timestamp is set below
        // only when chapters were found, so an empty scrape is retried on the next call.
        if ((System.currentTimeMillis() - manga.Timestamp) < DateUtils.HOUR_IN_MILLIS) return;

        // The trimmed name is used for the ID below and as the AppCommon.MAP_CHAPTER key.
        mangaName = mangaName.trim();

        String mangaID = manga.MangaID;
        // A manga without an ID gets one from the manga code and name, written back at once so the
        // remote lookups and stored chapter rows all use it.
        if (AppCommon.isEmpty(mangaID)) {
            mangaID = AppCommon.makeID(AppCommon.getMangaCode(), mangaName);
            manga.MangaID = mangaID;
        }

        // Copies the current fields so values a layout does not scrape keep their stored values.
        // rate, view and category are never reassigned below, so they pass through unchanged.
        String description = manga.Description;
        String rate = manga.Rate;
        String view = manga.Views;
        String genres = manga.Genres;
        String author = manga.Author;
        String category = manga.Category;
        String imgUrl = manga.ImgLink;
        String updateDate = manga.UpdateDate;
        String status = manga.Status;
        String lastChap = manga.Chapter;
        String lastChapLink = manga.ChapterLink;
        String note = manga.Note;
        List<ChapterModel> listChapter = new ArrayList<>();

        // Stored chapters keyed by ChapterID. They let new chapter objects take over per-chapter
        // data from existing rows through updateData.
        Map<String, ChapterModel> mapChapter = DBChapterManager.getInstance().getMapChapter(mangaID);
        // Merges the remote manga into the model and saves it. updateManga returning 0 means no
        // row was changed, so the manga is inserted instead.
        if (AppCommon.USE_HOST) {
            MangaModel serverManga = AppCommon.getMangaData(mangaID, AppCommon.getCurrentUser().Email, mangaUrl);
            if (serverManga != null && !AppCommon.isEmpty(serverManga.MangaID)) {
                manga.updateData(serverManga);
                if (DBMangaManager.getInstance().updateManga(manga) == 0) {
                    DBMangaManager.getInstance().addManga(manga);
                }

                List<ChapterModel> listServerChapters = AppCommon.getAllChaptersData(mangaID, AppCommon.getCurrentUser().Email, mangaUrl);
                // Remote chapters replace local ones only when there are more of them than stored
                // rows. Each remote chapter with a known ID first takes the stored data.
                if (listServerChapters != null && listServerChapters.size() > 0 && listServerChapters.size() > mapChapter.size()) {
                    for (ChapterModel chapterInfo : listServerChapters) {
                        if (mapChapter.containsKey(chapterInfo.ChapterID)) {
                            chapterInfo.updateData(mapChapter.get(chapterInfo.ChapterID));
                        }
                    }

                    DBChapterManager.getInstance().updateAllChapter(listServerChapters, mangaID);

                    // After the merge the manga's Timestamp may now be within the last hour. In
                    // that case scraping is skipped and the remote data stands.
                    if ((System.currentTimeMillis() - manga.Timestamp) < DateUtils.HOUR_IN_MILLIS) {
                        return;
                    }
                }
            }
        }

        String link = mangaUrl;
        // A name listed in AppCommon.MAP_CHAPTER overrides mangaUrl. Its last link is paired with
        // LIST_MANGA_HOST at the same position: a two-link array uses LIST_MANGA_HOST[1] with
        // listLink[1].
        if (!AppCommon.isEmpty(mangaName) && AppCommon.MAP_CHAPTER.containsKey(mangaName)) {
            String[] listLink = AppCommon.MAP_CHAPTER.get(mangaName);
            if (listLink != null && listLink.length > 0) {
                link = AppCommon.makeUrl(LIST_MANGA_HOST[listLink.length - 1], listLink[listLink.length - 1]);
            }
        }

        // With no usable link nothing below runs, so neither the manga nor its chapters are saved
        // in this call.
        if (link != null && !link.isEmpty()) {
            // The chosen layout is stored on the model, and host is the base for turning relative
            // paths into full URLs.
            int iTemplate = getTemplateHost(link);
            manga.iTemplate = iTemplate;
            String host = AppCommon.getHost(link, HOST);

            // Layout 2 reads JSON from the page instead of HTML elements. Any failure is caught
            // below, keeping whatever locals were already set, so the manga is still saved.
            if (iTemplate == 2) {
                try {
                    JSONObject jsonObject;
                    JSONObject series;
                    HtmlSource htmlSource = new HtmlSource(link);
                    String webContent = htmlSource.getDocumentViaServer().body().html();
                    // series data is embedded in the page script as a JSON payload
                    int i = webContent.indexOf("app.PushExtraPayload(") + "app.PushExtraPayload(".length();
                    // The payload ends at the first ); after the opening marker, so everything
                    // between them must be one JSON object.
                    int j = webContent.indexOf(");", i);
                    webContent = webContent.substring(i, j);
                    jsonObject = new JSONObject(webContent);
                    series = jsonObject.getJSONObject("series");

                    author = series.getString("author");
                    status = series.getString("state");
                    description = series.getString("summary");

                    // Genre values are joined with ", " in the order the JSON keys iterate.
                    genres = "";
                    JSONObject objGenres = series.getJSONObject("genres");
                    Iterator<String> keys = objGenres.keys();
                    while (keys.hasNext()) {
                        String key = keys.next();
                        String value = objGenres.getString(key);
                        if (!genres.isEmpty()) {
                            genres += ", ";
                        }
                        genres += value;
                    }

                    // An existing cover link is kept, and the page's photo is used only when none
                    // is stored.
                    if (imgUrl == null || imgUrl.isEmpty()) {
                        String imgSrc = series.getString("photo");
                        imgUrl = AppCommon.makeUrl(host, imgSrc);
                    }

                    updateDate = "";
                    JSONArray listChaps = series.getJSONArray("chapters");
                    int iChap = 0;
                    for (int index = 0; index < listChaps.length(); index++) {
                        JSONObject chapObj = listChaps.getJSONObject(index);
                        // Titles combine the title and number, so title X with number 12 becomes
                        // "X : 12". The chapter ID is derived from this text.
                        String chapTitle = chapObj.getString("title") + " : " + chapObj.getInt("number");

                        JSONArray translations = chapObj.getJSONArray("translations");
                        // The chapter link comes from the first translation's slug. Later
                        // translations are ignored.
                        String chapLink = AppCommon.makeUrl(host, translations.getJSONObject(0).getString("slug"));
                        String datePost = chapObj.getString("updated_at");
                        // The manga's update date takes the first chapter's updated_at value.
                        if (updateDate.isEmpty()) updateDate = datePost;

                        iChap += 1;
                        ChapterModel chapter = new ChapterModel();
                        chapter.ChapterID = AppCommon.makeID(mangaID, chapTitle);
                        chapter.MangaID = mangaID;
                        chapter.iNum = iChap;
                        chapter.Name = chapTitle;
                        chapter.Link = chapLink;
                        chapter.UpdateDate = datePost;
                        listChapter.add(chapter);
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            } else if (iTemplate == 1) {
                HtmlSource htmlSource = new HtmlSource(link);
                Document document = htmlSource.getDocumentViaServer();
                Element body = document.body();

                // The description comes from the last element with class summary, and the genres
                // from links whose href contains the category query.
                Element eDetails = body.getElementsByClass("summary").last();
                Elements eGenre = body.getElementsByAttributeValueContaining("href", "/mangas/?category=");

                if (imgUrl == null || imgUrl.isEmpty()) {
                    Element eImg = body.getElementsByClass("img-responsive").first();
                    String imgSrc = eImg.attr("src");
                    imgUrl = AppCommon.makeUrl(host, imgSrc);
                }

                genres = "";
                for (Element element : eGenre) {
                    if (!genres.isEmpty()) {
                        genres += ", ";
                    }
                    genres += element.text().trim();
                }
                description = eDetails.text();
                // Status is the text of the third element with class content (index 2).
                status = body.getElementsByClass("content").get(2).text().trim();

                // Chapters sit in table rows inside groups whose id starts with collapse_. In each
                // row the first cell is the title, the first link is the URL, and the last cell is
                // the date.
                Elements eChapGroups = document.getElementsByAttributeValueStarting("id", "collapse_");
                int iChap = 0;
                updateDate = "";
                for (Element eList : eChapGroups) {
                    Elements eChapList = eList.getElementsByTag("tr");

                    for (Element element : eChapList) {
                        String chapTitle = element.getElementsByTag("td").first().text().trim();
                        String chapLink = element.getElementsByTag("a").first().attr("href").trim();
                        chapLink = AppCommon.makeUrl(host, chapLink);
                        String datePost = element.getElementsByTag("td").last().text().trim();
                        if (updateDate.isEmpty()) updateDate = datePost;

                        iChap += 1;
                        ChapterModel chapter = new ChapterModel();
                        chapter.ChapterID = AppCommon.makeID(mangaID, chapTitle);
                        chapter.MangaID = mangaID;
                        chapter.iNum = iChap;
                        chapter.Name = chapTitle;
                        chapter.Link = chapLink;
                        chapter.UpdateDate = datePost;
                        listChapter.add(chapter);
                    }
                }

                // This layout supplies no author, so any stored author is cleared.
                author = "";
            } else {
                // Default layout, used for template 0 and any other value that is neither 1 nor 2.
                HtmlSource htmlSource = new HtmlSource(link);
                Document document = htmlSource.getDocumentViaServer();
                Element body = document.body();

                Element eDetails = body.getElementsByClass("manga-details-extended").first();
                Element eDescription = eDetails.getElementsByTag("h4").last();
                Element eGenre = eDetails.getElementsByTag("ul").first();
                Elements eAuthor = body.getElementsByClass("manga-details-author");
                // The author is the second link inside the first manga-details-author block, and
                // that link's href is kept in Note. With fewer links, the stored author and note
                // stay.
                if (eAuthor.size() > 0 && eAuthor.first().getElementsByTag("a").size() > 1) {
                    Element e = eAuthor.first().getElementsByTag("a").get(1);
                    author = e.text().trim();
                    note = e.attr("href");
                }

                description = eDescription.text();
                genres = eGenre.text();
                // Status is the second h4 in the details block, while the description is the last
                // one.
                status = eDetails.getElementsByTag("h4").get(1).text().trim();

                if (imgUrl == null || imgUrl.isEmpty()) {
                    Element eImg = body.getElementsByClass("manga-cover").first();
                    String imgSrc = eImg.attr("src");
                    imgUrl = AppCommon.makeUrl(host, imgSrc);
                }

                // List items without a link are skipped and do not consume a number. This layout
                // sets no chapter date, so updateDate stays empty here.
                Element eChapList = document.getElementsByClass("new-manga-chapters").first();
                Elements eChaps = eChapList.getElementsByTag("li");
                int max = 0;
                updateDate = "";
                for (Element element: eChaps) {
                    Element aLink = element.getElementsByTag("a").first();
                    if (aLink == null) continue;

                    String chapTitle = aLink.text().trim();
                    String chapLink = AppCommon.makeUrl(host, aLink.attr("href"));

                    max += 1;
                    ChapterModel chapter = new ChapterModel();
                    chapter.ChapterID = AppCommon.makeID(mangaID, chapTitle);
                    chapter.MangaID = mangaID;
                    chapter.iNum = max;
                    chapter.Name = chapTitle;
                    chapter.Link = chapLink;
                    listChapter.add(chapter);
                }
            }

            // Writes the collected values back, including the link actually scraped, which may
            // differ from mangaUrl after the MAP_CHAPTER override.
            manga.MangaID = mangaID;
            manga.Description = description;
            manga.Rate = rate;
            manga.Views = view;
            manga.Genres = genres;
            manga.Author = author;
            manga.Category = category;
            manga.ImgLink = imgUrl;
            manga.Link = link;
            manga.UpdateDate = updateDate;
            manga.Status = status;
            manga.Note = note;
            // isCompleted is derived from the status text just scraped.
            manga.isCompleted = AppCommon.isStatusCompleted(manga.Status);

            // Only a non-empty chapter list refreshes Timestamp, so an empty scrape leaves the
            // hourly throttle open.
            if (listChapter.size() > 0) {
                manga.Timestamp = System.currentTimeMillis();

                // The first chapter in list order is treated as the latest: its name and link
                // become the manga's last chapter. Its date replaces the manga's date only when it
                // is not empty.
                lastChap = listChapter.get(0).Name;
                lastChapLink = listChapter.get(0).Link;
                updateDate = listChapter.get(0).UpdateDate;
                if (!AppCommon.isEmpty(updateDate)) {
                    manga.UpdateDate = updateDate;
                }

                int i = 0;
                // Renumbers iNum from 1 in list order. A chapter with a known ID takes stored
                // data, and a new one is stamped with the current time.
                for (ChapterModel chapter : listChapter) {
                    i += 1;
                    chapter.iNum = i;

                    if (mapChapter.containsKey(chapter.ChapterID)) {
                        chapter.updateData(mapChapter.get(chapter.ChapterID));
                    }
                    else {
                        chapter.Timestamp = System.currentTimeMillis();
                    }
                }
            }
            // With no chapters found, these keep the values read from the model at the start.
            manga.Chapter = lastChap;
            manga.ChapterLink = lastChapLink;
            // The manga is uploaded only while not yet synced, but the chapter list is uploaded on
            // every scrape that found chapters. The sync flags are set before the database writes
            // below so the flags are saved with the rows.
            if (AppCommon.USE_HOST) {
                if (!manga.isSynced) {
                    AppCommon.uploadMangaData(mangaID, JSONData.toJSONString(manga));
                    manga.isSynced = true;
                }

                if (listChapter.size() > 0) {
                    AppCommon.uploadAllChapterData(mangaID, JSONData.toJSONString(listChapter));
                    for (ChapterModel chapterInfo : listChapter) {
                        chapterInfo.isSynced = true;
                    }
                }
            }

            // Same update-then-insert step as above: 0 changed rows means the manga is new to the
            // database.
            if (DBMangaManager.getInstance().updateManga(manga) == 0) {
                DBMangaManager.getInstance().addManga(manga);
            }

            // Chapter rows are written only when chapters were found, so stored chapters survive a
            // failed or empty scrape.
            if (listChapter.size() > 0) {
                DBChapterManager.getInstance().updateAllChapter(listChapter, mangaID);
            }
        }
    }

    /**
     * Returns the image URLs of one chapter. It prefers the remote copy when AppCommon.USE_HOST is
     * set, and otherwise scrapes the chapter page in the layout for its host. A non-empty result
     * is cached in the chapter row and, with USE_HOST, uploaded. On total failure an empty list is
     * returned.
     */
    public ArrayList<String> getMangaChapter(String mangaId, String chapterID, String chapLink) {
        if (AppCommon.USE_HOST) {
            // A remote hit is cached locally and returned at once, so no scraping or upload
            // happens for it.
            ArrayList<String> serverImgList = AppCommon.getImageContent(chapterID, AppCommon.encode(chapLink));
            if (serverImgList != null && serverImgList.size() > 0) {
                String imgContentValue = AppCommon.convertListToString(serverImgList);
                DBChapterManager.getInstance().updateChapImageContent(imgContentValue, chapterID);
                return serverImgList;
            }
        }

        ArrayList<String> listImgChap = new ArrayList<>();
        try {
            int iTemplate = getTemplateHost(chapLink);
            String host = AppCommon.getHost(chapLink, HOST);

            // Layout 2 takes every img inside the first list-unstyled element.
            if (iTemplate == 2) {
                HtmlSource htmlSource = new HtmlSource(chapLink);
                Element body = htmlSource.getDocumentViaServer().body();

                Element eImageList = body.getElementsByClass("list-unstyled").first();
                Elements eListImg = eImageList.getElementsByTag("img");

                for (Element elementImg : eListImg) {
                    listImgChap.add(AppCommon.makeUrl(host, elementImg.attr("src")));
                }
            }
            else if (iTemplate == 1) {
                HtmlSource htmlSource = new HtmlSource(chapLink);
                Element body = htmlSource.getDocumentViaServer().body();

                String webContent = body.html();
                // Layout 1 cuts the image array out of page script text and splits it on the ","
                // separator. For example, a.jpg","b.jpg yields the two entries a.jpg and b.jpg,
                // each made absolute against host.
                int i = webContent.indexOf("1: alphanumSort([\"") + "1: alphanumSort([\"".length();
                int j = webContent.indexOf("\"], true),", i);
                webContent = webContent.substring(i, j);
                String[] arrImg = webContent.split("\",\"");

                for (String imgLink : arrImg) {
                    imgLink = imgLink.trim();
                    String imgUrl = AppCommon.makeUrl(host, imgLink);
                    listImgChap.add(imgUrl);
                }
            }
            else {
                // Default layout: the query string is dropped and /allpages appended to get one
                // page with every image.
                String chapPath = chapLink;
                if (chapPath.contains("?")) {
                    chapPath = chapPath.substring(0, chapPath.indexOf("?"));
                }
                String chapUrl = AppCommon.makeUrl(chapPath, "/allpages");
                HtmlSource htmlSource = new HtmlSource(chapUrl);
                Document document = htmlSource.getDocumentViaServer();
                Elements eListImg = document.getElementsByAttributeValue("id", "showchaptercontainer");
                // When at most one showchaptercontainer element is found, the page is refetched
                // from the morecontrol link, or from the /webtoon path when that link is empty.
                if (eListImg.size() <= 1) {
                    Element element = document.getElementsByClass("morecontrol").first();
                    String fallbackUrl = AppCommon.getNodeAttr(element, "href");
                    if (AppCommon.isEmpty(fallbackUrl)) {
                        fallbackUrl = AppCommon.makeUrl(chapPath, "/webtoon");
                    }
                    htmlSource = new HtmlSource(fallbackUrl);
                    eListImg = htmlSource.getDocumentViaServer().getElementsByAttributeValue("id", "showchaptercontainer");
                }

                for (Element elementImg : eListImg) {
                    String imgUrl = elementImg.getElementsByTag("img").attr("src");
                    // Image paths here are made absolute against IMG_HOST, not against the chapter
                    // link's host.
                    imgUrl = AppCommon.makeUrl(IMG_HOST, imgUrl);
                    listImgChap.add(imgUrl);
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }

        // Images gathered before an exception are still stored and returned. An empty list leaves
        // the stored chapter untouched.
        if (listImgChap.size() > 0) {
            String imgContentValue = AppCommon.convertListToString(listImgChap);
            DBChapterManager.getInstance().updateChapImageContent(imgContentValue, chapterID);
            if (AppCommon.USE_HOST) {
                AppCommon.uploadImageContent(chapterID, AppCommon.convertListToString(listImgChap));
            }
        }

        return listImgChap;
    }

    /**
     * Collects IDs of recently updated manga. It starts from the remote list when
     * AppCommon.USE_HOST_UPDATED is set, then adds IDs from the first four pages of
     * MANGA_LIST_UPDATED without duplicates.
     */
    @Override
    public ArrayList<String> getListUpdate() {
        ArrayList<String> listUpdate = new ArrayList<>();
        if (AppCommon.USE_HOST_UPDATED) {
            listUpdate = AppCommon.getAllMangasUpdated();
        }

        // An exception stops the remaining pages, but IDs already collected are still returned.
        try {
            for (int i = 1; i < 5; i++) {
                String mangaListUrl = String.format(Locale.getDefault(), MANGA_LIST_UPDATED, i);
                HtmlSource htmlSource = new HtmlSource(mangaListUrl);
                Elements mangaElement = htmlSource.getDocumentViaServer().getElementsByClass("mangacontainer");

                for (Element element : mangaElement) {
                    String mangaName = element.getElementsByClass("manga").first().text().trim();
                    // IDs use the same makeID formula as getManga, so they can match stored manga
                    // by name.
                    String mangaID = AppCommon.makeID(AppCommon.getMangaCode(), mangaName);
                    if (!listUpdate.contains(mangaID)) listUpdate.add(mangaID);
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }

        return listUpdate;
    }

    /**
     * Refreshes one stored manga and reports whether its first chapter changed. The result is
     * saved as the manga's isNew flag. New or completed manga and ones without a link are skipped
     * and return false, and so does any exception.
     */
    @Override
    public boolean mangaUpdate(String mangaID) {
        try {
            MangaModel manga = DBMangaManager.getInstance().getManga(mangaID);
            if (manga.isNew || manga.isCompleted) return false;

            if (AppCommon.isEmpty(manga.Link)) return false;
            ChapterModel oldFirstChap = DBChapterManager.getInstance().getFirstChapter(mangaID);

            // getManga may return early under its hourly throttle, in which case the first chapter
            // is unchanged and no new flag is set.
            getManga(manga.Name, manga, manga.Link);
            ChapterModel newFirstChap = DBChapterManager.getInstance().getFirstChapter(mangaID);

            // A changed first-chapter ID, or a first chapter appearing where there was none, marks
            // the manga as new and saves that flag.
            if (oldFirstChap != null) {
                if (!oldFirstChap.ChapterID.equalsIgnoreCase(newFirstChap.ChapterID)) {
                    manga.isNew = true;
                    DBMangaManager.getInstance().updateMangaNew(manga);
                }
            }
            else if (newFirstChap != null) {
                manga.isNew = true;
                DBMangaManager.getInstance().updateMangaNew(manga);
            }

            // Because manga already marked new returned earlier, true here means this call set the
            // flag.
            return manga.isNew;
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return false;
    }

}
