/*
 * Tests the "pt" module. Templates 4 and 9 are read through open and newestChapterPages, which
 * store the manga and take its newest chapter. Template 0 is read by calling getMangaChapter
 * directly with a chapter link on another host and no stored manga. The server settings, including
 * EXCEPT_TEXT, are loaded by ModuleTest before each test.
 */
package man.appworld;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;

import man.appworld.module.ChapterModel;
import man.appworld.module.MangaModel;

import org.junit.Test;

public class PtModuleTest extends ModuleTest {

    static final String BERSERK = "https://leitor.net/manga/berserk/123";
    static final String VAGABOND = "https://br.ninemanga.com/manga/Vagabond.html";

    @Override
    protected String language() {
        return "pt";
    }

    @Test
    public void serverDataSetsTheExceptTextFromItsShortKey() {
        assertEquals("StandIn-Test/pt", AppCommon.USER_AGENT);
        // getServerData fills EXCEPT_TEXT from its short key in the server settings.
        assertEquals("texto-bloqueado", AppCommon.EXCEPT_TEXT);
    }

    @Test
    public void template4MangaReadsItsChapterListPagesNewestFirst() {
        MangaModel manga = open("Berserk", BERSERK);
        assertEquals("Kentaro Miura", manga.Author);
        assertEquals("9.5", manga.Rate);
        assertEquals("Guts, o espadachim negro.", manga.Description);
        List<ChapterModel> chapters = chapters(manga);
        assertEquals(2, chapters.size());
        assertEquals("Chapter 2", chapters.get(0).Name);
        assertEquals("https://leitor.net/manga/berserk/9002/capitulo-2", chapters.get(0).Link);
        // UpdateDate keeps the date as written: a two-digit year here, and a four-digit year for
        // the template 9 manga.
        assertEquals("02/01/24", manga.UpdateDate);
    }

    @Test
    public void template4ChapterPagesComeFromThePagesJson() {
        assertEquals(List.of("https://leitor.net/img/berserk/2/01.jpg", "https://leitor.net/img/berserk/2/02.jpg"),
                newestChapterPages("Berserk", BERSERK));
    }

    @Test
    public void template9MangaComesFromTheMangaPage() {
        MangaModel manga = open("Vagabond", VAGABOND);
        assertEquals("Ação, Histórico", manga.Genres);
        assertEquals("Takehiko Inoue", manga.Author);
        assertEquals("Miyamoto Musashi.", manga.Description);
        assertEquals("https://br.ninemanga.com/files/vagabond.jpg", manga.ImgLink);
        // The manga's status is not a completed one, so isCompleted stays false.
        assertFalse(manga.isCompleted);
        assertEquals("10/02/2024", manga.UpdateDate);
        List<ChapterModel> chapters = chapters(manga);
        assertEquals("Vagabond 2", chapters.get(0).Name);
        assertEquals("https://br.ninemanga.com/chapter/Vagabond/2.html", chapters.get(0).Link);
        assertEquals(2, chapters.size());
    }

    @Test
    public void template9ChapterPagesComeOnePerPageInOrder() {
        assertEquals(List.of("https://br.ninemanga.com/img/vagabond/2/1.jpg", "https://br.ninemanga.com/img/vagabond/2/2.jpg"),
                newestChapterPages("Vagabond", VAGABOND));
    }

    @Test
    public void template0ChapterPagesComeFromTheImageListAfterAnEarlierList() {
        // The chapter ID is a plain string and nothing is opened first, so no stored chapter is
        // needed to read the pages.
        assertEquals(List.of("https://mangahosted.com/img/vagabond/1/01.jpg", "https://mangahosted.com/img/vagabond/1/02.jpg"),
                module.getMangaChapter(AppCommon.makeID("MangaBrasil", "Vagabond"), "vagabond-1", "https://mangahosted.com/manga/vagabond/capitulo-1"));
    }

    @Test
    public void listUpdateGivesTheIDsOfTheListedTitles() {
        assertEquals(List.of(AppCommon.makeID("MangaBrasil", "Berserk"), AppCommon.makeID("MangaBrasil", "Vagabond")), module.getListUpdate());
    }

    @Test
    public void mangaUpdateMarksANewFirstChapter() {
        // "Chapter 1" is saved as the newest, while the site lists "Chapter 2" first, so the
        // update must mark the manga new.
        assertUpdateFindsNewChapters("Berserk", BERSERK, "Chapter 1");
    }
}
