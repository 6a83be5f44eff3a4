/*
 * Builds the My Home content list through the model singleton and prints each entry with its
 * position, appending the native ad cell info for positions that have one. With the "sections"
 * property the chosen section order is saved first; otherwise a forced refresh starts the build.
 * Either way the run blocks until the model notifies its observers, idling the main looper
 * meanwhile, and only then reads the list.
 */
package com.calvabex;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.calvabex.myhome_section.MyHomeSectionModel;
import com.calvabex.utils.MFApp;
import com.calvabex.utils.SectionHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The README's example of the My Home model (not a test): builds the home list from the settings
 * and the running stand-in server and prints it. -Dsections=40,2 saves that section order first.
 */
@RunWith(RobolectricTestRunner.class)
public class MyHomeExample {

    @Test
    public void printTheHomeList() throws Exception {
        MyHomeSectionModel model = MyHomeSectionModel.getInstance();
        // A null model ends the run after this message, with nothing built or printed.
        if (model == null) {
            System.out.println("No My Home section (type 17) in the settings");
            return;
        }
        // The latch drops to zero on the first observer notification; any later notification finds
        // it already at zero and changes nothing.
        CountDownLatch built = new CountDownLatch(1);
        model.addObserver((observable, arg) -> built.countDown());

        if (System.getProperty("sections") != null) {
            ArrayList<SectionHandler.NewsSection> sections = new ArrayList<>();
            // Ids are split on commas and trimmed, so "40, 2" saves sections 40 then 2 in that
            // order; a non-numeric id throws NumberFormatException before anything is saved.
            for (String id : System.getProperty("sections").split(",")) {
                sections.add(SectionHandler.getSection(Integer.parseInt(id.trim())));
            }
            model.saveUserHomeSections(MFApp.getContext(), sections);
        } else {
            model.forceRefresh().getContentListAsync(MFApp.getContext());
        }
        // Each 100 ms wait that ends without the notification idles the main looper so its queued
        // work runs. The loop has no time limit.
        while (!built.await(100, TimeUnit.MILLISECONDS)) {
            shadowOf(Looper.getMainLooper()).idle();
        }

        ArrayList<Object> list = model.getContentList();
        // A null list prints nothing.
        for (int i = 0; list != null && i < list.size(); i++) {
            Object item = list.get(i);
            String shown = item instanceof SectionHandler.NewsSection ? "section " + item : String.valueOf(item);
            System.out.println(i + ": " + shown + (model.getNativeAdCellInfo(i) != null ? "   <- " + model.getNativeAdCellInfo(i) : ""));
        }
    }
}
