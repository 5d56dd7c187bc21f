/*
 * Checks how the module uses the sync server when AppCommon's USE_HOST, USE_HOST_UPDATED or
 * CHANGE_HOST switch is on. A manga and its chapter pages come back from the uploaded copies when
 * the site link fails. Recently uploaded IDs come first in the update list. A Vietnamese manga on
 * an old host is reopened at the link stored under its name.
 */
package man.appworld;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import man.appworld.database.DatabaseHelper;
import man.appworld.module.ChapterModel;
import man.appworld.module.MangaModel;

import org.junit.Test;

/** The branches that the sync server serves, against the stand-in of stubs/. */
public class SyncTest extends ModuleTest {

    static final String ONE_PIECE = "https://manga.ae/one-piece/";

    @Override
    protected String language() {
        return "ar";
    }

    @Test
    public void anUploadedMangaComesBackFromTheServersCopyWithoutTheSite() {
        AppCommon.USE_HOST = true;
        open("One Piece", ONE_PIECE);
        // another device: nothing stored, and a link that the site doesn't serve
        DatabaseHelper.getInstance().getWritableDatabase().delete("manga", null, null);
        DatabaseHelper.getInstance().getWritableDatabase().delete("chapter", null, null);
        MangaModel manga = open("One Piece", "https://manga.ae/no-such-page/");
        // The Link is the uploaded one, not the bad link passed to open.
        assertEquals(ONE_PIECE, manga.Link);
        assertEquals("Oda", manga.Author);
        assertEquals("الفصل 2", chapters(manga).get(0).Name);
    }

    @Test
    public void chapterPagesComeFromTheServerBeforeTheSite() {
        AppCommon.USE_HOST = true;
        ChapterModel chapter = chapters(open("One Piece", ONE_PIECE)).get(0);
        List<String> pages = module.getMangaChapter(chapter.MangaID, chapter.ChapterID, chapter.Link);
        assertEquals(2, pages.size());
        // The link in the second call serves nothing, so equal pages show they came from the
        // server's copy.
        assertEquals(pages, module.getMangaChapter(chapter.MangaID, chapter.ChapterID, "https://manga.ae/no-such-chapter/"));
    }

    @Test
    public void listUpdatePutsTheServersUpdatedIDsFirst() {
        String berserk = AppCommon.makeID(AppCommon.getMangaCode(), "Berserk");
        // Uploading chapters marks Berserk as received now, which falls within the last day that
        // the server's updated call covers.
        AppCommon.uploadAllChapterData(berserk, "[]");
        AppCommon.USE_HOST_UPDATED = true;
        List<String> ids = module.getListUpdate();
        assertTrue(ids.toString(), ids.indexOf(berserk) >= 0 && ids.indexOf(berserk) < ids.indexOf(AppCommon.makeID("MangaArab", "Naruto")));
    }

    @Test
    public void viWithChangeHostOpensTheLinkThatTheServerFinds() {
        AppCommon.LANGUAGE = "vi";
        // A new language needs a fresh module and its server data before it is used.
        module = AppCommon.getMangaCommon();
        module.getServerData();
        MangaModel stored = new MangaModel();
        stored.Name = "Conan";
        stored.Link = "https://blogtruyen.vn/123/conan";
        AppCommon.uploadMangaData(AppCommon.makeID(AppCommon.getMangaCode(), "Conan"), JSONData.toJSONString(stored));
        // With CHANGE_HOST on, the module asks the server for the link stored under the name Conan
        // and opens that instead of the old blogtruyenmoi.com link.
        AppCommon.CHANGE_HOST = true;
        MangaModel manga = open("Conan", "http://blogtruyenmoi.com/456/conan-old");
        assertEquals(stored.Link, manga.Link);
        assertEquals("Aoyama Gosho", manga.Author);
        assertEquals("Trinh Thám, Shounen", manga.Genres);
        assertEquals("Conan chap 2", chapters(manga).get(0).Name);
    }
}
