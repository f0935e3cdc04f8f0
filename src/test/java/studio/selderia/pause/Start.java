/*
 * Builds Main from a launcher-style ACTION_MAIN intent, lets its posted work run, and writes each
 * text its first screen shows to standard output, one per line.
 */
package studio.selderia.pause;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/**
 * Starts the app under Robolectric as the launcher would, and prints the texts its first screen
 * shows. Run by the README's start command; the test suite leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void launch() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName("studio.selderia.pause", Main.class.getName());
        Main main = Robolectric.buildActivity(Main.class, launcher).setup().get();
        // Idling the main looper first makes texts posted after setup show up in the printout.
        ShadowLooper.idleMainLooper();
        for (String text : Phone.texts(main)) System.out.println(text);
    }
}
