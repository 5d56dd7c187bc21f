/*
 * Scrapes manga details, chapter lists and chapter page images from several hosts, picking a
 * parsing layout for each host, and keeps the local database and an optional remote store in step.
 * getServerData reads a line-based config that can replace the host list, link list and template
 * numbers. getTemplateHost uses those to map a link to a layout. getManga and getMangaChapter
 * first ask the remote store when USE_HOST is on, fall back to scraping by template, then write
 * results to the local managers and upload them back. getListUpdate collects IDs of recently
 * updated titles, and mangaUpdate refreshes one title through getManga and flags it when its
 * newest chapter changes.
 */
package man.appworld.pl.common;

import static man.appworld.AppCommon.*;

import android.text.format.DateUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import man.appworld.AppCommon;
import man.appworld.HtmlSource;
import man.appworld.JSONData;
import man.appworld.StorageUtils;
import man.appworld.TemplateCommon;
import man.appworld.database.DBChapterManager;
import man.appworld.database.DBMangaManager;
import man.appworld.database.DatabaseHelper;
import man.appworld.module.ChapterModel;
import man.appworld.module.MangaModel;
import man.appworld.sixteen.R;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * A single shared object reached through getInstance. Most settings it reads and writes are
 * static, so values changed by getServerData are seen by every caller.
 */
public class PrivateCommon implements AppCommon.IMangaCommon {

    /**
     * Created on the first getInstance call and reused afterwards.
     */
    private static PrivateCommon instance;

    /**
     * Fixed hosts, preference and folder names, and format patterns whose %s and %d slots are
     * filled with String.format.
     */
    public static final String
            HOST = "https://mangadex.org",
            IMG_HOST = "https://mangadex.org",
            PREFS_MANGA = "MangaPolishInfo",
            SERVER_FOLDER = "MangaPolish",
            FOLDER_MANGA_DOWNLOAD = "MangaPolish_DL",
            FOLDER_MANGA_COVER = "MangaPolish_CV",
            PREFS_MANGADB = "MangaPolish_preferences",
            MAP_URL = AppCommon.APP_SETTING_DATA + "map_polish.tvt",
            DATA_URL = AppCommon.APP_SETTING_CONFIG + "polish.tvt",
            MANGA_HOST = HOST + "/titles/latest?page=",
            MANGA_SEARCH = HOST + "/search?title=%s",
            MANGA_SEARCH_AUTHOR = HOST + "/search?author=%s&p=%s",
            MANGA_GENRES = HOST + "/genre/%s/",
            MANGA_DETAIL_LINK = HOST + "/title/%s",
            MANGA_CHAPTER_LINK = HOST + "/chapter/%s"
            ;

    /**
     * Mutable values. getServerData sets LINK_LOAD_COOKIE from a "LINK:" line, but its
     * "EXCEPT_LINK:" line writes the AppCommon field of that name, not this one.
     */
    public static String
            EXCEPT_LINK = "",
            LINK_LOAD_COOKIE = "",
            STATUS_DATA = "";

    public static List<StorageUtils.StorageInfo> listStorage;

    // MangaDex
    public static final String
            MANGA_COVER_LINK = "https://uploads.mangadex.org/covers/%s/%s",
            MANGA_IMAGE_LINK = "https://uploads.mangadex.org/data/%s/%s",
            MANGA_LIST_UPDATED = HOST + "/updates/%d",
            MANGA_API_HOST = "https://api.mangadex.org/manga?limit=%d&offset=%d&hasAvailableChapters=true&availableTranslatedLanguage[]=%s&includes[]=cover_art%s%s&order%s",
            MANGA_API_DETAIL = "https://api.mangadex.org/manga/%s?includes[]=artist&includes[]=author&includes[]=cover_art",
            MANGA_API_CHAPTER = "https://api.mangadex.org/manga/%s/feed?translatedLanguage[]=pl&limit=500&includes[]=scanlation_group&includes[]=user&order[volume]=desc&order[chapter]=desc&offset=0";

    /**
     * Parallel arrays read by index. getTemplateHost matches a link against LIST_MANGA_HOST[i] and
     * returns LIST_MANGA_TEMPLATE[i], and getManga uses LIST_MANGA_HOST as the base for mapped
     * chapter links. getServerData can replace either with a ";"-separated list.
     */
    public static String
            LIST_MANGA_HOST[] = {HOST, "https://bato.to", "http://dracaena.webd.pl"},
            LIST_MANGA_LINK[] = {MANGA_API_HOST, "https://bato.to/browse?langs=pl&page=", ""};

    /**
     * Template numbers by host index; the defaults are 8, 10 and 4 for the three default hosts.
     * TEMPLATE_DEFAULT is returned when no host matches.
     */
    public static int
            LIST_MANGA_TEMPLATE[] = {8, 10, 4},
            TEMPLATE_DEFAULT = 8;

    /**
     * LIST_GENRES and LIST_GENRES_VALUE both hold 25 entries, aligned by position. SORT_ORDER
     * entries are suffixes for the trailing "&order" in MANGA_API_HOST, so "[rating]=desc" gives
     * "&order[rating]=desc".
     */
    public static String
            LIST_GENRES[] = {"Action", "Adventure", "Boys' Love", "Comedy", "Crime", "Drama", "Fantasy", "Girls' Love", "Historical", "Horror", "Isekai", "Magical Girls", "Mecha", "Medical", "Mystery", "Philosophical", "Psychological", "Romance", "Sci-Fi", "Slice of Life", "Sports", "Superhero", "Thriller", "Tragedy", "Wuxia"},

            LIST_GENRES_VALUE[] = {
                    "391b0423-d847-456f-aff0-8b0cfc03066b",
                    "87cc87cd-a395-47af-b27a-93258283bbc6",
                    "5920b825-4181-4a17-beeb-9918b0ff7a30",
                    "4d32cc48-9f00-4cca-9b5a-a839f0764984",
                    "5ca48985-9a9d-4bd8-be29-80dc0303db72",
                    "b9af3a63-f058-46de-a9a0-e0c13906197a",
                    "cdc58593-87dd-415e-bbc0-2ec27bf404cc",
                    "a3c67850-4684-404e-9b7f-c69850ee5da6",
                    "33771934-028e-4cb3-8744-691e866a923e",
                    "cdad7e68-1419-41dd-bdce-27753074a640",
                    "ace04997-f6bd-436e-b261-779182193d3d",
                    "81c836c9-914a-4eca-981a-560dad663e73",
                    "50880a9d-5440-4732-9afb-8f457127e836",
                    "c8cbe35b-1b2b-4a3f-9c37-db84c4514856",
                    "ee968100-4191-4968-93d3-f82d72be7e46",
                    "b1e97889-25b4-4258-b28b-cd7f4d28ea9b",
                    "3b60b75c-a2d7-4860-ab56-05f391bb889c",
                    "423e2eae-a7a2-4a8b-ac03-a8351462d71d",
                    "256c8bd9-4904-4360-bf4f-508a76d67183",
                    "e5301a23-ebd9-49dd-a0cb-2add944c7fe9",
                    "69964a64-2f90-4d33-beeb-f3ed2875eb4c",
                    "7064a261-a137-4d3a-8848-2d385de3a99c",
                    "07251805-a27e-4d59-b488-f0bfbec15168",
                    "f8f62932-27da-4fe4-8ee1-6779a8c5edba",
                    "acc803a4-c95a-4c22-86fc-eb6b582d82a2"},

            SORT_ORDER[] = {"[title]=asc", "[rating]=desc", "[latestUploadedChapter]=desc"}
            ;

    /**
     * Arrays.asList makes this list fixed-size, so add or remove on it throws
     * UnsupportedOperationException.
     */
    public static final List<String> ADULT_GENRES = Arrays.asList("18", "Josei", "Adult", "Seinen", "Hentai", "Mature", "Smut");

    public static PrivateCommon getInstance() {

        if (instance == null) instance = new PrivateCommon();

        return instance;
    }

    public static int getTemplateHost(String link) {

        String host = getHost(link, HOST).replace("https", "http").replace("//www.", "//");

        for (int i = 0; i < LIST_MANGA_HOST.length; i++) {

            if (LIST_MANGA_HOST[i].replace("https", "http").replace("//www.", "//").contains(host)) {

                return LIST_MANGA_TEMPLATE[i];
            }
        }

        return TEMPLATE_DEFAULT;
    }

    /**
     * Fetches the config text and applies each "KEY:value" line. The substring offset equals the
     * prefix length; for example, "USE_HOST:" is 9 characters, so substring(9) is the value. Lines
     * are handled in order, so a key repeated later overrides an earlier one, and lines with
     * unknown prefixes are ignored.
     */
    public void getServerData() {

        String data = getStringFromUrl(DATA_URL, 5000);

        for (String line : data.split("\n")) {

            // The AppCommon field is named explicitly, so PrivateCommon.EXCEPT_LINK keeps its own
            // value.
            if (line.startsWith("EXCEPT_LINK:")) AppCommon.EXCEPT_LINK = line.substring(12);

            if (line.startsWith("EXCEPT_TEXT:")) EXCEPT_TEXT = line.substring(12);

            // A USER_AGENT line is applied twice: here as the per-host agent for HOST, and further
            // down into the global USER_AGENT.
            if (line.startsWith("USER_AGENT:")) setUserAgent(HOST, line.substring(11));

            if (line.startsWith("HOST_X_REQUEST:")) HOST_X_REQUEST = line.substring(15);

            if (line.startsWith("STRING_CAPCHA:")) STRING_CAPCHA = line.substring(14);

            if (line.startsWith("STRING_5SECOND:")) STRING_5SECOND = line.substring(15);

            // Each flag is true only when its value equals "YES", ignoring case; any other value,
            // including an empty one, turns the flag off.
            if (line.startsWith("SHOW_SPLASH_ADS:")) SHOW_SPLASH_ADS = line.substring(16).equalsIgnoreCase("YES");

            if (line.startsWith("HTTP_ACCEPT:")) HTTP_ACCEPT = line.substring(12);

            if (line.startsWith("HTTP_ACCEPT_LANGUAGE:")) HTTP_ACCEPT_LANGUAGE = line.substring(21);

            if (line.startsWith("USER_AGENT:")) USER_AGENT = line.substring(11);

            if (line.startsWith("USE_HOST:")) USE_HOST = line.substring(9).equalsIgnoreCase("YES");

            if (line.startsWith("USE_INFO_HOST:")) USE_INFO_HOST = line.substring(14).equalsIgnoreCase("YES");

            if (line.startsWith("USE_HOST_UPDATED:")) USE_HOST_UPDATED = line.substring(17).equalsIgnoreCase("YES");

            if (line.startsWith("USE_HOST_REDIRECT:")) USE_HOST_REDIRECT = line.substring(18).equalsIgnoreCase("YES");

            if (line.startsWith("USE_HOST_WEB:")) USE_HOST_WEB = line.substring(13).equalsIgnoreCase("YES");

            if (line.startsWith("USE_SEARCH_HOST:")) USE_SEARCH_HOST = line.substring(16).equalsIgnoreCase("YES");

            if (line.startsWith("USE_HOME_HOST:")) USE_HOME_HOST = line.substring(14).equalsIgnoreCase("YES");

            if (line.startsWith("AUTO_SYNC:")) AUTO_SYNC = line.substring(10).equalsIgnoreCase("YES");

            if (line.startsWith("MANGA_CHAPTER_API:")) TemplateCommon.MANGA_CHAPTER_API_8 = line.substring(18);

            // Replaces the host and link lists wholesale, so their lengths must stay in line with
            // LIST_MANGA_TEMPLATE for getTemplateHost's index lookup.
            if (line.startsWith("LIST_MANGA_HOST:")) LIST_MANGA_HOST = line.substring(16).split(";");

            if (line.startsWith("LIST_MANGA_LINK:")) LIST_MANGA_LINK = line.substring(16).split(";");

            // Merges the listed entries into the current user's Block list, skipping ones already
            // present, then saves the user so the merged list persists.
            if (line.startsWith("LIST_MANGA_BLOCK:")) {

                List<String> list = Arrays.asList(line.substring(17).split(";"));

                if (list.size() > 0) {

                    ArrayList<String> item = getArrayList(getCurrentUser().Block);

                    for (String l_item : list) {

                        if (!item.contains(l_item)) {

                            item.add(l_item);
                        }
                    }

                    getCurrentUser().Block = convertListToString(item);

                    DatabaseHelper.getInstance().updateUser(getCurrentUser());
                }
            }

            // Parses into a new array and assigns it only after every entry has parsed. One bad
            // number, as in "8;x;4", is caught and leaves the previous templates in place.
            if (line.startsWith("LIST_MANGA_TEMPLATE:")) {

                String[] data_template = line.substring(20).split(";");

                try {

                    int[] template = new int[data_template.length];

                    for (int i = 0; i < data_template.length; i++) {

                        template[i] = Integer.parseInt(data_template[i]);
                    }

                    LIST_MANGA_TEMPLATE = template;

                } catch (Throwable e) {

                    e.printStackTrace();
                }
            }

            if (line.startsWith("CONTAINS_TEXT:")) CONTAINS_TEXT = line.substring(14);

            if (line.startsWith("UNCONTAINS_TEXT:")) UNCONTAINS_TEXT = line.substring(16);

            if (line.startsWith("LINK:")) LINK_LOAD_COOKIE = line.substring(5);
        }
    }

    /**
     * Refreshes one title's details and chapter list at most once an hour, tracked by
     * model.Timestamp. It first tries the remote store, then scrapes the page chosen by template,
     * collecting fields into locals that are written back to model at the end, even if scraping
     * throws part way. Found chapters are merged with stored ones so per-chapter state survives.
     * When USE_HOST is on, the model and chapters are uploaded, and both are always saved to the
     * local database.
     */
    @SuppressWarnings("all")
    public void getManga(String manga, MangaModel model, String MangaLink) {

        long now_time = System.currentTimeMillis();
        long time = now_time - model.Timestamp;

        // A refresh within the last hour does nothing. Timestamp is set only when chapters are
        // found, so a scrape that finds none is retried on the next call.
        if (time < DateUtils.HOUR_IN_MILLIS) return;

        // Locals start from the model, so a layout that does not read a field keeps its current
        // value when everything is written back.
        String
                Manga = manga.trim(),
                MangaID = model.MangaID,
                Description = model.Description,
                Rate = model.Rate,
                Views = model.Views,
                Genres = model.Genres,
                Author = model.Author,
                Category = model.Category,
                Link = MangaLink,
                Image = model.ImgLink,
                UpdateDate = model.UpdateDate,
                Status = model.Status,
                Chap = model.Chapter,
                LinkChap = model.ChapterLink,
                Note = model.Note
                ;

        // Without an ID, one is built from the host code and the trimmed title. getListUpdate
        // builds IDs the same way, so both refer to the same title.
        if (isEmpty(MangaID)) {

            MangaID = makeID(getMangaCode(), Manga);
            model.MangaID = MangaID;
        }

        List<ChapterModel> list_chapter = new ArrayList<>();
        // Chapters already stored, keyed by ChapterID; their saved data is carried onto freshly
        // fetched chapters.
        Map<String, ChapterModel> mapChapter = DBChapterManager.getInstance().getMapChapter(MangaID);

        if (USE_HOST) {

            MangaModel manga_model = getMangaData(MangaID, getCurrentUser().Email, Link);

            // Remote data counts only if it carries a MangaID. updateManga returning 0 means no
            // row matched, so the manga is inserted instead.
            if (manga_model != null && !isEmpty(manga_model.MangaID)) {

                model.updateData(manga_model);

                if (DBMangaManager.getInstance().updateManga(model) == 0) DBMangaManager.getInstance().addManga(model);

                List<ChapterModel> chapter_model = getAllChaptersData(MangaID, getCurrentUser().Email, Link);

                // Remote chapters replace local ones only when the remote list is longer than what
                // is stored, for example 12 remote against 10 stored. Each chapter then takes the
                // stored data of the chapter with the same ID.
                if (chapter_model != null && chapter_model.size() > 0 && chapter_model.size() > mapChapter.size()) {

                    for (ChapterModel chapter : chapter_model) {

                        if (mapChapter.containsKey(chapter.ChapterID)) chapter.updateData(mapChapter.get(chapter.ChapterID));
                    }

                    DBChapterManager.getInstance().updateAllChapter(chapter_model, MangaID);

                    // The model was updated from remote data above, so the hour check is repeated
                    // on its current Timestamp. If that is recent, scraping is skipped; otherwise
                    // it continues.
                    now_time = System.currentTimeMillis();
                    time = now_time - model.Timestamp;

                    if (time < DateUtils.HOUR_IN_MILLIS) return;
                }
            }
        }

        try {

            // A title listed in MAP_CHAPTER overrides the link. The last array entry is the path,
            // and its index picks the host, so a two-entry array gives LIST_MANGA_HOST[1] joined
            // with entry 1.
            if (!isEmpty(Manga) && MAP_CHAPTER.containsKey(Manga)) {

                String[] LinkChapter = MAP_CHAPTER.get(Manga);

                if (LinkChapter != null && LinkChapter.length > 0) {

                    Link = LinkChapter[LinkChapter.length - 1];
                    Link = makeUrl(LIST_MANGA_HOST[LinkChapter.length - 1], Link);
                }
            }

            if (isEmpty(Link)) return;

            // The template decides how the page is parsed and is saved on the model as iTemplate.
            // Templates 0, 1 and 2 are not among the default template values, so they come only
            // from a replaced LIST_MANGA_TEMPLATE.
            int iTemplate = getTemplateHost(Link);
            String host = getHost(Link, HOST);
            model.iTemplate = iTemplate;

            // Layout 0 reads genres from the last cell of the first table and the cover from the
            // "thumbnail" element. It adds one chapter per table row, in page order.
            if (iTemplate == 0) {

                Document document = new HtmlSource(Link).getDocumentViaServer();

                Element body = document.body();
                Element thumbnail = body.getElementsByClass("thumbnail").first();
                Element summary = body.getElementsByClass("col-lg-8 col-sm-8").first().getElementsByTag("p").first();

                Genres = body.getElementsByTag("table").first().getElementsByTag("td").last().text().trim();

                Image = thumbnail.attr("src");
                // Spaces are encoded as %20 before the path is joined to the host, so the result
                // stays a usable URL.
                Image = Image.replaceAll(" ", "%20");
                Image = makeUrl(HOST, Image);

                // the update date is not read from this layout
                UpdateDate = "";

                if (summary != null) {

                    // The summary string resource is removed with replaceAll, so its text acts as
                    // a regular expression.
                    Description = summary.text().replaceAll(getResString(R.string.value_summary), "").trim();
                }

                Element artist = body.getElementsByAttributeValueContaining("href", "manga-artist-").first();

                if (artist != null) {

                    // The longer suffix is stripped first, so the bare country suffix does not cut
                    // it short.
                    Author = artist.text().trim().replace(".skanlacje.pl", "").replace(".pl", "").replace(".wordpress.com", "");
                }

                Iterator<Element> iterator = document.getElementsByClass("table table-hover").first().getElementsByTag("tr").iterator();

                int i = 0;

                while (iterator.hasNext()) {

                    Element e = iterator.next();
                    Element tag_a = e.getElementsByTag("a").first();

                    String name = tag_a.text().trim();
                    String chap_link = makeUrl(host, tag_a.attr("href"));

                    // This counter numbers chapters in page order, but every list is renumbered
                    // 1..n again after parsing.
                    ++i;

                    ChapterModel chapter = new ChapterModel();
                    chapter.ChapterID = makeID(MangaID, name);
                    chapter.MangaID = MangaID;
                    chapter.iNum = i;
                    chapter.Name = name;
                    chapter.Link = chap_link;

                    list_chapter.add(chapter);
                }

            } else if (iTemplate == 1) {

                // Layout 1 splits the "about" block into lines and matches each line by its Polish
                // label. When a field has two labels, such as "Synopsis:" and "Opis:", the later
                // line wins.
                Document document = new HtmlSource(Link).getWebDocument();

                Element body = document.body();

                Element thumbnail = body.getElementsByClass("about-image").first();

                String[] desc = cleanPreserveLineBreaks(body.getElementById("about").html()).split("\n");

                for (String line : desc) {

                    line = line.trim();

                    if (line.startsWith("Gatunki:")) {

                        Genres = line.replace("Gatunki:", "");
                    }

                    if (line.startsWith("Gatunek:")) {

                        Genres = line.replace("Gatunek:", "");
                    }

                    if (line.startsWith("Autor:")) {

                        Author = line.replace("Autor:", "");
                    }

                    if (line.startsWith("Synopsis:")) {

                        Description = line.replace("Synopsis:", "");
                    }

                    if (line.startsWith("Opis:")) {

                        Description = line.replace("Opis:", "");
                    }
                }

                Image = thumbnail.attr("src");
                Image = Image.replaceAll(" ", "%20");
                Image = makeUrl(host, Image);

                Iterator<Element> iterator = document.getElementById("chapter-list").getElementsByTag("a").iterator();

                int i = 0;

                while (iterator.hasNext()) {

                    Element e = iterator.next();

                    String name = e.text().trim();
                    String chap_link = makeUrl(host, e.attr("href"));

                    ++i;

                    ChapterModel chapter = new ChapterModel();
                    chapter.ChapterID = makeID(MangaID, name);
                    chapter.MangaID = MangaID;
                    chapter.iNum = i;
                    chapter.Name = name;
                    chapter.Link = chap_link;

                    list_chapter.add(chapter);
                }

                // Reversed so the last link on the page becomes element 0, which getManga later
                // treats as the newest chapter.
                Collections.reverse(list_chapter);

            } else if (iTemplate == 2) {

                // Layout 2 reads labels from the first table in the "content" block and the cover
                // from its first image. Chapters come from every "download-chapter" group, in page
                // order.
                Document document = new HtmlSource(Link).getWebDocument();

                Element ele_content = document.body().getElementsByClass("content").first();
                Element ele_head = ele_content.getElementsByTag("img").first();

                String[] desc = cleanPreserveLineBreaks(ele_content.getElementsByTag("table").first().html()).split("\n");

                for (String line : desc) {

                    line = line.trim();

                    if (line.startsWith("Gatunek:")) {

                        Genres = line.replace("Gatunek:", "");
                    }

                    if (line.startsWith("Autor:")) {

                        Author = line.replace("Autor:", "");
                    }

                    if (line.startsWith("Status:")) {

                        Status = line.replace("Status:", "");
                    }
                }

                Description = ele_content.getElementsByClass("desc").first().text();

                Image = ele_head.attr("src");
                Image = Image.replaceAll(" ", "%20");
                Image = makeUrl(host, Image);

                Iterator<Element> iterator = document.getElementsByClass("download-chapter").iterator();

                int i = 0;

                while (iterator.hasNext()) {

                    Elements elements = iterator.next().getElementsByTag("tr");

                    for (Element element : elements) {

                        // Rows without a link carry no chapter and are skipped.
                        if (element.getElementsByTag("a").size() == 0) continue;

                        String name = element.getElementsByClass("col-1").first().text().trim();
                        String chap_link = makeUrl(host, element.getElementsByTag("a").first().attr("href"));

                        ++i;

                        ChapterModel chapter = new ChapterModel();
                        chapter.ChapterID = makeID(MangaID, name);
                        chapter.MangaID = MangaID;
                        chapter.iNum = i;
                        chapter.Name = name;
                        chapter.Link = chap_link;

                        list_chapter.add(chapter);
                    }
                }

                // As in layout 1, the list is reversed so the last row on the page becomes the
                // first chapter.
                Collections.reverse(list_chapter);

            } else if (iTemplate == 4) {

                // Layout 4 reads a definition list for labels, and takes titles and dates from
                // separate class lists.
                Document document = new HtmlSource(Link).getDocumentViaServer();

                Element body = document.body();

                if (body.getElementsByClass("well").size() > 0) {

                    // The greedy ".*:" removes everything up to the last colon, so "Summary: Part
                    // 1: Start" becomes "Start".
                    Description = body.getElementsByClass("well").first().text().replaceFirst(".*:", "").trim();
                }

                // Status defaults to the "updated" string resource unless a "label" element or a
                // "Status" row supplies one.
                Status = getResString(R.string.status_updated);

                if (body.getElementsByClass("label").size() > 0) {

                    Status = body.getElementsByClass("label").first().text().trim();
                }

                // The value of a "dt" is read at i + 1. If a trailing "dt" has no next element,
                // the inner catch skips only that item and the loop goes on.
                Elements elements = body.getElementsByClass("dl-horizontal").first().children();

                for (int i = 0; i < elements.size(); ++i) {

                    try {

                        Element item = elements.get(i);

                        // a "dt" label is followed by its value
                        if (item.tagName().equalsIgnoreCase("dt")) {

                            String label = item.text();

                            if (label.startsWith("Status")) Status = elements.get(i + 1).text().trim();

                            if (label.startsWith("Author(s)")) Author = elements.get(i + 1).text().trim();

                            if (label.startsWith("Penayangan")) Views = elements.get(i + 1).text().trim();

                            if (label.startsWith("Kategori")) Genres = elements.get(i + 1).text().trim();
                        }

                        // Any child holding an author-list link sets Author from its own text.
                        // This check runs after the "Author(s)" row, so it wins for the same item.
                        if (item.html().contains("/manga-list/author/")) Author = item.text().trim();

                    } catch (Throwable e) {

                        e.printStackTrace();
                    }
                }

                Image = body.getElementsByClass("img-responsive").first().attr("src");
                Image = makeUrl(host, Image);

                // Titles and dates are separate lists paired by index; a title without a date gets
                // "". The first date also becomes the manga's update date. Chapter links resolve
                // against host + "/manga/".
                Elements titles = document.getElementsByClass("chapter-title-rtl");
                Elements dates = body.getElementsByClass("date-chapter-title-rtl");

                if (dates.size() > 0) UpdateDate = dates.first().text().trim();

                for (int i = 0; i < titles.size(); ++i) {

                    Element tag_a = titles.get(i).getElementsByTag("a").first();

                    String name = tag_a.ownText();
                    String chap_link = makeUrl(host + "/manga/", tag_a.attr("href"));
                    String update_date = i < dates.size() ? dates.get(i).text().trim() : "";

                    ChapterModel chapter = new ChapterModel();
                    chapter.ChapterID = makeID(MangaID, name);
                    chapter.MangaID = MangaID;
                    chapter.iNum = i + 1;
                    chapter.Name = name;
                    chapter.Link = chap_link;
                    chapter.UpdateDate = update_date;

                    list_chapter.add(chapter);
                }

            } else if (iTemplate == 8) {

                // Layout 8 hands off to TemplateCommon, which fills model directly. The fields are
                // copied back into the locals because the locals overwrite the model after the
                // branch; without the copy, the delegated values would be lost.
                list_chapter = TemplateCommon.loadMangaTemplate8(model, Link);

                Description = model.Description;
                Rate = model.Rate;
                Views = model.Views;
                Genres = model.Genres;
                Author = model.Author;
                Image = model.ImgLink;
                Link = model.Link;
                UpdateDate = model.UpdateDate;
                Status = model.Status;
                Chap = model.Chapter;
                LinkChap = model.ChapterLink;

            } else if (iTemplate == 10) {

                Document document = new HtmlSource(Link).getDocumentViaServer();

                Element body = document.body();

                // Layout 10 reads labelled "attr-item" entries for author, genres and status.
                Element detail = body.getElementsByClass("detail-set").first();
                Element cover = detail.getElementsByClass("attr-cover").first();
                Element pre = detail.getElementsByTag("pre").first();

                for (Element l_genre : detail.getElementsByClass("attr-item")) {

                    String genre = l_genre.text().trim();

                    if (genre.startsWith("Authors:")) {

                        Author = genre.replace("Authors:", "");
                    }

                    if (genre.startsWith("Genres:")) {

                        Genres = genre.replace("Genres:", "");
                    }

                    if (genre.startsWith("Status:")) {

                        Status = genre.replace("Status:", "");
                    }
                }

                if (pre != null) {

                    // The description comes from the pre block only when the detail text contains
                    // "Summary:".
                    if (detail.text().contains("Summary:")) {

                        Description = pre.text().trim();
                    }
                }

                if (cover != null) {

                    // The cover URL comes from the image inside the cover element, or from the
                    // element itself when it holds no image.
                    if (cover.getElementsByTag("img").size() > 0) cover = cover.getElementsByTag("img").first();

                    Image = cover.attr("src");
                    Image = Image.replaceAll(" ", "%20");
                    Image = makeUrl(host, Image);
                }

                Element element = document.getElementsByClass("main").first();

                int i = 0;

                // Each "flex-md-row" inside "main" is one chapter. Its first link gives the name
                // and URL, and its last italic element gives the date.
                for (Element a : element.getElementsByClass("flex-md-row")) {

                    Element tag_a = a.getElementsByTag("a").first();
                    Element date = a.getElementsByTag("i").last();
                    String name = tag_a.text().trim();
                    String link = makeUrl(host, tag_a.attr("href"));
                    String update_date = date.text().trim();

                    ++i;

                    ChapterModel chapter = new ChapterModel();
                    chapter.ChapterID = makeID(MangaID, name);
                    chapter.MangaID = MangaID;
                    chapter.iNum = i;
                    chapter.Name = name;
                    chapter.Link = link;
                    chapter.UpdateDate = update_date;

                    list_chapter.add(chapter);
                }

            } else {

                // Fallback layout, used for every template value not handled above.
                Document document = new HtmlSource(Link).getWebDocument();

                Element body = document.body();
                Elements elements = document.getElementsByClass("element");

                Element thumbnail = body.getElementsByClass("thumbnail").first();

                String[] desc = cleanPreserveLineBreaks(body.getElementsByClass("info").first().html()).split("\n");

                for (String line : desc) {

                    line = line.trim();

                    if (line.startsWith("Genres:")) {

                        Genres = line.replace("Genres:", "");
                    }

                    if (line.startsWith("Gatunek:")) {

                        Genres = line.replace("Gatunek:", "");
                    }

                    if (line.startsWith("Author:")) {

                        Author = line.replace("Author:", "");
                    }

                    if (line.startsWith("Synopsis:")) {

                        Description = line.replace("Synopsis:", "");
                    }

                    if (line.startsWith("Opis:")) {

                        Description = line.replace("Opis:", "");
                    }
                }

                if (thumbnail != null) {

                    Element element = thumbnail.getElementsByTag("img").size() > 0 ? thumbnail.getElementsByTag("img").first() : thumbnail;

                    Image = element.attr("src");
                    Image = Image.replaceAll(" ", "%20");
                    Image = makeUrl(host, Image);
                }

                int i = 0;

                Iterator<Element> iterator = elements.iterator();

                while (iterator.hasNext()) {

                    Element e = iterator.next();
                    Element tag_a = e.getElementsByClass("title").first().getElementsByTag("a").first();
                    Element date = e.getElementsByClass("meta_r").first();
                    String name = tag_a.text().trim();
                    String link = makeUrl(host, tag_a.attr("href"));
                    // The greedy ".*, " keeps only the text after the last ", ", so "a, b, c"
                    // yields "c".
                    String update_date = date.text().replaceAll(".*, ", "");

                    // Only the first chapter's date fills UpdateDate, and only when none is set
                    // yet.
                    if (UpdateDate.isEmpty()) UpdateDate = update_date;

                    ++i;

                    ChapterModel chapter = new ChapterModel();
                    chapter.ChapterID = makeID(MangaID, name);
                    chapter.MangaID = MangaID;
                    chapter.iNum = i;
                    chapter.Name = name;
                    chapter.Link = link;
                    chapter.UpdateDate = update_date;

                    list_chapter.add(chapter);
                }
            }
        } catch (Throwable e) {

            // Any parsing failure ends scraping. Fields and chapters gathered before it are still
            // written back below.
            e.printStackTrace();
        }

        // Write-back runs on every path past the template branch, including after a caught
        // failure.
        model.MangaID = MangaID;
        model.Description = Description;
        model.Rate = Rate;
        model.Views = Views;
        model.Genres = Genres;
        model.Author = Author;
        model.Category = Category;
        model.ImgLink = Image;
        model.Link = Link;
        model.UpdateDate = UpdateDate;
        model.Status = Status;
        model.Note = Note;
        // isCompleted is derived from the final status text.
        model.isCompleted = AppCommon.isStatusCompleted(model.Status);

        // Timestamp, the latest chapter and chapter numbering are refreshed only when the list is
        // non-empty.
        if (list_chapter.size() > 0) {

            model.Timestamp = System.currentTimeMillis();

            // Element 0 is taken as the newest chapter, which is why layouts 1 and 2 reverse their
            // lists.
            Chap = list_chapter.get(0).Name;
            LinkChap = list_chapter.get(0).Link;

            String update_date = list_chapter.get(0).UpdateDate;

            // A date on the first chapter overrides the manga-level date.
            if (!AppCommon.isEmpty(update_date)) model.UpdateDate = update_date;

            for (int i = 0, iSize = list_chapter.size(); i < iSize; ++i) {

                ChapterModel chapter = list_chapter.get(i);
                // Numbers are reassigned by final list position, replacing the counters used while
                // parsing.
                chapter.iNum = i + 1;

                // Stored chapters keep their saved data; new ones get the current time as
                // Timestamp.
                if (mapChapter.containsKey(chapter.ChapterID)) {

                    chapter.updateData(mapChapter.get(chapter.ChapterID));

                } else {

                    chapter.Timestamp = System.currentTimeMillis();
                }
            }
        }

        model.Chapter = Chap;
        model.ChapterLink = LinkChap;

        if (USE_HOST) {

            // The model is uploaded only until it is marked synced, while chapters are uploaded on
            // every scrape that found any.
            if (!model.isSynced) {

                uploadMangaData(MangaID, JSONData.toJSONString(model));

                model.isSynced = true;
            }

            if (list_chapter.size() > 0) {

                uploadAllChapterData(MangaID, JSONData.toJSONString(list_chapter));

                for (ChapterModel chapter : list_chapter) chapter.isSynced = true;
            }
        }

        // Update first, and insert when no row was changed.
        if (DBMangaManager.getInstance().updateManga(model) == 0) DBMangaManager.getInstance().addManga(model);

        if (list_chapter.size() > 0) DBChapterManager.getInstance().updateAllChapter(list_chapter, MangaID);
    }

    /**
     * Returns the image URLs for one chapter. With USE_HOST, a non-empty remote list is cached to
     * the database and returned without scraping. Otherwise the chapter page is parsed by
     * template, and a non-empty result is cached and, with USE_HOST, uploaded. Failures are
     * caught, so the caller gets whatever was collected, possibly nothing.
     */
    public ArrayList<String> getMangaChapter(String Manga, String ID, String ChapterLink) {

        if (USE_HOST) {

            ArrayList<String> list_link = getImageContent(ID, encode(ChapterLink));

            if (list_link != null && list_link.size() > 0) {

                DBChapterManager.getInstance().updateChapImageContent(AppCommon.convertListToString(list_link), ID);

                return list_link;
            }
        }

        ArrayList<String> list_src = new ArrayList<>();

        try {

            String host = getHost(ChapterLink, HOST);

            int iTemplate = getTemplateHost(ChapterLink);

            if (iTemplate == 0) {

                // Layout 0 first sends the read_type cookie as a raw header. If no
                // "chapter-content" block comes back, the page is fetched again with the cookie
                // set through Jsoup's cookie method. Both requests use a 60-second timeout.
                Document document = Jsoup.connect(ChapterLink).header("Cookie", "read_type=1").timeout(60000).get();
                Element body = document.body();

                if (body.getElementsByClass("chapter-content").size() == 0)
                    body = Jsoup.connect(ChapterLink).cookie("read_type", "1").timeout(60000).get().body();

                // Images come from "chapter-content", or from "swiper-container" when that block
                // is missing.
                Elements img = body.getElementsByClass("chapter-content").size() > 0 ? body.getElementsByClass("chapter-content").first().getElementsByTag("img") : body.getElementsByClass("swiper-container").first().getElementsByTag("img");

                for (Element ele_img : img) {

                    String url = ele_img.attr("src");

                    url = makeUrl(host, url);

                    list_src.add(url);
                }
            } else if (iTemplate == 1) {

                Document document = new HtmlSource(ChapterLink).getDocumentViaServer();

                Element body = document.body();

                // The page count is the number of options in the "page-list" select. Page 1 is
                // read from this document, and pages 2..count are fetched in parallel.
                int count = body.getElementsByAttributeValue("name", "page-list").first().getElementsByTag("option").size();

                // filled from several worker threads
                List<MangaModel.ImageModel> list_image = Collections.synchronizedList(new ArrayList<>());

                Element ele_first = body.getElementsByClass("reader-img").first();
                String tmp_Name = Manga + "/1.jpg";
                // Removes characters outside the allowed class from the file name. The name is
                // stored on the model, but only Link reaches the returned list.
                tmp_Name = tmp_Name.replaceAll("[^\\w\u0430-\u044f\u0410-\u042f0-9_/.-]+", "");
                String tmp_Link = ele_first.attr("src");

                MangaModel.ImageModel image_model = new MangaModel.ImageModel();
                image_model.Name = tmp_Name;
                image_model.Link = tmp_Link;
                image_model.iNum = 1;
                list_image.add(image_model);

                // Idle threads end after one minute. The queue is unbounded, so every page task is
                // accepted.
                ThreadPoolExecutor executor = new ThreadPoolExecutor(AppCommon.CORE_POOL_SIZE, AppCommon.MAXIMUM_POOL_SIZE, 1, TimeUnit.MINUTES, new LinkedBlockingQueue<Runnable>());

                for (int i = 2; i <= count; ++i) {

                    // With ChapterLink ".../c1" and a count of 3, this gives ".../c1/2/" and
                    // ".../c1/3/"; a trailing slash on ChapterLink is not doubled.
                    String link = ChapterLink + (ChapterLink.endsWith("/") ? "" : "/") + i + "/";
                    // A copy of i, because the lambda can capture only effectively final
                    // variables.
                    int iValue = i;

                    executor.execute(() -> {

                        try {

                            Document pageDocument = new HtmlSource(link).getDocumentViaServer();

                            Element pageBody = pageDocument.body();
                            Element ele_createImg = pageBody.getElementsByClass("reader-img").first();
                            String Name = Manga + "/" + iValue + ".jpg";
                            Name = Name.replaceAll("[^\\w\u0430-\u044f\u0410-\u042f0-9_/.-]+", "");
                            String Link = ele_createImg.attr("src");

                            MangaModel.ImageModel image = new MangaModel.ImageModel();
                            image.Name = Name;
                            image.Link = Link;
                            image.iNum = iValue;
                            list_image.add(image);

                        } catch (Throwable e) {

                            // A failed page is left out, so the list can have gaps; sorting still
                            // keeps the remaining pages in order.
                            e.printStackTrace();
                        }
                    });
                }

                // Waits at most one minute; if pages are still loading by then, the chapter gives
                // no pages instead of a part of them.
                executor.shutdown();
                if (!executor.awaitTermination(1, TimeUnit.MINUTES)) {
                    executor.shutdownNow();
                    throw new TimeoutException("Chapter pages not loaded within a minute");
                }

                // Tasks finish in any order, so images are sorted by page number before their
                // links are collected.
                Collections.sort(list_image, (obj1, obj2) -> obj1.iNum - obj2.iNum);

                for (MangaModel.ImageModel model : list_image) {

                    list_src.add(model.Link);
                }

            } else if (iTemplate == 4) {

                Document document = new HtmlSource(ChapterLink).getDocumentViaServer();

                Element body = document.body();

                // Layout 4 reads images inside "all". data-src is preferred, and src is used when
                // it is empty. Relative URLs resolve against host + "/manga/".
                if (body.getElementById("all") != null) {

                    Iterator<Element> iterator = body.getElementById("all").getElementsByClass("img-responsive").iterator();

                    while (iterator.hasNext()) {

                        Element e = iterator.next();
                        String url = e.attr("data-src").trim();

                        if (isEmpty(url)) url = e.attr("src").trim();

                        if (!isEmpty(url)) {

                            url = makeUrl(host + "/manga/", url);

                            list_src.add(url);
                        }
                    }
                }

            } else if (iTemplate == 8) {

                list_src.addAll(TemplateCommon.getChapterTemplate_8(Manga, ID, ChapterLink));

            } else if (iTemplate == 10) {

                // Only the link of each returned image is kept.
                for (MangaModel.ImageModel image : TemplateCommon.getChapterTemplate_10(Manga, ID, ChapterLink)) {

                    list_src.add(image.Link);
                }

            } else if (iTemplate != 2) {

                // Template 2 has no branch here, so it yields no images. Any other template reads
                // the "/page/1" view and pulls image URLs out of the raw HTML.
                String url;

                if (!ChapterLink.endsWith("/page/1")) url = ChapterLink + "/page/1";
                else url = ChapterLink;

                Document document = new HtmlSource(url).getWebDocument();

                Element body = document.body();

                String html_source = body.html();
                int index_start = html_source.indexOf("\"url\":\"http:", 1);
                int index_end;

                while (index_start > 1) {

                    index_end = index_start + 7;
                    index_start = html_source.indexOf("\"", index_end);

                    String tmp_url = html_source.substring(index_end, index_start);
                    tmp_url = makeUrl(host, tmp_url);
                    list_src.add(tmp_url);
                    index_start = html_source.indexOf("\"url\":\"http:", index_start);
                }
            }

        } catch (Throwable e) {

            e.printStackTrace();
        }

        // Only a non-empty result is cached and uploaded, so a failed scrape leaves any earlier
        // stored content untouched.
        if (list_src.size() > 0) {

            DBChapterManager.getInstance().updateChapImageContent(AppCommon.convertListToString(list_src), ID);

            if (USE_HOST) uploadImageContent(ID, AppCommon.convertListToString(list_src));
        }

        return list_src;
    }

    /**
     * Collects IDs of recently updated titles. It starts from those the remote store reports when
     * USE_HOST_UPDATED is on, then adds titles from pages 1 and 2 of the updates listing, without
     * duplicates.
     */
    @Override
    public ArrayList<String> getListUpdate() {

        ArrayList<String> list_mangaid = new ArrayList<>();

        if (USE_HOST_UPDATED) list_mangaid = getAllMangasUpdated();

        for (int page = 1; page < 3; ++page) {

            try {

                String url = String.format(Locale.getDefault(), MANGA_LIST_UPDATED, page);
                // Removes any existing display and filter language entries from the stored cookie;
                // the pattern allows one optional space before a single digit. Both entries are
                // then appended with value 3, so each appears once.
                String cookie = isEmpty(cookieShare.get(HOST)) ? "" : cookieShare.get(HOST).replaceAll(";mangadex_display_lang=(| )\\d", "").replaceAll(";mangadex_filter_langs=(| )\\d", "");

                cookie += ";mangadex_display_lang=3;mangadex_filter_langs=3";

                cookieShare.put(HOST, cookie);

                Document document = new HtmlSource(url).getDocumentViaServer();

                // If the cookie stored after the request no longer has the filter entry, both
                // entries are appended again and the page is fetched once more.
                if (!cookieShare.get(HOST).contains("mangadex_filter_langs")) {

                    cookie = cookieShare.get(HOST);

                    cookie += ";mangadex_display_lang=3;mangadex_filter_langs=3";

                    cookieShare.put(HOST, cookie);

                    document = new HtmlSource(url).getDocumentViaServer();
                }

                Element ele_content = document.getElementsByClass("table-sm").first();

                Iterator<Element> iterator = ele_content.getElementsByTag("tr").iterator();

                while (iterator.hasNext()) {

                    Element element = iterator.next();

                    Element tag = element.getElementsByAttributeValueContaining("class", "manga_title").first();

                    // Rows without a title element are skipped.
                    if (tag == null) continue;

                    String manga = tag.text().trim();

                    // Built like getManga's fallback ID so the result matches stored titles.
                    String mangaID = AppCommon.makeID(AppCommon.getMangaCode(), manga);

                    if (!list_mangaid.contains(mangaID)) list_mangaid.add(mangaID);
                }
            } catch (Throwable e) {

                e.printStackTrace();

                // Any failure stops paging and returns the IDs gathered so far.
                break;
            }
        }

        return list_mangaid;
    }

    /**
     * Refreshes a stored title and reports whether its newest chapter changed. Titles already
     * flagged new, marked completed or without a link are skipped and give false.
     */
    @Override
    public boolean mangaUpdate(String mangaId) {

        try {

            MangaModel manga = DBMangaManager.getInstance().getManga(mangaId);

            if (manga.isNew || manga.isCompleted) return false;

            if (isEmpty(manga.Link)) return false;

            // The first chapter is compared by ID before and after getManga. Because getManga
            // returns early within an hour of the last refresh, a second call soon after sees no
            // change.
            ChapterModel chapterOld = DBChapterManager.getInstance().getFirstChapter(mangaId);

            getManga(manga.Name, manga, manga.Link);

            ChapterModel chapterNew = DBChapterManager.getInstance().getFirstChapter(mangaId);

            // A changed ID, or a first chapter appearing where none existed, marks the title new
            // and saves that flag.
            if (chapterOld != null) {

                if (!chapterOld.ChapterID.equalsIgnoreCase(chapterNew.ChapterID)) {

                    manga.isNew = true;

                    DBMangaManager.getInstance().updateMangaNew(manga);
                }

            } else if (chapterNew != null) {

                manga.isNew = true;

                DBMangaManager.getInstance().updateMangaNew(manga);
            }

            return manga.isNew;

        } catch (Throwable e) {

            // Any exception is printed and the method returns false.
            e.printStackTrace();
        }

        return false;
    }
}
