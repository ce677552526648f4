package net.weldelor.www.ky8000;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;


import java.io.File;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import lessonsite.LessonSite;
import net.weldelor.www.ky8000.main.R;
import net.weldelor.www.ky8000.tool.DownloaderManager;
import net.weldelor.www.ky8000.tool.ResourceLabs;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * The host's part in tests and the start command: a fresh process, the lesson site stand-in, and
 * the system's hand-over from one activity to the next.
 */
public class Host {
    public static final File SITE = new File("stubs/lesson-site");
    public static final File APP_DIR = new File("/sdcard/ting_kouyu8000");

    /** Starts the lesson site stand-in on the port that the JVM's proxy setting names. */
    public static LessonSite startSite(File root) throws Exception {
        return new LessonSite(root, Integer.parseInt(System.getProperty("http.proxyPort")));
    }

    /** Clears what a new process would not have: the app's singletons and static state. */
    public static void newProcess() throws Exception {
        setStatic(DownloaderManager.class, "instance", null);
        setStatic(ResourceLabs.class, "instance", null);
        setStatic(Content.class, "isClickedNextOrPreLesson", false);
        Content.loopMode = 0;
        MediaPlayerService.lessonIndex = -1;
        MediaPlayerService.dynimicPosition = -1;
        MediaPlayerService.isPlaying = false;
        MediaPlayerService.isPause = false;
    }

    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper, as the system would, until done holds or the time is up. */
    public static boolean await(long timeoutMs, BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            idle();
            if (done.getAsBoolean())
                return true;
            if (System.currentTimeMillis() > end)
                return false;
            Thread.sleep(20);
        }
    }

    /** Runs the main looper until an activity asks to start another one, and returns that intent. */
    public static Intent nextStartedActivity(long timeoutMs) throws InterruptedException {
        Intent[] next = new Intent[1];
        await(timeoutMs, () -> (next[0] = shadowOf(app()).getNextStartedActivity()) != null);
        return next[0];
    }

    /** Starts the app from its launcher activity and follows it to the list. */
    public static List launchToList() throws Exception {
        Robolectric.buildActivity(Start.class).setup();
        Intent next = nextStartedActivity(10000);
        if (next == null || !List.class.getName().equals(next.getComponent().getClassName()))
            throw new AssertionError("Start did not open List: " + next);
        return Robolectric.buildActivity(List.class, next).setup().get();
    }

    /** The row view the list shows at a position, laid out as the list lays it out. */
    public static View row(Activity list, int position) {
        ListView listView = list.findViewById(R.id.resource_list);
        shadowOf(listView).populateItems();
        return listView.getChildAt(position - listView.getFirstVisiblePosition());
    }

    public static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** The resource name of the image a view shows as its background. */
    public static String image(View view) {
        int id = shadowOf(view.getBackground()).getCreatedFromResId();
        return id == 0 ? "" : view.getResources().getResourceEntryName(id);
    }
}
