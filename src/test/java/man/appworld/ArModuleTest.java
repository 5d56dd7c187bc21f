/*
 * Tests the "ar" module the way the app runs it. Before each test, loadModule in ModuleTest sets
 * AppCommon.LANGUAGE from language(), clears the host flags and MAP_CHAPTER, and runs
 * getServerData, so headers and the user's block list are already set. Manga tests go through
 * open, where getManga fills the given model and stores its chapters. chapters then reads those
 * chapters back from the database in iNum order, so index 0 is chapter 1, the newest.
 */
package man.appworld;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import man.appworld.database.DBMangaManager;
import man.appworld.module.ChapterModel;
import man.appworld.module.MangaModel;

import org.junit.Test;

public class ArModuleTest extends ModuleTest {

    @Override
    protected String language() {
        return "ar";
    }

    @Test
    public void serverDataSetsHeadersAndMergesTheBlockList() {
        assertEquals("StandIn-Test/ar", AppCommon.USER_AGENT);
        assertEquals("XMLHttpRequest", AppCommon.HOST_X_REQUEST);
        // Block is stored as one string; getArrayList turns it back into the list that
        // getServerData merged into the current user.
        assertEquals(List.of("blocked-one", "blocked-two"), AppCommon.getArrayList(AppCommon.getCurrentUser().Block));
    }

    @Test
    public void mangaPageGivesDetailsAndChaptersNewestFirst() {
        MangaModel manga = open("One Piece", "https://manga.ae/one-piece/");
        assertEquals("Oda", manga.Author);
        assertEquals("مكتملة", manga.Status);
        assertTrue(manga.isCompleted);
        assertEquals("https://manga.ae/uploads/one-piece.jpg", manga.ImgLink);
        // These chapters come from the database, not from getManga's return value, so the test
        // also checks that the chapters were stored.
        List<ChapterModel> chapters = chapters(manga);
        assertEquals(2, chapters.size());
        assertEquals("الفصل 2", chapters.get(0).Name);
        assertEquals("https://manga.ae/one-piece/2/", chapters.get(0).Link);
        // Reading the stored row shows that getManga also wrote the newest chapter's name into the
        // manga's Chapter column.
        assertEquals("الفصل 2", DBMangaManager.getInstance().getManga(manga.MangaID).Chapter);
    }

    @Test
    public void chapterPagesComeFromTheAllPagesView() {
        MangaModel manga = open("One Piece", "https://manga.ae/one-piece/");
        ChapterModel chapter = chapters(manga).get(0);
        assertEquals(List.of("https://manga.ae/uploads/one-piece/2/01.jpg", "https://manga.ae/uploads/one-piece/2/02.jpg"),
                module.getMangaChapter(manga.MangaID, chapter.ChapterID, chapter.Link));
        // The chapter is read again, so its two-entry Content shows that getMangaChapter saved the
        // page list it returned.
        assertEquals(2, AppCommon.getArrayList(chapters(manga).get(0).Content).size());
    }

    @Test
    public void listUpdateGivesTheIDsOfTheListedNames() {
        assertEquals(List.of(AppCommon.makeID("MangaArab", "One Piece"), AppCommon.makeID("MangaArab", "Naruto")), module.getListUpdate());
    }

    @Test
    public void mangaUpdateMarksANewFirstChapter() {
        // storeOld saves "الفصل 1" as the newest chapter, refreshed two hours ago, while the site
        // lists "الفصل 2" first, so mangaUpdate must report new chapters.
        assertUpdateFindsNewChapters("One Piece", "https://manga.ae/one-piece/", "الفصل 1");
    }
}
