package man.appworld.module;

/**
 * One chapter of a manga; iNum 1 is the newest. Content holds the chapter's loaded page list (as
 * AppCommon.convertListToString makes it). String fields are never null.
 */
public class ChapterModel {

    public String ChapterID = "";
    public String MangaID = "";
    public int iNum = 0;
    public String Name = "";
    public String Description = "";
    public String Link = "";
    public String UpdateDate = "";
    public String Content = "";
    public long Timestamp = 0;
    public boolean isSynced = false;

    /** Keeps the stored chapter's local state (its loaded page list and Timestamp) on this new copy. */
    public void updateData(ChapterModel stored) {
        Content = stored.Content;
        Timestamp = stored.Timestamp;
    }
}
