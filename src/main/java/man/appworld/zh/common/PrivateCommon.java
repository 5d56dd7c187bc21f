/*
 * Scrapes manga details, chapter lists and page image links from several hosts, and can first ask
 * the app's sync server for the same data and upload what it scrapes. Each host maps to a template
 * number, and that number picks the parsing branch in both getManga and getMangaChapter.
 * getServerData reads a remote KEY:value config into shared AppCommon settings and into this
 * class's static host, link and template arrays, which getTemplateHost reads later. So the server
 * config has to load before lookups for it to change which template a link gets; until then the
 * built-in arrays apply. Scraped results are saved through DBMangaManager and DBChapterManager.
 * getListUpdate and mangaUpdate use getManga to find mangas whose newest chapter changed.
 */
package man.appworld.zh.common;

import android.text.format.DateUtils;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import man.appworld.AppCommon;
import man.appworld.EvaluateEngine;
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
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * Lazily created singleton that implements AppCommon.IMangaCommon; nearly all of its configuration
 * is static and changes when getServerData runs.
 */
public class PrivateCommon implements AppCommon.IMangaCommon {

    /**
     * Created on the first getInstance call and reused for every later call.
     */
    private static PrivateCommon instance;

    public static PrivateCommon getInstance() {
        if (instance == null) {
            instance = new PrivateCommon();
        }

        return instance;
    }

    public static final String PREFS_MANGADB = "MangaChinese_preferences";
    public static final String PREFS_MANGA = "MangaChineseInfo";
    public static final String FOLDER_MANGA_DOWNLOAD = "MangaChinese_DL";
    public static final String FOLDER_MANGA_COVER = "MangaChinese_CV";

    /**
     * Static and public, so any code in the app can assign it; nothing in this class reads or
     * writes it.
     */
    public static List<StorageUtils.StorageInfo> listStorage;

    public static final String SERVER_FOLDER = "MangaChinese";
    /**
     * Remote KEY:value config that getServerData downloads.
     */
    public static final String DATA_URL = AppCommon.APP_SETTING_CONFIG + "chinese.tvt";
    public static final String MAP_URL = AppCommon.APP_SETTING_DATA + "map_chinese.tvt";

    public static final String[] STATUS_LINK = {"", ""};
    public static final List<String> ADULT_GENRES = Arrays.asList("18+", "Josei", "Adult", "Seinen", "Hentai", "Mature", "Smut");

    public static String PROXY_SETTING = "";
    public static String EXCEPT_LINK = "";

    public static boolean USE_INTERCEPT = false;

    public static String LINK_LOAD_COOKIE = "";

    /**
     * Parallel to LIST_MANGA_TEMPLATE: getTemplateHost returns the template at the same index as
     * the first host that matches, so the two arrays must stay in step. getManga also uses this
     * array for mapped names. getServerData can replace it from a semicolon-separated config line.
     */
    public static String[] LIST_MANGA_HOST = { "http://en.dm5.com", "https://www.manhuagui.com", "https://www.dmzj.com", "https://manhua.dmzj.com" };
    /**
     * Search URL patterns, one per host. getServerData can replace them, but nothing in this class
     * reads them.
     */
    public static String[] LIST_MANGA_LINK = { "http://en.dm5.com/search?title=%s&language=1&t=0&ft=0&time=0&by=0&page=",
                                               "https://www.manhuagui.com/s/%s.html",
                                               "https://www.dmzj.com/dynamic/o_search/index",
                                                "https://manhua.dmzj.com" };
    /**
     * Template numbers read by index alongside LIST_MANGA_HOST. Template 2 is not in this default
     * list, so only a template list supplied by the server config can select it.
     */
    public static int[] LIST_MANGA_TEMPLATE = { 0, 1, 3, 4 };

    public static final String HOST = "http://en.dm5.com";
    public static final String IMG_HOST = "http://en.dm5.com";

    /**
     * String.format fills tagid first and then sort; the page index is appended to the trailing
     * pageindex=. LIST_GENRES_VALUE and SORT_ORDER hold the values these slots take.
     */
    public static final String MANGA_HOST = HOST + "/dm5.ashx?tagid=%s&areaid=0&sort=%s&status=0&usergroup=0&pay=-1&char=&action=getclasscomics&pagesize=100&pageindex=";
    /**
     * The title goes into %s and the page number is appended at the end; the author search below
     * works the same way.
     */
    public static final String MANGA_SEARCH = HOST + "/search?title=%s&language=1&t=0&ft=0&time=0&by=0&page=";
    public static final String MANGA_SEARCH_AUTHOR = HOST + "/search?title=%s&language=1&f=2&page=";
    /**
     * getListUpdate fetches this URL and reads the UpdateComicItems array from its JSON reply.
     */
    public static final String MANGA_LIST_UPDATED = HOST + "/dm5.ashx?tagid=&areaid=0&sort=2&status=0&usergroup=0&pay=-1&char=&action=getclasscomics&pagesize=100";

    /**
     * A format with three slots, two strings and then an integer page; this class never fills it.
     */
    public static final String CHAPTER_LOAD = HOST + "/m%s/chapterfun.ashx?cid=%s&page=%d&key=&language=1&gtk=6";

    public static int TEMPLATE_DEFAULT = 0;

    public static int getTemplateHost(String link) {
        String baseHost = AppCommon.getHost(link, HOST).replace("https", "http").replace("//www.", "//");
        for (int i = 0; i < LIST_MANGA_HOST.length; i++) {
            String host = LIST_MANGA_HOST[i].replace("https", "http").replace("//www.", "//");
            // Because this test uses contains and not equality, the order of LIST_MANGA_HOST
            // matters when one host's normalised form appears inside another's.
            if (host.contains(baseHost)) {
                return LIST_MANGA_TEMPLATE[i];
            }
        }

        return TEMPLATE_DEFAULT;
    }

    /**
     * Downloads the config with a 5000 ms timeout and applies it line by line. Every line is
     * checked against every key with separate ifs, so a later line with the same key overwrites an
     * earlier value. Lines with no known key are ignored.
     */
    public void getServerData() {
        String listString = AppCommon.getStringFromUrl(DATA_URL, 5000);
        // Lines are split on "\n" only, and each value is everything after the key prefix,
        // untrimmed.
        String[] lines = listString.split("\n");

        for (String line : lines) {
            if (line.startsWith("EXCEPT_LINK:")) {
                AppCommon.EXCEPT_LINK = line.substring("EXCEPT_LINK:".length());
            }
            if (line.startsWith("EXCEPT_TEXT:")) {
                AppCommon.EXCEPT_TEXT = line.substring("EXCEPT_TEXT:".length());
            }
            // A USER_AGENT line matches twice: here it becomes the user agent for HOST, and
            // further down it also becomes the global AppCommon.USER_AGENT.
            if (line.startsWith("USER_AGENT:")) {
                AppCommon.setUserAgent(HOST, line.substring("USER_AGENT:".length()));
            }
            if (line.startsWith("HOST_X_REQUEST:")) {
                AppCommon.HOST_X_REQUEST = line.substring("HOST_X_REQUEST:".length());
            }
            if (line.startsWith("STRING_CAPCHA:")) {
                AppCommon.STRING_CAPCHA = line.substring("STRING_CAPCHA:".length());
            }
            if (line.startsWith("STRING_5SECOND:")) {
                AppCommon.STRING_5SECOND = line.substring("STRING_5SECOND:".length());
            }
            if (line.startsWith("SHOW_SPLASH_ADS:")) {
                // Every boolean flag in this loop is true only when its value is YES in any letter
                // case; any other value, including an empty one, sets the flag to false.
                AppCommon.SHOW_SPLASH_ADS = line.substring("SHOW_SPLASH_ADS:".length()).equalsIgnoreCase("YES");
            }
            if (line.startsWith("HTTP_ACCEPT:")) {
                AppCommon.HTTP_ACCEPT = line.substring("HTTP_ACCEPT:".length());
            }
            if (line.startsWith("HTTP_ACCEPT_LANGUAGE:")) {
                AppCommon.HTTP_ACCEPT_LANGUAGE = line.substring("HTTP_ACCEPT_LANGUAGE:".length());
            }
            if (line.startsWith("USER_AGENT:")) {
                AppCommon.USER_AGENT = line.substring("USER_AGENT:".length());
            }
            if (line.startsWith("USE_HOST:")) {
                AppCommon.USE_HOST = line.substring("USE_HOST:".length()).equalsIgnoreCase("YES");
            }

            if (line.startsWith("USE_INFO_HOST:")) {
                AppCommon.USE_INFO_HOST = line.substring("USE_INFO_HOST:".length()).equalsIgnoreCase("YES");
            }

            if (line.startsWith("USE_HOST_UPDATED:")) {
                AppCommon.USE_HOST_UPDATED = line.substring("USE_HOST_UPDATED:".length()).equalsIgnoreCase("YES");
            }
            if (line.startsWith("USE_HOST_REDIRECT:")) {
                AppCommon.USE_HOST_REDIRECT = line.substring("USE_HOST_REDIRECT:".length()).equalsIgnoreCase("YES");
            }
            if (line.startsWith("USE_HOST_WEB:")) {
                AppCommon.USE_HOST_WEB = line.substring("USE_HOST_WEB:".length()).equalsIgnoreCase("YES");
            }
            if (line.startsWith("USE_SEARCH_HOST:")) {
                AppCommon.USE_SEARCH_HOST = line.substring("USE_SEARCH_HOST:".length()).equalsIgnoreCase("YES");
            }
            if (line.startsWith("USE_HOME_HOST:")) {
                AppCommon.USE_HOME_HOST = line.substring("USE_HOME_HOST:".length()).equalsIgnoreCase("YES");
            }
            if (line.startsWith("AUTO_SYNC:")) {
                AppCommon.AUTO_SYNC = line.substring("AUTO_SYNC:".length()).equalsIgnoreCase("YES");
            }
            if (line.startsWith("USE_INTERCEPT:")) {
                AppCommon.USE_INTERCEPT = line.substring("USE_INTERCEPT:".length()).equalsIgnoreCase("YES");
            }
            if (line.startsWith("LIST_MANGA_HOST:")) {
                // Replacing the whole array changes which indices getTemplateHost and the
                // mapped-name lookup in getManga line up with LIST_MANGA_TEMPLATE.
                LIST_MANGA_HOST = line.substring("LIST_MANGA_HOST:".length()).split(";");
            }
            if (line.startsWith("LIST_MANGA_LINK:")) {
                LIST_MANGA_LINK = line.substring("LIST_MANGA_LINK:".length()).split(";");
            }
            if (line.startsWith("LIST_MANGA_BLOCK:")) {
                // Each semicolon-separated link is merged into the current user's Block list, and
                // links already listed are skipped. The user record is then saved, so the blocked
                // links outlast this run.
                List<String> lst = Arrays.asList(line.substring("LIST_MANGA_BLOCK:".length()).split(";"));
                if (lst.size() > 0) {
                    List<String> listBlocked = AppCommon.getArrayList(AppCommon.getCurrentUser().Block);
                    for (String link : lst) {
                        if (! listBlocked.contains(link)) {
                            listBlocked.add(link);
                        }
                    }

                    AppCommon.getCurrentUser().Block = AppCommon.convertListToString(listBlocked);
                    DatabaseHelper.getInstance().updateUser(AppCommon.getCurrentUser());
                }
            }
            // The template array is replaced only when every entry parses as an integer. A single
            // bad entry throws inside the try, and LIST_MANGA_TEMPLATE keeps its old value.
            if (line.startsWith("LIST_MANGA_TEMPLATE:")) {
                String[] arr = line.substring("LIST_MANGA_TEMPLATE:".length()).split(";");
                try {
                    int[] list = new int[arr.length];
                    for (int i = 0; i < arr.length; i++) {
                        list[i] = Integer.parseInt(arr[i]);
                    }

                    LIST_MANGA_TEMPLATE = list;
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
            if (line.startsWith("CONTAINS_TEXT:")) {
                AppCommon.CONTAINS_TEXT = line.substring("CONTAINS_TEXT:".length());
            }
            if (line.startsWith("UNCONTAINS_TEXT:")) {
                AppCommon.UNCONTAINS_TEXT = line.substring("UNCONTAINS_TEXT:".length());
            }

            // Stored in LINK_LOAD_COOKIE; nothing in this class reads that field.
            if (line.startsWith("LINK:")) {
                LINK_LOAD_COOKIE = line.substring("LINK:".length());
            }
        }
    }

    /**
     * Refreshes one manga and its chapters. It tries the sync server first when USE_HOST is set,
     * then resolves the link, scrapes with the branch matching the link's template, merges the
     * result into manga and the stored chapters, uploads if enabled, and saves. The scraped fields
     * live in locals copied from manga, so a branch that throws partway still writes back every
     * value set before the failure, and the rest keep their old values. name must be non-null
     * because it is trimmed straight away.
     */
    public void getManga(String name, MangaModel manga, String link) {
        // Skips a refresh if this manga was refreshed less than an hour ago. A Timestamp of 0
        // always passes this check.
        if ((System.currentTimeMillis() - manga.Timestamp) < DateUtils.HOUR_IN_MILLIS) {
            return;
        }

        String mangaName = name.trim();

        // With no stored ID, one is built from the source code and the trimmed name. getListUpdate
        // builds IDs the same way, so both produce the same ID for the same title.
        String MangaID = manga.MangaID;
        if (AppCommon.isEmpty(MangaID)) {
            MangaID = AppCommon.makeID(AppCommon.getMangaCode(), mangaName);
            manga.MangaID = MangaID;
        }

        String Category = manga.Category;
        String Description = manga.Description;
        String Rate = manga.Rate;
        String Views = manga.Views;
        String Genres = manga.Genres;
        String Author = manga.Author;
        String ChapterLink = manga.ChapterLink;
        String Status = manga.Status;
        String UpdateDate = manga.UpdateDate;
        String Chapter = manga.Chapter;
        String ImageLink = manga.ImgLink;
        String Note = manga.Note;

        List<ChapterModel> listModel = new ArrayList<>();

        // Chapters already stored for this manga, keyed by ChapterID. Both the server path and the
        // scraped path use them to carry local per-chapter data into the fresh lists.
        Map<String, ChapterModel> mapChapter = DBChapterManager.getInstance().getMapChapter(MangaID);

        // The server copy is used only when it carries a MangaID. It is merged into manga and
        // saved straight away, with an update first and an insert when no row changed.
        if (AppCommon.USE_HOST) {
            MangaModel serverManga = AppCommon.getMangaData(MangaID, AppCommon.getCurrentUser().Email, link);
            if (serverManga != null && !AppCommon.isEmpty(serverManga.MangaID)) {
                manga.updateData(serverManga);
                if (DBMangaManager.getInstance().updateManga(manga) == 0) {
                    DBMangaManager.getInstance().addManga(manga);
                }

                // get chapter
                List<ChapterModel> lst = AppCommon.getAllChaptersData(MangaID, AppCommon.getCurrentUser().Email, link);
                // Server chapters replace the stored ones only when the server has strictly more.
                // For example, 10 stored and 12 on the server are saved; 10 on the server are not.
                // Each server chapter first takes the stored chapter's data when the IDs match.
                if (lst != null && lst.size() > 0 && lst.size() > mapChapter.size()) {
                    for (ChapterModel cm : lst) {
                        if (mapChapter.containsKey(cm.ChapterID)) {
                            cm.updateData(mapChapter.get(cm.ChapterID));
                        }
                    }
                    DBChapterManager.getInstance().updateAllChapter(lst, MangaID);

                    // Checks manga.Timestamp again after the server data was merged. If it now
                    // falls inside the last hour, the scrape below is skipped.
                    if ((System.currentTimeMillis() - manga.Timestamp) < DateUtils.HOUR_IN_MILLIS) {
                        return;
                    }
                }
            }
        }

        // a mapped name points to a page on one of the listed hosts
        if (! AppCommon.isEmpty(mangaName) && AppCommon.MAP_CHAPTER.containsKey(mangaName)) {
            // The last entry of the mapped array is used as the path, and the host is taken from
            // LIST_MANGA_HOST at that same last index. For example, a two-entry mapping joins
            // entry 1 to the second listed host. A mapped name overrides the link passed in.
            String[] map = AppCommon.MAP_CHAPTER.get(mangaName);
            if (map != null && map.length > 0) {
                String mapStr = map[map.length - 1];
                link = AppCommon.makeUrl(LIST_MANGA_HOST[map.length - 1], mapStr);
            }
        }

        // With no link from the caller and no mapping, nothing is scraped or saved, and manga
        // keeps only what the server step gave it.
        if (AppCommon.isEmpty(link)) {
            return;
        }

        // Content
        int iTemplate = getTemplateHost(link);
        // The chosen template is stored on the model too, as well as deciding the branch below.
        manga.iTemplate = iTemplate;

        String host = AppCommon.getHost(link, HOST);

        if (iTemplate == 0) { // dm5
            try {
                // Makes sure the shared cookie for this host carries ";isAdult=1" once, without
                // adding it twice, and stores the cookies for the link before the page is fetched.
                String cookieUrl = AppCommon.cookieShare.get(host);
                if (cookieUrl == null) {
                    cookieUrl = "";
                }
                if (! cookieUrl.contains(";isAdult=1")) {
                    cookieUrl += ";isAdult=1";
                }
                AppCommon.cookieShare.put(host, cookieUrl);
                AppCommon.storeCookie(link);


                Document document = (new HtmlSource(link)).getDocumentViaServer();
                Element element = document.body();

                // Any of these lookups can return null when the page layout differs. The resulting
                // exception ends this branch through the catch below, and whatever was parsed up
                // to that point is kept.
                Element cover = element.getElementsByClass("cover").first();
                Element info = element.getElementsByClass("info").first();
                Element Synopsis = info.getElementsByClass("content").first();
                Element Genre = info.getElementsByClass("title").first().getElementsByTag("span").first();
                Element score = info.getElementsByClass("title").first().getElementsByClass("score").first();

                if (Synopsis != null) {
                    Description = Synopsis.text().trim();
                }
                Elements blocks = element.getElementsByClass("block");

                // The rating counts the star elements found inside the title span and is stored
                // over 10.
                Rate = Genre.getElementsByClass("star active").size() + "/10";
                ImageLink = cover.getElementsByTag("img").first().attr("src").trim();

                Views = score.text().trim();
                for (Element el : blocks) {
                    String s = el.text().trim();
                    if (s.startsWith("题材：")) {
                        Genres = s.replace("题材：", "").trim();
                    }
                    if (s.startsWith("状态：")) {
                        Status = s.replace("状态：", "").trim();
                    }
                }

                try {
                    // The greedy ".* " removes everything up to the last space. For example "x y
                    // z" becomes "z". If the element is missing, only this value is skipped and
                    // the chapter loop still runs.
                    String t = element.getElementsByClass("detail-list-title").first().getElementsByTag("span").last().text().trim();
                    UpdateDate = t.replaceAll(".* ", "");
                } catch (Throwable e) {
                    e.printStackTrace();
                }

                // A warning bar on the page is shown to the user as a long Toast. Toasts must be
                // shown on the UI thread, so it is posted through runOnUiThread, and the text is
                // final so the Runnable can capture it.
                if (element.getElementsByClass("warning-bar").size() > 0) {
                    final String warning = element.getElementsByClass("warning-bar").first().text().trim();
                    AppCommon.getInstance().getCurrentActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(AppCommon.getInstance().getCurrentActivity(), warning, Toast.LENGTH_LONG).show();
                        }
                    });
                }

                // Chapter links come in page order. iNum only counts them here, and the loop after
                // all branches numbers them again.
                Element chapterList = document.getElementById("chapterlistload");
                Elements chapterItems = chapterList.getElementsByTag("a");

                int iNum = 0;
                for(Element e : chapterItems){
                    Element div_title = e.getElementsByClass("title").first();
                    Element div_tip = e.getElementsByClass("tip").first();

                    String ChapterName = e.text();
                    String href = AppCommon.makeUrl(host, e.attr("href"));
                    if (div_title != null) {
                        ChapterName = div_title.text().trim();
                    }
                    String UploadDate = "";
                    if (div_tip != null) {
                        UploadDate = div_tip.text().trim();
                    }
                    // When the page header gave no date, the first chapter's tip date is used
                    // instead.
                    if (AppCommon.isEmpty(UpdateDate)) {
                        UpdateDate = UploadDate;
                    }

                    iNum++;

                    ChapterModel chapterModel = new ChapterModel();
                    // Chapter IDs come from the manga ID and the chapter name, so two chapters
                    // with the same name on one page get the same ID.
                    chapterModel.ChapterID = AppCommon.makeID(MangaID, ChapterName);
                    chapterModel.MangaID = MangaID;
                    chapterModel.iNum = iNum;
                    chapterModel.Name = ChapterName;
                    chapterModel.Link = href;
                    chapterModel.UpdateDate = UploadDate;

                    listModel.add(chapterModel);
                }

            } catch (Throwable e) {
                e.printStackTrace();
            }
        } else if (iTemplate == 1) { // manhuagui
            try {
                HtmlSource source = new HtmlSource(link);
                Document document = source.getDocumentViaServer();
                Element element = document.body();
                Element cover = element.getElementsByClass("hcover").first().getElementsByTag("img").first();
                Element info = element.getElementsByClass("detail-list cf").first();
                Element first_info = info.getElementsByClass("status").first().child(0);
                Elements li_info = info.getElementsByTag("li");
                Element Synopsis = element.getElementById("intro-all");

                ImageLink = AppCommon.makeUrl(host, cover.attr("src"));
                try {
                    // The vote endpoint needs the numeric book id. Everything up to "comic/" is
                    // removed, then every slash. For example ".../comic/123/" becomes "123".
                    String id_page = link.replaceAll(".*comic\\/", "").replace("/", "");
                    HtmlSource htmlSource = new HtmlSource("https://www.manhuagui.com/tools/vote.ashx?act=get&bid=" + id_page);
                    String htmlContent = htmlSource.getHtmlContent();
                    // The rating comes from a separate JSON request whose data object holds the
                    // vote counts s1 to s5. It has its own try, so a failure here does not stop
                    // the detail parsing.
                    JSONObject jsonObject = new JSONObject(htmlContent);
                    jsonObject = jsonObject.getJSONObject("data");
                    int s1 = jsonObject.getInt("s1");
                    int s2 = jsonObject.getInt("s2");
                    int s3 = jsonObject.getInt("s3");
                    int s4 = jsonObject.getInt("s4");
                    int s5 = jsonObject.getInt("s5");
                    // Vote-weighted mean on a 1..5 scale. Example: s1..s5 = 0,0,1,1,2 gives
                    // (3+4+10)/4 = 4.25, stored as "4.25/5". No votes, or any parse or network
                    // failure, leaves the previous Rate unchanged.
                    if (s1 + s2 + s3 + s4 + s5 > 0) {
                        float rate = (float) (s1 * 1 + s2 * 2 + s3 * 3 + s4 * 4 + s5 * 5) / (s1 + s2 + s3 + s4 + s5);
                        Rate = rate + "/5";
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                }

                // Each child's text is tested against the genre and author labels, and everything
                // up to the last full-width colon is removed to keep only the value.
                for (Element e : li_info) {
                    Elements childs = e.children();

                    for(Element e2 : childs){
                        String type = e2.text().trim();
                        if (type.startsWith("漫画剧情：")) {
                            Genres = type.replaceAll(".*：", "").trim();
                        }
                        if (type.startsWith("漫画作者：")) {
                            Author = type.replaceAll(".*：", "").trim();
                        }
                    }

                }
                // Status, date and latest-chapter text are taken only when the status block has at
                // least two spans; otherwise all three keep their old values.
                if (first_info != null && first_info.getElementsByTag("span").size() > 1) {
                    Status = first_info.getElementsByTag("span").first().text().trim();
                    UpdateDate = first_info.getElementsByTag("span").get(1).text().trim();
                    Chapter = first_info.getElementsByTag("a").text().trim();
                }
                Description = Synopsis.text().trim();

                int iNum = 0;

                // Chapter names come from the link's title attribute, and links are made absolute
                // against the page host.
                Element chapterList = document.getElementById("chapter-list-1");
                Elements chapterItems = chapterList.getElementsByTag("li");
                for(Element e : chapterItems){
                    String ChapterName = e.getElementsByTag("a").first().attr("title").trim();
                    String href = AppCommon.makeUrl(host, e.getElementsByTag("a").first().attr("href").trim());
                    // Keeps only the digits of the name. The number they give decides sort order
                    // only; the loop after all branches numbers iNum again from 1 in list order.
                    String num = ChapterName.replaceAll("[^\\d]","");
                    iNum++;

                    ChapterModel chapterModel = new ChapterModel();
                    chapterModel.ChapterID = AppCommon.makeID(MangaID, ChapterName);
                    chapterModel.MangaID = MangaID;
                    chapterModel.iNum = iNum;
                    chapterModel.Name = ChapterName;
                    chapterModel.Link = href;
                    // Replaces the position counter with the digits found in the chapter name, for
                    // example "第12话" gives 12; a name without digits keeps its position. The sort
                    // below depends on this value.
                    if (!num.isEmpty()) chapterModel.iNum = Integer.valueOf(num);

                    listModel.add(chapterModel);
                }

                // newest chapter number first
                Collections.sort(listModel, (c1, c2) -> c2.iNum - c1.iNum);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        } else if (iTemplate == 2) {
            // Reached only when a server-supplied template list maps a host to 2. This branch
            // reads the document directly, without taking its body first.
            try {
                HtmlSource source = new HtmlSource(link);
                Document document = source.getDocumentViaServer();

                Element cover = document.getElementsByClass("info_pic").first().getElementsByTag("img").first();
                Element info = document.getElementsByClass("xinxi").first();
                Elements li_info = info.getElementsByTag("span");
                Element Synopsis = document.getElementById("comic-description");
                Element chap_info = document.getElementsByClass("zhangjie_top").first();

                ImageLink = AppCommon.makeUrl(host, cover.attr("src"));

                for (Element e : li_info) {
                    String type = e.text().trim();

                    if (type.startsWith("类别：")) {
                        Genres = type.replaceAll(".*：", "").trim();
                    }
                    if (type.startsWith("作者：")) {
                        Author = type.replaceAll(".*：", "").trim();
                    }

                    if (type.startsWith("点击：")) {
                        Views = type.replaceAll(".*：", "").trim();
                        // The view count passes through AppCommon.convertViews with an empty
                        // second argument; the template 4 branch passes "℃" instead.
                        Views = AppCommon.convertViews(Views, "");
                    }
                }

                Description = Synopsis.text().trim();

                Chapter = chap_info.getElementsByTag("a").text().trim();
                // The date is the last paragraph of the chapter header, cut to the text after its
                // last space.
                UpdateDate = chap_info.getElementsByTag("p").last().text().trim().replaceAll(".* ","").trim();

                Element chapterList = document.getElementsByClass("cy_plist").first();
                Elements chapterItems = chapterList.getElementsByTag("li");
                int iNum = 0;

                for(Element e : chapterItems){
                    Element elm_a = e.getElementsByTag("a").first();
                    String ChapterName = elm_a.ownText();

                    String href = AppCommon.makeUrl(host, elm_a.attr("href"));
                    iNum++;

                    ChapterModel chapterModel = new ChapterModel();
                    chapterModel.ChapterID = AppCommon.makeID(MangaID, ChapterName);
                    chapterModel.MangaID = MangaID;
                    chapterModel.iNum = iNum;
                    chapterModel.Name = ChapterName;
                    chapterModel.Link = href;

                    listModel.add(chapterModel);
                }

            } catch (Throwable e) {
                e.printStackTrace();
            }
        } else if (iTemplate == 4) {
            try {
                HtmlSource source = new HtmlSource(link);
                // Templates 3 and 4 load the page with getWebDocument, while the other branches
                // use getDocumentViaServer.
                Document document = source.getWebDocument();

                Element cover = document.getElementsByClass("comic_i_img").first().getElementsByTag("img").first();
                Elements li_info = document.getElementsByClass("anim-main_list").first().getElementsByTag("tr");
                Element Synopsis = document.getElementsByClass("line_height_content").first();

                ImageLink = AppCommon.makeUrl(host, cover.attr("src"));

                for (Element e : li_info) {
                    String type = e.text().trim();
                    if (type.startsWith("分类：")) {
                        Genres = type.replaceAll(".*：", "").trim();
                    }
                    if (type.startsWith("作者：")) {
                        Author = type.replaceAll(".*：", "").trim();
                    }
                    if (type.startsWith("状态：")) {
                        Status = type.replaceAll(".*：", "").trim();
                    }
                    if (type.startsWith("人气：")) {
                        Views = type.replaceAll(".*：", "").trim();
                        Views = AppCommon.convertViews(Views, "℃");
                    }
                    if (type.startsWith("最新收录：")) {
                        // Removes the label, then keeps only the text after the last space.
                        UpdateDate = type.replaceAll(".*：", "").trim().replaceAll(".* ","").trim();
                    }
                }

                Description = Synopsis.text().trim();

                Elements chapterItems = document.getElementsByClass("cartoon_online_border").first().getElementsByTag("li");
                int iNum = 0;
                // Walks backwards from the last item down to index 0, so the list comes out newest
                // first.
                for(int i = chapterItems.size() - 1; i >= 0; i--){
                    Element elm_a = chapterItems.get(i).getElementsByTag("a").first();
                    String ChapterName = elm_a.text().trim();

                    String href = AppCommon.makeUrl(host, elm_a.attr("href"));
                    iNum++;

                    ChapterModel chapterModel = new ChapterModel();
                    chapterModel.ChapterID = AppCommon.makeID(MangaID, ChapterName);
                    chapterModel.MangaID = MangaID;
                    chapterModel.iNum = iNum;
                    chapterModel.Name = ChapterName;
                    chapterModel.Link = href;

                    listModel.add(chapterModel);
                }

            } catch (Throwable e) {
                e.printStackTrace();
            }
        } else if (iTemplate == 3) {
            try {
                HtmlSource source = new HtmlSource(link);
                // The rating text is stored over 10 exactly as the page gives it.
                Document document = source.getWebDocument();

                Element cover = document.getElementsByClass("comic_i_img").first().getElementsByTag("img").first();
                Element score = document.getElementById("scorData");
                Elements li_info = document.getElementsByClass("comic_deCon").first().getElementsByTag("li");
                Element Synopsis = document.getElementsByClass("comic_deCon_d").first();
                Element chap_info = document.getElementsByClass("zj_list_head").first().getElementsByClass("zj_list_head_dat").first();

                ImageLink = AppCommon.makeUrl(host, cover.attr("src"));
                Rate = score.text().trim() + "/10";
                for (Element e : li_info) {
                    String type = e.text().trim();

                    if (type.startsWith("类型：")) {
                        Genres = type.replaceAll(".*：", "").trim();
                    }
                    if (type.startsWith("作者：")) {
                        Author = type.replaceAll(".*：", "").trim();
                    }

                    if (type.startsWith("状态：")) {
                        Status = type.replaceAll(".*：", "").trim();
                    }

                    if (type.startsWith("点击：")) {
                        Views = type.replaceAll(".*：", "").trim();
                        Views = AppCommon.convertViews(Views, "");
                    }
                }

                Description = Synopsis.text().trim();

                // Keeps only digits and hyphens from the chapter header text, dropping any label.
                UpdateDate = chap_info.text().replaceAll("[^\\d-]", "").trim();

                Element chapterList = document.getElementsByClass("list_con_li autoHeight").first();
                Elements chapterItems = chapterList.getElementsByTag("li");
                int iNum = 0;

                for(Element e : chapterItems){
                    Element el = e.getElementsByTag("a").first();
                    String ChapterName = el.text().trim();
                    String href = AppCommon.makeUrl(host, el.attr("href"));
                    // Each chapter's date is the part of the link's title attribute after its last
                    // space. When the header gave no date, the first chapter's date is used
                    // instead.
                    String date = el.attr("title").trim().replaceAll(".* ", "");

                    if (AppCommon.isEmpty(UpdateDate)) {
                        UpdateDate = date;
                    }

                    iNum++;

                    ChapterModel chapterModel = new ChapterModel();
                    chapterModel.ChapterID = AppCommon.makeID(MangaID, ChapterName);
                    chapterModel.MangaID = MangaID;
                    chapterModel.iNum = iNum;
                    chapterModel.Name = ChapterName;
                    chapterModel.Link = href;
                    chapterModel.UpdateDate = date;

                    listModel.add(chapterModel);
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }

        // Fields that no branch changed keep the values copied from manga at the start, so a failed
        // scrape does not blank them.
        manga.MangaID = MangaID;
        // Written back whether or not the scrape worked, so manga.Link becomes the resolved link,
        // mapped or passed in.
        manga.Description = Description;
        manga.Rate = Rate;
        manga.Views = Views;
        manga.Genres = Genres;
        manga.Author = Author;
        manga.Category = Category;
        manga.ImgLink = ImageLink;
        manga.Link = link;
        manga.UpdateDate = UpdateDate;
        manga.Status = Status;
        manga.Note = Note;

        // Worked out from the merged Status, which may be unchanged from the stored value.
        manga.isCompleted = AppCommon.isStatusCompleted(manga.Status);

        // Only a scrape that found chapters sets Timestamp. A failed or empty scrape therefore
        // leaves the one-hour skip at the top of this method unchanged.
        if (listModel.size() > 0) {
            manga.Timestamp = System.currentTimeMillis();
            int iNum = 0;

            // Every branch leaves listModel newest first, so element 0 gives the latest chapter
            // name and link, and its date replaces UpdateDate when it has one.
            Chapter = listModel.get(0).Name;
            ChapterLink = listModel.get(0).Link;

            String latestDate = listModel.get(0).UpdateDate;
            if (! AppCommon.isEmpty(latestDate)) {
                manga.UpdateDate = latestDate;
            }

            // Numbers the chapters 1..n in list order, replacing any iNum a branch set. Chapters
            // already stored take their stored data through updateData. New chapters get the
            // current time as their Timestamp.
            for (ChapterModel chapterModel : listModel) {
                iNum++;
                chapterModel.iNum = iNum;
                if (mapChapter.containsKey(chapterModel.ChapterID)) {
                    chapterModel.updateData(mapChapter.get(chapterModel.ChapterID));
                } else {
                    chapterModel.Timestamp = System.currentTimeMillis();
                }
            }
        }

        manga.Chapter = Chapter;
        manga.ChapterLink = ChapterLink;

        // The manga is uploaded only while isSynced is false. Chapters are uploaded on every run
        // that found any. The isSynced flags are set in memory before the database writes below,
        // so they are saved too.
        if (AppCommon.USE_HOST) {
            if (! manga.isSynced) {
                AppCommon.uploadMangaData(MangaID, JSONData.toJSONString(manga));
                manga.isSynced = true;
            }

            if (listModel.size() > 0) {
                AppCommon.uploadAllChapterData(MangaID, JSONData.toJSONString(listModel));
                for (ChapterModel chapterModel : listModel) {
                    chapterModel.isSynced = true;
                }
            }
        }

        // The same pattern as above: update first, and insert when no row changed. Chapters are
        // saved only when the scrape found some, so a failed scrape leaves the stored chapter list
        // as it was.
        if (DBMangaManager.getInstance().updateManga(manga) == 0) {
            DBMangaManager.getInstance().addManga(manga);
        }
        if (listModel.size() > 0) {
            DBChapterManager.getInstance().updateAllChapter(listModel, MangaID);
        }
    }

    /**
     * Returns the page image URLs for one chapter. With USE_HOST set, a non-empty list from the
     * server is cached and returned without scraping. Otherwise the chapter page is scraped with
     * its template, and a non-empty result is cached and, with USE_HOST, uploaded. Template 2, any
     * unknown template, or any failure returns an empty list and stores nothing.
     */
    public ArrayList<String> getMangaChapter(String mangaID, String ChapterID, String chapLink) {
        // use host
        if (AppCommon.USE_HOST) {
            ArrayList<String> list = AppCommon.getImageContent(ChapterID, AppCommon.encode(chapLink));
            if (list != null && list.size() > 0) {
                DBChapterManager.getInstance().updateChapImageContent(AppCommon.convertListToString(list), ChapterID);
                return list;
            }
        }

        ArrayList<String> list = new ArrayList<>();
        try {
            String host = AppCommon.getHost(chapLink, HOST);

            // Template 0 fetches the same path on the host's mobile subdomain, made by rewriting
            // the host part of the link.
            int iTemplate = getTemplateHost(chapLink);

            if (iTemplate == 0) {
                // chapter
                String mobile_link = chapLink.replace("en.dm5.com", "m.dm5.com").replace("www.dm5.com", "m.dm5.com").replace("://dm5.com", "://m.dm5.com");
                HtmlSource dm5 = new HtmlSource(mobile_link);
                Document document = dm5.getDocumentViaServer();
                Element element = document.body();
                // use eval
                Elements scripts = element.getElementsByTag("script");
                // Only the first script whose text starts with eval is used. The rest of its text
                // goes to EvaluateEngine, and the quoted list between "['" and "']" in the output
                // is split on "','". For example, output x['a','b'] gives the two entries a and b.
                for (Element e : scripts) {
                    String scriptText = e.html().trim();
                    if (scriptText.startsWith("eval")) {
                        String script = scriptText.substring("eval".length());
                        script = EvaluateEngine.evaluate(script);
                        String[] arrStr = script.replaceAll(".*\\['", "").replaceAll("'\\].*", "").split("','");
                        for (String s : arrStr) {
                            list.add(s);
                        }
                        break;
                    }
                }
            } else if (iTemplate == 1) {
                // Templates 1, 3 and 4 take a semicolon-separated string from
                // getWebTemplateString, trim each entry and make it absolute against the chapter's
                // host.
                String content = (new HtmlSource(chapLink)).getWebTemplateString();
                String[] arrStr = content.split(";");
                for (String s : arrStr) {
                    list.add(AppCommon.makeUrl(host, s.trim()));
                }
            } else if (iTemplate == 3) {
                String content = (new HtmlSource(chapLink)).getWebTemplateString();
                String[] arrStr = content.split(";");
                for (String s : arrStr) {
                    list.add(AppCommon.makeUrl(host, s.trim()));
                }
            } else if (iTemplate == 4) {
                String content = (new HtmlSource(chapLink)).getWebTemplateString();
                String[] arrStr = content.split(";");
                for (String s : arrStr) {
                    list.add(AppCommon.makeUrl(host, s.trim()));
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }

        // A list from the server path has already returned above, so only scraped lists are
        // uploaded here.
        if (list.size() > 0) {
            DBChapterManager.getInstance().updateChapImageContent(AppCommon.convertListToString(list), ChapterID);
            if (AppCommon.USE_HOST) {
                AppCommon.uploadImageContent(ChapterID, AppCommon.convertListToString(list));
            }
        }

        return list;
    }

    /**
     * Collects the IDs of recently updated mangas. It starts with the server's list when
     * USE_HOST_UPDATED is set, then adds an ID for each title in the site's UpdateComicItems JSON,
     * skipping duplicates. If the site request or parsing fails, the server list is returned
     * alone.
     */
    @Override
    public ArrayList<String> getListUpdate() {
        ArrayList<String> listMangaID = new ArrayList<>();

        if (AppCommon.USE_HOST_UPDATED) {
            listMangaID = AppCommon.getAllMangasUpdated();
        }

        try {
            // ignoreContentType lets Jsoup accept a non-HTML reply, and the JSON is read back from
            // the parsed body's text.
            String content = Jsoup.connect(MANGA_LIST_UPDATED).userAgent(AppCommon.USER_AGENT).ignoreContentType(true).get().body().text();
            JSONObject json = new JSONObject(content);
            JSONArray jsonArr = json.getJSONArray("UpdateComicItems");
            for (int i = 0; i < jsonArr.length(); i++) {
                String Name = jsonArr.getJSONObject(i).getString("Title");
                String id = AppCommon.makeID(AppCommon.getMangaCode(), Name);
                // IDs are built the same way getManga builds MangaID for an unmapped name, so they
                // match the stored IDs.
                if (! listMangaID.contains(id)) {
                    listMangaID.add(id);
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }

        return listMangaID;
    }

    @Override
    public boolean mangaUpdate(String mangaID) {
        try {
            // Already-flagged, completed, or link-less mangas return false without a refresh.
            MangaModel mangaModel = DBMangaManager.getInstance().getManga(mangaID);
            if (mangaModel.isNew || mangaModel.isCompleted) {
                return false;
            }

            String link = mangaModel.Link;
            if (AppCommon.isEmpty(link)) {
                return false;
            }

            // Compares the stored first chapter before and after the refresh. Because getManga
            // returns early for a refresh inside the last hour, such a call finds no change and
            // returns false.
            ChapterModel firstChapter = DBChapterManager.getInstance().getFirstChapter(mangaID);

            getManga(mangaModel.Name, mangaModel, link);

            ChapterModel firstChapterNew = DBChapterManager.getInstance().getFirstChapter(mangaID);
            // A changed first-chapter ID marks the manga new. A manga that had no chapters before
            // and has at least one now is also marked new, and either way the flag is saved.
            if (firstChapter != null) {
                if (! firstChapter.ChapterID.equalsIgnoreCase(firstChapterNew.ChapterID)) {
                    mangaModel.isNew = true;
                    DBMangaManager.getInstance().updateMangaNew(mangaModel);
                }
            } else {
                if (firstChapterNew != null) {
                    mangaModel.isNew = true;
                    DBMangaManager.getInstance().updateMangaNew(mangaModel);
                }
            }

            // True only when this call set the flag, since a manga already flagged returned false
            // above. Any exception is printed and gives false.
            return mangaModel.isNew;
        } catch (Throwable e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Genre labels, parallel by index to LIST_GENRES_VALUE, whose entries supply the tagid slot of
     * MANGA_HOST.
     */
    public static String[] LIST_GENRES = new String[] { "全部", "热血", "恋爱", "校园","百合","耽美","冒险","后宫","科幻","战争","悬疑","推理","搞笑","奇幻","魔法","恐怖","神鬼","历史","同人","运动","绅士","机甲"};
    public static String[] LIST_GENRES_VALUE = new String[] { "0", "31", "26", "1", "3", "27", "2", "8", "25", "12", "17", "33", "37", "14", "15", "29", "20", "4", "30", "34", "36", "40"};

    /**
     * Values for the sort slot of MANGA_HOST.
     */
    public static String[] SORT_ORDER = new String[] { "2", "10", "18" };
}
