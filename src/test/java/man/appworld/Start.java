package man.appworld;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import man.appworld.database.DatabaseHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Plays Android's part for the start command (README): builds MainActivity's intent from the system
 * properties language, name, link and chapter, starts the activity under Robolectric, waits for its work
 * and prints what the screen shows. The test command doesn't run it.
 *
 * As Android keeps an app's files between launches, the start keeps the app's database: it puts the file
 * that the last start left in target/ where the app opens it, and keeps it there again once done.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    /** Starts MainActivity with the intent and gives the screen's text once its work is done. */
    static String show(Intent intent) throws InterruptedException {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        activity.worker.join();
        shadowOf(Looper.getMainLooper()).idle();
        return activity.text.getText().toString();
    }

    static Intent intent(String language, String name, String link, int chapter) {
        return new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("language", language)
                .putExtra("name", name).putExtra("link", link).putExtra("chapter", chapter);
    }

    @Test
    public void start() throws InterruptedException, IOException {
        File kept = new File("target/manga.db"), database = RuntimeEnvironment.getApplication().getDatabasePath("manga.db");
        if (kept.isFile()) {
            database.getParentFile().mkdirs();
            Files.copy(kept.toPath(), database.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        System.out.println(show(intent(System.getProperty("language"), System.getProperty("name"),
                System.getProperty("link"), Integer.parseInt(System.getProperty("chapter", "0")))));
        DatabaseHelper.getInstance().close();
        if (database.isFile()) Files.copy(database.toPath(), kept.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }
}
