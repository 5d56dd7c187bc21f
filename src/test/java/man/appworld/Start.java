package man.appworld;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Plays Android's part for the start command (README): builds MainActivity's intent from the system
 * properties language, name, link and chapter, starts the activity under Robolectric, waits for its work
 * and prints what the screen shows. The test command doesn't run it.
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
    public void start() throws InterruptedException {
        System.out.println(show(intent(System.getProperty("language"), System.getProperty("name"),
                System.getProperty("link"), Integer.parseInt(System.getProperty("chapter", "0")))));
    }
}
