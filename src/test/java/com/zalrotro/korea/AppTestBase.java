package com.zalrotro.korea;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.KeyEvent;

import com.zalrotro.korea.prefs.PrefsStore;

import gameserver.GameServer;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

/** Shared set-up: fresh preferences per test, the word data in place, and waiting on the main looper. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    /**
     * PrefsStore keeps the first test's preferences for the whole run, so each test starts them empty;
     * the game server's stand-in runs in this JVM.
     */
    @Before
    public void setUpApp() throws Exception {
        GameServer.start();
        Field f = PrefsStore.class.getDeclaredField("preferences");
        f.setAccessible(true);
        ((SharedPreferences) f.get(PrefsStore.getInstance())).edit().clear().commit();
    }

    /** Copies assets/Zalrotro to files/Zalrotro, as the splash does on first run. */
    protected static void installWordData() throws Exception {
        Path from = Paths.get("src/main/assets/Zalrotro");
        Path to = AppContext.getContext().getFilesDir().toPath().resolve("Zalrotro");
        try (Stream<Path> paths = Files.walk(from)) {
            for (Path p : (Iterable<Path>) paths::iterator) {
                Path target = to.resolve(from.relativize(p).toString());
                if (Files.isDirectory(p)) Files.createDirectories(target);
                else Files.copy(p, target, StandardCopyOption.REPLACE_EXISTING);
            }
        }
        new File(to.toFile(), "sound").mkdirs();
    }

    /** Runs the main looper until the condition holds (background threads deliver to it). */
    protected static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            Thread.sleep(20);
        }
        assertTrue("condition not met in time", condition.getAsBoolean());
    }

    /** A real Back press: the key goes down and up through the window, as the system sends it. */
    protected static void pressBack(Activity a) {
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    /** Starts the activity that the given one started last, as the system would. */
    protected static <T extends Activity> T follow(Activity from, Class<T> cls) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertTrue("expected " + cls.getSimpleName() + " but got " + next,
                next != null && next.getComponent().getClassName().equals(cls.getName()));
        return Robolectric.buildActivity(cls, next).setup().get();
    }
}
