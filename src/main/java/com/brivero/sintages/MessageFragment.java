/*
 * Lists the user's inbox or sent messages and opens MessageDialogFragment to compose, read or
 * reply. Each box is cached in its own JSONArray: the box buttons show the cache if there is one
 * and load otherwise, while refresh always loads. LoadData runs one of three server requests
 * chosen by a task string ("inbox", "sent", "toread") and applies its result on the UI thread.
 * Tapping an unread inbox message starts a "toread" update alongside the dialog. onResume reads
 * the login state from SharedPreferences; when logged in it clears both caches and reloads the
 * current box, so every resume fetches again. The click handlers, onResume and
 * MessageAdapter.getView all read messageboxtype.
 */
package com.brivero.sintages;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MessageFragment extends ListFragment {
    public String title = "";

    /**
     * Null means the box has not been loaded yet. The box button handlers check for null before
     * deciding whether to load.
     */
    JSONArray inboxData;
    JSONArray sentData;

    private Button inboxMessage;
    private Button sentMessage;
    private Button refreshMessage;
    private Button createMessage;
    /**
     * selectedMessageID, selectedMessageIndex, selectedMessage and toRead are set before a
     * "toread" LoadData starts. Its doInBackground and onPostExecute then read them.
     */
    private String selectedMessageID;
    private int selectedMessageIndex;
    private JSONObject selectedMessage;
    /**
     * Holds "inbox" or "sent". It picks the array a tapped row indexes into, the name shown per
     * row, and whether unread dots apply.
     */
    private String messageboxtype = "inbox";
    /**
     * Only ever set to 1 in this code, which is the value sent when a message is marked as read.
     */
    private int toRead = 0;
    /**
     * Filled from preferences in onResume. It stays empty until a logged-in resume.
     */
    private String myUserID = "";
    private ProgressDialog ringProgressDialog;
    /**
     * Set in onAttach and handed to each MessageDialogFragment, so that dialog's toasts have a
     * context after it closes.
     */
    private Context messageContext;
    private TextView emptyText;
    private ImageLoader imageLoader;
    private DisplayImageOptions options;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Uses the no_photo image while loading, for an empty URL and on failure. Images are
        // cached on disk but not in memory. RGB_565 uses 2 bytes per pixel instead of the 4 that
        // ARGB_8888 uses.
        options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.no_photo)
                .showImageForEmptyUri(R.drawable.no_photo)
                .showImageOnFail(R.drawable.no_photo)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .imageScaleType(ImageScaleType.EXACTLY)
                .cacheInMemory(false)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .build();

        imageLoader = ImageLoader.getInstance();

        View rootView = inflater.inflate(R.layout.fragment_message, container, false);

        inboxMessage = (Button) rootView.findViewById(R.id.inboxMessage);
        inboxMessage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A loaded inbox is shown with no network call. The highlight switches at once,
                // even while a load is still running.
                messageboxtype = "inbox";
                if (inboxData != null) {

                    MessageAdapter messageAdapter = new MessageAdapter(getActivity(), inboxData, 0);
                    setListAdapter(messageAdapter);

                } else
                    reloadData(messageboxtype);
                inboxMessage.setTextColor(SintagesHelper.getColor(messageContext, R.color.redish_button_text));
                inboxMessage.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_inbox_red_24px, 0, 0);
                sentMessage.setTextColor(Color.BLACK);
                sentMessage.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_send_black_24px, 0, 0);


            }
        });
        sentMessage = (Button) rootView.findViewById(R.id.sentMessage);
        sentMessage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Works like the inbox handler, but uses the sent cache and highlights the sent
                // button.
                messageboxtype = "sent";
                if (sentData != null) {
                    MessageAdapter messageAdapter = new MessageAdapter(getActivity(), sentData, 0);
                    setListAdapter(messageAdapter);

                } else
                    reloadData(messageboxtype);
                inboxMessage.setTextColor(Color.BLACK);
                inboxMessage.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_inbox_black_24px, 0, 0);
                sentMessage.setTextColor(SintagesHelper.getColor(messageContext, R.color.redish_button_text));
                sentMessage.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_send_red_24px, 0, 0);


            }
        });
        refreshMessage = (Button) rootView.findViewById(R.id.refreshMessage);
        refreshMessage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Always reloads the current box. The cache is replaced only when the new data
                // arrives.
                reloadData(messageboxtype);


            }
        });


        createMessage = (Button) rootView.findViewById(R.id.createMessage);
        createMessage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // NEW mode leaves oldMessage unset, which is all that mode needs.
                MessageDialogFragment messageFragment = new MessageDialogFragment();
                messageFragment.messageType = MessageDialogFragment.NEW;
                messageFragment.myUserID = myUserID;
                messageFragment.messageContext = messageContext;
                messageFragment.show(getActivity().getSupportFragmentManager(), "MessageDialog");


            }
        });

        emptyText = (TextView) rootView.findViewById(android.R.id.empty);


        return rootView;
    }

    public void reloadData(String task) {

        // reloadData and the "toread" update share this field; the update does not open a dialog,
        // so its onPostExecute dismisses whichever loading dialog is current. A dialog still up
        // from an earlier load is dismissed before it is replaced.
        if (ringProgressDialog != null) {
            ringProgressDialog.dismiss();
        }
        // The task passed in is "inbox" or "sent". LoadData.onPostExecute dismisses this dialog.
        ringProgressDialog = ProgressDialog.show(getContext(), getString(R.string.app_name), "Loading ...", true);
        ringProgressDialog.setCancelable(false);

        new LoadData().execute(task);

    }

    /**
     * position indexes the array of the current box, which is the array the adapter on screen was
     * built from.
     */
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);

        selectedMessageIndex = position;
        Log.e("oldMessage", "" + messageboxtype);
        MessageDialogFragment messageFragment = new MessageDialogFragment();
        if (messageboxtype.equalsIgnoreCase("inbox")) {
            messageFragment.messageType = MessageDialogFragment.INBOX;

            try {
                messageFragment.oldMessage = inboxData.getJSONObject(selectedMessageIndex);
                // Only a message whose "toread" is "0" triggers an update. This LoadData is
                // started directly, not through reloadData, so it opens no loading dialog of its
                // own.
                if (inboxData.getJSONObject(selectedMessageIndex).getString("toread").equalsIgnoreCase("0")) {
                    toRead = 1;
                    selectedMessageID = inboxData.getJSONObject(selectedMessageIndex).getString("id");
                    // This is the same JSONObject given to the dialog as oldMessage. onPostExecute
                    // changes this object, so the row redraws without a reload.
                    selectedMessage = inboxData.getJSONObject(selectedMessageIndex);
                    new LoadData().execute("toread");

                }
            } catch (JSONException e) {
                // If "toread" is missing, oldMessage is already set and the dialog still opens,
                // but no update is sent.
                e.printStackTrace();
            }
        } else {
            messageFragment.messageType = MessageDialogFragment.SENT;

            try {
                messageFragment.oldMessage = sentData.getJSONObject(selectedMessageIndex);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // The dialog opens for both boxes, whether or not a "toread" update was started.
        messageFragment.myUserID = myUserID;
        messageFragment.messageContext = messageContext;
        messageFragment.show(getActivity().getSupportFragmentManager(), "MessageDialog");


    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        messageContext = context;

    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Pushes this fragment's title to the fragment in topFragmentContainer, which must be a
        // TopBarFragment or the cast throws.
        TopBarFragment topBarFragment = (TopBarFragment) getActivity().getSupportFragmentManager().findFragmentById(R.id.topFragmentContainer);
        topBarFragment.changeTitle(title);

        // onCreateView builds the buttons from the layout again, so the highlight for the
        // remembered box is applied again here.
        if (messageboxtype.equalsIgnoreCase("inbox")) {
            inboxMessage.setTextColor(SintagesHelper.getColor(messageContext, R.color.redish_button_text));
            inboxMessage.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_inbox_red_24px, 0, 0);
            sentMessage.setTextColor(Color.BLACK);
            sentMessage.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_send_black_24px, 0, 0);
        } else {
            inboxMessage.setTextColor(Color.BLACK);
            inboxMessage.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_inbox_black_24px, 0, 0);
            sentMessage.setTextColor(SintagesHelper.getColor(messageContext, R.color.redish_button_text));
            sentMessage.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_send_red_24px, 0, 0);
        }
        // The "loggedIn" and "userid" keys are read from the private preferences file named
        // "com.brivero.sintages".
        final SharedPreferences prefs = getActivity().getSharedPreferences("com.brivero.sintages", Context.MODE_PRIVATE);
        boolean loggedIn = prefs.getBoolean("loggedIn", false);
        if (loggedIn) {
            this.myUserID = prefs.getString("userid", "");
            inboxMessage.setEnabled(true);
            sentMessage.setEnabled(true);
            refreshMessage.setEnabled(true);
            createMessage.setEnabled(true);
            // Clearing both caches means the current box is fetched now, and the other box is
            // fetched the first time it is chosen.
            inboxData = null;
            sentData = null;
            reloadData(messageboxtype);
            emptyText.setText("No Message Found");
        } else {
            // Logged out, all four buttons are disabled and nothing loads. Any adapter set earlier
            // stays on screen.
            inboxMessage.setEnabled(false);
            sentMessage.setEnabled(false);
            refreshMessage.setEnabled(false);
            createMessage.setEnabled(false);
            emptyText.setText("Please login first to see messages");
            Toast.makeText(getContext(), "Please login first!", Toast.LENGTH_LONG).show();

        }
    }

    /**
     * Runs a single request per execute. "inbox" and "sent" write the fragment's caches, while
     * "toread" keeps its reply in data. Any other task fetches nothing, and onPostExecute only
     * dismisses the dialog.
     */
    public class LoadData extends AsyncTask<String, Integer, Double> {
        String task;
        JSONObject data;

        @Override
        protected Double doInBackground(String... tasks) {
            task = tasks[0];
            RecipeParser parser = new RecipeParser();
            if (task.equalsIgnoreCase("inbox"))
                inboxData = parser.parsePmMessage(task, myUserID, 0, 10);
            else if (task.equalsIgnoreCase("sent"))
                sentData = parser.parsePmMessage(task, myUserID, 0, 10);
            else if (task.equalsIgnoreCase("toread"))
                data = parser.updateToreadUddeimMessage(myUserID, selectedMessageID, toRead);

            return null;
        }

        protected void onPostExecute(Double result) {

            // isAdded stops setListAdapter from running after the fragment has been detached
            // during a load. A null result leaves the previous adapter on screen.
            if (task.equalsIgnoreCase("inbox") && inboxData != null && isAdded()) {
                MessageAdapter messageAdapter = new MessageAdapter(getActivity(), inboxData, 0);
                setListAdapter(messageAdapter);
            } else if (task.equalsIgnoreCase("sent") && sentData != null && isAdded()) {
                MessageAdapter messageAdapter = new MessageAdapter(getActivity(), sentData, 0);
                setListAdapter(messageAdapter);
            } else if (task.equalsIgnoreCase("toread") && data != null) {
                try {
                    // The returned id is compared with selectedMessageID, which a later tap may
                    // have changed. For example, tap message "12" and then "15": the reply for
                    // "12" doesn't match "15" and is skipped.
                    String msgID = data.getString("message_id");
                    if (msgID.equalsIgnoreCase(selectedMessageID)) {

                        // The message tapped is updated, even if a reload has replaced inboxData
                        // in between.
                        selectedMessage.put("toread", "" + toRead);
                        MessageAdapter messageAdapter = (MessageAdapter) getListAdapter();
                        // Redrawing makes getView read the new "toread" value and hide that row's
                        // unread dot.
                        messageAdapter.notifyDataSetChanged();

                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // This runs for all three tasks, so a "toread" reply can close a loading dialog that
            // an inbox or sent load opened.
            if (ringProgressDialog.isShowing()) {
                ringProgressDialog.dismiss();
            }

        }

        protected void onProgressUpdate(Integer... progress) {

        }
    }

    /**
     * Turns one box's JSONArray into rows. Rows are recycled, and each keeps its views in a
     * ViewHolder stored as the row's tag.
     */
    public class MessageAdapter extends BaseAdapter {
        // Declare Variables
        Context context;
        JSONArray data;
        int viewType;

        public MessageAdapter(Context context, JSONArray data, int viewType) {
            this.context = context;
            this.data = data;
            this.viewType = viewType;
        }

        @Override
        public int getCount() {
            return data.length();
        }

        @Override
        public Object getItem(int i) {
            // Returns null when the element is missing or is not a JSONObject.
            JSONObject object = null;
            try {
                object = data.getJSONObject(i);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return object;
        }

        @Override
        public long getItemId(int i) {
            // The row's position doubles as its id.
            return i;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        @Override
        public boolean isEmpty() {
            // Returning true for a null or empty array lets the ListFragment show the
            // android.R.id.empty text instead of the list.
            return data == null || data.length() == 0;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            // Declare Variables
            ViewHolder holder;
            // Only a new row is inflated and searched for its views. A recycled row gets its views
            // back from the tag.
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.message_child, null);


                holder = new ViewHolder();
                holder.tvTitle = (TextView) convertView.findViewById(R.id.tvCategoryTitleAtCategoryChild);
                holder.tvDescription = (TextView) convertView.findViewById(R.id.tvCategoryDescriptionAtCategoryChild);
                holder.image = (ImageView) convertView.findViewById(R.id.ivCategoryImageAtCategoryChild);
                holder.unreadDot = convertView.findViewById(R.id.unreadDot);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }


            try {

                JSONObject jo = (JSONObject) data.get(position);

                // The title reads the fragment's current messageboxtype rather than anything
                // stored in the adapter. Every adapter is built for the box that is current, so
                // the two agree.
                if (messageboxtype.equalsIgnoreCase("inbox")) {
                    holder.tvTitle.setText(jo.getString("fromname"));
                } else if (messageboxtype.equalsIgnoreCase("sent")) {
                    holder.tvTitle.setText(jo.getString("toname"));
                }
                holder.tvDescription.setText(SintagesHelper.messageWithEmoticons(jo.getString("message")));
                holder.image.setTag(jo.getString("avatar"));
                // The dot shows only for inbox rows whose "toread" is "0". INVISIBLE keeps the
                // dot's space, so text in read and unread rows lines up.
                if (messageboxtype.equalsIgnoreCase("inbox") && jo.getString("toread").equalsIgnoreCase("0")) {
                    holder.unreadDot.setVisibility(View.VISIBLE);
                } else {
                    holder.unreadDot.setVisibility(View.INVISIBLE);
                }

                // The avatar URL is passed with the shared options, so a missing or failed avatar
                // shows no_photo.
                imageLoader.displayImage(jo.getString("avatar"), holder.image, options);


            } catch (JSONException e) {
                e.printStackTrace();
            }


            return convertView;
        }

        /**
         * Holds the row's views so a recycled row doesn't have to look them up again.
         */
        public class ViewHolder {
            public View unreadDot;
            public TextView tvTitle;
            public TextView tvDescription;
            public ImageView image;
        }
    }
}
