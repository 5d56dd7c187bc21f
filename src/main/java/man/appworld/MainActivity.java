/*
 * Runs one job of the module named in the intent on a worker thread, then shows the text result in
 * a scrolling view. work sets AppCommon.LANGUAGE before any module call, because getMangaCommon
 * and getModuleString choose the module by it. It then loads the module's settings and
 * MAP_CHAPTER. After that it either checks the updated list, or fills one manga and lists its
 * stored chapters and one chapter's pages.
 */
package man.appworld;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import man.appworld.database.DBChapterManager;
import man.appworld.database.DBMangaManager;
import man.appworld.module.ChapterModel;
import man.appworld.module.MangaModel;

/**
 * The app's screen. Its extras pick the module ("language": ar, pl, pt, vi, zh) and the work: with "name"
 * and "link" it opens that manga and, with "chapter" N (1 = the newest), reads that chapter; without a
 * link it checks the recently updated manga for new chapters.
 */
public class MainActivity extends Activity {

    TextView text;
    Thread worker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This lets getCurrentActivity return this screen; Android runs Application.onCreate
        // first, so getInstance is already set.
        AppCommon.getInstance().currentActivity = this;
        text = new TextView(this);
        ScrollView scroll = new ScrollView(this);
        scroll.addView(text);
        setContentView(scroll);

        Intent intent = getIntent();
        // Android forbids network calls on the main thread, so the fetching runs here. The result
        // goes back through runOnUiThread, because views may only be touched on the UI thread.
        worker = new Thread(() -> {
            String result;
            try {
                result = work(intent.getStringExtra("language"), intent.getStringExtra("name"),
                        intent.getStringExtra("link"), intent.getIntExtra("chapter", 0));
            } catch (Throwable e) {
                result = "Error: " + e;
            }
            String shown = result;
            runOnUiThread(() -> text.setText(shown));
        });
        worker.start();
    }

    private String work(String language, String name, String link, int chapterNumber) {
        AppCommon.LANGUAGE = language;
        AppCommon.IMangaCommon module = AppCommon.getMangaCommon();
        module.getServerData();
        AppCommon.loadMapChapter(AppCommon.getModuleString("MAP_URL"));

        StringBuilder out = new StringBuilder();
        // A null or blank link chooses the update check instead of opening a manga.
        if (AppCommon.isEmpty(link)) {
            ArrayList<String> ids = module.getListUpdate();
            out.append("Recently updated: ").append(ids.size()).append('\n');
            for (String id : ids) {
                out.append(id).append(module.mangaUpdate(id) ? "  new chapters" : "").append('\n');
            }
            return out.toString();
        }

        // The ID comes from the module code and the trimmed name, so " One Piece " and "One Piece"
        // map to the same record. When the stored model has no MangaID, it only gets the name, and
        // getManga fills the rest.
        MangaModel manga = DBMangaManager.getInstance().getManga(AppCommon.makeID(AppCommon.getMangaCode(), name.trim()));
        if (AppCommon.isEmpty(manga.MangaID)) manga.Name = name;
        module.getManga(name, manga, link);
        out.append(manga.Name).append('\n')
                .append("Author: ").append(manga.Author).append('\n')
                .append("Genres: ").append(manga.Genres).append('\n')
                .append("Status: ").append(manga.Status).append('\n')
                .append("Updated: ").append(manga.UpdateDate).append('\n')
                .append("Cover: ").append(manga.ImgLink).append('\n')
                .append(manga.Description).append('\n');

        // The chapters are read back from the database under manga.MangaID, so the list shows what
        // is stored, not a value that getManga returned.
        List<ChapterModel> chapters = DBChapterManager.getInstance().getListChapter(manga.MangaID);
        out.append("Chapters: ").append(chapters.size()).append('\n');
        for (ChapterModel chapter : chapters) {
            out.append(chapter.iNum).append(". ").append(chapter.Name).append("  ").append(chapter.Link).append('\n');
        }
        for (ChapterModel chapter : chapters) {
            // The templates number chapters from 1, so the default 0 matches none of them and no
            // pages are fetched.
            if (chapter.iNum == chapterNumber) {
                List<String> pages = module.getMangaChapter(manga.MangaID, chapter.ChapterID, chapter.Link);
                out.append("Pages of ").append(chapter.Name).append(": ").append(pages.size()).append('\n');
                for (String page : pages) out.append(page).append('\n');
            }
        }
        return out.toString();
    }
}
