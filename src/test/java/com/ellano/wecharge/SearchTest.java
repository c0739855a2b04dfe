/*
 * Drives the place search screen against the local backend replacement. Each test starts that
 * server, then opens the search activity with a map point in its intent, types into the search
 * box, and polls the suggestion adapter until the expected number of items is there. The result
 * list and its adapter are looked up once in setUp and shared by the test's steps, so what they
 * hold reflects everything typed so far in that test.
 */
package com.ellano.wecharge;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;

import com.ellano.wecharge.activity.GSSearchActivity;
import com.ellano.wecharge.adapter.SearchSuggestionAdapter;
import com.ellano.wecharge.stubserver.StubServer;
import com.tencent.lbssearch.object.result.SearchResultObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The place search's scope rules, and clearing and cancelling it. */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {

    private StubServer server;
    private ActivityController<GSSearchActivity> controller;
    private GSSearchActivity search;
    private RecyclerView results;
    private SearchSuggestionAdapter adapter;

    @Before
    public void setUp() throws Exception {
        // The server is started before the activity is built and stopped again in tearDown, so
        // each test has its own server for its whole run.
        server = AppHost.start();
        // No fix and no city known: the search covers 10 km around the point the map handed over.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GSSearchActivity.class);
        intent.putExtra("locationlat", 22.5405);
        intent.putExtra("locationlng", 113.9440);
        controller = Robolectric.buildActivity(GSSearchActivity.class, intent).setup();
        search = controller.get();
        results = (RecyclerView) search.findViewById(R.id.recyclerView);
        // The cast assumes the list's adapter is a SearchSuggestionAdapter; the tests read results
        // from its item list, not from rendered rows.
        adapter = (SearchSuggestionAdapter) results.getAdapter();
    }

    @After
    public void tearDown() throws Exception {
        AppHost.stop(server);
    }

    /**
     * Sets the search text, then blocks in AppHost.waitFor until the adapter holds exactly count
     * items. Because the size must match exactly, a result list larger than count does not end the
     * wait early.
     */
    private void typeAndWait(String keyword, final int count) throws Exception {
        ((EditText) search.findViewById(R.id.etSearch)).setText(keyword);
        AppHost.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return adapter.getItems().size() == count;
            }
        });
    }

    @Test
    public void withoutCityOnlyPlacesWithinTenKilometresAreFound() throws Exception {
        // Exactly 14 items are expected for this keyword. Every address must begin with the
        // Nanshan district prefix, which shows the 10 km scope kept only places near the point in
        // the intent.
        typeAndWait("深圳", 14);
        for (Object item : adapter.getItems()) {
            String address = ((SearchResultObject.SearchResultData) item).address;
            assertTrue(address, address.startsWith("深圳市南山区"));
        }
        assertEquals(View.VISIBLE, results.getVisibility());
    }

    @Test
    public void clearingEmptiesTheListAndCancelReturnsNothingAndStopsLocating() throws Exception {
        typeAndWait("深圳", 14);
        View delete = search.findViewById(R.id.ivDeleteText);
        assertEquals(View.VISIBLE, delete.getVisibility());
        delete.performClick();
        // The delete icon empties the adapter at once, hides the list and hides the icon itself;
        // nothing here waits, so the clearing is synchronous.
        assertEquals(0, adapter.getItems().size());
        assertEquals(View.GONE, results.getVisibility());
        assertEquals(View.GONE, delete.getVisibility());

        ((EditText) search.findViewById(R.id.etSearch)).setText("天安门");
        // Queued main-thread work runs after the new keyword is typed, and the list is still
        // expected to stay hidden at this point.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(View.GONE, results.getVisibility());

        search.findViewById(R.id.cancel_tv).performClick();
        assertTrue(search.isFinishing());
        // Cancelling finishes the screen without RESULT_OK, so the screen that opened it gets no
        // chosen place.
        assertNotEquals(Activity.RESULT_OK, shadowOf(search).getResultCode());
        // The activity is taken through pause, stop and destroy before the check, because the test
        // requires that no location listener stays registered after the screen is gone.
        controller.pause().stop().destroy();
        LocationManager locations = (LocationManager) search.getSystemService(Context.LOCATION_SERVICE);
        assertTrue(shadowOf(locations).getLocationUpdateListeners().isEmpty());
    }
}
