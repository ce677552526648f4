/*
 * Checks the player service's rules by sending it the same start commands and broadcasts that the
 * player page uses, then reading the player's state and the service's static flags. Each test
 * starts with a freshly created service from create() and ends with destroy(), so any test that
 * destroys the service itself must leave a live one behind. The message codes 1, 2 and 3 act here
 * as play, pause and resume, going by what the assertions expect after each one. Time is advanced
 * with run(), which idles the main looper, so the playback position and loop timing move forward
 * without waiting.
 */
package net.weldelor.www.ky8000;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;

import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

/** The player service's rules, driven with the commands and broadcasts that the player page sends. */
@RunWith(RobolectricTestRunner.class)
public class ServiceTest {
    private ServiceController<MediaPlayerService> service;
    private MediaPlayer player;

    @Before
    public void create() throws Exception {
        Host.newProcess();
        service = Robolectric.buildService(MediaPlayerService.class).create();
        player = Host.player(service.get());
    }

    @After
    public void destroy() {
        service.destroy();
    }

    private void command(int msg) {
        // Index 0 goes with every command, so each test works on the first item; Host.idle() lets
        // the service's handlers finish before any assertion.
        service.withIntent(new Intent().putExtra("msg", msg).putExtra("index", 0)).startCommand(0, 1);
        Host.idle();
    }

    private static void broadcast(String action, int mode, int start, int end) {
        // The current position is always 8000 and the lesson index always 1, so a seek lands at
        // 8000 and a lesson change selects index 1.
        Host.app().sendBroadcast(new Intent(action).putExtra("mode", mode).putExtra("current", 8000)
                .putExtra("start", start).putExtra("end", end).putExtra("lessonIndex", 1));
        Host.idle();
    }

    private static void run(long ms) {
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
    }

    @Test
    public void pauseWorksOnlyWhilePlayingAndResumeOrASeekPlaysOn() {
        // Pausing before anything plays changes nothing, and resuming then doesn't start the
        // player either.
        command(2);
        assertFalse(MediaPlayerService.isPause);
        command(3);
        assertFalse(player.isPlaying());

        command(1);
        assertTrue(player.isPlaying());
        // Resuming while already playing leaves playback running.
        command(3);
        assertTrue(MediaPlayerService.isPlaying);
        command(2);
        assertFalse(player.isPlaying());
        assertTrue(MediaPlayerService.isPause);
        command(3);
        assertTrue(player.isPlaying());
        assertFalse(MediaPlayerService.isPause);

        command(2);
        // A seek made while paused restarts playback at the sent position, 8000.
        broadcast(Content.ACTION_SEEK, 0, 0, -1);
        assertTrue(player.isPlaying());
        assertEquals(8000, player.getCurrentPosition());
        // A restart of the service by the system, which hands it no intent.
        service.get().onStartCommand(null, 0, 2);
    }

    @Test
    public void theSentenceRangeStartsOnlyWhilePlayingAndASeekRestartsIt() {
        // The range 2000..4000 arrives before playback starts, so it isn't applied, and playing
        // 5000 ms runs past 4000.
        broadcast(Content.ACTION_LOOP_MODE, 1, 2000, 4000);
        command(1);
        run(5000);
        assertTrue(player.getCurrentPosition() >= 5000);

        // The same range sent as a seek while playing jumps to 2000; 2100 ms later the position is
        // still under 4000, so the range end pulled it back.
        broadcast(Content.ACTION_SEEK, 0, 2000, 4000);
        assertEquals(2000, player.getCurrentPosition());
        run(2100);
        assertTrue(player.getCurrentPosition() < 4000);

        // Runs the clock after destroy so that nothing the service left scheduled may fail; a new
        // service is then created for @After to destroy.
        service.destroy();
        run(3000);
        service = Robolectric.buildService(MediaPlayerService.class).create();
    }

    @Test
    public void changingLessonLeavesTheSentenceLoop() {
        command(1);
        broadcast(Content.ACTION_LOOP_MODE, 1, 2000, 4000);
        // Sets the page's loop mode directly so the lesson change has a sentence loop to leave.
        Content.loopMode = 1;
        broadcast(Content.ACTION_UD_LESSON, 0, 0, 0);
        assertEquals(0, Content.loopMode);
        assertEquals(1, MediaPlayerService.lessonIndex);
        assertEquals(1, MediaPlayerService.dynimicPosition);
        run(2500);
        // After 2500 ms the position is at or past 4000, so the 2000..4000 range no longer pulls
        // it back.
        assertTrue(player.getCurrentPosition() >= 4000);
    }

    @Test
    public void completionReportsOrRepeatsByMode() {
        for (int mode = 0; mode <= 3; mode++) {
            // End -1 gives no range end, so playback runs to completion.
            broadcast(Content.ACTION_LOOP_MODE, mode, 0, -1);
            command(1);
            shadowOf(Host.app()).clearBroadcastIntents();
            run(Host.DURATION + 100);
            int reported = -1;
            for (Intent sent : shadowOf(Host.app()).getBroadcastIntents())
                if (MediaPlayerService.ACTION_COMPLETE.equals(sent.getAction()))
                    reported = sent.getIntExtra("mode", -1);
            // Only modes 0 and 3 broadcast ACTION_COMPLETE, carrying their mode; modes 1 and 2
            // send none, so reported stays -1; only mode 2 keeps playing after the end.
            assertEquals(mode == 0 || mode == 3 ? mode : -1, reported);
            assertEquals(mode == 2, player.isPlaying());
        }
    }
}
