/*
 * Checks the subtitle lines: their start times read from an LRC file, which line is marked current
 * for a given position, and the start and end bounds the page sends when a sentence loop begins or
 * a line is picked. Each test opens the first lesson with the catalogue loaded and drives the page
 * through progress broadcasts and view clicks. The bounds are read back from the broadcasts the
 * page sent. The lesson's four lines start at 0, 2500, 5000 and 7500 ms.
 */
package net.weldelor.www.ky8000;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import android.widget.SeekBar;

import java.util.ArrayList;

import net.weldelor.www.ky8000.bean.LRCItem;
import net.weldelor.www.ky8000.bean.Resource;
import net.weldelor.www.ky8000.main.R;
import net.weldelor.www.ky8000.tool.LRCParser;
import net.weldelor.www.ky8000.tool.ResourceLabs;
import net.weldelor.www.ky8000.tool.ResourceXMLParser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Subtitle timing, the line shown as current, and the bounds sent for the sentence loop. */
@RunWith(RobolectricTestRunner.class)
public class SubtitleTest {
    private Content content;
    private ListView lines;

    @Before
    public void openTheFirstLesson() throws Exception {
        Host.newProcess();
        // The page looks up its lesson by position in ResourceLabs, so the catalogue must be held
        // before open().
        ResourceLabs.instance().holdResources(ResourceXMLParser.parse(Host.app()));
        content = open(0);
        lines = content.findViewById(R.id.lrc_content_list);
    }

    private static Content open(int position) {
        return Robolectric.buildActivity(Content.class,
                new Intent(Host.app(), Content.class).putExtra("position", position)).setup().get();
    }

    private static void progress(int current) {
        Host.app().sendBroadcast(new Intent(MediaPlayerService.ACTION_PROGRESS)
                .putExtra("current", current).putExtra("duration", Host.DURATION));
        Host.idle();
    }

    private int currentLine() {
        int current = -1;
        for (int i = 0; i < lines.getCount(); i++)
            if (((LRCItem) lines.getItemAtPosition(i)).isBackground()) {
                // Fails if more than one line is marked, so at most one line is ever current; -1
                // means none is.
                assertEquals(-1, current);
                current = i;
            }
        return current;
    }

    /** Start and end of the sentence that the page last sent to the service. */
    private static String bounds(String action) {
        // Keeps the last matching broadcast; -2 shows that an extra is missing, and the method
        // throws if nothing with that action was sent.
        Intent last = null;
        for (Intent sent : shadowOf(Host.app()).getBroadcastIntents())
            if (action.equals(sent.getAction()))
                last = sent;
        return last.getIntExtra("start", -2) + ".." + last.getIntExtra("end", -2);
    }

    private String boundsAfterLoopAt(int current) {
        progress(current);
        // Resets the page's mode before each click so that every click moves from the same
        // starting mode.
        Content.loopMode = 0;
        content.findViewById(R.id.audio_loop).performClick();
        return bounds(Content.ACTION_LOOP_MODE);
    }

    @Test
    public void fractionsOfASecondAreReadAsSuch() {
        ArrayList<LRCItem> items = LRCParser.parse(Host.app(), R.raw.lrc_06);
        assertEquals(4, items.size());
        assertEquals(0, items.get(0).getStarttime());
        assertEquals(2500, items.get(1).getStarttime());
        assertEquals(5000, items.get(2).getStarttime());
        assertEquals(7500, items.get(3).getStarttime());
        assertEquals("Please hold on. 请稍等。", items.get(2).getLrccontent());
    }

    @Test
    public void theCurrentLineIsTheLastOneStartedUpToTheEnd() {
        progress(3000);
        assertEquals(1, currentLine());
        progress(5000);
        assertEquals(2, currentLine());
        // Past the last start time, 7500, the last line stays current.
        progress(9000);
        assertEquals(3, currentLine());
    }

    @Test
    public void theSentenceLoopIsBoundedByTheCurrentOrTappedLine() {
        assertEquals("0..2500", boundsAfterLoopAt(1000));
        assertEquals("5000..7500", boundsAfterLoopAt(5500));
        // The last line has no following line, so its end is sent as -1.
        assertEquals("7500..-1", boundsAfterLoopAt(9000));

        // Tapping row 1 seeks with that line's bounds, 2500..5000.
        lines.performItemClick(null, 1, 1);
        assertEquals("2500..5000", bounds(Content.ACTION_SEEK));
        SeekBar bar = content.findViewById(R.id.progress_bar);
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 5200, true);
        assertEquals("5000..7500", bounds(Content.ACTION_SEEK));
    }

    @Test
    public void aLessonWithoutItsSubtitleFileClosesWithAToast() {
        Resource lesson = new Resource();
        lesson.setLrcname("lrc_missing");
        // Appends a lesson whose subtitle file doesn't exist and opens it by its new last
        // position.
        ResourceLabs.instance().obtainResources().add(lesson);
        Content missing = open(ResourceLabs.instance().obtainResources().size() - 1);
        assertEquals(missing.getString(R.string.lrc_init_failure), ShadowToast.getTextOfLatestToast());
        assertTrue(missing.isFinishing());
    }
}
