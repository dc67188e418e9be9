/*
 * Inflates every file in the app's own res/layout directory under AppTheme, so any layout that
 * fails to inflate is reported by name.
 */
package com.dalnonia.nxz;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {
    @Test
    public void everyLayoutInflatesInTheAppTheme() throws Exception {
        // The theme wrapper lets the theme attributes that layouts reference resolve.
        Context context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme);
        LayoutInflater inflater = LayoutInflater.from(context);
        // the app's own layouts (R.layout also holds the libraries')
        String[] names = new File("src/main/res/layout").list();
        // The path is relative to the test's working directory; the count check stops an empty
        // listing from passing vacuously.
        assertTrue(names.length > 50);
        for (String name : names) {
            String layout = name.replace(".xml", "");
            // Maps a file name such as main_activity.xml to its R.layout field; a file without a
            // field fails here.
            int id = R.layout.class.getField(layout).getInt(null);
            try {
                assertNotNull(inflater.inflate(id, new FrameLayout(context), false));
            } catch (RuntimeException e) {
                throw new AssertionError("layout " + layout, e);
            }
        }
    }
}
