package man.appworld;

/** The storage places of the device. */
public class StorageUtils {

    /** One storage place. */
    public static class StorageInfo {
    }
}
