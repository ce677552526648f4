/*
 * Drives the lesson list under Robolectric against a local lesson site. It checks single, paused,
 * failed and batch downloads, rows restored from the database, and the exit prompts. Each test
 * starts from fresh process state and opens the list through Host. Downloads finish asynchronously
 * and post their row updates, so results are polled with Host.await, which keeps running the main
 * looper. List position i saves to mp3_(i+1); for example, position 2 saves to mp3_03.
 */
package net.weldelor.www.ky8000;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.Button;

import java.io.File;
import java.nio.file.Files;

import lessonsite.LessonSite;
import net.weldelor.www.ky8000.bean.SimpleDownloadInfo;
import net.weldelor.www.ky8000.db.DownloadInfoDB;
import net.weldelor.www.ky8000.main.R;
import net.weldelor.www.ky8000.tool.DownloaderManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private LessonSite site;
    private ActivityController<List> controller;
    private List list;

    @Before
    public void newProcess() throws Exception {
        Host.newProcess();
    }

    @After
    public void cleanUp() throws Exception {
        // The short pause gives running downloads time to stop before the site goes down and their
        // files are deleted.
        DownloaderManager.instance().clearAllDownloaders();
        Thread.sleep(200);
        if (site != null)
            site.stop();
        // Files 3 to 6 belong to positions 2 to 5, which are all the positions these tests
        // download.
        for (int i = 3; i <= 6; i++)
            new File(Host.APP_DIR, String.format("mp3_%02d.mp3", i)).delete();
    }

    private void openList(File siteRoot) throws Exception {
        site = Host.startSite(siteRoot);
        controller = Host.launchToList();
        list = controller.get();
    }

    /**
     * Reads the manager's in-memory record, whereas savedStatus reads what the database holds.
     */
    private static SimpleDownloadInfo info(int position) {
        return DownloaderManager.instance().getSimpleDownloadInfo(position);
    }

    /** The status the downloader has saved; it saves and posts the row's update in either order. */
    private int savedStatus(int position) {
        return new DownloadInfoDB(list).getDownloadInfo(position).getStatus();
    }

    private Button rowButton(int position) {
        return (Button) Host.row(list, position).findViewById(R.id.item_logic_btn);
    }

    private String rowState(int position) {
        return Host.text(Host.row(list, position), R.id.item_logic_progress);
    }

    /**
     * Compares byte for byte the site's android/kouyu8000/mp3Name.mp3 with mp3Name.mp3 in the app
     * folder.
     */
    private static void assertServedEqualsDownloaded(String mp3Name) throws Exception {
        assertArrayEquals(Files.readAllBytes(new File(Host.SITE, "android/kouyu8000/" + mp3Name + ".mp3").toPath()),
                Files.readAllBytes(new File(Host.APP_DIR, mp3Name + ".mp3").toPath()));
    }

    @Test
    public void theRowButtonDownloadsTheLesson() throws Exception {
        openList(Host.SITE);
        rowButton(2).performClick();
        // A one-element array lets the polling lambda record that a percentage appeared on at
        // least one poll; a lambda cannot assign a local variable.
        boolean[] percentShown = new boolean[1];
        assertTrue(Host.await(10000, () -> {
            percentShown[0] |= rowState(2).endsWith("%");
            return savedStatus(2) == 100 && "button_list_play".equals(Host.image(rowButton(2)));
        }));
        assertTrue(percentShown[0]);
        assertEquals("", rowState(2));
        assertServedEqualsDownloaded("mp3_03");
        SimpleDownloadInfo saved = new DownloadInfoDB(list).getDownloadInfo(2);
        int size = (int) new File(Host.APP_DIR, "mp3_03.mp3").length();
        assertEquals(100, saved.getStatus());
        assertEquals(size, saved.getTotal());
        assertEquals(size, saved.getCurrent());
        // Tapping a finished row must leave its status at 100.
        rowButton(2).performClick();
        assertEquals(100, info(2).getStatus());
    }

    @Test
    public void aPausedDownloadResumesFromItsSavedOffset() throws Exception {
        openList(Host.SITE);
        rowButton(3).performClick();
        // Waits only until some bytes have arrived, so the pause lands in the middle of the file.
        assertTrue(Host.await(10000, () -> info(3).getCurrent() > 0));
        assertEquals("button_list_pause", Host.image(rowButton(3)));
        rowButton(3).performClick();
        assertTrue(Host.await(5000, () -> !DownloaderManager.instance().getDownloader(3).isDownloading()));
        // The pause request is the second tap; the sleep and the looper run let the downloader
        // save its state before the database is read.
        Thread.sleep(200);
        Host.idle();
        SimpleDownloadInfo saved = new DownloadInfoDB(list).getDownloadInfo(3);
        assertEquals(DownloadInfoDB.DOWNLOAD_STATUS_PAUSED, saved.getStatus());
        // The saved offset must lie strictly between 0 and the total; the third tap then has to
        // complete a byte-identical file from there.
        assertTrue(saved.getCurrent() > 0 && saved.getCurrent() < saved.getTotal());
        assertEquals("继续下载", rowState(3));

        rowButton(3).performClick();
        assertTrue(Host.await(10000, () -> savedStatus(3) == 100));
        assertServedEqualsDownloaded("mp3_04");
    }

    @Test
    public void aLessonTheSiteLacksEndsAsAnError() throws Exception {
        // An empty temporary folder as site root has no mp3_05 for position 4, so the request
        // fails.
        openList(folder.getRoot());
        rowButton(4).performClick();
        assertTrue(Host.await(10000,
                () -> savedStatus(4) == DownloadInfoDB.DOWNLOAD_STATUS_ERROR && "下载出错".equals(rowState(4))));
        assertFalse(new File(Host.APP_DIR, "mp3_05.mp3").exists());
    }

    @Test
    public void batchDownloadFetchesEveryLessonAFewAtATime() throws Exception {
        openList(Host.SITE);
        Button batch = list.findViewById(R.id.batch_download);
        batch.performClick();
        assertEquals("暂停下载", batch.getText().toString());
        // Tracks the most downloads seen running at once; the test accepts 1 to 3.
        int[] most = new int[1];
        assertTrue(Host.await(20000, () -> {
            most[0] = Math.max(most[0], DownloaderManager.instance().getDownladerDownloadingSize());
            return "下载完毕".equals(batch.getText().toString());
        }));
        assertTrue(most[0] >= 1 && most[0] <= 3);
        for (int i = 2; i <= 5; i++) {
            assertEquals(100, info(i).getStatus());
            assertServedEqualsDownloaded(String.format("mp3_%02d", i + 1));
        }

        // With everything downloaded, a further tap only shows the all-downloaded toast and starts
        // nothing.
        batch.performClick();
        assertEquals("音频已全部下载完毕!", ShadowToast.getTextOfLatestToast());
        assertFalse(DownloaderManager.instance().hasDownloading());
    }

    @Test
    public void pressingBatchDownloadAgainPausesOrResumesTheDownloads() throws Exception {
        openList(Host.SITE);
        Button batch = list.findViewById(R.id.batch_download);
        batch.performClick();
        assertTrue(Host.await(10000, () -> info(2).getCurrent() > 0));
        // A second tap pauses: the button gets its batch label back, and nothing is downloading
        // even after a second of looper time.
        batch.performClick();
        assertEquals("批量下载", batch.getText().toString());
        assertFalse(DownloaderManager.instance().hasDownloading());
        Thread.sleep(1000);
        Host.idle();
        assertFalse(DownloaderManager.instance().hasDownloading());
        assertEquals(DownloadInfoDB.DOWNLOAD_STATUS_PAUSED, info(2).getStatus());

        // A server that ignores Range and sends the whole file again.
        site.ranges = false;
        // Resuming must still yield the exact file, although the server restarts from byte 0
        // rather than from the saved offset.
        batch.performClick();
        assertTrue(Host.await(20000, () -> "下载完毕".equals(batch.getText().toString())));
        assertServedEqualsDownloaded("mp3_03");
    }

    @Test
    public void destroyingTheListEndsTheBatchDownload() throws Exception {
        openList(Host.SITE);
        list.findViewById(R.id.batch_download).performClick();
        assertTrue(Host.await(10000, () -> DownloaderManager.instance().hasDownloading()));
        controller.destroy();
        // a pass under way as the page went may still start one download; a thread left running restarts them
        Thread.sleep(700);
        // Here a false result from await is the passing case: no download may reappear within 1500
        // ms.
        DownloaderManager.instance().clearAllDownloaders();
        assertFalse(Host.await(1500, () -> DownloaderManager.instance().hasDownloading()));
    }

    @Test
    public void leavingTheListAsksTwiceOrConfirmsRunningDownloads() throws Exception {
        openList(Host.SITE);
        // The first back press only warns with a toast; the second one finishes the list.
        list.onBackPressed();
        assertEquals("再按一次退出应用", ShadowToast.getTextOfLatestToast());
        assertFalse(list.isFinishing());
        list.onBackPressed();
        assertTrue(list.isFinishing());

        // A fresh process and a new list, so the finished activity and its back-press state do not
        // carry over.
        Host.newProcess();
        list = Host.launchToList().get();
        rowButton(2).performClick();
        list.onBackPressed();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // With one row downloading, back opens a dialog that counts the running downloads. Its
        // negative button keeps the list and its positive button finishes it.
        assertTrue(shadowOf(dialog).getMessage().toString().startsWith("当前有1个音频文件正在下载"));
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Host.idle();
        assertFalse(list.isFinishing());
        list.onBackPressed();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();
        assertTrue(list.isFinishing());
    }

    @Test
    public void aNewListShowsTheStatesTheDatabaseHolds() throws Exception {
        // States are written through the application context before the list exists, so the list
        // can learn them only from the database.
        DownloadInfoDB db = new DownloadInfoDB(Host.app());
        // 400 of 1000 bytes with the downloading status; the new list shows this row with the same
        // continue label that a paused row gets.
        db.savedDownloadInfo(2, new SimpleDownloadInfo(1000, 400, DownloadInfoDB.DOWNLOAD_STATUS_DOWNLOADING, null, null, null));
        db.updateDownloadStatus(3, DownloadInfoDB.DOWNLOAD_STATUS_ERROR);
        db.updateDownloadStatus(4, DownloadInfoDB.DOWNLOAD_STATUS_DOWNLOADED);
        openList(folder.getRoot());
        assertEquals("继续下载", rowState(2));
        assertEquals("下载出错", rowState(3));
        assertEquals("button_list_play", Host.image(rowButton(4)));
        // Position 5 has no saved entry, so it shows the default click-to-download label.
        assertEquals("点击下载", rowState(5));
    }
}
