/*
 * Drives MainActivity's home screen through its three info tiles. It checks that each tile starts
 * AboutActivity with the tile's index as the "type" extra, that the page's web view loads the
 * matching HTML file, and that the page's service button starts CustomerServiceActivity.
 * Robolectric only records started activities, so each intent is read from the shadow and its
 * activity is built by hand.
 */
package com.dalnonia.nxz.mine.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;

import com.dalnonia.nxz.CustomerServiceActivity;
import com.dalnonia.nxz.MainActivity;
import com.dalnonia.nxz.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class AboutActivityTest {
    @Test
    public void homeTilesOpenTheAboutCoverageAndQualificationPagesWhoseButtonOpensCustomerService() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs the work posted during setup before the queue of started activities is read.
        ShadowLooper.idleMainLooper();
        shadowOf(main).getNextStartedActivity(); // MainActivity's own storage permission request
        // The home fragment is taken as the first fragment in the support fragment manager, so if
        // the fragment order changes, the tile lookups below find nothing.
        View home = main.getSupportFragmentManager().getFragments().get(0).getView();
        // tiles and pages are parallel arrays indexed by the expected type; for example, index 1
        // is the coverage tile, which must send type 1 and load range.html.
        int[] tiles = {R.id.main_about_us_ll, R.id.main_business_cover_ll, R.id.main_business_cup_ll};
        String[] pages = {"about-us.html", "range.html", "qualification.html"};
        for (int type = 0; type < 3; type++) {
            home.findViewById(tiles[type]).performClick();
            Intent intent = shadowOf(main).getNextStartedActivity();
            assertEquals(AboutActivity.class.getName(), intent.getComponent().getClassName());
            assertEquals(type, intent.getIntExtra("type", -1));
            AboutActivity about = Robolectric.buildActivity(AboutActivity.class, intent).setup().get();
            WebView webView = about.findViewById(R.id.about_web_view);
            String url = shadowOf(webView).getLastLoadedUrl();
            // Only the file name after the last slash is compared, so the host and folder can
            // change; ".../range.html" gives "range.html".
            assertEquals(pages[type], url.substring(url.lastIndexOf('/') + 1));

            about.findViewById(R.id.about_service_btn).performClick();
            assertEquals(CustomerServiceActivity.class.getName(),
                    shadowOf(about).getNextStartedActivity().getComponent().getClassName());
        }
    }
}
