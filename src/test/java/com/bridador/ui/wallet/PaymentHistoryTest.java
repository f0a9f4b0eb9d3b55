/*
 * Tests the payment history screen opened from the profile. addTransaction writes records straight
 * into the stub server, and the screen must be reopened to see them. The test checks the empty
 * text first, then the newest-first first page of 20 entries, then a second page loaded on
 * scrolling that brings the total to 25, with another user's record never shown.
 */
package com.bridador.ui.wallet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import androidx.recyclerview.widget.RecyclerView;

import com.bridador.AppDriver;
import com.bridador.R;
import com.bridador.ui.main.MainActivity;
import com.bridador.util.DateTimeUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Instant;
import java.util.List;

import stubs.host.Host;
import stubs.server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class PaymentHistoryTest {

    private static void addTransaction(int userId, int id, double amount, String type, String description) {
        StubServer.Transaction t = new StubServer.Transaction();
        t.id = id;
        t.userId = userId;
        t.amount = amount;
        t.type = type;
        t.description = description;
        // Each record is id hours after a fixed base time, so a higher id is newer; id 25 falls 25
        // hours after the base, the time expected in the first row.
        t.createdAt = Instant.parse("2025-03-01T01:00:00Z").plusSeconds(3600L * id).toString();
        // Adds the record while holding the server object's lock.
        synchronized (Host.server()) {
            Host.server().transactions.add(t);
        }
    }

    @Test
    public void paymentHistoryShowsEmptyTextThenPagesThroughTransactions() throws Exception {
        MainActivity a = AppDriver.signIn("google");
        AppDriver.drawerItem(a, R.id.nav_profile);
        AppDriver.click(a, R.id.button_payment_history);
        assertTrue("empty text", Host.idleUntil(() -> AppDriver.shown(a, R.id.text_empty_payment_history), 5000));

        // The server's own records; another user's never show.
        for (int i = 1; i <= 25; i++) addTransaction(1, i, i % 2 == 0 ? 50000 : -20000, i % 2 == 0 ? "TOPUP" : "PURCHASE", "Giao dịch " + i);
        // A record for user 4 is added to show it is never listed.
        addTransaction(4, 26, 70000, "TOPUP", "Người khác");
        // Closing and reopening the screen makes it load the records just added.
        AppDriver.click(a, R.id.button_back_payment_history);
        AppDriver.click(a, R.id.button_payment_history);
        RecyclerView list = a.findViewById(R.id.recycler_payment_history);
        // The first page holds 20 of the user's 25 records.
        assertTrue("first page", Host.idleUntil(() -> list.getAdapter().getItemCount() == 20 && list.getChildCount() > 0, 5000));
        assertTrue(!AppDriver.shown(a, R.id.text_empty_payment_history));
        // Newest first: transaction 25, a purchase.
        assertEquals(List.of("PURCHASE", "Giao dịch 25", DateTimeUtils.toLocalDateTime("2025-03-02T02:00:00Z"),
                a.getString(R.string.format_points_signed, -20000.0)),
                Host.visibleTexts(list.getChildAt(0)));

        list.scrollToPosition(19);
        // Scrolling to the last loaded row fetches the next page, 5 more, for 25 in all; user 4's
        // record is not among them.
        assertTrue("next page", Host.idleUntil(() -> list.getAdapter().getItemCount() == 25, 5000));
        list.scrollToPosition(24);
        Host.idleFor(100);
        // Scrolling to the end with nothing more to load keeps the count at 25.
        assertEquals(25, list.getAdapter().getItemCount());
    }
}
