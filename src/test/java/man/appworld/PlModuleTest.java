/*
 * Tests the "pl" module across templates 8, 10, 2 and 1, and its list and update calls. The
 * templates, the hosts and the worker count are static fields in PrivateCommon and AppCommon,
 * shared by every test. So each test that changes one saves it first and puts it back in a finally
 * block, leaving later tests with the values getServerData loaded.
 */
package man.appworld;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import man.appworld.module.ChapterModel;
import man.appworld.module.MangaModel;
import man.appworld.pl.common.PrivateCommon;

import org.junit.Test;

public class PlModuleTest extends ModuleTest {

    /**
     * The link ends in a title slug that the stored Link of this manga no longer carries.
     */
    static final String BLEACH = "https://mangadex.org/title/a1c7c817-4e59-43b7-9365-09675a149a6f/bleach";
    static final String NARUTO = "https://bato.to/series/77/naruto";

    @Override
    protected String language() {
        return "pl";
    }

    @Test
    public void serverDataSetsTheChapterApiAndKeepsTemplatesWithABadNumber() {
        assertEquals("StandIn-Test/pl", AppCommon.USER_AGENT);
        // The format keeps a %s for the chapter's ID and comes from the server settings that
        // loadModule fetched.
        assertEquals("https://api.mangadex.org/at-home/server/%s?forcePort443=true", TemplateCommon.MANGA_CHAPTER_API_8);
        assertArrayEquals(new int[] {8, 10, 4}, PrivateCommon.LIST_MANGA_TEMPLATE);
    }

    @Test
    public void template8MangaComesFromTheMangaDexApi() {
        MangaModel manga = open("Bleach", BLEACH);
        assertEquals("Shinigami.", manga.Description);
        assertEquals("Action, Supernatural", manga.Genres);
        assertEquals("Kubo Tite", manga.Author);
        assertTrue(manga.isCompleted);
        assertEquals("https://uploads.mangadex.org/covers/a1c7c817-4e59-43b7-9365-09675a149a6f/bleach.jpg", manga.ImgLink);
        // The stored Link stops at the title's ID, without the "/bleach" tail of the link that was
        // opened.
        assertEquals("https://mangadex.org/title/a1c7c817-4e59-43b7-9365-09675a149a6f", manga.Link);
        List<ChapterModel> chapters = chapters(manga);
        assertEquals(2, chapters.size());
        assertEquals("Vol. 1 Ch. 2 - Hollow", chapters.get(0).Name);
        // Index 1 is the older chapter, so the names confirm the order is newest first.
        assertEquals("Vol. 1 Ch. 1", chapters.get(1).Name);
        assertEquals("https://mangadex.org/chapter/5f2a9d8e-1b3c-4d6e-8f70-112233445566", chapters.get(0).Link);
        assertEquals("2024-02-02", manga.UpdateDate);
    }

    @Test
    public void template8ChapterPagesComeFromTheAtHomeServer() {
        // newestChapterPages opens the manga, then reads the pages of the chapter at index 0.
        assertEquals(List.of("https://cdn.mangadex.network/data/3c1e5f/1-aa.png", "https://cdn.mangadex.network/data/3c1e5f/2-bb.png"),
                newestChapterPages("Bleach", BLEACH));
    }

    @Test
    public void template10MangaComesFromTheBatoPage() {
        MangaModel manga = open("Naruto", NARUTO);
        // Only the trimmed Author is compared, so whitespace around the name on the page doesn't
        // matter.
        assertEquals("Kishimoto", manga.Author.trim());
        assertEquals("A ninja story.", manga.Description);
        assertEquals("https://bato.to/covers/naruto.jpg", manga.ImgLink);
        List<ChapterModel> chapters = chapters(manga);
        assertEquals("Chapter 2", chapters.get(0).Name);
        assertEquals("https://bato.to/chapter/2002", chapters.get(0).Link);
        assertEquals(2, chapters.size());
    }

    @Test
    public void template10ChapterPagesComeInPageOrder() {
        assertEquals(List.of("https://bato.to/media/naruto/2/1.webp", "https://bato.to/media/naruto/2/2.webp"),
                newestChapterPages("Naruto", NARUTO));
    }

    @Test
    public void template2ReadsALinePerRowOfTheInfoTable() {
        int[] templates = PrivateCommon.LIST_MANGA_TEMPLATE;
        // The third template becomes 2 for this test only, so the link is read with template 2.
        PrivateCommon.LIST_MANGA_TEMPLATE = new int[] {8, 10, 2};
        try {
            MangaModel manga = open("Kajko", "http://dracaena.webd.pl/kajko.html");
            assertEquals("Przygoda", manga.Genres.trim());
            assertEquals("Janusz Christa", manga.Author.trim());
            assertEquals("Zakończona", manga.Status.trim());
        } finally {
            PrivateCommon.LIST_MANGA_TEMPLATE = templates;
        }
    }

    /** A reader of four pages, one worker, and pages 2 to 4 taking 25 s each: page 4 isn't there after a minute. */
    @Test
    public void template1GivesNoPagesWhileSomeAreStillLoadingAfterAMinute() throws Exception {
        // A cached pool gives each request its own thread, so one sleeping handler doesn't hold up
        // the others.
        ExecutorService handlers = Executors.newCachedThreadPool();
        // Port 0 lets the system choose a free port, which is read back for the host string.
        HttpServer site = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        site.setExecutor(handlers);
        site.createContext("/ch/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // Every path under /ch/ gets the same four-option page list plus one reader image
            // whose src is the request path followed by "p.jpg".
            String page = "<select name=\"page-list\"><option>1</option><option>2</option><option>3</option><option>4</option></select>";
            try {
                if (!path.equals("/ch/")) Thread.sleep(25000);
            } catch (InterruptedException e) {
                // shutdownNow interrupts handlers that are still sleeping, and they end here
                // without answering.
                return;
            }
            byte[] body = (page + "<img class=\"reader-img\" src=\"" + path + "p.jpg\">").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        site.start();
        String host = "http://localhost:" + site.getAddress().getPort();
        String[] hosts = PrivateCommon.LIST_MANGA_HOST;
        int[] templates = PrivateCommon.LIST_MANGA_TEMPLATE;
        int pool = AppCommon.CORE_POOL_SIZE;
        PrivateCommon.LIST_MANGA_HOST = new String[] {host};
        PrivateCommon.LIST_MANGA_TEMPLATE = new int[] {1};
        // The module now sees only this local host, template 1 and a single worker.
        AppCommon.CORE_POOL_SIZE = 1;
        try {
            assertEquals(List.of(), module.getMangaChapter("Kajko", AppCommon.makeID("MangaPolish", "Kajko 1"), host + "/ch/"));
        } finally {
            PrivateCommon.LIST_MANGA_HOST = hosts;
            PrivateCommon.LIST_MANGA_TEMPLATE = templates;
            AppCommon.CORE_POOL_SIZE = pool;
            // stop(0) closes the server without waiting. The pool's shutdownNow then ends the
            // handlers still asleep, so no threads outlast the test.
            site.stop(0);
            handlers.shutdownNow();
        }
    }

    @Test
    public void listUpdateSendsTheLanguageCookieAndGivesTheListedIDs() {
        assertEquals(List.of(AppCommon.makeID("MangaPolish", "Bleach"), AppCommon.makeID("MangaPolish", "Naruto")), module.getListUpdate());
        // After getListUpdate, the cookies shared for PrivateCommon.HOST hold the language filter
        // cookie.
        assertTrue(AppCommon.cookieShare.get(PrivateCommon.HOST).contains("mangadex_filter_langs=3"));
    }

    @Test
    public void mangaUpdateMarksANewFirstChapter() {
        // The stored newest chapter is "Vol. 1 Ch. 1", while the site's newest is "Vol. 1 Ch. 2 -
        // Hollow".
        assertUpdateFindsNewChapters("Bleach", BLEACH, "Vol. 1 Ch. 1");
    }
}
