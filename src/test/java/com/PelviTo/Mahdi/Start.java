package com.PelviTo.Mahdi;

import android.app.ListActivity;
import android.widget.ListAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: launches one audio player screen under Robolectric and prints its title and tracks.
 * Run: mvn -B -ntp test -Dtest=Start [-Dscreen=Audioplayer_...]. Not a test (no "Test" in its name).
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws ClassNotFoundException {
        String screen = System.getProperty("screen", "Audioplayer_1611409147_6603d502f1");
        ListActivity activity = Robolectric.buildActivity(
                Class.forName("com.PelviTo.Mahdi." + screen).asSubclass(ListActivity.class)).setup().get();
        System.out.println(screen + ": " + activity.getTitle());
        ListAdapter tracks = activity.getListAdapter();
        for (int i = 0; i < tracks.getCount(); i++) {
            System.out.println("  " + tracks.getItem(i));
        }
    }
}
