package com.bridador.ui.map;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.bridador.AppDriver;
import com.bridador.R;
import com.mapbox.api.directions.v5.models.DirectionsRoute;

import java.time.Duration;
import java.util.List;

import stubs.host.Host;
import vn.vietmap.services.android.navigation.ui.v5.route.NavigationMapRoute;
import vn.vietmap.vietmapsdk.geometry.LatLng;

/** Test helper for the map screen: the search dialog, the map's long press, and what the map draws. */
public final class MapDriver {

    private MapDriver() {
    }

    public static MapViewModel vm(FragmentActivity a) {
        return new ViewModelProvider(a).get(MapViewModel.class);
    }

    /** Moves the main looper's clock on (debounces, delayed posts), running what falls due. */
    public static void advance(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** The user's long press on the map at that point. */
    public static void longPress(FragmentActivity a, double lat, double lng) {
        AppDriver.map(a).getOnMapLongClickListeners().get(0).onMapLongClick(new LatLng(lat, lng));
        Host.idleFor(50);
    }

    /** The open search dialog, or null. */
    public static DialogFragment search(FragmentActivity a) {
        return (DialogFragment) AppDriver.mapFragment(a).getChildFragmentManager().findFragmentByTag("map_search_dialog");
    }

    /** Opens the search dialog with that view and types the query; waits for the list to settle. */
    public static RecyclerView type(FragmentActivity a, int openWith, String query) {
        if (openWith != 0) AppDriver.click(a, openWith);
        assertTrue("search dialog", Host.idleUntil(() -> search(a) != null && search(a).getView() != null, 3000));
        View root = search(a).getView();
        ((EditText) root.findViewById(R.id.etSearchInput)).setText(query);
        advance(350);
        RecyclerView rv = root.findViewById(R.id.rvResults);
        Host.idleFor(300);
        advance(20);
        return rv;
    }

    /** Taps the row at that adapter position. */
    public static void tap(RecyclerView rv, int position) {
        layout(rv);
        RecyclerView.ViewHolder h = rv.findViewHolderForAdapterPosition(position);
        assertNotNull("row " + position, h);
        h.itemView.performClick();
        Host.idleFor(50);
    }

    public static String rowName(RecyclerView rv, int position) {
        layout(rv);
        return AppDriver.text(rv.findViewHolderForAdapterPosition(position).itemView, R.id.tvPlaceName);
    }

    /** Lays the list out (the dialog's window is not drawn), so its rows exist. */
    private static void layout(RecyclerView rv) {
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 1920);
    }

    public static NavigationHelper helper(FragmentActivity a) {
        return (NavigationHelper) AppDriver.field(AppDriver.mapFragment(a), "navigationHelper");
    }

    /** The route lines the navigation SDK's map route draws, primary first. */
    public static List<DirectionsRoute> drawn(FragmentActivity a) {
        return ((NavigationMapRoute) AppDriver.field(helper(a), "navigationMapRoute")).getRoutes();
    }

    public static TextToSpeech voice(FragmentActivity a) {
        return (TextToSpeech) AppDriver.field(helper(a), "tts");
    }
}
