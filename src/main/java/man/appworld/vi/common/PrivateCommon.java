/*
 * Supplies the manga source functions behind AppCommon.IMangaCommon for several reading sites. It
 * holds each site's URL patterns and lookup tables, rewrites them from a remote settings file, and
 * scrapes manga details, chapter lists, chapter images and update lists with jsoup. getServerData
 * should run before the scraping methods, since it replaces the hosts and the host-to-template
 * table that getTemplateHost uses to pick a parser for each link. When AppCommon.USE_HOST is set,
 * getManga and getMangaChapter first try the app's server copy, then scrape, then save results
 * through DBMangaManager and DBChapterManager and upload them. mangaUpdate builds on getManga to
 * flag a manga as new, and all tables are mutable static fields shared by every caller.
 */
package man.appworld.vi.common;

import android.text.format.DateUtils;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;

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

import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * All URL and table state lives in static fields, so changes made by getServerData are seen
 * through every instance.
 */
public class PrivateCommon implements AppCommon.IMangaCommon {
    public static final String PREFS_MANGA = "MangaVietInfo";
    public static final String PREFS_MANGADB = "MangaViet_preferences";

    public static final String SERVER_FOLDER = "MangaViet";
    public static final String FOLDER_MANGA_COVER = "MangaViet_CV";
    public static final String FOLDER_MANGA_DOWNLOAD = "MangaViet_DL";
    /**
     * Starts null, and nothing in this class fills it.
     */
    public static List<StorageUtils.StorageInfo> listStorage = null;

    /**
     * Settings file that getServerData fetches and reads line by line.
     */
    public static final String DATA_URL = AppCommon.APP_SETTING_CONFIG + "viet.tvt";
    public static final String MAP_URL = AppCommon.APP_SETTING_DATA + "map_vietnamese.tvt";

    /**
     * Kept as text, and getServerData replaces it with whatever follows USE_HOME_TEMPLATE:.
     */
    public static String USE_HOME_TEMPLATE = "2";

    public static String HOST_IMG_FORMAT_OLD = "(http|https):\\/\\/([\\w\\d\\.-]|:\\/\\/)+";
    public static String HOST_IMG_CHANGE = "https://i.blogtruyenmoi.com";
    /**
     * Every template-0 URL below is concatenated from this at class load, so changing this field
     * alone does not move them; getServerData rewrites each one.
     */
    public static String HOST_URL_CHANGE = "http://blogtruyenmoi.com";
    public static String MANGA_HOST = HOST_URL_CHANGE + "/ajax/Search/AjaxLoadListManga?key=tatca";
    /**
     * %s takes a category id.
     */
    public static String MANGA_HOST_GENRES = HOST_URL_CHANGE + "/ajax/Category/AjaxLoadMangaByCategory?id=%s";
    /**
     * %d takes the page number, and getListUpdate fills in 1 and then 2.
     */
    public static String MANGA_LIST_UPDATED = HOST_URL_CHANGE + "/thumb-%d";

    /**
     * Appended to a listing URL: %d takes the order code, and the page number is concatenated
     * after the trailing p=.
     */
    public static String ORDER_PAGE = "&orderBy=%d&p=";
    public static String IMG_HOST = HOST_IMG_CHANGE;
    public static String HOST = HOST_URL_CHANGE;
    public static String HOST_MOBILE = "https://m.blogtruyenmoi.com";
    /**
     * The target image URL is appended after url=.
     */
    public static String PROXY_LINK = "http://images-focus-opensocial.googleusercontent.com/gadgets/proxy?container=focus&gadget=a&no_expand=1&resize_h=0&rewriteMime=image/*&url=";
    public static String MANGA_SEARCH = HOST_URL_CHANGE + "/timkiem/nangcao";
    /**
     * %s takes the keyword, and the page number is appended after p=.
     */
    public static String MANGA_SEARCH_CONDITION = HOST_URL_CHANGE + "/timkiem?Option=1&keyword=%s&p=";
    public static String MANGA_SEARCH_AUTHOR = HOST_URL_CHANGE + "/timkiem?Option=2&keyword=%s&p=";

    /**
     * getManga appends the value of the page's hidden MangaId field to this.
     */
    public static String CHAPTER_LIST_LINK = HOST + "/ajax/Chapter/PartialLoadListChapter?mangaId=";

    public static List<String> ADULT_GENRES = Arrays.asList("18+", "Josei", "Adult", "Seinen", "Hentai", "Mature", "Smut");

    public static String PROXY_SETTING = "";
    public static String EXCEPT_LINK = "";
    public static String LINK_LOAD_COOKIE = "";

    /**
     * Parallel to LIST_MANGA_LINK and LIST_MANGA_TEMPLATE, so entry i of each describes the same
     * site. Entry 0 copies HOST's value at class load, and a later reassignment of HOST does not
     * change it. The shorter last entry is a prefix that catches related hosts no earlier entry
     * matched. getManga also picks an entry here by the length of a MAP_CHAPTER array.
     */
    public static String[] LIST_MANGA_HOST = {HOST, "https://nettruyencc.com", "https://nettruyenloli.com", "https://nettruyenx.com",
            "https://nettruyenco.vn", "https://blogtruyen.vn", "https://blogtruyenmoi.com",
            "https://bato.to", "https://mangadex.org", "https://nettruyen"};
    /**
     * Empty strings mark sites that have no listing link.
     */
    public static String[] LIST_MANGA_LINK = {HOST + "/timkiem?Option=1&keyword=%s&p=", "https://nettruyencc.com/tim-truyen?page=", "https://nettruyenloli.com/all-manga/", "", "", "https://blogtruyen.vn/timkiem", "", "", "https://mangadex.org/titles?s=2#listing", ""};
    /**
     * getManga and getMangaChapter send template 0 to the first parser and 8 to TemplateCommon.
     * Every other value, such as 1, 2 or 10, goes to the default parser, where 1 moves the link to
     * HOST_URL_CHANGE_1 and the rest to HOST_URL_CHANGE_2.
     */
    public static int[] LIST_MANGA_TEMPLATE = {0, 1, 2, 2, 1, 0, 0, 10, 8, 1};
    /**
     * getTemplateHost returns this when no listed host matches, so unknown sites use the default
     * parser with HOST_URL_CHANGE_2.
     */
    public static int TEMPLATE_DEFAULT = 2;

    /**
     * Display names, where index i pairs with LIST_GENRES_VALUE[i], so both arrays must be edited
     * together in the same order.
     */
    public static String[] LIST_GENRES = new String[]{"16+", "18+", "Action", "Adult", "Adventure", "Anime", "Comedy", "Comic", "Doujinshi", "Drama", "Ecchi", "Event BT", "Fantasy", "Full màu", "Game", "Gender Bender", "Harem", "Historical", "Horror", "Isekai/Dị giới/Trọng sinh", "Josei", "Live action", "Magic", "manga", "Manhua", "Manhwa", "Martial Arts", "Mature", "Mecha", "Mystery", "Nấu Ăn", "Ngôn Tình", "NTR", "One shot", "Psychological", "Romance", "School Life", "Sci-fi", "Seinen", "Shoujo", "Shoujo Ai", "Shounen", "Shounen Ai", "Slice of life", "Smut", "Soft Yaoi", "Soft Yuri", "Sports", "Supernatural", "Tạp chí truyện tranh", "Tragedy", "Trap (Crossdressing)", "Trinh Thám", "Truyện scan", "Tu chân - tu tiên", "Video Clip", "VnComic", "Webtoon", "Yuri"};
    public static String[] LIST_GENRES_VALUE = new String[]{"54", "45", "1", "2", "3", "4", "5", "6", "7", "49", "48", "60", "50", "64", "61", "51", "12", "13", "14", "63", "15", "16", "46", "55", "17", "18", "19", "20", "21", "22", "56", "65", "62", "23", "24", "25", "26", "27", "28", "29", "30", "31", "32", "33", "34", "35", "36", "37", "38", "39", "40", "58", "57", "41", "66", "53", "42", "52", "59"};

    public static String HOST_URL_CHANGE_1 = "https://nettruyencc.com";
    /**
     * The first %s takes a tag path such as "/comedy-99", the second %s takes a LIST_ORDER_VALUE_1
     * entry, and the page number is appended.
     */
    public static String MANGA_HOST_1 = HOST_URL_CHANGE_1 + "/tim-truyen%s?status=-1&minchapter=1&sort=%s&page=";
    public static String HOST_1 = HOST_URL_CHANGE_1;
    public static String MANGA_SEARCH_1 = HOST_URL_CHANGE_1 + "/tim-truyen?keyword=%s&page=";
    /**
     * Index i pairs with LIST_TAG_VALUES_1[i].
     */
    public static String[] LIST_TAG_1 = new String[]{"Action", "Adult", "Adventure", "Anime", "Chuyển Sinh", "Comedy", "Comic", "Cooking", "Cổ Đại", "Doujinshi", "Drama", "Đam Mỹ", "Ecchi", "Fantasy", "Gender Bender", "Harem", "Historical", "Horror", "Josei", "Live action", "Manga", "Manhua", "Manhwa", "Martial Arts", "Mature", "Mecha", "Mystery", "Ngôn Tình", "One shot", "Psychological", "Romance", "School Life", "Sci-fi", "Seinen", "Shoujo", "Shoujo Ai", "Shounen", "Shounen Ai", "Slice of Life", "Smut", "Soft Yaoi", "Soft Yuri", "Sports", "Supernatural", "Tạp chí truyện tranh", "Thiếu Nhi", "Tragedy", "Trinh Thám", "Truyện scan", "Truyện Màu", "Việt Nam", "Webtoon", "Xuyên Không", "16+"};
    public static String[] LIST_TAG_VALUES_1 = new String[]{"/action-95", "/truong-thanh", "/adventure", "/anime", "/chuyen-sinh-2131", "/comedy-99", "/comic", "/cooking-101", "/co-dai-207", "/doujinshi", "/drama-103", "/dam-my", "/ecchi-104", "/fantasy-1050", "/gender-bender-106", "/harem-107", "/historical", "/horror", "/josei", "/live-action", "/manga-112", "/manhua", "/manhwa-11400", "/martial-arts", "/mature", "/mecha-117", "/mystery", "/ngon-tinh", "/one-shot", "/psychological", "/romance-121", "/school-life", "/sci-fi", "/seinen", "/shoujo", "/shoujo-ai-126", "/shounen-127", "/shounen-ai", "/slice-of-life", "/smut", "/soft-yaoi", "/soft-yuri", "/sports", "/supernatural", "/tap-chi-truyen-tranh", "/thieu-nhi", "/tragedy-136", "/trinh-tham", "/truyen-scan", "/truyen-mau-214", "/viet-nam", "/webtoon-140", "/xuyen-khong-205", "/16"};
    /**
     * LIST_ORDER_VALUE_1[i] is the sort code for label i, and its empty first value leaves sort=
     * blank.
     */
    public static String[] LIST_ORDER_1 = new String[]{"Chapter mới", "Truyện mới", "Xem nhiều", "Theo dõi"};
    public static String[] LIST_ORDER_VALUE_1 = new String[]{"", "15", "10", "20"};

    public static String MANGA_LIST_1 = HOST_URL_CHANGE_1 + "/tim-truyen?page=";

    public static String HOST_URL_CHANGE_2 = "https://nettruyenloli.com";
    /**
     * %d takes the page and %s a suffix from LIST_ORDER_VALUE_2, so page 2 sorted by views gives
     * HOST_URL_CHANGE_2 + "/all-manga/2/?sort=views".
     */
    public static String MANGA_HOST_2 = HOST_URL_CHANGE_2 + "/all-manga/%d/%s";
    public static String HOST_2 = HOST_URL_CHANGE_2;
    public static String HOST_TEMP_2 = "https://nettruyenx.com";
    /**
     * %d takes the page, and %s takes the keyword.
     */
    public static String MANGA_SEARCH_2 = HOST_URL_CHANGE_2 + "/tim-kiem/%d/?keyword=%s";
    /**
     * The first %s takes a LIST_TAG_VALUES_2 entry, %d takes the page, and the last %s takes an
     * order suffix.
     */
    public static String MANGA_GENRES_2 = HOST_URL_CHANGE_2 + "/the-loai/%s/%d/%s";
    /**
     * Index i pairs with LIST_TAG_VALUES_2[i].
     */
    public static String[] LIST_TAG_2 = new String[]{"Action", "Adult", "Adventure", "Anime", "Chuyển Sinh", "Cổ Đại", "Comedy", "Comic", "Demons", "Detective", "Doujinshi", "Drama", "Đam Mỹ", "Ecchi", "Fantasy", "Gender Bender", "Harem", "Historical", "Horror", "Huyền Huyễn", "Isekai", "Josei", "Magic", "Manhua", "Manhwa", "Martial Arts", "Mature", "Military", "Mystery", "Ngôn Tình", "One Shot", "Psychological", "Romance", "School Life", "Sci-Fi", "Seinen", "Shoujo", "Shoujo Ai", "Shounen", "Shounen Ai", "Slice Of Life", "Smut", "Sports", "Supernatural", "Tragedy", "Trọng Sinh", "Truyện Màu", "Webtoon", "Xuyên Không", "Yaoi", "Yuri"};
    public static String[] LIST_TAG_VALUES_2 = new String[]{"action", "adult", "adventure", "anime", "chuyen-sinh", "co-dai", "comedy", "comic", "demons", "detective", "doujinshi", "drama", "dam-my", "ecchi", "fantasy", "gender-bender", "harem", "historical", "horror", "huyen-huyen", "isekai", "josei", "magic", "manhua", "manhwa", "martial-arts", "mature", "military", "mystery", "ngon-tinh", "one-shot", "psychological", "romance", "school-life", "sci-fi", "seinen", "shoujo", "shoujo-ai", "shounen", "shounen-ai", "slice-of-life", "smut", "sports", "supernatural", "tragedy", "trong-sinh", "truyen-mau", "webtoon", "xuyen-khong", "yaoi", "yuri"};
    public static String[] LIST_ORDER_2 = new String[]{"Chapter mới", "Truyện mới", "Xem nhiều", "Theo dõi"};
    /**
     * Each suffix is a whole query string, so it must go at the end of the URL, and the empty
     * first value adds no sort parameter.
     */
    public static String[] LIST_ORDER_VALUE_2 = new String[]{"", "?sort=release-date", "?sort=views", "?sort=bookmarks"};
    public static String MANGA_LIST_2 = HOST_URL_CHANGE_2 + "/all-manga/%d/";

    private static PrivateCommon instance;
    /**
     * The object is created on the first call, and the same one is returned after that.
     */
    public static PrivateCommon getInstance() {
        if (instance == null) {
            instance = new PrivateCommon();
        }

        return instance;
    }

    public static int getTemplateHost(String link) {
        link = AppCommon.getHost(link, HOST).replace("https", "http").replace("//www.", "//");
        for (int i = 0; i < LIST_MANGA_HOST.length; i++) {
            if (link.contains(LIST_MANGA_HOST[i].replace("https", "http").replace("//www.", "//"))) {
                return LIST_MANGA_TEMPLATE[i];
            }
        }

        return TEMPLATE_DEFAULT;
    }

    /**
     * Fetches DATA_URL with a timeout argument of 5000 and reads each line as KEY:value. Each
     * substring offset equals the length of its key, so "USE_HOST:yes" yields "yes", and the
     * case-insensitive compare sets the flag to true. Every line is tested against every key,
     * unknown lines are ignored, and a later line with the same key overwrites an earlier one.
     */
    public void getServerData() {
        String result = AppCommon.getStringFromUrl(DATA_URL, 5000);
        String[] lines = result.split("\n");
        for (String line : lines) {
            if (line.startsWith("EXCEPT_LINK:")) {
                AppCommon.EXCEPT_LINK = line.substring(12);
            }
            if (line.startsWith("EXCEPT_TEXT:")) {
                AppCommon.EXCEPT_TEXT = line.substring(12);
            }

            // A USER_AGENT line sets the agent for HOST here, and also sets the global
            // AppCommon.USER_AGENT further down.
            if (line.startsWith("USER_AGENT:")) {
                AppCommon.setUserAgent(HOST, line.substring(11));
            }

            if (line.startsWith("HOST_X_REQUEST:")) {
                AppCommon.HOST_X_REQUEST = line.substring(15);
            }

            if (line.startsWith("STRING_CAPCHA:")) {
                AppCommon.STRING_CAPCHA = line.substring(14);
            }

            if (line.startsWith("STRING_5SECOND:")) {
                AppCommon.STRING_5SECOND = line.substring(15);
            }

            if (line.startsWith("USE_HOME_TEMPLATE:")) {
                USE_HOME_TEMPLATE = line.substring(18);
            }

            // For this flag and the other YES flags below, any value other than YES, in any case,
            // turns the flag off.
            if (line.startsWith("SHOW_SPLASH_ADS:")) {
                AppCommon.SHOW_SPLASH_ADS = line.substring(16).equalsIgnoreCase("YES");
            }

            if (line.startsWith("HTTP_ACCEPT:")) {
                AppCommon.HTTP_ACCEPT = line.substring(12);
            }

            if (line.startsWith("HTTP_ACCEPT_LANGUAGE:")) {
                AppCommon.HTTP_ACCEPT_LANGUAGE = line.substring(21);
            }

            if (line.startsWith("USER_AGENT:")) {
                AppCommon.USER_AGENT = line.substring(11);
            }

            if (line.startsWith("USE_HOST:")) {
                AppCommon.USE_HOST = line.substring(9).equalsIgnoreCase("YES");
            }

            if (line.startsWith("USE_INFO_HOST:")) {
                AppCommon.USE_INFO_HOST = line.substring(14).equalsIgnoreCase("YES");
            }

            if (line.startsWith("USE_HOST_UPDATED:")) {
                AppCommon.USE_HOST_UPDATED = line.substring(17).equalsIgnoreCase("YES");
            }

            if (line.startsWith("USE_HOST_REDIRECT:")) {
                AppCommon.USE_HOST_REDIRECT = line.substring(18).equalsIgnoreCase("YES");
            }

            if (line.startsWith("USE_HOST_WEB:")) {
                AppCommon.USE_HOST_WEB = line.substring(13).equalsIgnoreCase("YES");
            }

            if (line.startsWith("USE_SEARCH_HOST:")) {
                AppCommon.USE_SEARCH_HOST = line.substring(16).equalsIgnoreCase("YES");
            }

            if (line.startsWith("CHANGE_HOST:")) {
                AppCommon.CHANGE_HOST = line.substring(12).equalsIgnoreCase("YES");
            }

            if (line.startsWith("AUTO_SYNC:")) {
                AppCommon.AUTO_SYNC = line.substring(10).equalsIgnoreCase("YES");
            }

            // The key text includes the class name, so the settings line must start with that
            // exact string to change HOST_FORMAT_OLD.
            if (line.startsWith("AppCommon.HOST_FORMAT_OLD:")) {
                AppCommon.HOST_FORMAT_OLD = line.substring(26);
            }

            if (line.startsWith("HOST_IMG_FORMAT_OLD:")) {
                HOST_IMG_FORMAT_OLD = line.substring(20);
            }

            if (line.startsWith("HOST_IMG_CHANGE:")) {
                HOST_IMG_CHANGE = line.substring(16);
            }

            if (line.startsWith("HOST_LIST_CHANGE:")) {
                AppCommon.HOST_LIST_CHANGE = line.substring(17);
            }

            // Rewrites each template-0 URL from the current host to the new one. replaceFirst
            // treats HOST_FORMAT_OLD as a regex and the new host as a replacement string, so a $
            // or backslash in it has a special meaning. Only values set by earlier lines are used,
            // so HOST_FORMAT_OLD, HOST_IMG_FORMAT_OLD and HOST_IMG_CHANGE lines must come before
            // this one.
            if (line.startsWith("HOST_URL_CHANGE:")) {
                HOST_URL_CHANGE = line.substring(16);

                MANGA_HOST = MANGA_HOST.replaceFirst(AppCommon.HOST_FORMAT_OLD, HOST_URL_CHANGE);
                MANGA_HOST_GENRES = MANGA_HOST_GENRES.replaceFirst(AppCommon.HOST_FORMAT_OLD, HOST_URL_CHANGE);
                // IMG_HOST moves to HOST_IMG_CHANGE only here, so a HOST_IMG_CHANGE line reaches
                // IMG_HOST only when a HOST_URL_CHANGE line follows it.
                IMG_HOST = IMG_HOST.replaceFirst(HOST_IMG_FORMAT_OLD, HOST_IMG_CHANGE);
                HOST = HOST.replaceFirst(AppCommon.HOST_FORMAT_OLD, HOST_URL_CHANGE);
                HOST_MOBILE = HOST_MOBILE.replaceFirst(AppCommon.HOST_FORMAT_OLD, HOST_URL_CHANGE);
                MANGA_SEARCH = MANGA_SEARCH.replaceFirst(AppCommon.HOST_FORMAT_OLD, HOST_URL_CHANGE);
                MANGA_SEARCH_CONDITION = MANGA_SEARCH_CONDITION.replaceFirst(AppCommon.HOST_FORMAT_OLD, HOST_URL_CHANGE);
                MANGA_SEARCH_AUTHOR = MANGA_SEARCH_AUTHOR.replaceFirst(AppCommon.HOST_FORMAT_OLD, HOST_URL_CHANGE);
                MANGA_LIST_UPDATED = MANGA_LIST_UPDATED.replaceFirst(AppCommon.HOST_FORMAT_OLD, HOST_URL_CHANGE);
                CHAPTER_LIST_LINK = CHAPTER_LIST_LINK.replaceFirst(AppCommon.HOST_FORMAT_OLD, HOST_URL_CHANGE);
            }

            // Same rewrite for the template-1 site's URLs.
            if (line.startsWith("HOST_URL_CHANGE_1:")) {
                HOST_URL_CHANGE_1 = line.substring(18);

                MANGA_HOST_1 = MANGA_HOST_1.replaceFirst(AppCommon.HOST_FORMAT_OLD, HOST_URL_CHANGE_1);
                HOST_1 = HOST_1.replaceFirst(AppCommon.HOST_FORMAT_OLD, HOST_URL_CHANGE_1);
                MANGA_SEARCH_1 = MANGA_SEARCH_1.replaceFirst(AppCommon.HOST_FORMAT_OLD, HOST_URL_CHANGE_1);
                MANGA_LIST_1 = MANGA_LIST_1.replaceFirst(AppCommon.HOST_FORMAT_OLD, HOST_URL_CHANGE_1);
            }

            // Same rewrite for the template-2 site's URLs.
            if (line.startsWith("HOST_URL_CHANGE_2:")) {
                HOST_URL_CHANGE_2 = line.substring(18);

                MANGA_HOST_2 = MANGA_HOST_2.replaceFirst(AppCommon.HOST_FORMAT_OLD, HOST_URL_CHANGE_2);
                HOST_2 = HOST_2.replaceFirst(AppCommon.HOST_FORMAT_OLD, HOST_URL_CHANGE_2);
                MANGA_SEARCH_2 = MANGA_SEARCH_2.replaceFirst(AppCommon.HOST_FORMAT_OLD, HOST_URL_CHANGE_2);
                MANGA_GENRES_2 = MANGA_GENRES_2.replaceFirst(AppCommon.HOST_FORMAT_OLD, HOST_URL_CHANGE_2);
                MANGA_LIST_2 = MANGA_LIST_2.replaceFirst(AppCommon.HOST_FORMAT_OLD, HOST_URL_CHANGE_2);
            }

            // Replaces the whole host table, so LIST_MANGA_TEMPLATE must be sent with matching
            // positions, because getTemplateHost reads both arrays by the same index.
            if (line.startsWith("LIST_MANGA_HOST:")) {
                LIST_MANGA_HOST = line.substring(16).split(";");
            }

            if (line.startsWith("LIST_MANGA_LINK:")) {
                LIST_MANGA_LINK = line.substring(16).split(";");
            }

            // Adds each semicolon-separated entry to the current user's Block string, skipping
            // entries already present, then saves the user through DatabaseHelper.
            if (line.startsWith("LIST_MANGA_BLOCK:")) {
                List<String> listBlock = Arrays.asList(line.substring(17).split(";"));
                if (listBlock.size() > 0) {
                    ArrayList<String> listBlocked = AppCommon.getArrayList(AppCommon.getCurrentUser().Block);
                    for (String block : listBlock) {
                        if (!listBlocked.contains(block)) {
                            listBlocked.add(block);
                        }
                    }
                    AppCommon.getCurrentUser().Block = AppCommon.convertListToString(listBlocked);
                    DatabaseHelper.getInstance().updateUser(AppCommon.getCurrentUser());
                }
            }

            // All or nothing: if any entry is not an integer, as in "0;1;x", the exception is
            // caught and the old table stays.
            if (line.startsWith("LIST_MANGA_TEMPLATE:")) {
                String[] strings = line.substring(20).split(";");
                try {
                    int[] numbers = new int[strings.length];
                    for (int i = 0; i < strings.length; i++) {
                        numbers[i] = Integer.parseInt(strings[i]);
                    }
                    LIST_MANGA_TEMPLATE = numbers;
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }

            if (line.startsWith("CONTAINS_TEXT:")) {
                AppCommon.CONTAINS_TEXT = line.substring(14);
            }

            if (line.startsWith("UNCONTAINS_TEXT:")) {
                AppCommon.UNCONTAINS_TEXT = line.substring(16);
            }

            // The text after LINK: becomes LINK_LOAD_COOKIE.
            if (line.startsWith("LINK:")) {
                LINK_LOAD_COOKIE = line.substring(5);
            }
        }
    }

    /**
     * Refreshes one manga's details and chapter list and saves them. Each field starts from the
     * stored mangaData value, so any field a parser does not set, or does not reach before an
     * exception, keeps its old value and is written back unchanged. Chapter IDs come from
     * makeID(mangaID, chapterName), so a chapter keeps its ID and stored content across refreshes
     * as long as its name stays the same.
     */
    public void getManga(String name, MangaModel mangaData, String link) {
        // Load tối thiểu 1 giờ
        if ((System.currentTimeMillis() - mangaData.Timestamp) < DateUtils.HOUR_IN_MILLIS) {
            // Skips the refresh if the last successful load was under an hour ago. Timestamp is
            // set only when chapters were parsed, so a load that found none is retried on the
            // next call.
            return;
        }

        String mangaID = "";
        String mangaName = name.trim();
        String description = "";
        String rate = "";
        String views = "";
        String genres = "";
        String author = "";
        String category = "";
        String imgLink = "";
        String updateAt = "";
        String status = "";
        String firstName = "";
        String firstLink = "";
        String lastNote = "";
        List<ChapterModel> listChapter = new ArrayList<>();

        // A missing ID is derived from the manga code and the trimmed name, and stored on
        // mangaData before any fetch so that later saves and uploads use it.
        mangaID = mangaData.MangaID;
        if (AppCommon.isEmpty(mangaID)) {
            mangaID = AppCommon.makeID(AppCommon.getMangaCode(), mangaName);
            mangaData.MangaID = mangaID;
        }

        description = mangaData.Description;
        rate = mangaData.Rate;
        views = mangaData.Views;
        genres = mangaData.Genres;
        author = mangaData.Author;
        category = mangaData.Category;
        imgLink = mangaData.ImgLink;
        updateAt = mangaData.UpdateDate;
        status = mangaData.Status;
        firstName = mangaData.Chapter;
        firstLink = mangaData.ChapterLink;
        lastNote = mangaData.Note;

        // Chapters already stored, keyed by ChapterID, used to carry downloaded content over when
        // a list is replaced.
        Map<String, ChapterModel> mapChapter = DBChapterManager.getInstance().getMapChapter(mangaID);

        // Server copy first: its data is merged into mangaData, then saved as an insert when
        // updateManga reports that no row changed.
        if (AppCommon.USE_HOST) {
            MangaModel newMangaData = AppCommon.getMangaData(mangaID, AppCommon.getCurrentUser().Email, link);
            if (newMangaData != null && !AppCommon.isEmpty(newMangaData.MangaID)) {
                mangaData.updateData(newMangaData);

                if (DBMangaManager.getInstance().updateManga(mangaData) == 0) {
                    DBMangaManager.getInstance().addManga(mangaData);
                }

                List<ChapterModel> listChapterData = AppCommon.getAllChaptersData(mangaID, AppCommon.getCurrentUser().Email, link);
                // The server's chapter list replaces the stored one only when it is longer, for
                // example 40 server entries against 38 stored. Matching stored chapters first pass
                // their data in through updateData.
                if (listChapterData != null && listChapterData.size() > 0 && listChapterData.size() > mapChapter.size()) {
                    for (ChapterModel chapterData : listChapterData) {
                        if (mapChapter.containsKey(chapterData.ChapterID)) {
                            // Giữ lại data cũ (content của chapter nếu load xong)
                            chapterData.updateData(mapChapter.get(chapterData.ChapterID));
                        }
                    }

                    DBChapterManager.getInstance().updateAllChapter(listChapterData, mangaID);

                    // Load tối thiểu 1 giờ
                    if ((System.currentTimeMillis() - mangaData.Timestamp) < DateUtils.HOUR_IN_MILLIS) {
                        // Stops here when mangaData.Timestamp, after the merge, falls within the
                        // last hour, so the site is not scraped.
                        return;
                    }
                }
            }
        }

        // For template-0 links with CHANGE_HOST on, asks the app's lookup service for a link by
        // manga name, and a non-empty reply replaces the link.
        if (getTemplateHost(link) == 0 && AppCommon.CHANGE_HOST) {
            String data = AppCommon.getStringFromUrl(String.format(AppCommon.MANGA_FIND_MANGANAME, SERVER_FOLDER, AppCommon.encode(mangaName)));
            if (!AppCommon.isEmpty(data)) {
                link = data;
            }
        }

        // A MAP_CHAPTER entry overrides the link: its last element is the path and its length
        // picks the host. So a 3-element array joins LIST_MANGA_HOST[2] with element 2.
        if (!AppCommon.isEmpty(mangaName) && AppCommon.MAP_CHAPTER.containsKey(mangaName)) {
            String[] mapLinks = AppCommon.MAP_CHAPTER.get(mangaName);
            if (mapLinks != null && mapLinks.length > 0) {
                String mangaPath = mapLinks[mapLinks.length - 1];
                link = AppCommon.makeUrl(LIST_MANGA_HOST[mapLinks.length - 1], mangaPath);
            }
        }

        // With no link there is nothing to scrape, and this call saves nothing more.
        if (AppCommon.isEmpty(link)) {
            return;
        }

        try {
            link = AppCommon.getLinkChange(link);

            String currentHost = AppCommon.getHost(link, HOST);

            // The template is chosen from the link as it stands after getLinkChange, and recorded
            // on mangaData.
            int iTemplate = getTemplateHost(link);
            mangaData.iTemplate = iTemplate;
            switch (iTemplate) {
                case 0: {
                    // Moves the link onto the current template-0 host before fetching.
                    link = link.replaceFirst(AppCommon.HOST_FORMAT_OLD, HOST_URL_CHANGE);
                    currentHost = AppCommon.getHost(link, HOST);
                    HtmlSource source = new HtmlSource(link);
                    Document doc = source.getDocumentViaServer();
                    Element body = doc.body();
                    // A body with these classes is treated as a redirect page. Its first link is
                    // followed, with HOST prepended when the link is relative, and parsing
                    // continues on that page.
                    if (body.hasClass("bg-white al-c")) {
                        String redirectLink = body.getElementsByClass("bg-white al-c").first().getElementsByTag("a").first().attr("href");
                        if (!redirectLink.startsWith("http")) {
                            redirectLink = HOST + redirectLink;
                        }

                        source = new HtmlSource(redirectLink);
                        doc = source.getDocumentViaServer();
                    }

                    // A missing element throws here, and the catch below leaves every field not
                    // yet assigned at its earlier value. Genres are the category texts of the last
                    // description block joined with ", ", so two tags give "Action, Comedy".
                    Elements tagTag = doc.body().getElementsByClass("description").last().getElementsByClass("category");
                    Element tagDescription = doc.body().getElementsByClass("content").first();
                    Element tagStatus = doc.body().getElementsByClass("color-red").last();
                    Element tagImg = doc.body().getElementsByClass("thumbnail").first().getElementsByTag("img").first();

                    description = tagDescription.text().trim();

                    genres = "";
                    for (Element tag : tagTag) {
                        if (!genres.isEmpty()) {
                            genres += ", ";
                        }
                        genres += tag.text().trim();
                    }

                    author = doc.body().select(".description").last().getElementsByTag("a").first().text().trim();
                    status = tagStatus.text();
                    imgLink = tagImg.attr("src");
                    imgLink = AppCommon.makeUrl(currentHost, imgLink);
                    // The hidden MangaId value is kept in Note and appended to CHAPTER_LIST_LINK
                    // to fetch the chapter list.
                    lastNote = doc.body().getElementById("MangaId").attr("value");

                    HtmlSource ajaxSource = new HtmlSource(CHAPTER_LIST_LINK + lastNote, HOST);

                    Document ajaxDoc = ajaxSource.getDocumentViaServer();
                    updateAt = "";
                    // Each p inside list-chapters is one chapter, in page order. The first
                    // chapter's publishedDate becomes updateAt, and iNum counts from 1.
                    Elements listTag = ajaxDoc.body().getElementById("list-chapters").select("p");
                    int iChap = 0;
                    for (Element data : listTag) {
                        Element tagA = data.getElementsByTag("a").first();
                        String chapterName = tagA.text();
                        String chapterLink = tagA.attr("href");
                        chapterLink = AppCommon.makeUrl(currentHost, chapterLink);

                        final String itemDate = data.getElementsByClass("publishedDate").text();
                        if (updateAt.isEmpty()) {
                            updateAt = itemDate;
                        }

                        iChap++;

                        ChapterModel chapterData = new ChapterModel();
                        chapterData.ChapterID = AppCommon.makeID(mangaID, chapterName);
                        chapterData.MangaID = mangaID;
                        chapterData.iNum = iChap;
                        chapterData.Name = chapterName;
                        chapterData.Link = chapterLink;
                        chapterData.UpdateDate = itemDate;
                        listChapter.add(chapterData);
                    }
                }
                break;

                // Handles every template other than 0 and 8. Nodes are read through getNodeValue
                // and getNodeAttr with "" as the default, and the link is first moved to
                // HOST_URL_CHANGE_1 for template 1 and to HOST_URL_CHANGE_2 otherwise.
                default: {
                    if (iTemplate == 1) {
                        link = link.replaceFirst(AppCommon.HOST_FORMAT_OLD, HOST_URL_CHANGE_1);
                    } else {
                        link = link.replaceFirst(AppCommon.HOST_FORMAT_OLD, HOST_URL_CHANGE_2);
                    }
                    currentHost = AppCommon.getHost(link, HOST);
                    HtmlSource source = new HtmlSource(link);
                    Document doc = source.getDocumentViaServer();
                    Element body = doc.body();
                    Element eTag = body.getElementsByClass("kind row").first().select(".col-xs-8").first();
                    Elements eTagBottom = body.getElementsByClass("list-info").first().select(".col-xs-8");
                    Element eTagLast = eTagBottom.last();
                    Element eTagAuthor = body.getElementsByClass("author row").first().select(".col-xs-8").first();

                    Element eTagImg = body.getElementsByClass("col-xs-4 col-image").first().getElementsByTag("img").first();
                    Element eTagDescription = body.getElementsByClass("detail-content").first().getElementsByTag("p").first();
                    Element eTagStatus = body.getElementsByClass("status row").first().select(".col-xs-8").first();

                    genres = AppCommon.getNodeValue(eTag, "");
                    imgLink = AppCommon.getNodeAttr(eTagImg, "src");
                    imgLink = AppCommon.makeUrl(currentHost, imgLink);
                    author = AppCommon.getNodeValue(eTagAuthor, "");
                    // The site's placeholder text for an unknown author is cleared so that it is
                    // not saved as a name.
                    if (AppCommon.containsIgnoreCase(author, "Đang cập nhật")) {
                        author = "";
                    }
                    description = AppCommon.getNodeValue(eTagDescription, "");
                    // Views come from the last col-xs-8 cell of the list-info block.
                    views = AppCommon.getNodeValue(eTagLast, "");
                    status = AppCommon.getNodeValue(eTagStatus, "");
                    updateAt = "";

                    Element listTag = body.getElementsByClass("list-chapter").first();
                    Elements listA = listTag.getElementsByTag("li");
                    int iChap = 0;
                    for (Element data : listA) {
                        Element tagA = data.getElementsByTag("a").first();
                        Element tagUpdate = data.getElementsByClass("col-xs-4").first();

                        String chapterName = AppCommon.getNodeValue(tagA, "");
                        String chapterLink = AppCommon.getNodeAttr(tagA, "href");
                        chapterLink = AppCommon.makeUrl(currentHost, chapterLink);
                        // Each chapter's date cell is passed to convertDateString with the pattern
                        // dd/MM/yy, and the first converted date becomes updateAt.
                        final String itemDate = AppCommon.convertDateString(AppCommon.getNodeValue(tagUpdate, ""), "dd/MM/yy");
                        if (updateAt.isEmpty()) {
                            updateAt = itemDate;
                        }

                        iChap++;

                        ChapterModel chapterData = new ChapterModel();
                        chapterData.ChapterID = AppCommon.makeID(mangaID, chapterName);
                        chapterData.MangaID = mangaID;
                        chapterData.iNum = iChap;
                        chapterData.Name = chapterName;
                        chapterData.Link = chapterLink;
                        chapterData.UpdateDate = itemDate;
                        listChapter.add(chapterData);
                    }
                }
                break;

                // TemplateCommon fills mangaData itself, so the locals are reloaded from it to
                // keep the write-back below from undoing its values. Category and Note keep the
                // values read at the start.
                case 8: {
                    listChapter = TemplateCommon.loadMangaTemplate8(mangaData, link);
                    description = mangaData.Description;
                    rate = mangaData.Rate;
                    views = mangaData.Views;
                    genres = mangaData.Genres;
                    author = mangaData.Author;
                    imgLink = mangaData.ImgLink;
                    link = mangaData.Link;
                    updateAt = mangaData.UpdateDate;
                    status = mangaData.Status;
                    firstName = mangaData.Chapter;
                    firstLink = mangaData.ChapterLink;
                }
                break;
            }
        } catch (Throwable e) {
            // Any parse error is logged, and the partial results still go through the write-back.
            e.printStackTrace();
        }

        // Writes the locals back, and isCompleted is derived from the new status text.
        mangaData.MangaID = mangaID;
        mangaData.Description = description;
        mangaData.Rate = rate;
        mangaData.Views = views;
        mangaData.Genres = genres;
        mangaData.Author = author;
        mangaData.Category = category;
        mangaData.ImgLink = imgLink;
        mangaData.Link = link;
        mangaData.UpdateDate = updateAt;
        mangaData.Status = status;
        mangaData.Note = lastNote;
        mangaData.isCompleted = AppCommon.isStatusCompleted(mangaData.Status);
        // Only a non-empty chapter list counts as a successful load. It sets Timestamp, which arms
        // the one-hour skip, and chapter 0 becomes the first chapter. Chapter 0's date also
        // becomes the manga's update date when that date is not empty.
        if (listChapter.size() > 0) {
            mangaData.Timestamp = System.currentTimeMillis();
            firstName = listChapter.get(0).Name;
            firstLink = listChapter.get(0).Link;
            String latestDate = listChapter.get(0).UpdateDate;
            if (!AppCommon.isEmpty(latestDate)) {
                mangaData.UpdateDate = latestDate;
            }

            // Renumbers from 1 in list order. Stored chapters bring back their data through
            // updateData, and new chapters get the current time.
            int iChap = 0;
            for (ChapterModel data : listChapter) {
                iChap++;
                data.iNum = iChap;

                if (mapChapter.containsKey(data.ChapterID)) {
                    // Giữ lại data cũ (content của chapter nếu load xong)
                    data.updateData(mapChapter.get(data.ChapterID));
                } else {
                    data.Timestamp = System.currentTimeMillis();
                }
            }
        }

        mangaData.Chapter = firstName;
        mangaData.ChapterLink = firstLink;

        // Manga data is uploaded once, guarded by isSynced. Chapters are uploaded on every load
        // that found any, and are flagged as synced before they are saved.
        if (AppCommon.USE_HOST) {
            if (!mangaData.isSynced) {
                AppCommon.uploadMangaData(mangaID, JSONData.toJSONString(mangaData));
                mangaData.isSynced = true;
            }

            if (listChapter.size() > 0) {
                AppCommon.uploadAllChapterData(mangaID, JSONData.toJSONString(listChapter));
                for (ChapterModel data : listChapter) {
                    data.isSynced = true;
                }
            }
        }

        // Upsert: a zero row count from updateManga means the manga is not stored yet, so it is
        // added.
        if (DBMangaManager.getInstance().updateManga(mangaData) == 0) {
            DBMangaManager.getInstance().addManga(mangaData);
        }

        // An empty list never replaces the stored chapters.
        if (listChapter.size() > 0) {
            DBChapterManager.getInstance().updateAllChapter(listChapter, mangaID);
        }
    }

    /**
     * Returns the image links of one chapter. The chapter link is passed to getLinkChange, getHost
     * and the fetch. The server copy is used first when
     * USE_HOST is set. An empty result means nothing is stored or uploaded.
     */
    public ArrayList<String> getMangaChapter(String mangaID, String chapID, String link) {
        // Uses the server's image list when it has at least one entry, caching it on the chapter
        // row, and otherwise scrapes the site.
        if (AppCommon.USE_HOST) {
            ArrayList<String> listImage = AppCommon.getImageContent(chapID, AppCommon.encode(link));
            if (listImage != null && listImage.size() > 0) {
                DBChapterManager.getInstance().updateChapImageContent(AppCommon.convertListToString(listImage), chapID);
                return listImage;
            }
        }

        ArrayList<String> listContent = new ArrayList<>();

        try {
            link = AppCommon.getLinkChange(link);

            // Relative image paths in the last branch are resolved against this host.
            String currentHost = AppCommon.getHost(link, HOST);

            int iTemplate = getTemplateHost(link);

            // Template 0: each img under #content gives one link, cleaned up by the steps below.
            if (iTemplate == 0) {
                // The link is URL-decoded as UTF-8 before the fetch, so %2F becomes /.
                link = URLDecoder.decode(link, "UTF-8");

                HtmlSource source = new HtmlSource(link);
                Document doc = source.getDocumentViaServer();

                Elements imageTags = doc.body().getElementById("content").getElementsByTag("img");
                for (Element imageTag : imageTags) {
                    String imageLink = imageTag.attr("src");

                    if (imageLink.lastIndexOf("http") > 0) {
                        imageLink = imageLink.substring(imageLink.lastIndexOf("http"));
                        if (imageLink.contains("blogspot.com")) {
                            imageLink = "http://1.bp.blogspot.com" + imageLink.substring(imageLink.indexOf("/", 8));
                        }
                    }

                    // gif images are dropped.
                    if (imageLink.endsWith(".gif")) {
                        continue;
                    }

                    // Removes size segments of the form /h plus three digits and /s plus two
                    // digits, so ".../h800/p.jpg" becomes ".../p.jpg". For the listed image hosts
                    // the query string is then replaced with imgmax=0, and every link ends up as
                    // http.
                    imageLink = imageLink.replaceAll("/h\\d{3}/", "/").replaceAll("/s\\d{2}/", "/").trim();
                    if (!imageLink.contains("imgur.com")) {
                        if (imageLink.contains("blogspot.com")
                                || imageLink.contains("googleusercontent.com")
                                || imageLink.contains("ggpht.com")) {
                            if (imageLink.indexOf("?") > 0) {
                                imageLink = imageLink.substring(0, imageLink.indexOf("?"));
                            }
                            imageLink = imageLink + "?imgmax=0";
                        }
                    }

                    imageLink = imageLink.replaceAll("https://", "http://");
                    listContent.add(imageLink);
                }
            } else if (iTemplate == 8) {
                // Template 8 parsing lives in TemplateCommon, and its list is still cached and
                // uploaded below.
                listContent.addAll(TemplateCommon.getChapterTemplate_8(mangaID, chapID, link));
            } else {
                link = URLDecoder.decode(link, "UTF-8");

                HtmlSource source = new HtmlSource(link);
                Document doc;
                // Template 1 is fetched as plain HTML. Other templates go through getWebDocument
                // with the same three attribute names the loop below reads.
                if (iTemplate == 1) {
                    doc = source.getDocumentViaServer();
                } else {
                    doc = source.getWebDocument("data-cdn=;data-original=;data-src=");
                }

                Element bodyTag = doc.body();
                Element tag = bodyTag.getElementsByClass("reading-detail").first();
                String imageLink;
                Elements imageTags = tag.getElementsByTag("img");
                for (Element imageTag : imageTags) {
                    // Attribute priority is data-cdn, then data-original, then data-src, then src,
                    // and the first non-empty one wins.
                    imageLink = AppCommon.getNodeAttr(imageTag, "data-cdn");
                    if (AppCommon.isEmpty(imageLink)) {
                        imageLink = AppCommon.getNodeAttr(imageTag, "data-original");
                    }
                    if (AppCommon.isEmpty(imageLink)) {
                        imageLink = AppCommon.getNodeAttr(imageTag, "data-src");
                    }
                    if (AppCommon.isEmpty(imageLink)) {
                        imageLink = AppCommon.getNodeAttr(imageTag, "src");
                    }

                    imageLink = AppCommon.makeUrl(currentHost, imageLink).trim();
                    // Only absolute links are kept, and gif images and the donate.png image are
                    // skipped.
                    if (imageLink.startsWith("http") && !imageLink.endsWith(".gif") && !imageLink.endsWith("/donate.png")) {
                        listContent.add(imageLink);
                    }
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }

        // Found images are cached on the chapter row and, with USE_HOST set, uploaded. An empty
        // list is returned without touching storage.
        if (listContent.size() > 0) {
            DBChapterManager.getInstance().updateChapImageContent(AppCommon.convertListToString(listContent), chapID);

            if (AppCommon.USE_HOST) {
                AppCommon.uploadImageContent(chapID, AppCommon.convertListToString(listContent));
            }
        }

        return listContent;
    }

    /**
     * Collects the IDs of recently updated manga: the server's list when USE_HOST_UPDATED is set,
     * plus IDs built from the titles on listing pages 1 and 2. IDs use makeID with the manga code
     * and title, the same rule getManga applies to a manga without an ID. Duplicates are skipped,
     * a page without list-mainpage stops the loop, and an error keeps what was collected so far.
     */
    @Override
    public ArrayList<String> getListUpdate() {
        ArrayList<String> listUpdated = new ArrayList<>();

        if (AppCommon.USE_HOST_UPDATED) {
            listUpdated = AppCommon.getAllMangasUpdated();
        }

        try {
            for (int iPage = 1; iPage < 3; iPage++) {
                final String link = String.format(Locale.getDefault(), MANGA_LIST_UPDATED, iPage);
                HtmlSource source = new HtmlSource(link);
                Document doc = source.getDocumentViaServer();

                Element listMangaTag = doc.getElementsByClass("list-mainpage").first();
                if (listMangaTag != null) {
                    Elements eMangaTags = listMangaTag.getElementsByClass("storyitem");
                    for (Element eManga : eMangaTags) {
                        String mangaName = eManga.getElementsByClass("title").first().getElementsByTag("a").first().attr("title").trim();
                        String mangaID = AppCommon.makeID(AppCommon.getMangaCode(), mangaName);

                        if (!listUpdated.contains(mangaID)) {
                            listUpdated.add(mangaID);
                        }
                    }
                } else {
                    break;
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }

        return listUpdated;
    }

    /**
     * Refreshes one stored manga through getManga and reports whether its first chapter changed.
     * Manga already flagged new or completed, or with no link, are skipped and return false. If
     * there was no first chapter before and there is one after, or the first chapter's ID differs,
     * isNew is set and saved through updateMangaNew. So the result is true only when this call set
     * isNew, and errors are logged and return false.
     */
    @Override
    public boolean mangaUpdate(String mangaID) {
        try {
            MangaModel mangaInfo = DBMangaManager.getInstance().getManga(mangaID);
            if (mangaInfo.isNew || mangaInfo.isCompleted) {
                return false;
            }

            if (AppCommon.isEmpty(mangaInfo.Link)) {
                return false;
            }

            ChapterModel firstChapter = DBChapterManager.getInstance().getFirstChapter(mangaID);

            getManga(mangaInfo.Name, mangaInfo, mangaInfo.Link);

            ChapterModel newFirstChapter = DBChapterManager.getInstance().getFirstChapter(mangaID);
            if (firstChapter != null) {
                if (!firstChapter.ChapterID.equalsIgnoreCase(newFirstChapter.ChapterID)) {
                    mangaInfo.isNew = true;
                    DBMangaManager.getInstance().updateMangaNew(mangaInfo);
                }
            } else if (newFirstChapter != null) {
                mangaInfo.isNew = true;
                DBMangaManager.getInstance().updateMangaNew(mangaInfo);
            }

            return mangaInfo.isNew;
        } catch (Throwable e) {
            e.printStackTrace();
        }

        return false;
    }
}
