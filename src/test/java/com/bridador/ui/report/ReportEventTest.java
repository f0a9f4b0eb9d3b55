/*
 * Drives the report-event sheet from the signed-in map screen and checks the event the server
 * stores. It covers a missing fix and a missing type, duplicate, rate-limited and offline reports,
 * and photos taken with the camera and uploaded. Helpers open the sheet, pick a type by grid
 * position, set the description and submit. A finished report is recognised by its toast together
 * with the sheet being gone.
 */
package com.bridador.ui.report;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.LinearLayout;

import com.bridador.AppDriver;
import com.bridador.EventDriver;
import com.bridador.R;
import com.bridador.ui.main.MainActivity;

import java.io.OutputStream;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import stubs.host.Host;
import stubs.server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class ReportEventTest {

    /**
     * Tag under which EventDriver.sheet finds the report sheet.
     */
    private static final String SHEET = "ReportEventSheet";

    /** The report sheet creates the event at the driver's fix, with the picked type and trimmed text; its marker shows. */
    @Test
    public void reportingAnEventCreatesItAndShowsItsMarker() throws Exception {
        MainActivity main = AppDriver.signIn("google");
        AppDriver.click(main, R.id.btnReportEvent);
        // Before any GPS fix, tapping report only toasts finding_location.
        assertEquals("no fix yet", main.getString(R.string.finding_location), ShadowToast.getTextOfLatestToast());
        Host.gps(21.01, 105.52, 0, 90);
        View sheet = open(main);
        // Submitting with no type picked toasts select_event_type and keeps the sheet open.
        sheet.findViewById(R.id.btnSubmitReport).performClick();
        assertEquals(main.getString(R.string.select_event_type), ShadowToast.getTextOfLatestToast());
        assertNotNull(EventDriver.sheet(main, SHEET));

        // Grid child 1 becomes event type 1. The description is trimmed, and the position is the
        // fix itself, to nine decimals.
        submit(sheet, 1, "  Hai xe va chạm  ");
        assertTrue(Host.idleUntil(() -> closedWith(main, "Báo cáo thành công!"), 5000));
        StubServer.Event e = Host.server().events.values().iterator().next();
        assertEquals(1, e.ownerId);
        assertEquals(1, e.reporterId);
        assertEquals(1, e.eventType);
        assertEquals("Hai xe va chạm", e.description);
        assertEquals(21.01, e.latitude, 1e-9);
        assertEquals(105.52, e.longitude, 1e-9);
        assertTrue(Host.idleUntil(() -> EventDriver.eventMarkers(main).size() == 1, 3000));
    }

    /** A report where one already stands confirms that one; past five reports in ten minutes the server refuses; offline. */
    @Test
    public void duplicateRateLimitedAndOfflineReportsShowTheirMessages() throws Exception {
        // The existing event of type 1 sits about 0.0002° × 103,900 m ≈ 21 m east of the coming
        // fix. The four other reports lie 0.01° of latitude (about 1.1 km) apart, far from it and
        // from each other, and use first argument 1, as the app's own report does.
        StubServer.Event existing = EventDriver.report(4, 1, 21.01, 105.5202, null);
        for (int i = 0; i < 4; i++) EventDriver.report(1, 0, 21.2 + i * 0.01, 105.6, null);
        MainActivity main = AppDriver.signIn("google");
        Host.gps(21.01, 105.52, 0, 90);

        submit(open(main), 1, null);
        assertTrue(Host.idleUntil(() -> closedWith(main, "Đã có người báo sự việc này, bạn đã xác nhận!"), 5000));
        assertEquals(1, existing.confirmCount);
        // The duplicate report confirms the existing event instead of adding one, so the count
        // stays at five.
        assertEquals(5, Host.server().events.size());

        // Type 2 is not a duplicate, yet the server refuses it and stores nothing.
        submit(open(main), 2, null);
        assertTrue(Host.idleUntil(() -> closedWith(main, "Bạn đã báo cáo quá nhiều. Vui lòng chờ vài phút."), 5000));
        assertEquals(5, Host.server().events.size());

        // With the server stopped, the sheet still closes, with error_network as its toast.
        Host.server().shutdown();
        submit(open(main), 2, null);
        assertTrue(Host.idleUntil(() -> closedWith(main, main.getString(R.string.error_network)), 5000));
    }

    /** Photos come from the camera; a removed one is dropped, the rest go to the upload host and the event carries their URLs. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void photosTakenWithTheCameraAreUploadedWithTheReport() throws Exception {
        MainActivity main = AppDriver.signIn("google");
        Host.gps(21.01, 105.52, 0, 90);
        View sheet = open(main);
        // Different sizes give different bytes, so the upload shows which photo was kept.
        byte[] first = EventDriver.png(16, 9), second = EventDriver.png(20, 10);
        takePhoto(main, sheet, first);
        takePhoto(main, sheet, second);
        LinearLayout thumbs = sheet.findViewById(R.id.llPhotoContainer);
        assertEquals(2, thumbs.getChildCount());
        // Removing the first thumbnail leaves only the second photo, whose bytes must reach the
        // single upload unchanged.
        thumbs.getChildAt(0).findViewById(R.id.btnRemovePhoto).performClick();
        assertEquals(1, thumbs.getChildCount());

        submit(sheet, 3, "Đường ngập");
        // The wait is longer because the upload runs before the report is created.
        assertTrue(Host.idleUntil(() -> closedWith(main, "Báo cáo thành công!"), 10000));
        StubServer.Upload up = Host.server().uploads.values().iterator().next();
        assertEquals(1, Host.server().uploads.size());
        assertTrue(up.publicId.startsWith("bridador_events/"));
        assertArrayEquals(second, up.bytes);
        StubServer.Event e = Host.server().events.values().iterator().next();
        // The event's URL list must be built from the server URL, "res/", the cloud name,
        // "/image/upload/", the public id and ".jpg".
        assertEquals(List.of(Host.server().url() + "res/" + Host.server().cloudName + "/image/upload/" + up.publicId + ".jpg"),
                e.pictureUrls);
    }

    /** The camera: writes a picture to the address the app gave and answers OK. */
    private static void takePhoto(MainActivity main, View sheet, byte[] image) throws Exception {
        sheet.findViewById(R.id.btnPickPhoto).performClick();
        // The app must launch the camera for a result; the shadow hands back that intent.
        Intent camera = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Uri out = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The picture is written to the EXTRA_OUTPUT address and the result carries no data, so
        // the app must read the photo from its own address.
        try (OutputStream os = main.getContentResolver().openOutputStream(out)) {
            os.write(image);
        }
        shadowOf(main).receiveResult(camera, Activity.RESULT_OK, null);
        // Gives the app time to add the thumbnail before the next step.
        Host.idleFor(50);
    }

    private static View open(MainActivity main) {
        AppDriver.click(main, R.id.btnReportEvent);
        assertTrue(Host.idleUntil(() -> EventDriver.sheet(main, SHEET) != null, 3000));
        return EventDriver.sheet(main, SHEET);
    }

    /**
     * The type is the grid child's index. A null description gives the field empty text, since
     * TextView treats null as empty.
     */
    private static void submit(View sheet, int type, String description) {
        ((GridLayout) sheet.findViewById(R.id.gridEventTypes)).getChildAt(type).performClick();
        ((EditText) sheet.findViewById(R.id.etDescription)).setText(description);
        sheet.findViewById(R.id.btnSubmitReport).performClick();
    }

    private static boolean closedWith(MainActivity main, String toast) {
        return toast.equals(ShadowToast.getTextOfLatestToast()) && EventDriver.sheet(main, SHEET) == null;
    }
}
