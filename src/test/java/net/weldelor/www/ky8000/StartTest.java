/*
 * Checks what the start page does: it opens the lesson list, shows one row per catalogue entry,
 * and handles a newer version announced by the site. A LessonSite serves either the shared
 * Host.SITE folder or a temporary folder whose index.php holds the version text. Each test stops
 * its site in a finally block, so a failed assertion still shuts the server down. Dialogs are
 * awaited by polling, and the clicks on their buttons lead to the started intents that the test
 * checks.
 */
package net.weldelor.www.ky8000;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

import lessonsite.LessonSite;
import net.weldelor.www.ky8000.bean.Resource;
import net.weldelor.www.ky8000.main.R;
import net.weldelor.www.ky8000.tool.DownloaderManager;
import net.weldelor.www.ky8000.tool.ResourceXMLParser;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Before
    public void newProcess() throws Exception {
        Host.newProcess();
    }

    @Test
    public void startOpensTheListOfEveryLesson() throws Exception {
        LessonSite site = Host.startSite(Host.SITE);
        try {
            List list = Host.launchToList().get();
            // The catalogue parsed from the list page is the reference that each row is compared
            // against.
            ArrayList<Resource> catalogue = ResourceXMLParser.parse(list);
            assertTrue(catalogue.size() >= 4);
            assertEquals(catalogue.size(), ((ListView) list.findViewById(R.id.resource_list)).getCount());
            for (int i = 0; i < catalogue.size(); i++) {
                View row = Host.row(list, i);
                assertEquals(catalogue.get(i).getFlag(), Host.text(row, R.id.lesson_number));
                assertEquals(catalogue.get(i).getTitle(), Host.text(row, R.id.lesson_title));
                // The first two lessons come with the app, so they show a play button and a
                // download status of 100; the rest show a download button and status 0.
                boolean builtIn = i < 2;
                assertEquals(builtIn ? "button_list_play" : "button_list_download",
                        Host.image(row.findViewById(R.id.item_logic_btn)));
                assertEquals(builtIn ? 100 : 0,
                        DownloaderManager.instance().getSimpleDownloadInfo(i).getStatus());
            }
        } finally {
            site.stop();
        }
    }

    @Test
    public void aNewerVersionAsksToUpdateOrGoesOn() throws Exception {
        // An index.php containing "2" is the version text that makes the start page ask whether to
        // update.
        Files.write(new File(folder.getRoot(), "index.php").toPath(), "2".getBytes());
        LessonSite site = Host.startSite(folder.getRoot());
        try {
            ActivityController<Start> start = Robolectric.buildActivity(Start.class).setup();
            AlertDialog dialog = awaitDialog();
            assertEquals("检测到有新版本，是否立即更新?", shadowOf(dialog).getMessage().toString());
            // Agreeing opens the update package's URL with ACTION_VIEW and finishes the start
            // page.
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            Host.idle();
            Intent update = shadowOf(Host.app()).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, update.getAction());
            assertEquals("http://www.lesson-site.example/android/app_update.apk", update.getDataString());
            assertTrue(start.get().isFinishing());

            // Clears the first dialog so that awaitDialog waits for the one the second start page
            // shows.
            ShadowAlertDialog.reset();
            start = Robolectric.buildActivity(Start.class).setup();
            // Declining opens the lesson list instead, and the start page still finishes.
            awaitDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            Host.idle();
            assertEquals(List.class.getName(),
                    shadowOf(Host.app()).getNextStartedActivity().getComponent().getClassName());
            assertTrue(start.get().isFinishing());
        } finally {
            site.stop();
        }
    }

    @Test
    public void withNoSiteListeningOrNoVersionNumberStartStillOpensTheList() throws Exception {
        // With no site listening, the list still opens; an empty index.php, with no version number
        // in it, does the same.
        assertNotNull(Host.launchToList().get());
        Files.write(new File(folder.getRoot(), "index.php").toPath(), new byte[0]);
        LessonSite site = Host.startSite(folder.getRoot());
        try {
            assertNotNull(Host.launchToList().get());
        } finally {
            site.stop();
        }
    }

    private static AlertDialog awaitDialog() throws InterruptedException {
        // The dialog may not exist right after setup(), so this polls until one appears and fails
        // if Host.await returns false within its 10000 limit.
        assertTrue(Host.await(10000, () -> ShadowAlertDialog.getLatestAlertDialog() != null));
        return ShadowAlertDialog.getLatestAlertDialog();
    }
}
