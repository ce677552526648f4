package net.weldelor.www.ky8000;

import android.view.View;
import android.widget.ListView;

import lessonsite.LessonSite;
import net.weldelor.www.ky8000.main.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start command (README): runs the app from its launcher activity in its host, Robolectric,
 * with the lesson site stand-in, and prints each row that the lesson list shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
    @Test
    public void launch() throws Exception {
        // Launched as a new process, so no state from an earlier run leaks in.
        Host.newProcess();
        LessonSite site = Host.startSite(Host.SITE);
        try {
            List list = Host.launchToList().get();
            ListView listView = list.findViewById(R.id.resource_list);
            System.out.println("Lesson list (" + listView.getCount() + " lessons):");
            for (int i = 0; i < listView.getCount(); i++) {
                View row = Host.row(list, i);
                System.out.println(Host.text(row, R.id.lesson_number) + "  "
                        + Host.text(row, R.id.lesson_title) + "  ["
                        + Host.image(row.findViewById(R.id.item_logic_btn)) + "] "
                        + Host.text(row, R.id.item_logic_progress));
            }
        } finally {
            // Stopped even when launching fails, so the site's port is freed.
            site.stop();
        }
    }
}
