/*
 * Exercises the message screen reached from the inbox button: reading and replying in the inbox,
 * the sent box, composing new messages, the buttons before and after login, and overlapping
 * background loads. Dialogs are reached through the fragment tagged MessageDialog so their fields
 * can be filled and confirmed with clickPositive. Results are read from the list adapter's JSON
 * rows, the toasts and, for delivery, from RecipeParser queried directly.
 */
package com.brivero.sintages;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class MessagesTest extends AppHarness {

    private MessageFragment openMessages() throws Exception {
        logIn("eleni", "moussaka");
        startHome();
        click(R.id.inboxButton);
        return (MessageFragment) detail();
    }

    private AlertDialog messageDialog() {
        return (AlertDialog) ((MessageDialogFragment) home.getSupportFragmentManager()
                .findFragmentByTag("MessageDialog")).getDialog();
    }

    @Test
    public void readAndAnswerTheInboxThenSeeTheAnswerInTheSentBox() throws Exception {
        MessageFragment messages = openMessages();
        ListAdapter inbox = messages.getListAdapter();
        assertEquals(2, inbox.getCount());
        // Building the row view with no parent lets the row's widgets be checked directly.
        View unread = inbox.getView(0, null, null);
        assertEquals("maria", text(unread, R.id.tvCategoryTitleAtCategoryChild));
        assertEquals(View.VISIBLE, unread.findViewById(R.id.unreadDot).getVisibility());
        assertEquals("Your moussaka was great \uD83D\uDE42", text(inbox.getView(1, null, null),
                R.id.tvCategoryDescriptionAtCategoryChild));

        // Opening row 0 must mark it read: toread becomes 1 and the dot turns INVISIBLE.
        clickRow(0);
        assertEquals("1", ((JSONObject) messages.getListAdapter().getItem(0)).getString("toread"));
        assertEquals(View.INVISIBLE, messages.getListAdapter().getView(0, null, null)
                .findViewById(R.id.unreadDot).getVisibility());
        AlertDialog reply = messageDialog();
        // The reply dialog comes prefilled with the sender's name.
        assertEquals("maria", ((EditText) reply.findViewById(R.id.messageUserName)).getText().toString());
        ((EditText) reply.findViewById(R.id.messageText)).setText("About an hour :)");
        clickPositive(reply);
        assertEquals("Message Sent", latestToast());

        // The reply must show first in the sent box, addressed to maria with the typed text.
        click(R.id.sentMessage);
        JSONObject sent = (JSONObject) messages.getListAdapter().getItem(0);
        assertEquals("maria", sent.getString("toname"));
        assertEquals("About an hour :)", sent.getString("message"));
        assertEquals("3", sent.getString("replyid"));

        // Refreshing keeps two rows, and switching back to the inbox shows maria's message first.
        click(R.id.refreshMessage);
        assertEquals(2, messages.getListAdapter().getCount());
        click(R.id.inboxMessage);
        assertEquals("maria", ((JSONObject) messages.getListAdapter().getItem(0)).getString("fromname"));
    }

    @Test
    public void aNewMessageNeedsAKnownUserAndText() throws Exception {
        openMessages();
        // Each tries[i] pairs a recipient with a text and expects toasts[i]: an empty name, an
        // empty text, the unknown user nobody, then a valid send.
        String[][] tries = {{"", "Hello"}, {"nikos", ""}, {"nobody", "Hello"}, {"nikos", "Hello"}};
        String[] toasts = {"Username can't be balnk", "Message can't be balnk", "Message failed to send",
                "Message Sent"};
        for (int i = 0; i < tries.length; i++) {
            click(R.id.createMessage);
            AlertDialog dialog = messageDialog();
            assertTrue(dialog.findViewById(R.id.messageUserName).isEnabled());
            ((EditText) dialog.findViewById(R.id.messageUserName)).setText(tries[i][0]);
            ((EditText) dialog.findViewById(R.id.messageText)).setText(tries[i][1]);
            clickPositive(dialog);
            assertEquals(toasts[i], latestToast());
        }
        // Confirms the valid send reached the inbox listing for user id 63 on the server.
        assertEquals("Hello", new RecipeParser().parsePmMessage("inbox", "63", 0, 10)
                .getJSONObject(0).getString("message"));

        // With the server stopped, a valid message gives the same failure toast as an unknown
        // user.
        site.stop();
        click(R.id.createMessage);
        ((EditText) messageDialog().findViewById(R.id.messageUserName)).setText("nikos");
        ((EditText) messageDialog().findViewById(R.id.messageText)).setText("Hello");
        clickPositive(messageDialog());
        assertEquals("Message failed to send", latestToast());
    }

    @Test
    public void theButtonsWorkOnceTheUserHasLoggedIn() throws Exception {
        startHome();
        click(R.id.inboxButton);
        assertFalse(home.findViewById(R.id.createMessage).isEnabled());
        logIn("eleni", "moussaka");
        // The test expects the screen to pick up the new login only after a pause and resume.
        controller.pause().resume();
        settle();
        assertTrue(home.findViewById(R.id.createMessage).isEnabled());
        assertEquals(2, ((MessageFragment) detail()).getListAdapter().getCount());
    }

    @Test
    public void loadsAndAMarkAsReadThatOverlapEndCleanly() throws Exception {
        MessageFragment messages = openMessages();
        // Calls the view directly rather than through click, then runs a single background task
        // before settling, so the mark-as-read and the reload queued by pause and resume overlap;
        // the row must still end marked read.
        shadowOf(messages.getListView()).performItemClick(0);
        controller.pause().resume();
        background.runNext();
        shadowOf(getMainLooper()).idle();
        settle();
        assertEquals("1", ((JSONObject) messages.getListAdapter().getItem(0)).getString("toread"));

        // A second refresh while the first one's dialog is up must leave that first dialog
        // dismissed.
        home.findViewById(R.id.refreshMessage).performClick();
        Dialog first = ShadowDialog.getLatestDialog();
        click(R.id.refreshMessage);
        assertFalse(first.isShowing());
    }
}
