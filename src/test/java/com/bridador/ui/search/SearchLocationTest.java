/*
 * Drives place search from the map's search card and checks the listed results, the clear and back
 * buttons, and what picking a result shows. MapDriver types into the search and reads rows;
 * results load asynchronously and are polled by item count. Picking a result must close the
 * search, place one marker, move the camera, fill the destination sheet and set the view model's
 * destination.
 */
package com.bridador.ui.search;

import static com.bridador.AppDriver.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.bridador.AppDriver;
import com.bridador.R;
import com.bridador.ui.main.MainActivity;
import com.bridador.ui.map.MapDriver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.host.Host;
import vn.vietmap.vietmapsdk.annotations.Marker;
import vn.vietmap.vietmapsdk.maps.VietMapGL;

@RunWith(RobolectricTestRunner.class)
public class SearchLocationTest {

    /** Two letters list places nearest first; one letter, clear and an unknown name list none; back closes. */
    @Test
    public void searchListsPlacesClearsAndCloses() throws Exception {
        MainActivity a = AppDriver.signIn("google");
        // Results are expected nearest-first relative to this fix.
        Host.gps(21.0238, 105.5250, 0f, -1f);
        RecyclerView rv = MapDriver.type(a, R.id.searchCard, "cây xăng");
        assertTrue(Host.idleUntil(() -> rv.getAdapter().getItemCount() == 2, 3000));
        assertEquals("Cây xăng Quốc lộ 21", MapDriver.rowName(rv, 0));
        assertEquals("Cây xăng Tân Xã", MapDriver.rowName(rv, 1));

        View root = MapDriver.search(a).getView();
        EditText input = root.findViewById(R.id.etSearchInput);
        // A single letter must list nothing. The clock moves 350 ms and then idles, so a delayed
        // search would already have run.
        input.setText("c");
        MapDriver.advance(350);
        Host.idleFor(200);
        assertEquals(0, rv.getAdapter().getItemCount());

        MapDriver.type(a, 0, "Chợ");
        assertTrue(Host.idleUntil(() -> rv.getAdapter().getItemCount() == 1, 3000));
        // Clear must empty the text, hide itself and empty the list.
        root.findViewById(R.id.btnClear).performClick();
        Host.idleFor(50);
        assertEquals("", input.getText().toString());
        assertEquals(View.GONE, root.findViewById(R.id.btnClear).getVisibility());
        assertEquals(0, rv.getAdapter().getItemCount());

        MapDriver.type(a, 0, "Chợ");
        assertTrue(Host.idleUntil(() -> rv.getAdapter().getItemCount() == 1, 3000));
        // An unknown name must replace the earlier result with none.
        MapDriver.type(a, 0, "sân bay");
        assertTrue(Host.idleUntil(() -> rv.getAdapter().getItemCount() == 0, 3000));

        // Back closes the search and shows the search card again.
        root.findViewById(R.id.btnBack).performClick();
        assertTrue(Host.idleUntil(() -> MapDriver.search(a) == null, 3000));
        assertTrue(AppDriver.shown(a, R.id.searchCard));
    }

    /** Picking a result fetches its detail: a marker, the camera on it, the sheet with name and address. */
    @Test
    public void pickResultShowsDestinationSheet() throws Exception {
        MainActivity a = AppDriver.signIn("google");
        RecyclerView rv = MapDriver.type(a, R.id.searchCard, "chợ tân");
        assertTrue(Host.idleUntil(() -> rv.getAdapter().getItemCount() == 1, 3000));
        // Picking the row must close the search and show the bottom sheet with the place's name
        // and address, and put the name in the search trigger.
        MapDriver.tap(rv, 0);
        assertTrue(Host.idleUntil(() -> AppDriver.shown(a, R.id.bottomSheet), 3000));
        assertNull(MapDriver.search(a));
        assertEquals("Chợ Tân Xã", text(a, R.id.tvDestinationName));
        assertEquals("Đường Tân Xã, Thạch Thất, Hà Nội", text(a, R.id.tvDestinationAddress));
        assertEquals("Chợ Tân Xã", text(a, R.id.tvSearchTrigger));
        VietMapGL map = AppDriver.map(a);
        // Only the picked place has a marker, and the camera must centre on it at exactly zoom 15.
        assertEquals(1, map.getMarkers().size());
        Marker m = map.getMarkers().get(0);
        assertEquals("Chợ Tân Xã", m.getTitle());
        assertEquals(21.0027, m.getPosition().getLatitude(), 1e-9);
        assertEquals(105.5175, m.getPosition().getLongitude(), 1e-9);
        assertEquals(15.0, map.getCameraPosition().zoom, 0);
        assertEquals(21.0027, map.getCameraPosition().target.getLatitude(), 1e-9);
        assertEquals(21.0027, MapDriver.vm(a).getCurrentDestination().latitude(), 1e-9);
        assertTrue(AppDriver.shown(a, R.id.btnViewRoute));
    }
}
