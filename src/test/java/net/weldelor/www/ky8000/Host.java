package net.weldelor.www.ky8000;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.media.MediaPlayer;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The host's part in tests and the start command: a fresh process, the lesson site stand-in, and
 * the system's hand-over from one activity to the next.
 */
public class Host {
    /**
     * Files the site serves; lesson audio lies under android/kouyu8000/.
     */
    public static final File SITE = new File("stubs/lesson-site");
    /**
     * Where the app writes downloaded lessons.
     */
    public static final File APP_DIR = new File("/sdcard/ting_kouyu8000");
    /** What the media device reports every lesson's audio to last, in ms. */
    public static final int DURATION = 10000;

    /** Starts the lesson site stand-in on the port that the JVM's proxy setting names. */
    public static LessonSite startSite(File root) throws Exception {
        // Throws NumberFormatException when the http.proxyPort property is not set.
        return new LessonSite(root, Integer.parseInt(System.getProperty("http.proxyPort")));
    }

    /**
     * Kept across calls so later intents reach the same service instance. startId rises with each
     * start, as the system's does.
     */
    private static ServiceController<MediaPlayerService> service;
    private static int startId;

    /** Clears what a new process would not have: the app's singletons and static state. */
    public static void newProcess() throws Exception {
        // Destroyed before the flags are reset, so whatever its onDestroy writes is overwritten
        // below.
        if (service != null)
            service.destroy();
        service = null;
        // Every source reports DURATION ms and prepares with no delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(DURATION, 0));
        // Set by reflection because the fields cannot be written from here.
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
        // The condition is checked at least once, even with a timeout of 0, and only after each
        // looper run.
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
        // getNextStartedActivity consumes the intent, so the lambda keeps it as it checks.
        await(timeoutMs, () -> (next[0] = shadowOf(app()).getNextStartedActivity()) != null);
        return next[0];
    }

    /** Starts the app from its launcher activity and follows it to the list. */
    public static ActivityController<List> launchToList() throws Exception {
        Robolectric.buildActivity(Start.class).setup();
        return follow(List.class);
    }

    /** Starts the activity that the last one asked for, which must be of the given class. */
    public static <T extends Activity> ActivityController<T> follow(Class<T> type) throws Exception {
        Intent next = nextStartedActivity(10000);
        // Only the next started intent is checked. Any earlier, different start fails the call.
        if (next == null || !type.getName().equals(next.getComponent().getClassName()))
            throw new AssertionError("expected " + type.getSimpleName() + " to start: " + next);
        return Robolectric.buildActivity(type, next).setup();
    }

    /**
     * The system's part for the player service: hands it each intent the app started it with,
     * creating it on the first, destroys it when the app stops it, then runs the main looper.
     */
    public static MediaPlayerService service() {
        Intent intent;
        // Delivers every pending start in order. Only the first one creates the service.
        while ((intent = shadowOf(app()).getNextStartedService()) != null) {
            service = service == null ? Robolectric.buildService(MediaPlayerService.class, intent).create()
                    : service.withIntent(intent);
            service.startCommand(0, ++startId);
        }
        // A stop is applied after the starts, and one is consumed per call.
        if (shadowOf(app()).getNextStoppedService() != null && service != null) {
            service.destroy();
            service = null;
        }
        idle();
        return service == null ? null : service.get();
    }

    /** The media player that the service plays with. */
    public static MediaPlayer player(MediaPlayerService service) throws Exception {
        Field field = MediaPlayerService.class.getDeclaredField("player");
        field.setAccessible(true);
        return (MediaPlayer) field.get(service);
    }

    /** The row view the list shows at a position, laid out as the list lays it out. */
    public static View row(Activity list, int position) {
        ListView listView = list.findViewById(R.id.resource_list);
        shadowOf(listView).populateItems();
        // The child index is relative to the first visible row. A row that is not laid out gives
        // null.
        return listView.getChildAt(position - listView.getFirstVisiblePosition());
    }

    public static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** The resource name of the image a view shows as its background. */
    public static String image(View view) {
        int id = shadowOf(view.getBackground()).getCreatedFromResId();
        // An id of 0 means the drawable was not made from a resource, such as a plain colour, so
        // this returns "".
        return id == 0 ? "" : view.getResources().getResourceEntryName(id);
    }
}
