/*
 * Checks the Chinese module. Server data replaces the user agent and the list of manga templates.
 * Templates 0, 1 and 4 each read a manga page and its chapters, and templates 0 and 4 also read
 * the chapter images. The feed gives the update IDs, and a new first chapter is marked.
 */
package man.appworld;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import man.appworld.module.ChapterModel;
import man.appworld.module.MangaModel;
import man.appworld.zh.common.PrivateCommon;

import org.junit.Test;

public class ZhModuleTest extends ModuleTest {

    static final String SLAM_DUNK = "http://en.dm5.com/manhua-slam-dunk/";

    @Override
    protected String language() {
        return "zh";
    }

    @Test
    public void serverDataReplacesTheTemplates() {
        assertEquals("StandIn-Test/zh", AppCommon.USER_AGENT);
        // Server data leaves templates 0, 1, 3 and 4, in that order.
        assertArrayEquals(new int[] {0, 1, 3, 4}, PrivateCommon.LIST_MANGA_TEMPLATE);
    }

    @Test
    public void template0MangaSendsTheAdultCookieAndReadsThePage() {
        MangaModel manga = open("灌篮高手", SLAM_DUNK);
        // Opening a template 0 manga stores isAdult=1 in the shared cookie, which is keyed by the
        // host without a trailing slash.
        assertTrue(AppCommon.cookieShare.get("http://en.dm5.com").contains("isAdult=1"));
        // Rate keeps the page's score-over-ten text.
        assertEquals("2/10", manga.Rate);
        assertEquals("运动 热血", manga.Genres);
        assertTrue(manga.isCompleted);
        assertEquals("2024-01-05", manga.UpdateDate);
        List<ChapterModel> chapters = chapters(manga);
        assertEquals(2, chapters.size());
        assertEquals("第2话", chapters.get(0).Name);
        // Chapter links are made absolute on the manga's host.
        assertEquals("http://en.dm5.com/m1002/", chapters.get(0).Link);
    }

    @Test
    public void template0ChapterPagesComeFromThePackedScript() {
        // The page links are taken from the chapter page's packed script and point at m.dm5.com.
        assertEquals(List.of("http://m.dm5.com/img/p1.jpg", "http://m.dm5.com/img/p2.jpg"),
                newestChapterPages("灌篮高手", SLAM_DUNK));
    }

    @Test
    public void template4ReadsItsMangaPageAndTheChapterImages() {
        MangaModel manga = open("灌篮高手", "https://manhua.dmzj.com/slamdunk/");
        assertEquals("井上雄彦", manga.Author);
        assertEquals("15000", manga.Views);
        assertEquals("2024-01-05", manga.UpdateDate);
        List<ChapterModel> chapters = chapters(manga);
        // Chapters come newest first, 第2话 before 第1话.
        assertEquals(List.of("第2话", "第1话"), List.of(chapters.get(0).Name, chapters.get(1).Name));
        assertEquals(List.of("https://manhua.dmzj.com/img/slamdunk/2/01.jpg", "https://manhua.dmzj.com/img/slamdunk/2/02.jpg"),
                module.getMangaChapter(manga.MangaID, chapters.get(0).ChapterID, chapters.get(0).Link));
    }

    @Test
    public void template1KeepsEveryChapterWhenANameHasNoNumber() {
        MangaModel manga = open("龙珠", "https://www.manhuagui.com/comic/123/");
        assertEquals("鸟山明", manga.Author);
        List<String> names = chapters(manga).stream().map(chapter -> chapter.Name).collect(Collectors.toList());
        // All three chapters are kept, including the unnumbered 番外篇; containsAll leaves their
        // order open.
        assertEquals(3, names.size());
        assertTrue(names.toString(), names.containsAll(List.of("第2话", "第1话", "番外篇")));
    }

    @Test
    public void listUpdateGivesTheIDsOfTheFeedsTitles() {
        // IDs come in the feed's order, 灌篮高手 then 火影忍者.
        assertEquals(List.of(AppCommon.makeID("MangaChinese", "灌篮高手"), AppCommon.makeID("MangaChinese", "火影忍者")), module.getListUpdate());
    }

    @Test
    public void mangaUpdateMarksANewFirstChapter() {
        assertUpdateFindsNewChapters("灌篮高手", SLAM_DUNK, "第1话");
    }
}
