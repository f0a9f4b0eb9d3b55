/*
 * Signs in with "facebook" as user 2, opens top-up from the drawer, waits for the QR image to
 * arrive as a bitmap, and checks its size, its white margin and the surrounding views. Leaving
 * with the back button hides the QR code and credits no points.
 */
package com.bridador.ui.topup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.ImageView;

import com.bridador.AppDriver;
import com.bridador.R;
import com.bridador.ui.main.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import stubs.host.Host;

@RunWith(RobolectricTestRunner.class)
public class TopUpTest {

    @Test
    public void topUpShowsTheUsersPaymentQr() throws Exception {
        MainActivity a = AppDriver.signIn("facebook");
        AppDriver.drawerItem(a, R.id.nav_topup);
        ImageView qr = a.findViewById(R.id.image_qr_code);
        // The image loader hands decoded images over in batches a little later: time passes here.
        assertTrue("QR image", Host.idleUntil(() -> {
            // Each poll moves the main looper 100 ms forward, because the wait alone does not
            // advance time for the image loader.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return qr.getDrawable() instanceof BitmapDrawable;
        }, 5000));
        Bitmap b = ((BitmapDrawable) qr.getDrawable()).getBitmap();
        // The stand-in draws user 2's code: 25 modules of 8 px inside a 4-module white margin.
        assertEquals(264, b.getWidth());
        // The point (5, 5) lies inside the 32 px margin, 4 modules of 8 px, so it must be white.
        assertEquals(Color.WHITE, b.getPixel(5, 5));
        assertTrue(AppDriver.shown(a, R.id.text_topup_instruction));
        assertTrue(!AppDriver.shown(a, R.id.progress_qr));

        AppDriver.click(a, R.id.button_back_topup);
        assertTrue(!AppDriver.shown(a, R.id.image_qr_code));
        // Viewing the QR code leaves user 2's balance at 0.
        assertEquals(0, Host.server().users.get(2).pointBalance, 0);
    }
}
