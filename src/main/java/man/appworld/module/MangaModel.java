package man.appworld.module;

/**
 * One manga: its details, the newest chapter and the local state (Timestamp of the last refresh that
 * found chapters, isNew, isSynced). String fields are never null.
 */
public class MangaModel {

    public String MangaID = "";
    public String Name = "";
    public String Description = "";
    public String Rate = "";
    public String Views = "";
    public String Genres = "";
    public String Author = "";
    public String Category = "";
    public String ImgLink = "";
    public String Link = "";
    public String UpdateDate = "";
    public String Status = "";
    public String Chapter = "";
    public String ChapterLink = "";
    public String Note = "";
    public long Timestamp = 0;
    public int iTemplate = 0;
    public boolean isCompleted = false;
    public boolean isNew = false;
    public boolean isSynced = false;

    /** Takes the data of the sync server's copy, its Timestamp included; isNew and isSynced stay local. */
    public void updateData(MangaModel server) {
        MangaID = server.MangaID;
        Name = server.Name;
        Description = server.Description;
        Rate = server.Rate;
        Views = server.Views;
        Genres = server.Genres;
        Author = server.Author;
        Category = server.Category;
        ImgLink = server.ImgLink;
        Link = server.Link;
        UpdateDate = server.UpdateDate;
        Status = server.Status;
        Chapter = server.Chapter;
        ChapterLink = server.ChapterLink;
        Note = server.Note;
        Timestamp = server.Timestamp;
        iTemplate = server.iTemplate;
        isCompleted = server.isCompleted;
    }

    /** One page of a chapter: its file name, its link and its page number. */
    public static class ImageModel {
        public String Name = "";
        public String Link = "";
        public int iNum = 0;
    }
}
