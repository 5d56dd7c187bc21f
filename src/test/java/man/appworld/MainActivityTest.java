/*
 * Runs Start.show on intents from Start.intent, checking the screen text in each mode: name and
 * link give the manga, a chapter number gives that chapter's pages, and no link gives the recently
 * updated list. The "ar" module is loaded by ModuleTest first.
 */
package man.appworld;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The three modes of the app's screen, with ar's stand-in site and its map file. */
public class MainActivityTest extends ModuleTest {

    @Override
    protected String language() {
        return "ar";
    }

    @Test
    public void nameAndLinkShowTheMangaAndItsChaptersNewestFirst() throws Exception {
        // This link differs from the manga's page link used elsewhere, yet the text shows One
        // Piece's details and both chapters.
        String text = Start.show(Start.intent("ar", "One Piece", "https://manga.ae/moved-away/", 0));
        assertTrue(text, text.startsWith("One Piece\nAuthor: Oda\n"));
        assertTrue(text, text.contains("Chapters: 2\n1. الفصل 2  https://manga.ae/one-piece/2/\n2. الفصل 1  https://manga.ae/one-piece/1/\n"));
    }

    @Test
    public void aChapterNumberShowsThatChaptersPages() throws Exception {
        // Chapter number 1 picks the newest chapter, "الفصل 2", and lists its two page links.
        String text = Start.show(Start.intent("ar", "One Piece", "https://manga.ae/one-piece/", 1));
        assertTrue(text, text.endsWith("Pages of الفصل 2: 2\nhttps://manga.ae/uploads/one-piece/2/01.jpg\nhttps://manga.ae/uploads/one-piece/2/02.jpg\n"));
    }

    @Test
    public void noLinkShowsTheUpdatedMangaAndWhichHaveNewChapters() throws Exception {
        // Only One Piece is stored, with an older newest chapter, so only it is marked "new
        // chapters". Naruto is listed without a mark.
        String onePiece = storeOld("One Piece", "https://manga.ae/one-piece/", "الفصل 1");
        String text = Start.show(Start.intent("ar", null, null, 0));
        assertTrue(text, text.equals("Recently updated: 2\n" + onePiece + "  new chapters\n" + AppCommon.makeID("MangaArab", "Naruto") + "\n"));
    }
}
