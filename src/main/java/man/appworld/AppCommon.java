package man.appworld;

import android.app.Activity;
import android.app.Application;
import android.webkit.CookieManager;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import man.appworld.database.DatabaseHelper;
import man.appworld.module.ChapterModel;
import man.appworld.module.MangaModel;
import man.appworld.module.UserModel;
import man.appworld.sixteen.R;

import org.json.JSONArray;
import org.jsoup.Connection;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;
import org.jsoup.nodes.TextNode;
import org.jsoup.select.NodeTraversor;
import org.jsoup.select.NodeVisitor;

/**
 * The application: the module in use, the settings that its getServerData reads, the calls to the sync
 * server and the helpers that the modules share.
 */
public class AppCommon extends Application {

    /** The five jobs of a module, through which the app calls it. */
    public interface IMangaCommon {

        void getServerData();

        void getManga(String name, MangaModel manga, String link);

        ArrayList<String> getMangaChapter(String mangaID, String chapterID, String link);

        ArrayList<String> getListUpdate();

        boolean mangaUpdate(String mangaID);
    }

    /**
     * The settings and sync server; the system property appworld.server points it at this machine. It is
     * read when this class loads, before any module builds its DATA_URL and MAP_URL on it.
     */
    public static final String SERVER = System.getProperty("appworld.server", "http://localhost:8080");
    public static final String APP_SETTING_CONFIG = SERVER + "/config/";
    public static final String APP_SETTING_DATA = SERVER + "/data/";
    /** Formats the module's SERVER_FOLDER and the encoded name into the sync call that finds a manga's link. */
    public static String MANGA_FIND_MANGANAME = SERVER + "/sync/%s/find?name=%s";

    /** The language code (ar, pl, pt, vi, zh) of the module in use. */
    public static String LANGUAGE = "vi";

    public static String
            EXCEPT_LINK = "",
            EXCEPT_TEXT = "",
            HOST_X_REQUEST = "",
            STRING_CAPCHA = "",
            STRING_5SECOND = "",
            HTTP_ACCEPT = "text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8",
            HTTP_ACCEPT_LANGUAGE = "en-US,en;q=0.9",
            USER_AGENT = "Mozilla/5.0 (Linux; Android 14) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0 Mobile Safari/537.36",
            CONTAINS_TEXT = "",
            UNCONTAINS_TEXT = "",
            NUMBER_PAGE = "",
            /** Moved hosts, "old=new" pairs separated by ";", e.g. "https://a.com=https://b.com". */
            HOST_LIST_CHANGE = "",
            /** A link's scheme, host and port. */
            HOST_FORMAT_OLD = "(http|https):\\/\\/([\\w\\d\\.-]|:\\/\\/)+(:\\d+)?";

    public static boolean
            SHOW_SPLASH_ADS = false,
            USE_HOST = false,
            USE_INFO_HOST = false,
            USE_HOST_UPDATED = false,
            USE_HOST_REDIRECT = false,
            USE_HOST_WEB = false,
            USE_SEARCH_HOST = false,
            USE_HOME_HOST = false,
            AUTO_SYNC = false,
            USE_WEB_IMAGE = false,
            USE_INTERCEPT = false,
            CHECK_VALID_DATA = false,
            CHANGE_HOST = false;

    public static int CORE_POOL_SIZE = 4, MAXIMUM_POOL_SIZE = 8;

    /** A manga's name mapped to its links in LIST_MANGA_HOST order, from the module's MAP_URL file. */
    public static final Map<String, String[]> MAP_CHAPTER = new ConcurrentHashMap<>();
    /** The cookie ("a=1;b=2") sent to each host, keyed by getHost. */
    public static final Map<String, String> cookieShare = new ConcurrentHashMap<>();
    static final Map<String, String> USER_AGENTS = new ConcurrentHashMap<>();

    private static final String DATE_FORMAT = "yyyy-MM-dd";

    private static AppCommon instance;
    Activity currentActivity;
    private UserModel currentUser;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        DatabaseHelper.init(this);
    }

    public static AppCommon getInstance() {
        return instance;
    }

    /** The activity on screen. */
    public Activity getCurrentActivity() {
        return currentActivity;
    }

    /** The module that serves LANGUAGE. */
    public static IMangaCommon getMangaCommon() {
        switch (LANGUAGE) {
            case "ar": return man.appworld.ar.common.PrivateCommon.getInstance();
            case "pl": return man.appworld.pl.common.PrivateCommon.getInstance();
            case "pt": return man.appworld.pt.common.PrivateCommon.getInstance();
            case "vi": return man.appworld.vi.common.PrivateCommon.getInstance();
            case "zh": return man.appworld.zh.common.PrivateCommon.getInstance();
            default: throw new IllegalArgumentException("No module for language " + LANGUAGE);
        }
    }

    /** A constant that every module declares, such as SERVER_FOLDER or MAP_URL, of the module in use. */
    public static String getModuleString(String name) {
        try {
            return (String) getMangaCommon().getClass().getField(name).get(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The code of the module in use, so that IDs from two modules never meet. */
    public static String getMangaCode() {
        return getModuleString("SERVER_FOLDER");
    }

    /** Reads a map file into MAP_CHAPTER: one manga a line, "name;link;link...". */
    public static void loadMapChapter(String url) {
        for (String line : getStringFromUrl(url).split("\n")) {
            String[] parts = line.split(";");
            if (parts.length > 1) {
                String[] links = new String[parts.length - 1];
                System.arraycopy(parts, 1, links, 0, links.length);
                MAP_CHAPTER.put(parts[0].trim(), links);
            }
        }
    }

    public static synchronized UserModel getCurrentUser() {
        if (instance.currentUser == null) {
            instance.currentUser = DatabaseHelper.getInstance().getUser();
            if (instance.currentUser == null) {
                instance.currentUser = new UserModel();
                DatabaseHelper.getInstance().updateUser(instance.currentUser);
            }
        }
        return instance.currentUser;
    }

    public static String getResString(int id) {
        return instance.getString(id);
    }

    public static boolean isEmpty(String value) {
        return value == null || value.trim().isEmpty();
    }

    /** A stable ID from a code and a name. */
    public static String makeID(String code, String name) {
        return UUID.nameUUIDFromBytes((code + "/" + name).getBytes(StandardCharsets.UTF_8)).toString();
    }

    /** The scheme, host and port of a link, else the default. */
    public static String getHost(String link, String defaultHost) {
        Matcher matcher = Pattern.compile("^https?://[^/?#]+", Pattern.CASE_INSENSITIVE).matcher(link == null ? "" : link.trim());
        return matcher.find() ? matcher.group() : defaultHost;
    }

    /** An absolute link stays, "//x" takes the base's scheme, anything else is joined to the base with one "/". */
    public static String makeUrl(String base, String link) {
        link = link.trim();
        if (link.matches("(?i)^https?://.*")) return link;
        if (link.startsWith("//")) return (base.contains(":") ? base.substring(0, base.indexOf(':')) : "http") + ":" + link;
        return base.replaceAll("/+$", "") + "/" + link.replaceAll("^/+", "");
    }

    public static String encode(String value) {
        return URLEncoder.encode(value == null ? "" : value, StandardCharsets.UTF_8);
    }

    /** A list as one string; getArrayList reads it back. */
    public static String convertListToString(List<String> list) {
        return new JSONArray(list).toString();
    }

    public static ArrayList<String> getArrayList(String value) {
        ArrayList<String> list = new ArrayList<>();
        try {
            JSONArray array = new JSONArray(value);
            for (int i = 0; i < array.length(); i++) list.add(array.getString(i));
        } catch (Exception ignored) {
            // "" or text that is no list: no entries
        }
        return list;
    }

    public static String getNodeValue(Element element, String defaultValue) {
        return element == null ? defaultValue : element.text().trim();
    }

    public static String getNodeAttr(Element element, String attribute) {
        return element == null ? "" : element.attr(attribute).trim();
    }

    /** The texts of the element's children joined by the separator. */
    public static String getNodeArrValue(Element element, String separator, String defaultValue) {
        if (element == null) return defaultValue;
        if (element.children().isEmpty()) return element.text().trim();
        List<String> values = new ArrayList<>();
        for (Element child : element.children()) values.add(child.text().trim());
        return String.join(separator, values);
    }

    /** The text of an HTML fragment, a line per <br>, per block and per table row, a row's cells on its line. */
    public static String cleanPreserveLineBreaks(String html) {
        // A table's inner html is parsed inside a table: a body drops the rows and cells that stand outside one.
        if (html.trim().matches("(?is)<(tbody|thead|tfoot|tr)\\b.*")) html = "<table>" + html + "</table>";
        StringBuilder text = new StringBuilder();
        NodeTraversor.traverse(new NodeVisitor() {
            @Override
            public void head(Node node, int depth) {
                if (node instanceof TextNode) text.append(((TextNode) node).text());
                else if (isCell(node)) text.append(' ');
                else if (node instanceof Element && (((Element) node).isBlock() || node.nodeName().equals("br"))) text.append('\n');
            }

            @Override
            public void tail(Node node, int depth) {
                if (node instanceof Element && ((Element) node).isBlock() && !isCell(node)) text.append('\n');
            }

            private boolean isCell(Node node) {
                return node.nodeName().equals("td") || node.nodeName().equals("th");
            }
        }, Jsoup.parseBodyFragment(html).body());
        return text.toString().replaceAll(" *\n[\n ]*", "\n").trim();
    }

    public static boolean containsIgnoreCase(String text, String part) {
        return text != null && part != null && text.toLowerCase(Locale.ROOT).contains(part.toLowerCase(Locale.ROOT));
    }

    /** Parses the text with the pattern into the app's date form; text that doesn't parse stays. */
    public static String convertDateString(String text, String pattern) {
        try {
            return new SimpleDateFormat(DATE_FORMAT, Locale.US).format(new SimpleDateFormat(pattern, Locale.US).parse(text.trim()));
        } catch (Exception e) {
            return text;
        }
    }

    /** A view count without its unit, "万" and "亿" counted out: "1.5万℃" with unit "℃" gives "15000". */
    public static String convertViews(String views, String unit) {
        String value = views.replace(unit, "").replace(",", "").trim();
        try {
            double number = Double.parseDouble(value.replaceAll("[万亿]$", ""));
            if (value.endsWith("万")) number *= 1e4;
            if (value.endsWith("亿")) number *= 1e8;
            return String.valueOf(Math.round(number));
        } catch (NumberFormatException e) {
            return value;
        }
    }

    public static boolean isStatusCompleted(String status) {
        for (String word : new String[] {getResString(R.string.string_status_completed), "complete", "completo",
                "concluído", "hoàn thành", "完结", "مكتملة", "zakończon"}) {
            if (containsIgnoreCase(status, word)) return true;
        }
        return false;
    }

    /** A link on a host that HOST_LIST_CHANGE names as moved goes to its new host. */
    public static String getLinkChange(String link) {
        String host = getHost(link, "");
        for (String pair : HOST_LIST_CHANGE.split(";")) {
            String[] hosts = pair.split("=", 2);
            if (hosts.length == 2 && !host.isEmpty() && host.equalsIgnoreCase(hosts[0].trim())) {
                return hosts[1].trim() + link.substring(host.length());
            }
        }
        return link;
    }

    /** The body of the answer, "" on failure. */
    public static String getStringFromUrl(String url) {
        return getStringFromUrl(url, 30000);
    }

    public static String getStringFromUrl(String url, int timeout) {
        try {
            HtmlSource source = new HtmlSource(url);
            source.timeout = timeout;
            return source.getHtmlContent();
        } catch (Exception e) {
            return "";
        }
    }

    public static boolean urlExists(String url) {
        try {
            HtmlSource source = new HtmlSource(url);
            source.timeout = 5000;
            source.getHtmlContent();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** The agent that HtmlSource sends to the link's host instead of USER_AGENT. */
    public static void setUserAgent(String link, String agent) {
        USER_AGENTS.put(getHost(link, link), agent);
    }

    /** Hands the cookie of the link's host to the browser engine's cookie store. */
    public static void storeCookie(String link) {
        String cookie = cookieShare.get(getHost(link, ""));
        if (isEmpty(cookie)) return;
        for (String pair : cookie.split(";")) {
            if (!isEmpty(pair)) CookieManager.getInstance().setCookie(link, pair.trim());
        }
    }

    /** "a=1;b=2" as a map, and back. */
    static Map<String, String> parseCookie(String cookie) {
        Map<String, String> map = new LinkedHashMap<>();
        for (String pair : (cookie == null ? "" : cookie).split(";")) {
            String[] parts = pair.split("=", 2);
            if (parts.length == 2 && !isEmpty(parts[0])) map.put(parts[0].trim(), parts[1].trim());
        }
        return map;
    }

    static String joinCookie(Map<String, String> cookies) {
        StringBuilder cookie = new StringBuilder();
        for (Map.Entry<String, String> entry : cookies.entrySet()) cookie.append(';').append(entry.getKey()).append('=').append(entry.getValue());
        return cookie.toString();
    }

    // The sync server: what a module uploads, and what it reads back before it asks the site.

    private static String syncUrl(String call, String id) {
        return SERVER + "/sync/" + getMangaCode() + "/" + call + "?id=" + encode(id);
    }

    private static void post(String url, String body) {
        try {
            Jsoup.connect(url).method(Connection.Method.POST).requestBody(body).ignoreContentType(true)
                    .header("Content-Type", "application/json; charset=utf-8").execute();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** The server's copy of the manga, or null when there is none. */
    public static MangaModel getMangaData(String mangaID, String email, String link) {
        try {
            return JSONData.toMangaModel(getStringFromUrl(syncUrl("manga", mangaID) + "&email=" + encode(email) + "&link=" + encode(link)));
        } catch (Exception e) {
            return null;
        }
    }

    /** The server's chapters of the manga, or null when there are none. */
    public static List<ChapterModel> getAllChaptersData(String mangaID, String email, String link) {
        try {
            return JSONData.toChapterList(getStringFromUrl(syncUrl("chapters", mangaID) + "&email=" + encode(email) + "&link=" + encode(link)));
        } catch (Exception e) {
            return null;
        }
    }

    public static void uploadMangaData(String mangaID, String json) {
        post(syncUrl("manga", mangaID), json);
    }

    public static void uploadAllChapterData(String mangaID, String json) {
        post(syncUrl("chapters", mangaID), json);
    }

    /** The server's page list of the chapter; the link comes encoded. */
    public static ArrayList<String> getImageContent(String chapterID, String link) {
        return getArrayList(getStringFromUrl(syncUrl("images", chapterID) + "&link=" + link));
    }

    public static void uploadImageContent(String chapterID, String content) {
        post(syncUrl("images", chapterID), content);
    }

    /** The IDs of the manga whose data or chapters the server received within the last day. */
    public static ArrayList<String> getAllMangasUpdated() {
        return getArrayList(getStringFromUrl(SERVER + "/sync/" + getMangaCode() + "/updated"));
    }
}
