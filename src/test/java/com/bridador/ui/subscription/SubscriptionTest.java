/*
 * Tests the subscription flow from the profile, as user 1 signed in with "google". openPlans waits
 * until three plan rows exist, and buy taps a row's buy button, reads the confirm dialog's text
 * and confirms it. Points and premium state are set on the stub server's user and then checked in
 * the app's views, toasts, the server's transactions and the local user record. The screen
 * qualifier matters: RecyclerView has child views only for rows it has laid out, so the screen
 * must be tall enough for all three plans.
 */
package com.bridador.ui.subscription;

import static com.bridador.AppDriver.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bridador.AppDriver;
import com.bridador.MyApplication;
import com.bridador.R;
import com.bridador.data.local.entity.UserEntity;
import com.bridador.ui.main.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import stubs.host.Host;
import stubs.server.StubServer;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class SubscriptionTest {

    private static MainActivity openPlans() throws Exception {
        MainActivity a = AppDriver.signIn("google");
        AppDriver.drawerItem(a, R.id.nav_profile);
        assertTrue(Host.idleUntil(() -> AppDriver.shown(a, R.id.button_subscription), 5000));
        AppDriver.click(a, R.id.button_subscription);
        RecyclerView plans = a.findViewById(R.id.recycler_plans);
        // The wait succeeds only when all three plan rows are laid out as child views.
        assertTrue("plans", Host.idleUntil(() -> plans != null && plans.getChildCount() == 3, 5000));
        return a;
    }

    /** Taps the plan row's buy button and answers the confirm dialog; returns the dialog's text. */
    private static String buy(MainActivity a, int row) {
        RecyclerView plans = a.findViewById(R.id.recycler_plans);
        plans.getChildAt(row).findViewById(R.id.button_buy_plan).performClick();
        Host.idleFor(50);
        androidx.appcompat.app.AlertDialog d = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        // Reads the dialog's text from the platform message view before confirming, so callers can
        // compare the text.
        String message = ((TextView) d.findViewById(android.R.id.message)).getText().toString();
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idleFor(50);
        return message;
    }

    @Test
    public void plansListShowsEachPlanAndTheBalance() throws Exception {
        MainActivity a = openPlans();
        RecyclerView plans = a.findViewById(R.id.recycler_plans);
        List<String> first = Host.visibleTexts(plans.getChildAt(0));
        // The first row shows, in order, its name, its price in points, its length in days and the
        // buy label.
        assertEquals(List.of("Gói Tuần", a.getString(R.string.format_points, 20000.0),
                a.getString(R.string.format_duration_days, 7), a.getString(R.string.buy_plan)), first);
        assertEquals("Gói Năm", text(plans.getChildAt(2), R.id.text_plan_name));
        assertEquals(a.getString(R.string.format_points, 0.0), text(a, R.id.text_balance_subscription));
    }
    @Test
    public void buyingChecksThePointsThenSpendsThemAndMakesTheUserPremium() throws Exception {
        MainActivity a = openPlans();
        StubServer.User me = Host.server().users.get(1);
        // The confirm text is built from the plan name, its 7 days and its 20000 points.
        assertEquals(a.getString(R.string.confirm_buy_message, "Gói Tuần", 7, 20000.0), buy(a, 0));
        // Every user starts with no points: the app says so and opens top-up without asking the server.
        assertEquals(a.getString(R.string.insufficient_balance), ShadowToast.getTextOfLatestToast());
        // The top-up screen, with its QR code, opens after the toast.
        assertTrue("top-up", Host.idleUntil(() -> AppDriver.shown(a, R.id.image_qr_code), 3000));
        Host.idleFor(200);
        assertTrue(Host.server().transactions.isEmpty());
        assertEquals(0, me.pointBalance, 0);

        // Only a test credits points; the profile's refresh shows them.
        me.pointBalance = 50000;
        AppDriver.click(a, R.id.button_back_topup);
        AppDriver.click(a, R.id.button_back_subscription);
        AppDriver.click(a, R.id.button_refresh_balance);
        String credited = a.getString(R.string.format_points, 50000.0);
        // The profile shows the new balance only after its refresh button is tapped.
        assertTrue(Host.idleUntil(() -> credited.equals(text(a, R.id.text_point_balance)), 5000));
        AppDriver.click(a, R.id.button_subscription);
        RecyclerView plans = a.findViewById(R.id.recycler_plans);
        assertTrue(Host.idleUntil(() -> plans.getChildCount() == 3
                && credited.equals(text(a, R.id.text_balance_subscription)), 5000));

        // Buying spends 20000 of the 50000 points, which leaves 30000.
        buy(a, 0);
        String left = a.getString(R.string.format_points, 30000.0);
        assertTrue("balance after buying", Host.idleUntil(() -> left.equals(text(a, R.id.text_balance_subscription)), 5000));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Mua Gói Tuần thành công"));
        assertEquals(30000, me.pointBalance, 0);
        assertTrue(me.isPremium);
        StubServer.Transaction t = Host.server().transactions.get(0);
        // The purchase is recorded as a single transaction of -20000 for this user.
        assertEquals(-20000, t.amount, 0);
        assertEquals(me.id, t.userId);
        // The user record is read off the main thread, and it must now match the server's premium
        // flag and end date.
        UserEntity user = AppDriver.offMain(() -> ((MyApplication) a.getApplication()).appContainer.getUserDao().getUserSync());
        assertTrue(user.isPremium());
        assertEquals(me.premiumEndDate, user.getPremiumEndDate());
        String until = me.premiumEndDate;

        // The points went elsewhere meanwhile: the server refuses, says why, and nothing changes.
        me.pointBalance = 0;
        // The app's balance still shows 30000, so the purchase reaches the server, which refuses
        // it with its own message.
        buy(a, 0);
        assertTrue(Host.idleUntil(() -> "Số dư điểm không đủ để mua Gói Tuần".equals(ShadowToast.getTextOfLatestToast()), 5000));
        assertEquals(1, Host.server().transactions.size());
        // No new transaction, and the end date is unchanged.
        assertEquals(until, me.premiumEndDate);

        AppDriver.click(a, R.id.button_back_subscription);
        // Premium stays active in the profile after the refused purchase.
        assertEquals(a.getString(R.string.premium_active), text(a, R.id.text_premium_status));
    }
}
