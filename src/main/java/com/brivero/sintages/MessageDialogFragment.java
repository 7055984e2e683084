/*
 * Shows one dialog that composes a new private message, or shows a received message with a quoted
 * reply box, or shows a sent message with no reply box. The caller sets messageType, myUserID,
 * messageContext and, for INBOX and SENT, oldMessage before calling show(). onCreateDialog reads
 * these fields to fill the views and work out the reply ids. The Submit button checks the inputs,
 * shows a progress dialog that can't be cancelled and starts SendMessage. SendMessage sends every
 * field to RecipeParser.sendUddeimMessage on a background thread and reports the result with a
 * toast through messageContext.
 */
package com.brivero.sintages;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.Tracker;

import org.json.JSONException;
import org.json.JSONObject;

public class MessageDialogFragment extends DialogFragment {

    public Context messageContext;
    public String myUserID = "";
    public JSONObject oldMessage;
    public int messageType;
    /**
     * messageType is compared against NEW, INBOX and SENT. An int field starts at 0, so a caller
     * that never sets messageType gets NEW.
     */
    public static int NEW = 0;
    public static int INBOX = 1;
    public static int SENT = 2;
    /**
     * doInBackground writes this and onPostExecute reads it. AsyncTask runs onPostExecute only
     * after doInBackground has returned.
     */
    JSONObject response;
    private ProgressDialog ringProgressDialog;
    /**
     * Stays "0" for NEW. For INBOX and SENT it is replaced with the other party's id from
     * oldMessage.
     */
    public String replyUserID = "0";
    private View content;
    private Tracker tracker;
    private String messageUserNameString;
    private String messageTextString;
    private TextView dialogTitle;
    private TextView messageHistory;
    private EditText messageUserName;
    private EditText messageText;
    /**
     * For INBOX and SENT this becomes the old message's "replyid". If that value is "0", the old
     * message's own "id" is used instead. For example, replyid "0" and id "57" give "57", while
     * replyid "40" gives "40".
     */
    private String replyMessageID = "0";
    /**
     * Stays null for NEW, and is passed to the server as it is.
     */
    private String messageID;

    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // Get the layout inflater
        LayoutInflater inflater = getActivity().getLayoutInflater();
        // The layout is inflated without a parent because the AlertDialog supplies the container
        // through setView.
        content = inflater.inflate(R.layout.message_dialog, null);

        dialogTitle = (TextView) content.findViewById(R.id.dialogTitle);
        messageHistory = (TextView) content.findViewById(R.id.messageHistory);
        messageHistory.setMovementMethod(new ScrollingMovementMethod());
        messageUserName = (EditText) content.findViewById(R.id.messageUserName);
        messageText = (EditText) content.findViewById(R.id.messageText);

        // In NEW mode the user types the recipient name. In the other modes the name comes from
        // oldMessage and is locked, and the history view shows the original text.
        if (messageType == NEW) {
            messageUserName.setEnabled(true);
            messageHistory.setVisibility(View.GONE);
        } else {
            messageUserName.setEnabled(false);
            messageHistory.setVisibility(View.VISIBLE);
            // oldMessage must be set here, because toString() is called on it before the try can
            // catch anything. A missing key throws JSONException, which is caught below: fields
            // assigned before that key keep their values, and the dialog still opens.
            try {
                Log.e("oldMessage", "" + oldMessage.toString());
                if (messageType == INBOX) {
                    messageUserName.setText(oldMessage.getString("fromname"));
                    messageHistory.setText(SintagesHelper.messageWithEmoticons(oldMessage.getString("message")));
                    // The reply box is prefilled with two blank lines, a separator and the quoted
                    // original. setSelection(0) puts the cursor above the quote.
                    messageText.setText("\r\n\r\n__________\n" + oldMessage.getString("message"));
                    messageText.setSelection(0);
                    replyUserID = oldMessage.getString("fromid");
                    messageID = oldMessage.getString("id");
                } else if (messageType == SENT) {
                    messageUserName.setText(oldMessage.getString("toname"));
                    messageHistory.setText(SintagesHelper.messageWithEmoticons(oldMessage.getString("message")));
                    // For SENT the text box is hidden and left empty. Submit then fails the
                    // empty-text check and sends nothing.
                    messageText.setVisibility(View.GONE);
                    replyUserID = oldMessage.getString("toid");
                    messageID = oldMessage.getString("id");
                }
                replyMessageID = oldMessage.getString("replyid");
                if (replyMessageID.equalsIgnoreCase("0")) {
                    replyMessageID = oldMessage.getString("id");
                }
            } catch (JSONException e) {
                e.printStackTrace();
                Log.e("oldMessage", "" + e.getLocalizedMessage());
            }
        }

        builder.setView(content);

        builder.setPositiveButton(R.string.submit, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // The name is trimmed but the text is not, so text made only of spaces passes the
                // empty check below.
                messageUserNameString = messageUserName.getText().toString().trim();
                messageTextString = messageText.getText().toString();
                if (messageUserNameString.equalsIgnoreCase("")) {

                    Toast.makeText(getContext(), "Username can't be balnk", Toast.LENGTH_LONG).show();

                } else if (messageTextString.equalsIgnoreCase("")) {

                    Toast.makeText(getContext(), "Message can't be balnk", Toast.LENGTH_LONG).show();
                } else {
                    // The progress dialog can't be cancelled, so the user waits until
                    // SendMessage.onPostExecute dismisses it.
                    ringProgressDialog = ProgressDialog.show(getActivity(), getString(R.string.app_name), "Loading ...", true);
                    ringProgressDialog.setCancelable(false);
                    new SendMessage().execute();

                }


            }
        })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    // Cancel needs no code here because AlertDialog dismisses itself when a button
                    // is clicked.
                    public void onClick(DialogInterface dialog, int id) {

                    }
                });

        tracker = ((SintagesApplication) getActivity().getApplication()).getTracker(
                SintagesApplication.TrackerName.APP_TRACKER);

        // Create the AlertDialog object and return it
        return builder.create();


    }

    public class SendMessage extends AsyncTask<String, Integer, Double> {
        @Override
        protected Double doInBackground(String... strings) {
            RecipeParser parser = new RecipeParser();
            // All six fields go to the server. For NEW, replyUserID and replyMessageID are "0" and
            // messageID is null.
            response = parser.sendUddeimMessage(myUserID, replyUserID, messageUserNameString, replyMessageID, messageID, messageTextString);
            return null;
        }

        /**
         * This runs on the UI thread. Toasts use messageContext, supplied by the caller, rather
         * than this fragment's context, which may be gone once the dialog has closed.
         */
        protected void onPostExecute(Double result) {
            if (ringProgressDialog.isShowing()) {
                ringProgressDialog.dismiss();
            }

            try {
                // A positive "message_id" means success; a null response (for example, a failed
                // request) or one without "message_id" means the message failed to send.
                if (response != null && response.getInt("message_id") > 0) {

                    Toast.makeText(messageContext, "Message Sent", Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(messageContext, "Message failed to send", Toast.LENGTH_LONG).show();

                }


            } catch (JSONException e) {
                // A "message_id" that is missing or not an int lands here and is reported as a
                // failed send.
                e.printStackTrace();
                Toast.makeText(messageContext, "Message failed to send", Toast.LENGTH_LONG).show();
            }

        }

        protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);
        }
    }


}
