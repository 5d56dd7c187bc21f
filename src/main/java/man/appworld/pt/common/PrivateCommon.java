/*
 * Adapts a group of manga websites to the app's IMangaCommon contract: it scrapes series details,
 * chapter lists and chapter page images, and stores them through DBMangaManager and
 * DBChapterManager. Host URLs, link patterns and a host-to-template table live in mutable static
 * fields, and getServerData overwrites many of them from a remote "KEY:value" file, so every other
 * method sees whatever that call last set. getTemplateHost turns a link into a template number,
 * and that number picks the parsing branch in both getManga and getMangaChapter. When
 * AppCommon.USE_HOST is on, data is first read from a hosted copy and afterwards uploaded to it.
 * getListUpdate and mangaUpdate build on getManga to spot series with new chapters.
 */
package man.appworld.pt.common;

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

import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * All configuration here is static, so the single instance holds no state of its own and only
 * serves as the IMangaCommon object.
 */
public class PrivateCommon implements AppCommon.IMangaCommon {
    /**
     * Created lazily by getInstance on its first call and then reused.
     */
    private static PrivateCommon instance;

    public static PrivateCommon getInstance() {
        if (instance == null) {
            instance = new PrivateCommon();
        }
        return instance;
    }

    public static final String SERVER_FOLDER = "MangaBrasil";
    public static final String FOLDER_MANGA_DOWNLOAD = "MangaBrasil_DL";
    public static final String FOLDER_MANGA_COVER = "MangaBrasil_CV2";
    public static final String PREFS_MANGADB = "MangaBrasil_preferences";
    public static final String PREFS_MANGA = "MangaBrasilInfo";
    /**
     * Not assigned anywhere in this class.
     */
    public static List<StorageUtils.StorageInfo> listStorage;
    /**
     * Remote configuration file read by getServerData, resolved under
     * AppCommon.APP_SETTING_CONFIG.
     */
    public static final String DATA_URL = AppCommon.APP_SETTING_CONFIG + "brasil.tvt";

    /**
     * Twenty-seven index entries: "#" first, then the letters A to Z in order.
     */
    public static final List<String> LIST_CHARACTERS = Arrays.asList(
            "#", "A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M", "N", "O", "P",
            "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z"
    );

    /**
     * Home-screen template number kept as a string; getServerData can set it from the file and
     * then replaces it with the first reachable entry of LIST_HOME_TEMPLATE.
     */
    public static String USE_HOME_TEMPLATE = "0";
    /**
     * Semicolon-separated template numbers tried in order for the home screen; an entry only maps
     * to a host if the same number appears in LIST_MANGA_TEMPLATE.
     */
    public static String LIST_HOME_TEMPLATE = "0;9";

    /**
     * Spelling variants such as "Adult", "Adulte" and "Adulto" are listed as separate entries.
     */
    public static final List<String> ADULT_GENRES = Arrays.asList(
            "16"
            , "Josei"
            , "Ecchi"
            , "Seinen"
            , "Hentai"
            , "Mature"
            , "Smut"
            , "Adult"
            , "Adulte"
            , "Adulto"

    );

    /**
     * Second remote data file, resolved under AppCommon.APP_SETTING_DATA.
     */
    public static final String MAP_URL = AppCommon.APP_SETTING_DATA + "map_brasil.tvt";
    /**
     * Empty because this site family offers no type filter; ARR_STATUS below is in the same order
     * as STATUS_LINK.
     */
    public static final String[] ARR_TYPE = new String[]{};
    public static final String[] ARR_STATUS = new String[]{"Completos", "Ativos"};

    /**
     * Display names that line up by index with LIST_GENRES_VALUE, as "Ação" at index 1 pairs with
     * "acao"; both arrays hold 44 entries and must be edited together to keep the pairing.
     */
    public static final String[] LIST_GENRES = new String[]{
            "4Koma"
            , "Ação"
            , "Artes Marciais"
            , "Aventura"
            , "Carros"
            , "Comédia"
            , "Crianças"
            , "Culinária"
            , "Dementia"
            , "Demônios"
            , "Drama"
            , "Ecchi"
            , "Escolar"
            , "Espaço"
            , "Esportes"
            , "Fantasia"
            , "Ficção"
            , "Gender Bender"
            , "Harem"
            , "Histórico"
            , "Horror"
            , "Jogo"
            , "Josei"
            , "Magia"
            , "Mecha"
            , "Militar"
            , "Mistério"
            , "Musical"
            , "Nonsense"
            , "Paródia"
            , "Policial"
            , "Psicológico"
            , "Romance"
            , "Samurai"
            , "Seinen"
            , "Shoujo"
            , "Shoujo Ai"
            , "Shounen"
            , "Shounen Ai"
            , "Slice of Life"
            , "Sobrenatural"
            , "Super Poderes"
            , "Thriller"
            , "Vampiros"
    };

    /**
     * URL slugs for the genres above: lowercase, accents dropped and spaces turned into hyphens,
     * as "Artes Marciais" becomes "artes-marciais".
     */
    public static final String[] LIST_GENRES_VALUE = new String[]{
            "4koma"
            , "acao"
            , "artes-marciais"
            , "aventura"
            , "carros"
            , "comedia"
            , "criancas"
            , "culinaria"
            , "dementia"
            , "demonios"
            , "drama"
            , "ecchi"
            , "escolar"
            , "espaco"
            , "esportes"
            , "fantasia"
            , "ficcao"
            , "gender-bender"
            , "harem"
            , "historico"
            , "horror"
            , "jogo"
            , "josei"
            , "magia"
            , "mecha"
            , "militar"
            , "misterio"
            , "musical"
            , "nonsense"
            , "parodia"
            , "policial"
            , "psicologico"
            , "romance"
            , "samurai"
            , "seinen"
            , "shoujo"
            , "shoujo-ai"
            , "shounen"
            , "shounen-ai"
            , "slice-of-life"
            , "sobrenatural"
            , "super-poderes"
            , "thriller"
            , "vampiros"
    };

    public static String HOST_IMG_FORMAT_OLD = "(http|https):\\/\\/([\\w\\d\\.-]|:\\/\\/)+";
    public static String HOST_IMG_CHANGE = "https://img-host.filestatic2.xyz";
    public static String HOST_URL_CHANGE = "https://mangahosted.com";
    public static String HOST_URL_CHANGE_9 = "https://br.ninemanga.com";
    /**
     * These URLs are built once at class load; when the "HOST_URL_CHANGE:" entry arrives,
     * getServerData rebuilds MANGA_HOST, MANGA_HOST_GENRES, IMG_HOST, HOST, SEARCH_BY_CHAR,
     * MANGA_SEARCH, SORT_LINK, STATUS_LINK and MANGA_LIST_UPDATED, and leaves the other fields
     * with their load-time values.
     */
    public static String MANGA_HOST = HOST_URL_CHANGE + "/mangas/mais-visualizados";
    public static String MANGA_HOST_GENRES = HOST_URL_CHANGE + "/mangas/";
    /**
     * Page template; getListUpdate fills %d with 1 and then 2.
     */
    public static String MANGA_LIST_UPDATED = HOST_URL_CHANGE + "/lancamentos/page/%d";
    public static String ORDER_PAGE = "/page/%d";
    public static String IMG_HOST = "https://img-host.filestatic2.xyz";
    public static String HOST = HOST_URL_CHANGE;
    public static String SEARCH_BY_CHAR = HOST + "/mangas?l=";
    /**
     * Sort choices by index, pointing at the "mais-visualizados", "atualizacoes" and "novos"
     * listings.
     */
    public static String[] SORT_LINK = new String[]{
            MANGA_HOST
            , HOST + "/mangas/atualizacoes"
            , HOST + "/mangas/novos"
    };
    /**
     * Same order as ARR_STATUS: the "completos" page first, then "ativos".
     */
    public static String[] STATUS_LINK = new String[]{
            HOST + "/mangas/completos"
            , HOST + "/mangas/ativos"
    };
    public static String MANGA_SEARCH = HOST_URL_CHANGE + "/find/";
    /**
     * Format string with two %s slots filled by the caller.
     */
    public static String MANGA_COVER_HOST = "http://s5.mangareader.net/cover/%s/%s-m0.jpg";
    public static String CHAPTER_NEW_URL = HOST + "/manga/%s/%s#1";
    public static String DETAIL_NEW_URL = HOST + "/manga/%s";
    public static String EXCEPT_LINK = "a8.ninemanga.com";
    /**
     * Driven by the "COOKIE:" entry of the remote file; only the value "YES", in any case, turns
     * it on.
     */
    public static boolean USE_COOKIE = false;
    public static String EXCEPT_TEXT = "a8.ninemanga.com";
    public static String IMAGE_TEXT = "mangadogs.com";

    /**
     * Semicolon-separated mirror domains; getTemplateHost tests each as a substring of a link's
     * host, so any host containing one of them is treated as the main site. The "HOST_LIST_OLD:"
     * entry replaces the whole list.
     */
    public static String HOST_LIST_OLD = "mangahost.site;mangahosted.com;mangahost4.com;mangahost1.com;mangahost2.com;mangahost-br.cc;mangahost-br.com;mangahostbr.net;mangahostbr.com;mangahost.cc;mangahost.com;mangashost.com;mangahost.net;mangashost.com;mangashost.net;mangahosts.com";

    /**
     * Second site family, parsed by template 9; these URLs are fixed at class load, since
     * getServerData only replaces HOST_URL_CHANGE_9 itself.
     */
    public static String HOST_9 = "https://br.ninemanga.com";
    public static String MANGA_SEARCH_AUTHOR_9 = "https://br.ninemanga.com/search/?author=";
    public static String[] SORT_LINK_9 = new String[]{
            HOST_9 + "/category/index"
            , HOST_9 + "/list/New-Update/"
            , HOST_9 + "/list/New-Book/"
    };
    public static String[] STATUS_LINK_9 = new String[]{
            HOST_9 + "/category/completed"
            , HOST_9 + "/category/updated"
    };
    public static String SEARCH_BY_CHAR_9 = HOST_9 + "/search/?name_sel=begin&wd=";
    public static String MANGA_SEARCH_9 = HOST_URL_CHANGE_9 + "/search/?wd=";
    public static String MANGA_HOST_GENRES_9 = HOST_URL_CHANGE_9 + "/category/";
    public static String MANGA_LIST_UPDATED_9 = HOST_URL_CHANGE_9 + "/list/New-Update/";

    /**
     * Genre labels kept exactly as that site spells them, with case quirks like "AçãO" and
     * near-duplicates like "4-Koma" and "4koma".
     */
    public static final List<String> LIST_GENRES_9 = Arrays.asList(
            "4-Koma"
            , "4koma"
            , "AçãO"
            , "Action"
            , "Adulto"
            , "Adulto (18+)"
            , "Adulto (YAOI)"
            , "Artes Marciais"
            , "Aventura"
            , "Bara"
            , "Carros"
            , "Colegial"
            , "ComéDia"
            , "Comedy"
            , "Criancas"
            , "Culinaria"
            , "Dementia"
            , "Demonios"
            , "Doujinshi"
            , "Drama"
            , "Ecchi"
            , "Escolar"
            , "Espaco"
            , "Esporte"
            , "Esportes"
            , "Fantasia"
            , "Fantasy"
            , "FicçãO"
            , "Gender Bender"
            , "HaréM"
            , "Hentai"
            , "HistóRico"
            , "Horror"
            , "Isekai"
            , "Jogo"
            , "Josei"
            , "Maduro"
            , "Magia"
            , "Manhua"
            , "Manhwa"
            , "Mecha"
            , "Medicina"
            , "Militar"
            , "MistéRio"
            , "Musical"
            , "Mystery"
            , "Nonsense"
            , "Novel"
            , "OneShot"
            , "Parodia"
            , "Policial"
            , "PsicolóGico"
            , "ReencarnaçãO"
            , "Romance"
            , "Samurai"
            , "Scan"
            , "Sci-Fi"
            , "Seinen"
            , "Shoujo"
            , "Shoujo Ai"
            , "Shoujo-Ai"
            , "Shounen"
            , "Shounen Ai"
            , "Slice Of Life"
            , "Smut"
            , "Sobrenatural"
            , "Super Poderes"
            , "Suspense"
            , "Terror"
            , "Teste 1"
            , "Thriller"
            , "TragéDia"
            , "Vampiros"
            , "Webtoon"
            , "Wuxia"
            , "Xuanhuan"
            , "Yaoi"
            , "Yaoi (Omegaverse)"
            , "Yuri"
            , "Zumbi"
    );
    /**
     * STATUS_TITLE_9[i] labels the listing at STATUS_VALUE_9[i].
     */
    public static final String[] STATUS_TITLE_9 = new String[]{"Completo", "Em tradução"};
    public static final String[] STATUS_VALUE_9 = new String[]{
            HOST_URL_CHANGE_9 + "/category/completed"
            , HOST_URL_CHANGE_9 + "/category/updated"
    };

    /**
     * This USE_HOST_REDIRECT is separate from AppCommon.USE_HOST_REDIRECT, which is the one
     * getServerData sets.
     */
    public static boolean USE_LIST_HOST = false;
    public static boolean USE_HOST_REDIRECT = false;
    public static boolean USE_DETAIL_HOST = false;
    public static int API_GET_IMAGE = 1;
    public static String PROXY_SETTING = "";
    public static String LINK_LOAD_COOKIE = "";

    /**
     * Parallel with LIST_MANGA_LINK and LIST_MANGA_TEMPLATE by index, so with the defaults index 3
     * uses template 3 and index 4 uses template 4. Entry 0 copies HOST at class load and is not
     * rebuilt when HOST changes.
     */
    public static String[] LIST_MANGA_HOST = new String[]{
            HOST, "https://br.ninemanga.com", "https://br.addfunny.com", "https://unionmangas.top", "https://leitor.net", "http://unionmangas.site", "https://unionleitor.top"
    };

    /**
     * Search endpoint per host, same index as LIST_MANGA_HOST; the last two hosts have empty
     * entries.
     */
    public static String[] LIST_MANGA_LINK = new String[]{
            HOST + "/find/", "https://br.ninemanga.com/search/?wd=", "https://br.addfunny.com/search/?wd=", "https://unionmangas.top/assets/busca.php?q=", "https://leitor.net/lib/search/series.json", "", ""
    };

    /**
     * Template per host: 9 is delegated to TemplateCommon, 0, 3 and 4 have their own branches in
     * getManga and getMangaChapter, and any other number falls to the last branch there.
     */
    public static int[] LIST_MANGA_TEMPLATE = new int[]{
            0, 9, 9, 3, 4, 3, 3
    };

    /**
     * Returned by getTemplateHost when no host matches, so an unrecognised link is parsed with the
     * main site's layout.
     */
    public static int TEMPLATE_DEFAULT = 0;

    // Maps a link to the parsing template of its host; old mirror hosts are normalized first.
    public static int getTemplateHost(String link) {
        // The first LIST_MANGA_HOST entry equal to the normalized host decides the template.
        int index = 0;
        String host = AppCommon.getHost(link, HOST).replace("https", "http").replace("//www.", "//");
        // Old mirror domains are checked first; the first one contained in the host triggers a
        // rewrite and ends the scan.
        String[] arrayhost = HOST_LIST_OLD.split(";");
        for (String str : arrayhost) {
            if (host.contains(str)) {
                // The host is rewritten to HOST_URL_CHANGE through the HOST_FORMAT_OLD pattern and
                // normalized again, so an old mirror link is matched as if it came from the
                // current main host.
                host = host.replaceAll(AppCommon.HOST_FORMAT_OLD, HOST_URL_CHANGE).replace("https", "http");
                break;
            }
        }
        // Each entry gets the same normalization and the comparison ignores case; unlike the
        // mirror test above, this needs an exact match, not a substring.
        while (index < PrivateCommon.LIST_MANGA_HOST.length) {
            if (PrivateCommon.LIST_MANGA_HOST[index].replace("https", "http").replace("//www.", "//").equalsIgnoreCase(host)) {
                return PrivateCommon.LIST_MANGA_TEMPLATE[index];
            }
            index++;
        }
        return PrivateCommon.TEMPLATE_DEFAULT;
    }

    /**
     * Reverse lookup returning the first host with the given template; with the defaults, 9 gives
     * LIST_MANGA_HOST[1] and 3 gives index 3 rather than 5 or 6, and an unknown template gives
     * strDefault.
     */
    public static String getHostFromTemplate(int iTemplate, String strDefault) {
        int index = 0;
        while (index < PrivateCommon.LIST_MANGA_HOST.length) {
            if (iTemplate == PrivateCommon.LIST_MANGA_TEMPLATE[index]) {
                return PrivateCommon.LIST_MANGA_HOST[index];
            }
            index++;
        }
        return strDefault;
    }

    // Applies the remote configuration, one "KEY:value" entry per line.
    public void getServerData() {
        // Each line is tested against every key with no else, so a line must start with the exact
        // key and colon, and each substring offset equals its key's length, as "EXCEPT_LINK:" is
        // 12 characters. When a key appears on several lines, the last one wins.
        for (String line : AppCommon.getStringFromUrl(DATA_URL, 5000).split("\n")) {
            if (line.startsWith("EXCEPT_LINK:")) {
                AppCommon.EXCEPT_LINK = line.substring(12);
            }
            if (line.startsWith("EXCEPT_TEXT:")) {
                AppCommon.EXCEPT_TEXT = line.substring(12);
            }
            if (line.startsWith("USER_AGENT:")) {
                // The agent is registered for the HOST value current at this line; the same key
                // also sets AppCommon.USER_AGENT further down.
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
            if (line.startsWith("LIST_HOME_TEMPLATE:")) {
                LIST_HOME_TEMPLATE = line.substring(19);
            }
            if (line.startsWith("COOKIE:")) {
                // Yes/no entries become true only for "YES" in any case; any other value,
                // including an empty one, sets them false.
                PrivateCommon.USE_COOKIE = line.substring(7).equalsIgnoreCase("YES");
            }
            if (line.startsWith("NUMBER_PAGE:")) {
                AppCommon.NUMBER_PAGE = line.substring(12);
            }
            if (line.startsWith("IMAGE_TEXT:")) {
                PrivateCommon.IMAGE_TEXT = line.substring(11);
            }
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
            if (line.startsWith("USE_HOME_HOST:")) {
                AppCommon.USE_HOME_HOST = line.substring(14).equalsIgnoreCase("YES");
            }
            if (line.startsWith("AUTO_SYNC:")) {
                AppCommon.AUTO_SYNC = line.substring(10).equalsIgnoreCase("YES");
            }
            if (line.startsWith("HOST_X_REQUEST:")) {
                AppCommon.HOST_X_REQUEST = line.substring(15);
            }
            if (line.startsWith("USE_WEB_IMAGE:")) {
                AppCommon.USE_WEB_IMAGE = line.substring(14).equalsIgnoreCase("YES");
            }
            if (line.startsWith("USE_INTERCEPT:")) {
                AppCommon.USE_INTERCEPT = line.substring(14).equalsIgnoreCase("YES");
            }
            if (line.startsWith("TEXT:")) {
                AppCommon.EXCEPT_TEXT = line.substring(5);
            }
            if (line.startsWith("AppCommon.HOST_FORMAT_OLD:")) {
                // The key literally includes the "AppCommon." prefix, 26 characters in all. This
                // pattern has to come before "HOST_URL_CHANGE:" in the file, because that block
                // uses whatever pattern is current when it runs.
                AppCommon.HOST_FORMAT_OLD = line.substring(26);
            }
            if (line.startsWith("HOST_IMG_FORMAT_OLD:")) {
                // Like HOST_IMG_CHANGE, this only affects IMG_HOST if it appears before the
                // "HOST_URL_CHANGE:" line.
                HOST_IMG_FORMAT_OLD = line.substring(20);
            }
            if (line.startsWith("HOST_URL_CHANGE_9:")) {
                HOST_URL_CHANGE_9 = line.substring(18);
            }
            if (line.startsWith("HOST_URL_CHANGE:")) {
                // Every derived URL has its first HOST_FORMAT_OLD match replaced by the new host
                // while its path is kept. replaceFirst reads the replacement as a regex
                // replacement, so "$" or "\" in the new host would be interpreted rather than
                // copied.
                HOST_URL_CHANGE = line.substring(16);
                MANGA_HOST = MANGA_HOST.replaceFirst(AppCommon.HOST_FORMAT_OLD, HOST_URL_CHANGE);
                MANGA_HOST_GENRES = MANGA_HOST_GENRES.replaceFirst(AppCommon.HOST_FORMAT_OLD, HOST_URL_CHANGE);
                ORDER_PAGE = "/page/%d";
                IMG_HOST = IMG_HOST.replaceFirst(HOST_IMG_FORMAT_OLD, HOST_IMG_CHANGE);
                HOST = HOST.replaceFirst(AppCommon.HOST_FORMAT_OLD, HOST_URL_CHANGE);
                SEARCH_BY_CHAR = HOST + "/mangas?l=";
                MANGA_SEARCH = MANGA_SEARCH.replaceFirst(AppCommon.HOST_FORMAT_OLD, HOST_URL_CHANGE);
                // The second sort link becomes "/lancamentos" here, where the class-load value
                // used "/mangas/atualizacoes".
                SORT_LINK = new String[]{
                        MANGA_HOST
                        , HOST + "/lancamentos"
                        , HOST + "/mangas/novos"
                };
                STATUS_LINK = new String[]{
                        HOST + "/mangas/completos"
                        , HOST + "/mangas/ativos"
                };
                MANGA_LIST_UPDATED = MANGA_LIST_UPDATED.replaceFirst(AppCommon.HOST_FORMAT_OLD, HOST_URL_CHANGE);
            }
            if (line.startsWith("HOST_IMG_CHANGE:")) {
                // Read by the "HOST_URL_CHANGE:" block, so it must come earlier in the file to
                // take effect on IMG_HOST.
                HOST_IMG_CHANGE = line.substring(16);
            }
            if (line.startsWith("HOST_LIST_OLD:")) {
                HOST_LIST_OLD = line.substring(14);
            }
            if (line.startsWith("CHECK_VALID_DATA:")) {
                AppCommon.CHECK_VALID_DATA = line.substring(17).equalsIgnoreCase("YES");
            }
            if (line.startsWith("LIST_MANGA_HOST:")) {
                // Replaces the host table outright; LIST_MANGA_LINK and LIST_MANGA_TEMPLATE are
                // read at the same indexes, so the three entries should list hosts in the same
                // order and count.
                LIST_MANGA_HOST = line.substring(16).split(";");
            }
            if (line.startsWith("LIST_MANGA_LINK:")) {
                LIST_MANGA_LINK = line.substring(16).split(";");
            }
            if (line.startsWith("LIST_MANGA_BLOCK:")) {
                // Blocked hosts are merged into the current user's Block list, skipping ones
                // already present, and the user is saved through DatabaseHelper; entries are only
                // ever added, never removed here.
                List<String> listBlock = Arrays.asList(line.substring(17).split(";"));
                if (listBlock.size() > 0) {
                    ArrayList<String> list = AppCommon.getArrayList(AppCommon.getCurrentUser().Block);
                    for (String host : listBlock) {
                        if (!list.contains(host)) {
                            list.add(host);
                        }
                    }
                    AppCommon.getCurrentUser().Block = AppCommon.convertListToString(list);
                    DatabaseHelper.getInstance().updateUser(AppCommon.getCurrentUser());
                }
            }
            if (line.startsWith("LIST_MANGA_TEMPLATE:")) {
                // The new table goes into a temporary array and is assigned only after every entry
                // parses, so a value such as "0;x;3" leaves the previous table in place.
                String[] arrData = line.substring(20).split(";");
                try {
                    int[] listTem = new int[arrData.length];
                    for (int i = 0; i < arrData.length; i++) {
                        listTem[i] = Integer.parseInt(arrData[i]);
                    }
                    LIST_MANGA_TEMPLATE = listTem;
                } catch (Throwable throwable) {
                    throwable.printStackTrace();
                }
            }
            if (line.startsWith("CONTAINS_TEXT:")) {
                AppCommon.CONTAINS_TEXT = line.substring(14);
            }
            if (line.startsWith("UNCONTAINS_TEXT:")) {
                AppCommon.UNCONTAINS_TEXT = line.substring(16);
            }
            if (line.startsWith("LINK:")) {
                LINK_LOAD_COOKIE = line.substring(5);
            }
        }
        // The first home template whose host is reachable wins.
        for (String strTemplate : LIST_HOME_TEMPLATE.split(";")) {
            // A non-numeric entry throws, is logged and skipped. With "0;9", if template 0 has no
            // reachable host but LIST_MANGA_HOST[1] answers, USE_HOME_TEMPLATE becomes "9"; if
            // none answers it keeps the file's value or its default.
            try {
                // The empty default lets the isEmpty test skip a template that has no host.
                String strHost = getHostFromTemplate(Integer.parseInt(strTemplate), "");
                if (!AppCommon.isEmpty(strHost) && AppCommon.urlExists(strHost)) {
                    USE_HOME_TEMPLATE = strTemplate;
                    break;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Refreshes one series: optionally merges the hosted copy, then scrapes the site by template,
     * carries stored chapter state over, saves the manga and its chapters, and uploads them when
     * USE_HOST is on. mangaOld is updated in place and is the result.
     */
    public void getManga(String title, MangaModel mangaOld, String link) {
        // Timestamp is only set when a refresh yields chapters, so an empty or failed refresh can
        // be retried right away.
        if (System.currentTimeMillis() - mangaOld.Timestamp < DateUtils.HOUR_IN_MILLIS) {
            return;
        }
        // title must not be null; after trimming, an empty title skips the MAP_CHAPTER lookup.
        String mangaName = title.trim();
        String idSelect = mangaOld.MangaID;
        if (AppCommon.isEmpty(idSelect)) {
            // A missing ID is built from the site code and the trimmed title, the same formula
            // getListUpdate uses, so its IDs match the ones stored here.
            idSelect = AppCommon.makeID(AppCommon.getMangaCode(), mangaName);
            mangaOld.MangaID = idSelect;
        }
        // Stored values act as fallbacks: a field the scrape does not find, or a scrape that
        // throws, keeps its current value.
        String strDescription = mangaOld.Description;
        String strRate = mangaOld.Rate;
        String strViews = mangaOld.Views;
        String strGenres = mangaOld.Genres;
        String strAuthor = mangaOld.Author;
        String strCategory = mangaOld.Category;
        String strImgLink = mangaOld.ImgLink;
        String strUpdateDate = mangaOld.UpdateDate;
        String strStatus = mangaOld.Status;
        String strChapter = mangaOld.Chapter;
        String strChapterLink = mangaOld.ChapterLink;
        String strNote = mangaOld.Note;
        List<ChapterModel> listChapter = new ArrayList<>();
        // Stored chapters keyed by ChapterID, used to pass per-chapter state to freshly scraped
        // rows through updateData.
        Map<String, ChapterModel> listOld = DBChapterManager.getInstance().getMapChapter(idSelect);
        if (AppCommon.USE_HOST) {
            MangaModel mangaHosted = AppCommon.getMangaData(idSelect, AppCommon.getCurrentUser().Email, link);
            if (mangaHosted != null && !AppCommon.isEmpty(mangaHosted.MangaID)) {
                mangaOld.updateData(mangaHosted);
                // A 0 result from updateManga leads to addManga, so this pair works as
                // update-or-insert.
                if (DBMangaManager.getInstance().updateManga(mangaOld) == 0) {
                    DBMangaManager.getInstance().addManga(mangaOld);
                }
                List<ChapterModel> listChapterHosted = AppCommon.getAllChaptersData(idSelect, AppCommon.getCurrentUser().Email, link);
                // Hosted chapters are stored only when the hosted list is longer than the local
                // one, as 120 hosted against 118 stored; an equal or shorter list is ignored.
                if (listChapterHosted != null && listChapterHosted.size() > 0 && listChapterHosted.size() > listOld.size()) {
                    for (ChapterModel chapter : listChapterHosted) {
                        if (listOld.containsKey(chapter.ChapterID)) {
                            chapter.updateData(listOld.get(chapter.ChapterID));
                        }
                    }
                    DBChapterManager.getInstance().updateAllChapter(listChapterHosted, idSelect);
                    // If the merged record now carries a timestamp within the last hour, the site
                    // scrape is skipped; otherwise it runs as well.
                    if (System.currentTimeMillis() - mangaOld.Timestamp < DateUtils.HOUR_IN_MILLIS) {
                        return;
                    }
                }
            }
        }
        String url = link;
        if (!AppCommon.isEmpty(mangaName)) {
            // A title found in MAP_CHAPTER overrides link: the array's last entry is joined to the
            // host at that same index, so a three-entry array uses LIST_MANGA_HOST[2]. This ties
            // MAP_CHAPTER's positions to the host order.
            if (AppCommon.MAP_CHAPTER.containsKey(mangaName)) {
                String[] arrLink = AppCommon.MAP_CHAPTER.get(mangaName);
                if (arrLink != null && arrLink.length > 0) {
                    String strLink = arrLink[arrLink.length - 1];
                    url = AppCommon.makeUrl(PrivateCommon.LIST_MANGA_HOST[arrLink.length - 1], strLink);
                }
            }
        }
        // With no URL, nothing is saved and mangaOld keeps only the ID set above.
        if (AppCommon.isEmpty(url)) {
            return;
        }
        try {
            String host = AppCommon.getHost(url, HOST);
            int iTemplate = getTemplateHost(url);
            mangaOld.iTemplate = iTemplate;
            // Template 0: the main site's layout, with its own class names for cover, views,
            // rating and info.
            if (iTemplate == 0) {
                // Old mirror hosts are rewritten to the current one before fetching.
                url = url.replaceAll(AppCommon.HOST_FORMAT_OLD, HOST_URL_CHANGE);
                Document doc = new HtmlSource(url).getDocumentViaServer();
                Element body = doc.body();
                Element imgElement = body.getElementsByClass("image-3").first();
                Element viewElement = body.getElementsByClass("text-block-3").last();
                Element rateElement = body.getElementsByClass("heading-4").first();
                Element infoElement = body.getElementsByClass("w-col w-col-7").first();
                if (infoElement != null) {
                    Elements listElement = infoElement.getElementsByTag("li");
                    Element genresElement = infoElement.getElementsByClass("tags").first();
                    Element descriptionElement = infoElement.getElementsByClass("paragraph").first();
                    // Genre tags are joined with ", ".
                    strGenres = AppCommon.getNodeArrValue(genresElement, ", ", "");
                    for (Element element : listElement) {
                        String text = element.text().trim();
                        if (text.startsWith("Autor:")) {
                            strAuthor = text.replace("Autor:", "").trim();
                        }
                        if (text.startsWith("Status:")) {
                            strStatus = text.replace("Status:", "").trim();
                        }
                    }
                    if (descriptionElement != null && descriptionElement.getElementsByTag("p").size() > 0) {
                        // The last paragraph is used, with the summary label from resources
                        // removed.
                        strDescription = descriptionElement.getElementsByTag("p").last().text().replace(AppCommon.getResString(R.string.value_summary), "").trim();
                    }
                }
                strViews = AppCommon.getNodeValue(viewElement, "");
                // "/5" is appended even when no rating was found, giving just "/5".
                strRate = AppCommon.getNodeValue(rateElement, "") + "/5";
                // The cover is only looked up when none is stored; "data-path" is preferred over
                // "src", and the path is joined to IMG_HOST.
                if (AppCommon.isEmpty(strImgLink)) {
                    String strCoverLink = imgElement.attr("data-path");
                    if (AppCommon.isEmpty(strCoverLink)) {
                        strCoverLink = imgElement.attr("src");
                    }
                    strImgLink = AppCommon.makeUrl(PrivateCommon.IMG_HOST, strCoverLink);
                }
                // Chapters are read in page order and numbered by position, the first row getting
                // 1.
                Iterator<Element> it = doc.getElementsByClass("chapters").first().children().iterator();
                int i = 0;
                while (it.hasNext()) {
                    Element row = it.next();
                    Element titleElement = row.getElementsByClass("pop-title").first();
                    Element urlElement = row.getElementsByClass("pop-content").first().getElementsByTag("a").last();
                    Element dateElement = row.getElementsByClass("pop-content").first().getElementsByTag("small").first();
                    String strName = titleElement.text().trim();
                    // A name no longer than the chapter-number label is taken as a bare number and
                    // prefixed, so "12" becomes that label followed by " #12".
                    if (strName.length() <= AppCommon.getResString(R.string.string_chapter_number).length()) {
                        strName = AppCommon.getResString(R.string.string_chapter_number) + " #" + strName;
                    }
                    String strLink = urlElement.attr("href").trim();
                    // Keeps only what follows "Adicionado em" and drops anything from the first
                    // "<", so "X Adicionado em Y" gives "Y".
                    String strChapterDate = dateElement.text().replaceAll(".*Adicionado em", "").replaceAll("<.*", "").trim();
                    // The first row's date fills strUpdateDate only when the stored one is empty;
                    // strUpdateDate must not be null here.
                    if (strUpdateDate.isEmpty()) {
                        strUpdateDate = strChapterDate;
                    }
                    ChapterModel chapter = new ChapterModel();
                    // The ID comes from the manga ID and the chapter name, so a chapter renamed on
                    // the site gets a new ID and loses its carried-over state.
                    chapter.ChapterID = AppCommon.makeID(idSelect, strName);
                    i++;
                    chapter.MangaID = idSelect;
                    chapter.iNum = i;
                    chapter.Name = strName;
                    chapter.Link = strLink;
                    chapter.UpdateDate = strChapterDate;
                    listChapter.add(chapter);
                }
            } else if (iTemplate == 9) {
                // Template 9 fills mangaOld itself, so the locals are read back from it; url takes
                // mangaOld.Link, which becomes the saved link.
                listChapter = TemplateCommon.loadMangaTemplate_9(mangaOld, url);
                strDescription = mangaOld.Description;
                strRate = mangaOld.Rate;
                strViews = mangaOld.Views;
                strGenres = mangaOld.Genres;
                strAuthor = mangaOld.Author;
                strImgLink = mangaOld.ImgLink;
                url = mangaOld.Link;
                strUpdateDate = mangaOld.UpdateDate;
                strStatus = mangaOld.Status;
                strChapter = mangaOld.Chapter;
                strChapterLink = mangaOld.ChapterLink;
            } else if (iTemplate == 3) {
                // Template 3: cover, labelled info lines, description panel and chapter rows.
                Element body = new HtmlSource(url).getDocumentViaServer().body();
                strImgLink = body.getElementsByClass("img-thumbnail").first().attr("src");
                strImgLink = AppCommon.makeUrl(host, strImgLink);
                Iterator<Element> infoIterator = body.getElementsByClass("media-heading manga-perfil").iterator();
                while (infoIterator.hasNext()) {
                    String text = infoIterator.next().text().trim();
                    if (text.startsWith("Autor:")) {
                        // ".*:" is greedy and removes everything up to the last colon, so "Autor:
                        // A: B" gives "B" after trimming.
                        strAuthor = text.replaceFirst(".*:", "").trim();
                    }
                    if (text.startsWith("Gênero(s):")) {
                        strGenres = text.replaceFirst(".*:", "").trim();
                    }
                    if (text.startsWith("Status:")) {
                        strStatus = text.replaceFirst(".*:", "").trim();
                    }
                }
                Element elementDesc = body.getElementsByClass("panel-body").first();
                if (elementDesc != null) {
                    strDescription = elementDesc.text().trim();
                }
                Iterator<Element> rowIterator = body.getElementsByClass("row lancamento-linha").iterator();
                int i = 0;
                while (rowIterator.hasNext()) {
                    Element lancElement = rowIterator.next();
                    Element atagElement = lancElement.getElementsByTag("a").first();
                    Element spanElement = lancElement.getElementsByTag("span").last();
                    String strName = atagElement.text().trim();
                    String strLink = AppCommon.makeUrl(host, atagElement.attr("href"));
                    // ownText takes only the span's direct text, leaving out text in child
                    // elements.
                    String strChapterDate = spanElement.ownText();
                    if (strUpdateDate.isEmpty()) {
                        strUpdateDate = strChapterDate;
                    }
                    i++;
                    ChapterModel chapter = new ChapterModel();
                    chapter.ChapterID = AppCommon.makeID(idSelect, strName);
                    chapter.MangaID = idSelect;
                    chapter.iNum = i;
                    chapter.Name = strName;
                    chapter.Link = strLink;
                    chapter.UpdateDate = strChapterDate;
                    listChapter.add(chapter);
                }
            } else if (iTemplate == 4) {
                Element body = new HtmlSource(url).getDocumentViaServer().body();
                // Template 4: details come from the "series-data" block; a missing element throws
                // and ends the scrape with whatever fields were set.
                Element detailElement = body.getElementById("series-data");
                strImgLink = detailElement.getElementsByClass("series-img").first().getElementsByTag("img").first().attr("src");
                strGenres = detailElement.getElementsByClass("carousel").first().text().trim();
                strDescription = detailElement.getElementsByClass("series-desc").first().text().trim();
                strAuthor = detailElement.getElementsByClass("series-author").first().ownText().trim();
                strRate = detailElement.getElementsByClass("score-number").first().text().trim();
                // Total chapter count, read from the first span of the box.
                int number = Integer.parseInt(body.getElementsByClass("container-box default color-brown").first().getElementsByTag("span").first().text());
                // The series id is the last path segment of url, so ".../name/123" gives
                // id_serie=123.
                String pageUrl = host + "/series/chapters_list.json?page=%d&id_serie=" + url.replaceAll(".*/", "");
                List<ChapterModel> listFinal = DBChapterManager.getInstance().getListChapter(idSelect);
                // Stored chapters are reused only if the first one's link belongs to template 4;
                // otherwise everything is fetched again.
                if (listFinal.size() > 0 && getTemplateHost(listFinal.get(0).Link) != 4) {
                    listFinal.clear();
                }
                // Only the pages not yet stored locally are fetched, 30 chapters per page, in parallel.
                int page = (int) Math.ceil((number - listFinal.size()) / 30.0);
                // With 95 chapters and 40 stored, the page count above is ceil(55 / 30.0) = 2;
                // with nothing stored it is 4; when the stored count reaches the total, it is 0 or
                // less and no page is requested.
                ThreadPoolExecutor pool = new ThreadPoolExecutor(AppCommon.CORE_POOL_SIZE, AppCommon.MAXIMUM_POOL_SIZE, 1, TimeUnit.MINUTES, new LinkedBlockingQueue<>());
                // Synchronized because the pool's worker threads add to it concurrently.
                List<ChapterModel> listAdd = Collections.synchronizedList(new ArrayList<>());
                try {
                    for (int p = 1; p <= page; p++) {
                        final String dataUrl = String.format(pageUrl, p);
                        pool.execute(() -> {
                            try {
                                // Each page is fetched and parsed in its own task; a failing page
                                // is logged and contributes nothing, while the other pages still
                                // count.
                                JSONArray items = new JSONObject(new HtmlSource(dataUrl).getHtmlContent()).getJSONArray("chapters");
                                for (int j = 0; j < items.length(); j++) {
                                    JSONObject obj = items.getJSONObject(j);
                                    String strNumber = obj.getString("number");
                                    String strName = AppCommon.getResString(R.string.string_chapter_number) + " " + strNumber;
                                    JSONObject packages = obj.getJSONObject("releases");
                                    // Only the first key under "releases", in iteration order,
                                    // supplies the link.
                                    String strLink = AppCommon.makeUrl(host, packages.getJSONObject(packages.keys().next()).getString("link"));
                                    String strChapterDate = obj.getString("date");
                                    int id = obj.getInt("id_chapter");
                                    ChapterModel chapter = new ChapterModel();
                                    chapter.ChapterID = AppCommon.makeID(mangaOld.MangaID, strName);
                                    chapter.MangaID = mangaOld.MangaID;
                                    chapter.Name = strName;
                                    chapter.Link = strLink;
                                    chapter.UpdateDate = strChapterDate;
                                    // iNum holds id_chapter for now only to drive the sort below;
                                    // every chapter is renumbered before saving.
                                    chapter.iNum = id;
                                    listAdd.add(chapter);
                                }
                            } catch (Throwable throwable) {
                                throwable.printStackTrace();
                            }
                        });
                    }
                    // shutdown lets queued tasks run to the end; if they take more than five
                    // minutes, the rest are interrupted and the thrown TimeoutException clears
                    // listAdd, leaving only the stored chapters.
                    pool.shutdown();
                    if (!pool.awaitTermination(5L, TimeUnit.MINUTES)) {
                        pool.shutdownNow();
                        throw new TimeoutException("Chapter list not loaded within five minutes");
                    }
                } catch (Throwable throwable) {
                    throwable.printStackTrace();
                    listAdd.clear();
                }
                // Descending by id_chapter.
                Collections.sort(listAdd, (m1, m2) -> {
                    return m2.iNum - m1.iNum;
                });
                // Fresh chapters are taken until one matches the first stored chapter, then the
                // stored list is appended: fetched ids 50, 49, 48 with 48 stored first yield 50,
                // 49 and then the stored list.
                for (ChapterModel chapter : listAdd) {
                    if (listFinal.size() > 0 && chapter.ChapterID.equalsIgnoreCase(listFinal.get(0).ChapterID)) {
                        break;
                    }
                    listChapter.add(chapter);
                }
                if (listFinal.size() > 0) {
                    listChapter.addAll(listFinal);
                }
                if (listChapter.size() > 0) {
                    // The update date comes from the first chapter of the merged list.
                    strUpdateDate = listChapter.get(0).UpdateDate;
                }
            } else {
                // Any other template: a page with "dl-horizontal" info pairs and a "chapters"
                // list.
                Document doc = new HtmlSource(url).getDocumentViaServer();
                Element body = doc.body();
                Element imgElement = body.getElementsByClass("img-responsive").first();
                Element decElement = body.getElementsByClass("well").first().getElementsByTag("p").first();
                Element chapElement = body.getElementsByClass("chapter-title-rtl").first().getElementsByTag("a").first();
                Element infoElement = body.getElementsByClass("dl-horizontal").first();
                strDescription = AppCommon.getNodeValue(decElement, "");
                strChapter = chapElement.text();
                // A latest-chapter title like "#5" becomes "Chapter #5".
                if (strChapter.startsWith("#")) {
                    strChapter = "Chapter " + strChapter;
                }
                strChapterLink = AppCommon.makeUrl(host, chapElement.attr("href"));
                strImgLink = imgElement.attr("src");
                // Labels and values alternate as children, so a label's value is the next child at
                // i + 1.
                for (int i = 0; i < infoElement.children().size(); i++) {
                    Element element = infoElement.children().get(i);
                    // Labels are compared trimmed and ignoring case; "Ongoing" and "Complete"
                    // statuses become the app's own strings, any other status is kept as the page
                    // shows it.
                    if (element.text().trim().equalsIgnoreCase("Genere")) {
                        strGenres = infoElement.children().get(i + 1).text();
                    }
                    if (element.text().trim().equalsIgnoreCase("Stato")) {
                        strStatus = infoElement.children().get(i + 1).text();
                        if (strStatus.equalsIgnoreCase("Ongoing")) {
                            strStatus = AppCommon.getResString(R.string.string_status_ongoing);
                        }
                        if (strStatus.equalsIgnoreCase("Complete")) {
                            strStatus = AppCommon.getResString(R.string.string_status_completed);
                        }
                    }
                    if (element.text().trim().equalsIgnoreCase("Autore")) {
                        strAuthor = infoElement.children().get(i + 1).text();
                    }
                    if (element.text().trim().equalsIgnoreCase("Visite")) {
                        // Views get " visite" appended.
                        strViews = infoElement.children().get(i + 1).text() + " visite";
                    }
                }
                strUpdateDate = body.getElementsByClass("date-chapter-title-rtl").first().text().trim();
                Iterator<Element> it = doc.getElementsByClass("chapters").first().getElementsByTag("li").iterator();
                int i = 0;
                while (it.hasNext()) {
                    Element li = it.next();
                    // Items without a link are skipped and don't advance the numbering.
                    if (li.getElementsByTag("a").size() != 0) {
                        Element chapterElement = li.getElementsByTag("a").first();
                        String strName = chapterElement.text().trim();
                        if (strName.startsWith("#")) {
                            strName = "Capitolo " + strName;
                        }
                        // The description is the link text as it was before the "Capitolo " prefix
                        // was added.
                        String strChapterDescription = chapterElement.text().trim();
                        String strLink = AppCommon.makeUrl(host, chapterElement.attr("href"));
                        String strChapterDate = li.getElementsByClass("date-chapter-title-rtl").first().text().trim();
                        i++;
                        ChapterModel chapter = new ChapterModel();
                        chapter.ChapterID = AppCommon.makeID(idSelect, strName);
                        chapter.MangaID = idSelect;
                        chapter.iNum = i;
                        chapter.Name = strName;
                        chapter.Description = strChapterDescription;
                        chapter.Link = strLink;
                        chapter.UpdateDate = strChapterDate;
                        listChapter.add(chapter);
                    }
                }
            }
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
        mangaOld.MangaID = idSelect;
        mangaOld.Description = strDescription;
        mangaOld.Rate = strRate;
        mangaOld.Views = strViews;
        mangaOld.Genres = strGenres;
        mangaOld.Author = strAuthor;
        mangaOld.Category = strCategory;
        mangaOld.ImgLink = strImgLink;
        mangaOld.Link = url;
        mangaOld.UpdateDate = strUpdateDate;
        mangaOld.Status = strStatus;
        mangaOld.Note = strNote;
        // Completion is derived from the status text.
        mangaOld.isCompleted = AppCommon.isStatusCompleted(mangaOld.Status);
        // Only a non-empty chapter list refreshes Timestamp and the latest-chapter fields, and the
        // first list entry counts as the latest.
        if (listChapter.size() > 0) {
            mangaOld.Timestamp = System.currentTimeMillis();
            strChapter = listChapter.get(0).Name;
            strChapterLink = listChapter.get(0).Link;
            String strLatestDate = listChapter.get(0).UpdateDate;
            if (!AppCommon.isEmpty(strLatestDate)) {
                mangaOld.UpdateDate = strLatestDate;
            }
            // Renumbered 1 to n in list order, replacing each branch's own numbering, including
            // the id_chapter values used by template 4.
            int i = 0;
            for (ChapterModel chapter : listChapter) {
                i++;
                chapter.iNum = i;
                // Known chapters take their stored state through updateData; unseen ones are
                // stamped with the current time.
                if (listOld.containsKey(chapter.ChapterID)) {
                    chapter.updateData(listOld.get(chapter.ChapterID));
                } else {
                    chapter.Timestamp = System.currentTimeMillis();
                }
            }
        }
        mangaOld.Chapter = strChapter;
        mangaOld.ChapterLink = strChapterLink;
        // The manga is uploaded until it is marked synced; the chapter list is uploaded on every
        // refresh that produced chapters, and the flags are set before saving so stored rows carry
        // them.
        if (AppCommon.USE_HOST) {
            if (!mangaOld.isSynced) {
                AppCommon.uploadMangaData(idSelect, JSONData.toJSONString(mangaOld));
                mangaOld.isSynced = true;
            }
            if (listChapter.size() > 0) {
                AppCommon.uploadAllChapterData(idSelect, JSONData.toJSONString(listChapter));
                for (ChapterModel chapter : listChapter) {
                    chapter.isSynced = true;
                }
            }
        }
        // Same update-or-insert pair as above.
        if (DBMangaManager.getInstance().updateManga(mangaOld) == 0) {
            DBMangaManager.getInstance().addManga(mangaOld);
        }
        // Chapters are written only when there are any, so an empty or failed scrape leaves the
        // stored chapters untouched.
        if (listChapter.size() > 0) {
            DBChapterManager.getInstance().updateAllChapter(listChapter, idSelect);
        }
    }

    /**
     * Returns the page image URLs of one chapter and caches them on its row; an empty list means
     * nothing complete was found.
     */
    public ArrayList<String> getMangaChapter(String mangaID, String strChapId, String link) {
        if (AppCommon.USE_HOST) {
            // A hosted list with at least one image wins: it is cached locally and returned
            // without scraping.
            ArrayList<String> listData = AppCommon.getImageContent(strChapId, AppCommon.encode(link));
            if (listData != null && listData.size() > 0) {
                DBChapterManager.getInstance().updateChapImageContent(AppCommon.convertListToString(listData), strChapId);
                return listData;
            }
        }
        ArrayList<String> listImage = new ArrayList<>();
        // iCount stays 0 until a branch finishes, so an exception after some images were added
        // makes it differ from the list size and the check below discards the partial list.
        int iCount = 0;
        try {
            String host = AppCommon.getHost(link, HOST);
            int iTemplate = getTemplateHost(link);
            if (iTemplate == 0) {
                link = link.replaceAll(AppCommon.HOST_FORMAT_OLD, HOST_URL_CHANGE);
                // Template 0 first looks for an inline script array in the server-fetched HTML.
                String content = new HtmlSource(link).getDocumentViaServer().root().outerHtml();
                String strFind = "var images = [\"";
                int index = content.indexOf(strFind);
                // A match counts only at a position above 0; the text between the marker and the
                // next "\"]" is parsed as an HTML fragment and each img src is taken.
                if (index > 0) {
                    index += strFind.length();
                    for (Element image : Jsoup.parseBodyFragment(content.substring(index, content.indexOf("\"]", index))).getElementsByTag("img")) {
                        listImage.add(image.attr("src"));
                    }
                } else {
                    // Otherwise the page is loaded again through getWebDocument and images in
                    // "read-slideshow" are taken, skipping any whose parent's class is exactly
                    // "preload".
                    Elements listElement = new HtmlSource(link).getWebDocument().body().getElementsByClass("read-slideshow").first().getElementsByTag("img");
                    for (Element element : listElement) {
                        if (element.parent().className().equalsIgnoreCase("preload")) {
                            continue;
                        } else {
                            listImage.add(element.getElementsByTag("img").first().attr("src"));
                        }
                    }
                }
                iCount = listImage.size();
            } else if (iTemplate == 9) {
                // The host is switched to HOST_URL_CHANGE_9 before TemplateCommon loads the pages.
                link = link.replaceFirst(AppCommon.HOST_FORMAT_OLD, HOST_URL_CHANGE_9);
                for (MangaModel.ImageModel iModel : TemplateCommon.getChapterTemplate_9(mangaID, strChapId, link)) {
                    listImage.add(iModel.Link);
                }
                iCount = listImage.size();
            } else if (iTemplate == 3) {
                Elements listElement = new HtmlSource(link).getDocumentViaServer().body().getElementsByClass("col-sm-12 text-center").first().getElementsByTag("img");
                for (Element el : listElement) {
                    String strData = el.attr("src").trim();
                    // Only images whose src contains "/leitor/mangas/" are kept, joined to the
                    // host.
                    if (strData.contains("/leitor/mangas/")) {
                        listImage.add(AppCommon.makeUrl(host, strData));
                    }
                }
                iCount = listImage.size();
            } else if (iTemplate == 4) {
                String content = new HtmlSource(link).getDocumentViaServer().body().html();
                String strFind = "?token=";
                // The key is the text after "?token=" up to the next "&".
                int index = content.indexOf(strFind) + strFind.length();
                int endIndex = content.indexOf("&", index);
                // The release id is the segment before "/capitulo-": ".../123/capitulo-5" loses
                // "/capitulo-5" and then everything up to its last slash, leaving "123".
                String imgUrl = host + "/leitor/pages.json?key=" + content.substring(index, endIndex) + "&id_release=" + link.replaceAll("/capitulo-.*", "").replaceAll(".*/", "");
                String pagesJson = new HtmlSource(imgUrl).getHtmlContent();
                JSONArray arrayData = new JSONObject(pagesJson).getJSONArray("images");
                for (int j = 0; j < arrayData.length(); j++) {
                    // Each "\/" in an entry is turned into "/" before joining to the host.
                    listImage.add(AppCommon.makeUrl(host, arrayData.getString(j).replaceAll("\\\\/", "/")));
                }
                iCount = listImage.size();
            } else {
                Elements listElement = new HtmlSource(link).getDocumentViaServer().body().getElementById("all").getElementsByTag("img");
                // Here iCount is the number of img tags, set before the loop, so a failure on any
                // one of them leaves the counts apart and the chapter is dropped.
                iCount = listElement.size();
                for (Element element : listElement) {
                    listImage.add(AppCommon.makeUrl(host, element.attr("data-src").trim()));
                }
            }
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
        // A partly loaded chapter is discarded.
        if (iCount != listImage.size()) {
            return new ArrayList<>();
        }
        // Saved locally and, with USE_HOST, uploaded; an empty list is neither saved nor uploaded.
        if (listImage.size() > 0) {
            DBChapterManager.getInstance().updateChapImageContent(AppCommon.convertListToString(listImage), strChapId);
            if (AppCommon.USE_HOST) {
                AppCommon.uploadImageContent(strChapId, AppCommon.convertListToString(listImage));
            }
        }
        return listImage;
    }

    /**
     * Collects IDs of recently updated series: hosted IDs first when USE_HOST_UPDATED is on, then
     * titles scraped from listing pages 1 and 2.
     */
    @Override
    public ArrayList<String> getListUpdate() {
        ArrayList<String> listUpdate = new ArrayList<>();
        if (AppCommon.USE_HOST_UPDATED) {
            listUpdate = AppCommon.getAllMangasUpdated();
        }
        try {
            for (int page = 1; page < 3; page++) {
                String url = String.format(Locale.getDefault(), MANGA_LIST_UPDATED, page);
                Elements elements = new HtmlSource(url).getDocumentViaServer().getElementsByClass("line-lancamentos w-row");
                for (Element element : elements) {
                    String title = element.getElementsByClass("title-1").first().getElementsByTag("a").first().text();
                    // Same ID formula as getManga uses when a manga has no ID, so these IDs match
                    // stored manga.
                    String strID = AppCommon.makeID(AppCommon.getMangaCode(), title);
                    // IDs already collected, hosted or scraped, are not added twice.
                    if (!listUpdate.contains(strID)) {
                        listUpdate.add(strID);
                    }
                }
            }
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
        return listUpdate;
    }

    /**
     * Refreshes one stored manga and reports whether it gained a new first chapter.
     */
    @Override
    public boolean mangaUpdate(String mangaID) {
        try {
            MangaModel manga = DBMangaManager.getInstance().getManga(mangaID);
            // Series already flagged new, marked completed or lacking a link are not refreshed and
            // report false.
            if (manga.isNew || manga.isCompleted || AppCommon.isEmpty(manga.Link)) {
                return false;
            }
            ChapterModel firstChapter = DBChapterManager.getInstance().getFirstChapter(mangaID);
            // getManga can return at once under its one-hour rule, in which case the first chapter
            // stays the same and false is returned.
            getManga(manga.Name, manga, manga.Link);
            ChapterModel firstChapRefresh = DBChapterManager.getInstance().getFirstChapter(mangaID);
            // A different first ChapterID marks the manga new; so do chapters appearing where none
            // were stored.
            if (firstChapter != null) {
                if (!firstChapter.ChapterID.equalsIgnoreCase(firstChapRefresh.ChapterID)) {
                    manga.isNew = true;
                    DBMangaManager.getInstance().updateMangaNew(manga);
                }
            } else if (firstChapRefresh != null) {
                manga.isNew = true;
                DBMangaManager.getInstance().updateMangaNew(manga);
            }
            // Only true when one of the two cases above set the flag, since the guard returned
            // early for manga already marked new.
            return manga.isNew;
        } catch (Throwable throwable) {
            throwable.printStackTrace();
            return false;
        }
    }
}
