/*
 * Checks the lesson page and its playback service under Robolectric: opening a lesson from the
 * list, play and pause, the audio source for each lesson, seeking, the loop modes, previous and
 * next, and stopping when the list goes. The service is driven by hand through Host.service, which
 * delivers each started intent and runs the main looper. Playback time moves forward through
 * ShadowLooper. Host.newProcess runs before and after each test: it makes every source report
 * 10000 ms and destroys any service left over.
 */
package net.weldelor.www.ky8000;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.concurrent.TimeUnit;

import net.weldelor.www.ky8000.bean.LRCItem;
import net.weldelor.www.ky8000.main.R;
import net.weldelor.www.ky8000.tool.DownloaderManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
    /**
     * The list stays open for the whole test, and lessons are opened from it by following the
     * intent it starts.
     */
    private ActivityController<List> list;

    @Before
    public void openTheList() throws Exception {
        Host.newProcess();
        list = Host.launchToList();
    }

    @After
    public void stopTheService() throws Exception {
        Host.newProcess();
    }

    /** Taps a row of the list and opens the lesson page it asks for. */
    private Content open(int position) throws Exception {
        ListView rows = list.get().findViewById(R.id.resource_list);
        // The row click makes the list ask for Content. Host.follow builds that page from the
        // intent, and Host.service then hands on whatever the page sent to the service.
        rows.performItemClick(Host.row(list.get(), position), position, position);
        Content content = Host.follow(Content.class).get();
        Host.service();
        return content;
    }

    /** Lets the playback clock run, then waits for the service's next progress report. */
    private static void play(long ms) throws Exception {
        // Moves the looper clock by ms so the player's position advances. Old broadcasts are
        // cleared first, so only a progress report sent after the advance can end the wait.
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
        shadowOf(Host.app()).clearBroadcastIntents();
        assertTrue(Host.await(5000, () -> shadowOf(Host.app()).getBroadcastIntents().stream()
                .anyMatch(sent -> MediaPlayerService.ACTION_PROGRESS.equals(sent.getAction()))));
        Host.service();
    }

    private static String text(Content content, int id) {
        return ((TextView) content.findViewById(id)).getText().toString();
    }

    private static String image(Content content, int id) {
        return Host.image(content.findViewById(id));
    }

    private static String rowStatus(ActivityController<List> list, int position) {
        // A pause and resume refreshes the list as returning to it would, so the row shows the
        // current play status.
        list.pause().resume();
        return Host.text(Host.row(list.get(), position), R.id.play_status);
    }

    @Test
    public void aRowOpensItsLessonAndPlaysItWithItsSubtitles() throws Exception {
        Content content = open(1);
        assertEquals(1, MediaPlayerService.dynimicPosition);
        assertEquals("2 自我介绍 Introducing Yourself", text(content, R.id.content_title));
        ListView lines = content.findViewById(R.id.lrc_content_list);
        assertEquals(4, lines.getCount());
        assertEquals("My name is Tom. 我叫汤姆。", ((LRCItem) lines.getItemAtPosition(0)).getLrccontent());

        content.findViewById(R.id.play_and_pause_btn).performClick();
        // The first tap shows a dialog, which stays up until Host.service has delivered the start
        // to the service.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        Host.service();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("pausebtn_s", image(content, R.id.play_and_pause_btn));
        // At 5500 ms the current time reads 00:05, and the 10000 ms duration reads 00:10.
        play(5500);
        assertEquals("00:05", text(content, R.id.progress_current_time));
        assertEquals("00:10", text(content, R.id.progress_total_time));
        SeekBar bar = content.findViewById(R.id.progress_bar);
        assertEquals(Host.DURATION, bar.getMax());
        assertTrue(bar.getProgress() >= 5500);
        for (int i = 0; i < 4; i++)
            assertEquals(i == 2, ((LRCItem) lines.getItemAtPosition(i)).isBackground());
    }

    @Test
    public void theSecondTapPausesAndTheThirdResumes() throws Exception {
        Content content = open(0);
        View button = content.findViewById(R.id.play_and_pause_btn);
        button.performClick();
        MediaPlayer player = Host.player(Host.service());
        assertTrue(player.isPlaying());
        assertEquals("正在播放音频", rowStatus(list, 0));

        button.performClick();
        Host.service();
        assertEquals("playbtn_s", Host.image(button));
        assertFalse(player.isPlaying());
        // Pausing sets the static isPause flag, and the list row then shows its paused label.
        assertTrue(MediaPlayerService.isPause);
        assertEquals("音频暂停中", rowStatus(list, 0));

        button.performClick();
        Host.service();
        assertEquals("pausebtn_s", Host.image(button));
        assertTrue(player.isPlaying());
        assertEquals("正在播放音频", rowStatus(list, 0));
        // Rows other than the playing lesson show no status.
        assertEquals("", rowStatus(list, 1));
    }

    @Test
    public void lessonsPlayFromTheAssetsTheDownloadsOrTheAudioServer() throws Exception {
        // The provider also records, in order, each data source the player is given.
        java.util.List<DataSource> sources = new java.util.ArrayList<>();
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            sources.add(source);
            return new ShadowMediaPlayer.MediaInfo(Host.DURATION, 0);
        });
        // Asset descriptors become a string carrying the asset's start offset, so the asset source
        // can be compared with an expected value.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset at " + offset);
        // Marking row 2 as done in memory makes lesson 2 play from the download folder. Lesson 3
        // has no download and plays from the audio server, and lesson 0 plays from the assets.
        DownloaderManager.instance().getSimpleDownloadInfo(2).setStatus(100);
        for (int lesson : new int[] { 0, 2, 3 }) {
            open(lesson).findViewById(R.id.play_and_pause_btn).performClick();
            Host.service();
        }
        assertEquals(DataSource.toDataSource("asset at "
                + Host.app().getAssets().openFd("mp3_01.mp3").getStartOffset()), sources.get(0));
        assertEquals(DataSource.toDataSource("/sdcard/ting_kouyu8000/mp3_03.mp3"), sources.get(1));
        assertEquals(DataSource.toDataSource("http://online2.audio.example/android/kouyu8000/mp3_04.mp3"),
                sources.get(2));
    }

    @Test
    public void draggingTheSeekBarOrTappingALineMovesPlayback() throws Exception {
        Content content = open(0);
        content.findViewById(R.id.play_and_pause_btn).performClick();
        MediaPlayer player = Host.player(Host.service());
        SeekBar bar = content.findViewById(R.id.progress_bar);
        // Calls the listener directly with fromUser true, as a drag would, to seek to 6000 ms.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 6000, true);
        Host.service();
        assertEquals(6000, player.getCurrentPosition());
        ListView lines = content.findViewById(R.id.lrc_content_list);
        lines.performItemClick(null, 1, 1);
        Host.service();
        assertEquals(2500, player.getCurrentPosition());
    }

    @Test
    public void theLoopButtonCyclesModesAndTheServiceFollows() throws Exception {
        Content content = open(0);
        content.findViewById(R.id.play_and_pause_btn).performClick();
        MediaPlayer player = Host.player(Host.service());
        play(3000);
        View loop = content.findViewById(R.id.audio_loop);

        loop.performClick();
        assertEquals("button_cycle_sentence", Host.image(loop));
        assertEquals("当前为单句循环模式", ShadowToast.getTextOfLatestToast());
        Host.service();
        // Sentence loop jumps back at once to the start of the current line.
        assertEquals(2500, player.getCurrentPosition());
        ShadowLooper.idleMainLooper(2600, TimeUnit.MILLISECONDS);
        // Without the loop, 2500 plus 2600 would reach 5100; staying under 5000 shows the line
        // repeated.
        assertTrue(player.getCurrentPosition() < 5000);

        loop.performClick();
        assertEquals("button_cycle_artical", Host.image(loop));
        assertEquals("当前为单课循环模式", ShadowToast.getTextOfLatestToast());
        Host.service();
        // Lesson loop: after the full 10000 ms the same lesson is playing again from near its
        // start.
        ShadowLooper.idleMainLooper(Host.DURATION, TimeUnit.MILLISECONDS);
        assertTrue(player.isPlaying());
        assertTrue(player.getCurrentPosition() < 5000);

        loop.performClick();
        assertEquals("button_cycle_all", Host.image(loop));
        assertEquals("当前为多课循环模式", ShadowToast.getTextOfLatestToast());
        Host.service();
        // All-lessons loop: reaching the end opens the next lesson page, and the service moves to
        // index 1.
        ShadowLooper.idleMainLooper(Host.DURATION, TimeUnit.MILLISECONDS);
        content = Host.follow(Content.class).get();
        Host.service();
        assertEquals(1, MediaPlayerService.lessonIndex);
        assertTrue(player.isPlaying());

        // The new page has its own loop button, and the mode carries over, so one more tap gives
        // no loop.
        loop = content.findViewById(R.id.audio_loop);
        loop.performClick();
        assertEquals("button_cycle_no", Host.image(loop));
        assertEquals("当前为不循环模式", ShadowToast.getTextOfLatestToast());
        Host.service();
        ShadowLooper.idleMainLooper(Host.DURATION, TimeUnit.MILLISECONDS);
        // With no loop, the end stops playback and resets the seek bar and the time to zero. The
        // next tap then restarts below 1000 ms.
        assertFalse(player.isPlaying());
        assertEquals("playbtn_s", image(content, R.id.play_and_pause_btn));
        assertEquals(0, ((SeekBar) content.findViewById(R.id.progress_bar)).getProgress());
        assertEquals("00:00", text(content, R.id.progress_current_time));
        content.findViewById(R.id.play_and_pause_btn).performClick();
        Host.service();
        assertTrue(player.isPlaying());
        assertTrue(player.getCurrentPosition() < 1000);
    }

    @Test
    public void previousAndNextOpenTheNeighbouringLessonWithinTheCatalogue() throws Exception {
        Content first = open(0);
        // At index 0, previous only shows a toast; next finishes this page and opens index 1,
        // which starts playing.
        first.findViewById(R.id.pre_lesson).performClick();
        assertEquals(first.getString(R.string.is_first_lesson), ShadowToast.getTextOfLatestToast());
        assertFalse(first.isFinishing());
        first.findViewById(R.id.next_lesson).performClick();
        assertTrue(first.isFinishing());
        Content second = Host.follow(Content.class).get();
        MediaPlayer player = Host.player(Host.service());
        assertEquals(1, MediaPlayerService.lessonIndex);
        assertTrue(player.isPlaying());
        assertEquals("2 自我介绍 Introducing Yourself", text(second, R.id.content_title));

        // At index 5, next shows the last-lesson toast and keeps the page open.
        Content last = open(5);
        last.findViewById(R.id.next_lesson).performClick();
        assertEquals(last.getString(R.string.is_last_lesson), ShadowToast.getTextOfLatestToast());
        assertFalse(last.isFinishing());
        last.findViewById(R.id.back_btn).performClick();
        assertTrue(last.isFinishing());
    }

    @Test
    public void leavingTheListStopsTheServiceAndClearsItsFlags() throws Exception {
        open(0).findViewById(R.id.play_and_pause_btn).performClick();
        MediaPlayer player = Host.player(Host.service());
        assertTrue(MediaPlayerService.isPlaying);
        // The first back press only warns and the second finishes the list. Destroying the list
        // must then stop the service and clear both static flags.
        list.get().onBackPressed();
        list.get().onBackPressed();
        assertTrue(list.get().isFinishing());
        list.destroy();
        // Host.service returns null once it has seen the stop request and destroyed the service.
        assertNull(Host.service());
        assertFalse(MediaPlayerService.isPlaying);
        assertFalse(MediaPlayerService.isPause);
    }
}
