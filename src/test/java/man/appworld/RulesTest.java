/*
 * Checks rules that the Arabic module's jobs depend on. A manga refreshed less than an hour ago is
 * not fetched again, and updating or replacing chapters touches only the named manga's rows. A
 * known chapter keeps its stored pages and timestamp through a refresh. Host extraction and URL
 * joining keep ports and schemes. Each test runs on the inherited module with language() set to
 * "ar".
 */
package man.appworld;

import static org.junit.Assert.assertEquals;

import java.util.List;

import man.appworld.database.DBChapterManager;
import man.appworld.database.DBMangaManager;
import man.appworld.module.ChapterModel;
import man.appworld.module.MangaModel;

import org.junit.Test;

/** The rules that the jobs rest on. */
public class RulesTest extends ModuleTest {

    static final String ONE_PIECE = "https://manga.ae/one-piece/";

    @Override
    protected String language() {
        return "ar";
    }

    @Test
    public void aMangaRefreshedWithinTheHourIsNotFetchedAgain() {
        MangaModel manga = new MangaModel();
        // 3540 s is 59 minutes, so this refresh falls inside the hour and is skipped; the later
        // extra 120 s makes it 61 minutes, and the fetch goes ahead and fills in the Author.
        manga.Timestamp = System.currentTimeMillis() - 3540 * 1000;
        module.getManga("One Piece", manga, ONE_PIECE);
        assertEquals("", manga.Author);
        // The skipped fetch stored nothing either: looking up the ID made from MangaArab and the
        // name gives a model whose MangaID is empty.
        assertEquals("", DBMangaManager.getInstance().getManga(AppCommon.makeID("MangaArab", "One Piece")).MangaID);
        manga.Timestamp -= 120 * 1000;
        module.getManga("One Piece", manga, ONE_PIECE);
        assertEquals("Oda", manga.Author);
    }

    @Test
    public void updateMangaChangesNoRowForAnUnknownManga() {
        MangaModel manga = new MangaModel();
        manga.MangaID = "unknown";
        // updateManga returns the number of rows it changed, so 0 means no stored row matched the
        // unknown ID.
        assertEquals(0, DBMangaManager.getInstance().updateManga(manga));
    }

    @Test
    public void updateAllChapterReplacesOnlyThatMangasChapters() {
        DBChapterManager chapters = DBChapterManager.getInstance();
        chapters.updateAllChapter(List.of(chapter("a1", 1), chapter("a2", 2)), "A");
        chapters.updateAllChapter(List.of(chapter("b1", 1)), "B");
        // Writing A's list again drops a1 and a2 and leaves only a3, while B's b1 stays untouched.
        chapters.updateAllChapter(List.of(chapter("a3", 1)), "A");
        assertEquals(List.of("a3"), List.of(chapters.getListChapter("A").get(0).ChapterID));
        assertEquals(1, chapters.getListChapter("A").size());
        assertEquals("b1", chapters.getFirstChapter("B").ChapterID);
    }

    @Test
    public void aKnownChapterKeepsItsStoredPagesAndTimestamp() {
        MangaModel manga = open("One Piece", ONE_PIECE);
        List<ChapterModel> stored = chapters(manga);
        stored.get(0).Content = AppCommon.convertListToString(List.of("https://manga.ae/p1.jpg"));
        stored.get(0).Timestamp = 1234;
        DBChapterManager.getInstance().updateAllChapter(stored, manga.MangaID);
        // A Timestamp of 0 is far more than an hour old, so this forces a fetch; the chapter's
        // stored Content and its Timestamp of 1234 must survive it.
        manga.Timestamp = 0;
        module.getManga("One Piece", manga, ONE_PIECE);
        ChapterModel refreshed = chapters(manga).get(0);
        assertEquals(List.of("https://manga.ae/p1.jpg"), AppCommon.getArrayList(refreshed.Content));
        assertEquals(1234, refreshed.Timestamp);
    }

    @Test
    public void makeUrlAndGetHostKeepPortsAndJoinRelativePaths() {
        // getHost keeps the scheme, host and port and drops the path and query; a link with no
        // scheme gives back the fallback, "none" here.
        assertEquals("http://localhost:8123", AppCommon.getHost("http://localhost:8123/one-piece/?page=2", "none"));
        assertEquals("none", AppCommon.getHost("/one-piece/", "none"));
        // makeUrl joins the parts without doubling the slash. A protocol-relative link takes the
        // base's scheme, https here, and keeps its own port. A full link is kept as it is, even
        // when its scheme differs from the base's.
        assertEquals("http://localhost:8123/one-piece/2/allpages", AppCommon.makeUrl("http://localhost:8123/one-piece/2/", "/allpages"));
        assertEquals("https://manga.ae/manga/c1", AppCommon.makeUrl("https://manga.ae/manga/", "c1"));
        assertEquals("https://cdn.site:8443/p.jpg", AppCommon.makeUrl("https://manga.ae", "//cdn.site:8443/p.jpg"));
        assertEquals("http://b.com/p.jpg", AppCommon.makeUrl("https://manga.ae", "http://b.com/p.jpg"));
    }

    private static ChapterModel chapter(String id, int number) {
        ChapterModel chapter = new ChapterModel();
        chapter.ChapterID = id;
        chapter.iNum = number;
        return chapter;
    }
}
