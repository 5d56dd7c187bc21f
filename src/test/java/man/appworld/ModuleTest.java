package man.appworld;

import static org.junit.Assert.assertTrue;

import java.util.List;

import man.appworld.database.DBChapterManager;
import man.appworld.database.DBMangaManager;
import man.appworld.module.ChapterModel;
import man.appworld.module.MangaModel;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Runs a module as the app does, against the stand-in's settings and site pages. */
@RunWith(RobolectricTestRunner.class)
public abstract class ModuleTest {

    protected AppCommon.IMangaCommon module;

    protected abstract String language();

    @BeforeClass
    public static void server() throws Exception {
        StandIn.start();
    }

    @Before
    public void loadModule() {
        AppCommon.LANGUAGE = language();
        AppCommon.USE_HOST = AppCommon.USE_HOST_UPDATED = AppCommon.CHANGE_HOST = false;
        AppCommon.MAP_CHAPTER.clear();
        module = AppCommon.getMangaCommon();
        module.getServerData();
    }

    protected MangaModel open(String name, String link) {
        MangaModel manga = new MangaModel();
        manga.Name = name;
        module.getManga(name, manga, link);
        return manga;
    }

    protected List<ChapterModel> chapters(MangaModel manga) {
        return DBChapterManager.getInstance().getListChapter(manga.MangaID);
    }

    /** The page links of the manga's newest chapter, read by the module. */
    protected List<String> newestChapterPages(String name, String link) {
        ChapterModel chapter = chapters(open(name, link)).get(0);
        return module.getMangaChapter(chapter.MangaID, chapter.ChapterID, chapter.Link);
    }

    /** mangaUpdate of a stored manga whose newest chapter the site has since passed marks it new. */
    protected void assertUpdateFindsNewChapters(String name, String link, String oldChapterName) {
        String id = storeOld(name, link, oldChapterName);
        assertTrue(module.mangaUpdate(id));
        assertTrue(DBMangaManager.getInstance().getManga(id).isNew);
    }

    /** Stores the manga as refreshed two hours ago, with the given chapter as its newest; returns its ID. */
    protected String storeOld(String name, String link, String chapterName) {
        MangaModel manga = new MangaModel();
        manga.MangaID = AppCommon.makeID(AppCommon.getMangaCode(), name);
        manga.Name = name;
        manga.Link = link;
        manga.Timestamp = System.currentTimeMillis() - 2 * 3600 * 1000;
        DBMangaManager.getInstance().addManga(manga);
        ChapterModel chapter = new ChapterModel();
        chapter.ChapterID = AppCommon.makeID(manga.MangaID, chapterName);
        chapter.Name = chapterName;
        chapter.iNum = 1;
        DBChapterManager.getInstance().updateAllChapter(List.of(chapter), manga.MangaID);
        return manga.MangaID;
    }
}
