/*
 * Sends feedback through the drawer's feedback form to the stub server and checks what arrives
 * there. Whitespace-only text is refused in the form, text is trimmed, a named message carries the
 * driver's id and an anonymous one carries none, and a failed send keeps both the text and the
 * button for another try.
 */
package com.bridador.ui.feedback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import com.bridador.AppDriver;
import com.bridador.R;
import com.bridador.ui.main.MainActivity;
import com.google.android.material.textfield.TextInputLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stubs.host.Host;
import stubs.server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class FeedbackTest {

    /**
     * Opens the form from the drawer on every call, because a successful send closes it; the
     * anonymous box is clicked only when asked.
     */
    private static void send(MainActivity a, String text, boolean anonymous) {
        AppDriver.drawerItem(a, R.id.nav_feedback);
        ((EditText) a.findViewById(R.id.et_feedback_message)).setText(text);
        if (anonymous) AppDriver.click(a, R.id.cb_anonymous);
        AppDriver.click(a, R.id.btn_submit_feedback);
    }

    @Test
    public void feedbackIsSentNamedOrAnonymousAndAnEmptyOneIsNot() throws Exception {
        MainActivity a = AppDriver.signIn("google");
        send(a, "   ", false);
        TextInputLayout til = a.findViewById(R.id.til_feedback_message);
        assertEquals(a.getString(R.string.feedback_empty_error), String.valueOf(til.getError()));
        // Gives any request sent by mistake 200 ms to reach the server before checking that
        // nothing arrived.
        Host.idleFor(200);
        assertTrue(Host.server().feedback.isEmpty());

        ((EditText) a.findViewById(R.id.et_feedback_message)).setText("  Biển báo ở Hòa Lạc bị sai  ");
        AppDriver.click(a, R.id.btn_submit_feedback);
        // The form closing is the sign that the send finished.
        assertTrue("closed", Host.idleUntil(() -> !AppDriver.shown(a, R.id.btn_submit_feedback), 5000));
        assertEquals(a.getString(R.string.feedback_success), ShadowToast.getTextOfLatestToast());
        StubServer.Feedback named = Host.server().feedback.get(0);
        assertEquals("Biển báo ở Hòa Lạc bị sai", named.message);
        // User 1 is the driver signed in on the google path.
        assertEquals(Integer.valueOf(1), named.userId);

        send(a, "Ẩn danh", true);
        // Waits for both the second message and the form closing.
        assertTrue(Host.idleUntil(() -> Host.server().feedback.size() == 2 && !AppDriver.shown(a, R.id.btn_submit_feedback), 5000));
        assertTrue(Host.server().feedback.get(1).isAnonymous);
        assertNull(Host.server().feedback.get(1).userId);

        // No answer: the error shows and the text stays for another try.
        Host.server().shutdown();
        send(a, "Lần nữa", false);
        // Polls for up to 10 000 ms, since the failed call can take a while to give up.
        assertTrue(Host.idleUntil(() -> a.getString(R.string.feedback_error).equals(ShadowToast.getTextOfLatestToast()), 10000));
        assertEquals("Lần nữa", ((EditText) a.findViewById(R.id.et_feedback_message)).getText().toString());
        assertTrue(a.findViewById(R.id.btn_submit_feedback).isEnabled());
    }
}
