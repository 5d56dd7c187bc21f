/*
 * Checks the Vietnamese module against the served pages. Server data sets the user agent and the
 * list of moved hosts. Manga and chapter links move to the new host with their paths kept, and a
 * host matched only by prefix is read by template 1. Chapter images use the first lazy-load
 * attribute and skip the donate image. The update list and the marking of new chapters are checked
 * too.
 */
package man.appworld;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import man.appworld.module.ChapterModel;
import man.appworld.module.MangaModel;

import org.junit.Test;

public class ViModuleTest extends ModuleTest {

    /** On a host that viet.tvt names as moved to nettruyenloli.com. */
    static final String DORAEMON = "https://nettruyenco.vn/truyen-tranh/doraemon";

    @Override
    protected String language() {
        return "vi";
    }

    @Test
    public void serverDataSetsTheMovedHosts() {
        assertEquals("StandIn-Test/vi", AppCommon.USER_AGENT);
        // Moved hosts are kept as old=new pairs of full scheme and host.
        assertEquals("https://nettruyenco.vn=https://nettruyenloli.com", AppCommon.HOST_LIST_CHANGE);
    }

    @Test
    public void mangaOnAMovedHostComesFromItsNewHost() {
        MangaModel manga = open("Doraemon", DORAEMON);
        // Only the host changes; the path /truyen-tranh/doraemon stays as it was.
        assertEquals("https://nettruyenloli.com/truyen-tranh/doraemon", manga.Link);
        assertEquals("Fujiko F. Fujio", manga.Author);
        assertEquals("Comedy - Kids", manga.Genres);
        // Views keeps the page's text, dot included, rather than a parsed number.
        assertEquals("1.234", manga.Views);
        assertTrue(manga.isCompleted);
        assertEquals("2024-01-05", manga.UpdateDate);
        List<ChapterModel> chapters = chapters(manga);
        assertEquals(2, chapters.size());
        assertEquals("Chapter 2", chapters.get(0).Name);
        // Chapter links are built on the new host as well, with the chapter number and its ID in
        // the path.
        assertEquals("https://nettruyenloli.com/truyen-tranh/doraemon/chap-2/102", chapters.get(0).Link);
    }

    /** The main host's old name; viet.tvt moves the main host to blogtruyen.vn. */
    @Test
    public void template0MangaAndChaptersComeFromTheNewMainHost() {
        MangaModel manga = open("Conan", "http://blogtruyenmoi.com/123/conan");
        // The old http link becomes https on the new main host, with /123/conan kept.
        assertEquals("https://blogtruyen.vn/123/conan", manga.Link);
        List<ChapterModel> chapters = chapters(manga);
        assertEquals(2, chapters.size());
        assertEquals("https://blogtruyen.vn/c1002/conan-chap-2", chapters.get(0).Link);
    }

    /** A host that the list names only by its prefix, "https://nettruyen", is read by template 1 on its host. */
    @Test
    public void aHostOfTheNettruyenFamilyOpensOnTheTemplate1Host() {
        MangaModel manga = open("Conan", "https://nettruyenvn.com/truyen-tranh/conan");
        assertEquals("https://nettruyencc.com/truyen-tranh/conan", manga.Link);
        assertEquals("Aoyama Gosho", manga.Author);
        assertEquals("https://nettruyencc.com/truyen-tranh/conan/chap-1/201", chapters(manga).get(0).Link);
    }

    @Test
    public void chapterPagesTakeTheFirstLazyLoadAttributeAndDropTheDonateImage() {
        // Three images from three different hosts, in page order.
        assertEquals(List.of("https://cdn.nettruyenloli.com/doraemon/2/1.jpg", "https://img.nettruyenloli.com/doraemon/2/2.jpg",
                        "https://nettruyenloli.com/doraemon/2/3.jpg"),
                newestChapterPages("Doraemon", DORAEMON));
    }

    @Test
    public void listUpdateGivesTheIDsOfTheListedTitles() {
        // IDs come in the list's order, Conan before Doraemon.
        assertEquals(List.of(AppCommon.makeID("MangaViet", "Conan"), AppCommon.makeID("MangaViet", "Doraemon")), module.getListUpdate());
    }

    @Test
    public void mangaUpdateMarksANewFirstChapter() {
        assertUpdateFindsNewChapters("Doraemon", DORAEMON, "Chapter 1");
    }
}
