package man.appworld.module;

/** The app's user: Email is "" where nobody signed in; Block is the blocked list (AppCommon.convertListToString). */
public class UserModel {

    public String Email = "";
    public String Block = "";
}
