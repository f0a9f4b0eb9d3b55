package com.bridador;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import androidx.lifecycle.ViewModelProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.bridador.data.local.entity.EventEntity;
import com.bridador.data.model.event.EventType;
import com.bridador.ui.warning.WarningViewModel;
import com.google.gson.JsonParser;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import stubs.host.Host;
import stubs.server.StubServer;
import vn.vietmap.vietmapsdk.annotations.Marker;

/** Test helper for the events area: other drivers' reports, driving along a road, the event markers. */
public final class EventDriver {

    private EventDriver() {
    }

    /** Driver userId reports an event through the server's REST API; returns it as the server keeps it. */
    public static StubServer.Event report(int userId, int type, double lat, double lng, String description) {
        String answer = Host.server().call(userId, "POST", "api/events", "{\"eventType\":" + type + ",\"latitude\":" + lat
                + ",\"longitude\":" + lng + (description == null ? "" : ",\"description\":\"" + description + "\"") + "}");
        return Host.server().events.get(JsonParser.parseString(answer).getAsJsonObject().get("id").getAsInt());
    }

    /**
     * Arrives at (lat, lng) along the parallel from 1.3 km west: the first fix loads the roads, and the drive
     * re-syncs the events with the roads known, whichever answer came first at the start.
     */
    public static void arrive(FragmentActivity a, double lat, double lng) {
        Host.gps(lat, lng - 0.0125, 0, 90);
        assertTrue(Host.idleUntil(() -> roadsLoaded(a, lat, lng - 0.0125), 5000));
        AppDriver.drive(lat, lng - 0.012, lat, lng, 18, 70f);
    }

    /** Whether the speed engine has loaded roads around the point (events are snapped to them). */
    public static boolean roadsLoaded(FragmentActivity a, double lat, double lng) {
        WarningViewModel w = new ViewModelProvider(a).get(WarningViewModel.class);
        return w.getSpeedWarningEngine() != null && !w.getSpeedWarningEngine().getNearbyRoadIds(lat, lng, 0.1).isEmpty();
    }

    /** The events the app keeps in its database, read off the main thread. */
    public static List<EventEntity> storedEvents() {
        try {
            return AppDriver.offMain(() -> ((MyApplication) Host.app()).appContainer.getEventRepository()
                    .getAllLocalEvents());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The event markers on the map (those titled with an event type's label), in the order added. */
    public static List<Marker> eventMarkers(Activity a) {
        List<String> labels = new ArrayList<>();
        for (EventType t : EventType.values()) labels.add(a.getString(t.labelRes));
        List<Marker> out = new ArrayList<>();
        for (Marker m : AppDriver.map(a).getMarkers()) if (labels.contains(m.getTitle())) out.add(m);
        return out;
    }

    /** An image the stand-in's image host serves, as if uploaded before; returns its address. */
    public static String hostedImage(String publicId) throws IOException {
        StubServer.Upload up = new StubServer.Upload();
        up.publicId = publicId;
        up.bytes = png(16, 9);
        Host.server().uploads.put(publicId, up);
        return Host.server().url() + "res/" + Host.server().cloudName + "/image/upload/" + publicId + ".jpg";
    }

    public static byte[] png(int width, int height) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", out);
        return out.toByteArray();
    }

    /** The view of the sheet the map screen shows under tag, while it is shown; otherwise null. */
    public static View sheet(FragmentActivity a, String tag) {
        Fragment f = AppDriver.mapFragment(a).getChildFragmentManager().findFragmentByTag(tag);
        return f != null && f.getView() != null && f.getView().isShown() ? f.getView() : null;
    }
}
