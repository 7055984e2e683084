/*
 * Runs the app's login screen, which signs a user in with a typed user name and password, a
 * Facebook account or a Google account, and signs them out again. Each path calls RecipeParser off
 * the UI thread and stores the reply in the shared data field. It then returns to the UI thread,
 * where userLoggedIn or userLoggedOut writes the session to the "com.brivero.sintages" preferences
 * and switches between the login form and the logged-in layout. Facebook and Google results come
 * back through onActivityResult. The Google intent is started from the activity, and the Facebook
 * callbackManager is placed on HomeActivity, so the activity has to pass these results on. On
 * creation the stored loggedIn flag decides which layout shows first.
 */
package com.brivero.sintages;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.AccessToken;
import com.facebook.AccessTokenTracker;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.SignInButton;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the connection-failure listener because enableAutoManage in onCreateView needs one
 * for the Google client.
 */
public class LoginFragment extends Fragment implements GoogleApiClient.OnConnectionFailedListener {
    private Button loginButton;
    private Button logoutButton;

    private EditText txtUserName;
    private EditText txtPassword;
    private CheckBox checkBox;
    private TextView tvLogin;
    private TextView versionTextView;

    private SignInButton signInButton;
    /**
     * Request code that onActivityResult uses to tell the Google sign-in result from Facebook's;
     * public so the activity can match it too.
     */
    public static final int RC_SIGN_IN = 9001;
    private static final String TAG = "SignInActivity";
    private GoogleApiClient mGoogleApiClient;

    private LoginButton fbLoginButton;
    /**
     * Also assigned to HomeActivity so the activity can hand Facebook login results to it.
     */
    public CallbackManager callbackManager;
    /**
     * Graph "me" reply holding the id, name and email fields requested in the Facebook callback.
     */
    private JSONObject fbJsonDetail;

    private RelativeLayout logInWrapper;
    private LinearLayout loggedInLayout;
    private ScrollView loginScroller;

    /**
     * Reply shared by every flow: background threads and AsyncTasks overwrite it, and UI-thread
     * code such as userLoggedIn and userLoggedOut reads it afterwards.
     */
    private JSONObject data;
    /**
     * Created in the Facebook and Google success paths; showUserNamePrompt and loginFailed show or
     * dismiss this same instance.
     */
    private ProgressDialog ringProgressDialog;
    /**
     * Passed to the top bar on every onResume.
     */
    public String title = "";
    private Tracker tracker;
    private AccessTokenTracker accessTokenTracker;

    /**
     * Written on the sign-up thread in showUserNamePrompt and shown in a toast on the UI thread.
     */
    String error;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // The Facebook SDK is initialised before the CallbackManager and LoginButton below are
        // created.
        FacebookSdk.sdkInitialize(getActivity().getApplicationContext());

        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .build();
        // enableAutoManage ties the Google client to the activity's lifecycle and reports failures
        // to onConnectionFailed; onStop detaches it again with stopAutoManage.
        mGoogleApiClient = new GoogleApiClient.Builder(getActivity())
                .enableAutoManage(getActivity(), this)
                .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                .build();



        // One manager per created view; the activity's copy is replaced each time so forwarded
        // results reach the current button's callback.
        callbackManager = CallbackManager.Factory.create();
        HomeActivity homeActivity = (HomeActivity)getActivity();
        homeActivity.callbackManager = callbackManager;

        // Sends a screen view hit each time the view is created.
        tracker = SintagesApplication.getInstance().getTracker(SintagesApplication.TrackerName.APP_TRACKER);
        tracker.setScreenName("V2_LoginView");
        tracker.send(new HitBuilders.ScreenViewBuilder().build());

        View view = inflater.inflate(R.layout.fragment_login,
                container, false);

        loginScroller = (ScrollView) view.findViewById(R.id.loginScroller);
        logInWrapper = (RelativeLayout) view.findViewById(R.id.loginWraper);

        txtUserName = (EditText) view.findViewById(R.id.txtUserName);
        txtPassword = (EditText) view.findViewById(R.id.txtPassword);
        checkBox = (CheckBox) view.findViewById(R.id.checkBox);
        loginButton = (Button) view.findViewById(R.id.buttonLogin);
        loginButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                // The task reads the form fields in onPreExecute on the UI thread, before the
                // keyboard is hidden.
                new Login().execute();

                InputMethodManager imm = (InputMethodManager) getActivity()
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(
                        txtPassword.getWindowToken(), 0);
            }
        });


        loggedInLayout = (LinearLayout) view
                .findViewById(R.id.loggedInLayout);

        tvLogin = (TextView) view.findViewById(R.id.tvLogin);

        logoutButton = (Button) view.findViewById(R.id.buttonLogut);
        logoutButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                // The server logout runs in the background while the Facebook and Google sessions
                // are cleared right away, without waiting for its reply.
                new Logout().execute();


                LoginManager.getInstance().logOut();
                Auth.GoogleSignInApi.signOut(mGoogleApiClient).setResultCallback(
                        new ResultCallback<Status>() {
                            @Override
                            public void onResult(Status status) {
                                Log.d("GOOGLE", "" + status.getStatus());
                            }
                        });
            }
        });


        fbLoginButton = (LoginButton) view.findViewById(R.id.fblogin_button);
        // The email permission is requested because the callback below reads "email" from the
        // Graph reply.
        fbLoginButton.setReadPermissions("email");

        // Routes the login activity result through this fragment rather than the activity alone.
        fbLoginButton.setFragment(this);


        fbLoginButton.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {

                tracker.send(new HitBuilders.EventBuilder().setCategory("Features").setAction("Facebook Login").setLabel("Facebook Login").build());

                Log.d("FB", "onSuccess ");

                // Not cancelable; whichever branch ends the flow dismisses it, either directly or
                // through loginFailed.
                ringProgressDialog = ProgressDialog.show(getActivity(), getString(R.string.app_name), "Loading ...", true);
                ringProgressDialog.setCancelable(false);

                GraphRequest request = GraphRequest.newMeRequest(
                        loginResult.getAccessToken(),
                        new GraphRequest.GraphJSONObjectCallback() {
                            @Override
                            public void onCompleted(
                                    final JSONObject object,
                                    GraphResponse response) {
                                Log.d("FB", object.toString());
                                fbJsonDetail = object;

                                // RecipeParser is called on a separate thread, and every UI change
                                // from here is posted back with runOnUiThread.
                                Thread bg = new Thread() {
                                    @Override
                                    public void run() {
                                        RecipeParser parser = new RecipeParser();

                                        try {
                                            data = parser.checkIfUserExists(fbJsonDetail.getString("id"), fbJsonDetail.getString("email"), "facebook");
                                            // A missing reply is turned into a JSONException so it
                                            // takes the same loginFailed path as a malformed one.
                                            if (data == null) throw new JSONException("No reply from the server");


                                            // When both flags are 0 the user is asked for a user
                                            // name through showUserNamePrompt on the UI thread;
                                            // execution on this thread still goes on to the check
                                            // below.
                                            if (data.getInt("user_exists_fb") == 0 && data.getInt("user_exists") == 0) {
                                                Log.e("FB", "HereA");
                                                getActivity().runOnUiThread(new Runnable() {
                                                    public void run() {
                                                        try {
                                                            String juserid = "";
                                                            if (data.has("j_user_id")) {
                                                                // Appending the int to an empty string makes the id
                                                                // text, e.g. 42 becomes "42"; without the key
                                                                // juserid stays empty.
                                                                juserid += data.getInt("j_user_id");
                                                            }
                                                            showUserNamePrompt(fbJsonDetail.getString("name"), fbJsonDetail.getString("email"), fbJsonDetail.getString("id"), juserid, "facebook");
                                                        } catch (JSONException e) {
                                                            Log.d("FB", ":" + e.getLocalizedMessage());
                                                        }
                                                    }
                                                });
                                            }

                                            // A user_exists_fb of 0 maps the Facebook account with
                                            // whatever j_user_id and j_username came back;
                                            // otherwise the reply's j_username and j_user_id are
                                            // used to log in directly.
                                            if (data.getInt("user_exists_fb") == 0) {
                                                Log.e("FB", "Map");
                                                String juserid = "";
                                                String username = "";
                                                if (data.has("j_user_id")) {
                                                    juserid += data.getInt("j_user_id");
                                                }
                                                if (data.has("j_username")) {
                                                    username += data.getString("j_username");
                                                }
                                                // The mapping reply replaces data, so userLoggedIn
                                                // reads the session fields from it.
                                                data = parser.mapUserAndLogin(fbJsonDetail.getString("name"), fbJsonDetail.getString("id"), username, fbJsonDetail.getString("email"), juserid, "facebook");
                                                getActivity().runOnUiThread(new Runnable() {
                                                    public void run() {
                                                        userLoggedIn();

                                                        ringProgressDialog.dismiss();
                                                    }
                                                });
                                            } else {
                                                // getString here throws if either key is missing,
                                                // which ends in loginFailed.
                                                data = parser.fbUserLogin(data.getString("j_username"), data.getString("j_user_id"));
                                                getActivity().runOnUiThread(new Runnable() {
                                                    public void run() {
                                                        userLoggedIn();
                                                        ringProgressDialog.dismiss();
                                                    }
                                                });
                                            }
                                        } catch (JSONException e) {
                                            Log.e("FB", e.getLocalizedMessage());
                                            // loginFailed posts its own work to the UI thread, so
                                            // it can be called from this background thread.
                                            loginFailed();
                                        }
                                    }
                                };
                                bg.start();
                            }
                        });
                Bundle parameters = new Bundle();
                // Limits the Graph reply to the three fields onCompleted reads.
                parameters.putString("fields", "id,name,email");
                request.setParameters(parameters);
                request.executeAsync();
            }

            @Override
            public void onCancel() {
                Log.d("FB", "onCancel");
            }

            @Override
            public void onError(FacebookException exception) {
                Log.d("FB", "onError:" + exception.getLocalizedMessage());
            }
        });

        // Stopped in onDestroyView; a Facebook token going from present to null starts a server
        // logout.
        accessTokenTracker =
                new AccessTokenTracker() {
                    @Override
                    protected void onCurrentAccessTokenChanged(
                            AccessToken oldAccessToken,
                            AccessToken currentAccessToken) {
                        // Log out when the Facebook token is cleared.
                        if (currentAccessToken == null) {
                            new Logout().execute();
                        }

                    }
                };

        signInButton = (SignInButton) view.findViewById(R.id.gsign_in_button);
        signInButton.setSize(SignInButton.SIZE_WIDE);
        signInButton.setColorScheme(SignInButton.COLOR_DARK);
        // Uses the same scopes as the sign-in options, including email.
        signInButton.setScopes(gso.getScopeArray());
        signInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(mGoogleApiClient);
                // Started from the activity, so the result carries RC_SIGN_IN to the activity's
                // onActivityResult.
                getActivity().startActivityForResult(signInIntent, RC_SIGN_IN);

            }
        });


        SharedPreferences prefs = getActivity().getSharedPreferences(
                "com.brivero.sintages", Context.MODE_PRIVATE);

        // A stored session skips the login form and shows the saved user name straight away.
        if (prefs.getBoolean("loggedIn", false)) {
            logInWrapper.setVisibility(View.GONE);
            loggedInLayout.setVisibility(View.VISIBLE);
            fbLoginButton.setVisibility(View.GONE);
            signInButton.setVisibility(View.GONE);
            tvLogin.setText(prefs.getString("username", ""));
            try {
                // The saved lists are parsed only for logging; a missing entry reads as "", which
                // fails to parse and is only printed.
                JSONArray lists = new JSONArray(prefs.getString("userlists", ""));
                Log.d("lists", "" + lists);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Filled in by onResume with the package version name.
        versionTextView = (TextView) view.findViewById(R.id.versionTextView);

        return view;
    }


    @Override
    public void onStart() {
        super.onStart();
        // Connects on each start; onStop disconnects, so the client is live only while the
        // fragment is started.
        if (mGoogleApiClient != null) {
            mGoogleApiClient.connect();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Releases the token tracker created in onCreateView, so a later token change cannot start
        // a logout for a destroyed view.
        accessTokenTracker.stopTracking();
    }

    @Override
    public void onStop() {
        super.onStop();
        if (mGoogleApiClient != null) {
            // Auto-management is stopped before disconnecting, and only while connected; an
            // unconnected client is left untouched.
            if (mGoogleApiClient.isConnected()) {
                mGoogleApiClient.stopAutoManage(getActivity());
                mGoogleApiClient.disconnect();
            }
        }
    }

    /**
     * Asks a new social user for a user name and signs them up with the provider id, email, the
     * text-form juserId (possibly empty) and provider. It must be called on the UI thread after
     * ringProgressDialog exists. On success it logs in with the returned j_username and j_user_id;
     * otherwise it shows any Error text and signs out of both Facebook and Google.
     */
    private void showUserNamePrompt(final String name, final String email, final String providerUserId, final String juserId, final String provider) {

        LayoutInflater li = LayoutInflater.from(getActivity());
        View promptsView = li.inflate(R.layout.prompt, null);

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());

        // set prompt.xml to alertdialog builder
        alertDialogBuilder.setView(promptsView);

        final EditText userInput = (EditText) promptsView
                .findViewById(R.id.editTextDialogUserInput);
        // Prefills the display name with spaces removed, e.g. "Ann Lee" becomes "AnnLee".
        userInput.setText(name.replace(" ", ""));

        // set dialog title and buttons
        alertDialogBuilder
                .setTitle(getString(R.string.app_name))
                .setCancelable(false)
                .setPositiveButton("OK",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // Reopens the progress dialog that was dismissed just before the
                                // prompt appeared.
                                ringProgressDialog.show();
                                Thread bg = new Thread() {
                                    @Override
                                    public void run() {
                                        RecipeParser parser = new RecipeParser();
                                        // The sign-up call runs before the try, and its null reply
                                        // is then checked inside it so it takes the loginFailed
                                        // path.
                                        data = parser.signUpUser(name, providerUserId, userInput.getText().toString(), email, juserId, provider);
                                        try {
                                            if (data == null) throw new JSONException("No reply from the server");
                                            // A returned j_user_id means the sign-up worked, so
                                            // its user name and id are used to log in.
                                            if (data.has("j_user_id")) {

                                                data = parser.fbUserLogin(data.getString("j_username"), data.getString("j_user_id"));
                                                getActivity().runOnUiThread(new Runnable() {
                                                    public void run() {
                                                        userLoggedIn();
                                                        ringProgressDialog.dismiss();
                                                    }
                                                });
                                            } else {
                                                // The message is copied into the field here because
                                                // the runnable below runs later on the UI thread.
                                                if (data.has("Error")) {
                                                    error = data.getString("Error");
                                                }
                                                getActivity().runOnUiThread(new Runnable() {
                                                    public void run() {
                                                        if (data.has("Error")) {
                                                            Toast.makeText(getActivity(),
                                                                    error, Toast.LENGTH_LONG).show();
                                                        }
                                                        // Both provider sessions are cleared after a failed
                                                        // sign-up so the user can start the login again.
                                                        LoginManager.getInstance().logOut();
                                                        Auth.GoogleSignInApi.signOut(mGoogleApiClient).setResultCallback(
                                                                new ResultCallback<Status>() {
                                                                    @Override
                                                                    public void onResult(Status status) {
                                                                        Log.d("GOOGLE", "" + status.getStatus());
                                                                    }
                                                                });
                                                        ringProgressDialog.dismiss();
                                                    }
                                                });

                                            }
                                        } catch (JSONException e) {
                                            loginFailed();
                                        }
                                    }
                                };
                                bg.start();
                            }
                        })
                .setNegativeButton("Cancel",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // The progress dialog is already dismissed at this point, so
                                // cancelling leaves the user on the login form.
                                dialog.cancel();
                            }
                        });

        // create alert dialog
        AlertDialog alertDialog = alertDialogBuilder.create();
        // Dismissed so the prompt is not hidden behind the loading spinner; the OK button shows it
        // again.
        ringProgressDialog.dismiss();
        // show it
        alertDialog.show();

    }

    @Override
    public void onResume() {
        super.onResume();

        // Expects the top bar fragment in topFragmentContainer and sets its title from the title
        // field.
        TopBarFragment topBarFragment = (TopBarFragment) getActivity().getSupportFragmentManager().findFragmentById(R.id.topFragmentContainer);
        topBarFragment.changeTitle(title);


        String versionName = "";
        int versionCode = -1;

        // Any failure to read the package info is logged and leaves versionName empty, so the
        // label is cleared.
        try {
            PackageInfo packageInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
            // Produces text such as "Version: 2.1" from the manifest's versionName.
            versionName = "Version: " + packageInfo.versionName;
            versionCode = packageInfo.versionCode;
        } catch (Exception e) {
            e.printStackTrace();
            Log.d("Exception", "" + e.getLocalizedMessage());
        }

        versionTextView.setText("" + versionName);
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Logs every result code, not only failures, before choosing the handler.
        Log.e("RC_SIGN_IN", "Error:" + resultCode);
        // RC_SIGN_IN goes to the Google handler, and every other code goes to the Facebook
        // CallbackManager.
        if (requestCode == RC_SIGN_IN) {
            GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
            handleSignInResult(result);
        } else {
            Log.e("fb2", "requestCode:" + requestCode + " resultCode:" + resultCode);
            callbackManager.onActivityResult(requestCode, resultCode, data);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Follows the same flow as the Facebook callback, but uses the Google account's id, email and
     * display name with provider "google". It runs the same existence flags, mapping and
     * fbUserLogin calls on a background thread and shows a toast when sign-in did not succeed.
     */
    private void handleSignInResult(GoogleSignInResult result) {
        Log.e(TAG, "handleSignInResult:" + result.isSuccess());
        if (result.isSuccess()) {
            // Signed in successfully, log in with the Google account.
            final GoogleSignInAccount acct = result.getSignInAccount();
            Log.e(TAG, "acct.getEmail():" + acct.getEmail());


            // Not cancelable; it is closed only by the branch that finishes the flow or by
            // loginFailed.
            ringProgressDialog = ProgressDialog.show(getActivity(), getString(R.string.app_name), "Loading ...", true);
            ringProgressDialog.setCancelable(false);
            Thread bg = new Thread() {
                @Override
                public void run() {
                    RecipeParser parser = new RecipeParser();

                    try {
                        data = parser.checkIfUserExists(acct.getId(), acct.getEmail(), "google");
                        // A null reply becomes a JSONException so it reaches loginFailed.
                        if (data == null) throw new JSONException("No reply from the server");


                        // Both flags 0 posts the user-name prompt to the UI thread; this thread
                        // then carries on to the user_exists_fb check.
                        if (data.getInt("user_exists_fb") == 0 && data.getInt("user_exists") == 0) {
                            Log.e("Google", "HereA");
                            getActivity().runOnUiThread(new Runnable() {
                                public void run() {
                                    try {
                                        String juserid = "";
                                        if (data.has("j_user_id")) {
                                            juserid += data.getInt("j_user_id");
                                        }
                                        showUserNamePrompt(acct.getDisplayName(), acct.getEmail(), acct.getId(), juserid, "google");
                                    } catch (JSONException e) {
                                        Log.e("Google", ":" + e.getLocalizedMessage());
                                    }
                                }
                            });
                        }

                        // The same user_exists_fb field decides here: 0 maps the Google account
                        // with the returned id and user name, anything else logs in with
                        // j_username and j_user_id.
                        if (data.getInt("user_exists_fb") == 0) {
                            Log.e("Google", "Map");
                            String juserid = "";
                            String username = "";
                            if (data.has("j_user_id")) {
                                // Text form of the int id, empty when the key is absent.
                                juserid += data.getInt("j_user_id");
                            }
                            if (data.has("j_username")) {
                                username += data.getString("j_username");
                            }
                            data = parser.mapUserAndLogin(acct.getDisplayName(), acct.getId(), username, acct.getEmail(), juserid, "google");
                            getActivity().runOnUiThread(new Runnable() {
                                public void run() {
                                    userLoggedIn();

                                    ringProgressDialog.dismiss();
                                }
                            });
                        } else {
                            data = parser.fbUserLogin(data.getString("j_username"), data.getString("j_user_id"));
                            getActivity().runOnUiThread(new Runnable() {
                                public void run() {
                                    userLoggedIn();
                                    ringProgressDialog.dismiss();
                                }
                            });
                        }
                    } catch (JSONException e) {
                        Log.e("Google", e.getLocalizedMessage());
                        loginFailed();
                    }
                }
            };
            bg.start();

        } else {
            // Sign-in failed.
            Toast.makeText(getActivity(),
                    "Login Failed " + result.getStatus(), Toast.LENGTH_LONG).show();

            Log.d(TAG, "Error: " + result.getStatus());
        }
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        // Only logged; the Google sign-in button stays usable.
        Log.d(TAG, "onConnectionFailed:" + connectionResult);
    }

    /**
     * Password login: onPreExecute copies the form on the UI thread, doInBackground sends it
     * through RecipeParser into data, and onPostExecute hands the reply to userLoggedIn. The
     * Double result is never used and is always null.
     */
    public class Login extends AsyncTask<String, Integer, Double> {

        String loginUserName;
        String loginPassword;
        /**
         * Read from the checkbox and passed to login along with the credentials.
         */
        boolean loginCheckbox;

        @Override
        protected Double doInBackground(String... params) {

            RecipeParser parser = new RecipeParser();
            data = parser.login(loginUserName, loginPassword, loginCheckbox);

            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The form is read here on the UI thread because doInBackground may not touch views.
            loginUserName = txtUserName.getText().toString();
            loginPassword = txtPassword.getText().toString();
            loginCheckbox = checkBox.isChecked();

        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
        }

        @Override
        protected void onPostExecute(Double result) {
            // Runs on the UI thread, after doInBackground has stored the reply in data.
            userLoggedIn();
        }
    }

    /**
     * Reads the reply in data on the UI thread. With no reply it shows login_error, and a
     * "failure" result shows user_error. Otherwise it saves session_id, username, userid, the
     * typed login name and the lists, then switches to the logged-in layout. A missing key shows
     * login_error and leaves the form visible.
     */
    private void userLoggedIn() {
        if (data == null) {
            Log.d("url", "error - null");
            Toast.makeText(getActivity(),
                    getString(R.string.login_error),
                    Toast.LENGTH_LONG).show();
        } else {

            SharedPreferences prefs = getActivity().getSharedPreferences(
                    "com.brivero.sintages", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();

            try {
                // The result field is compared ignoring case, so "FAILURE" also stops here.
                if (data.getString("result").equalsIgnoreCase("failure")) {
                    Toast.makeText(getActivity(),
                            getString(R.string.user_error),
                            Toast.LENGTH_LONG).show();
                    return;
                }

                tvLogin.setText(data.getString("username"));
                editor.putString("session_id", data.getString("session_id"));
                editor.putString("username", data.getString("username"));
                editor.putString("userid", data.getString("userid"));
                // Saves whatever is in the user name box, which stays empty after a Facebook or
                // Google login where nothing was typed.
                editor.putString("login", txtUserName.getText().toString());
                // Any previously stored password is removed rather than kept with the session.
                editor.remove("password");
                // getJSONArray throws if the reply has no lists array, so such a reply never sets
                // loggedIn.
                editor.putString("userlists", data.getJSONArray("lists").toString());
                editor.putBoolean("loggedIn", true);
                // Written synchronously, so the stored session exists before the layout changes.
                editor.commit();
            } catch (JSONException ex) {
                Log.d("url", "js error - " + ex.getMessage());
                Toast.makeText(getActivity(), getString(R.string.login_error), Toast.LENGTH_LONG).show();
                return;
            }

            // The layout switches only after the session has been saved.
            logInWrapper.setVisibility(View.GONE);
            loggedInLayout.setVisibility(View.VISIBLE);
            fbLoginButton.setVisibility(View.GONE);
            signInButton.setVisibility(View.GONE);
        }
    }

    /**
     * Tells the user that the login failed and closes the loading dialog; safe to call off the UI
     * thread.
     */
    private void loginFailed() {
        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                Toast.makeText(getActivity(), getString(R.string.login_error), Toast.LENGTH_LONG).show();
                ringProgressDialog.dismiss();
            }
        });
    }

    /**
     * Clears the stored session only when the reply's result is "success". The login form is shown
     * again for any non-null reply, even a failed or unparsable one. A null reply only shows a
     * toast and changes no layout.
     */
    private void userLoggedOut() {
        if (data == null) {
            Log.d("url", "error - null");
            Toast.makeText(getActivity(),
                    "Uexpected Error",
                    Toast.LENGTH_LONG).show();
        } else {
            try {

                SharedPreferences prefs = getActivity().getSharedPreferences(
                        "com.brivero.sintages", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();

                if (data.getString("result").equalsIgnoreCase("success")) {
                    editor.putString("session_id", "");
                    editor.putString("username", "");
                    editor.putString("userid", "");
                    editor.putString("login", "");
                    // Set to an empty string here, while userLoggedIn removes the key.
                    editor.putString("password", "");
                    editor.putBoolean("loggedIn", false);
                    editor.putString("userlists", "");
                    editor.commit();
                }
            } catch (Exception e) {
                Log.d("Error", "" + e.getLocalizedMessage());
            }

            logInWrapper.setVisibility(View.VISIBLE);
            loggedInLayout.setVisibility(View.GONE);
            fbLoginButton.setVisibility(View.VISIBLE);
            signInButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Sends the logout request through RecipeParser on a background thread, stores the reply in
     * data, then runs userLoggedOut on the UI thread.
     */
    public class Logout extends AsyncTask<String, Integer, Double> {

        @Override
        protected Double doInBackground(String... params) {

            RecipeParser parser = new RecipeParser();
            data = parser.logout();

            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
        }

        @Override
        protected void onPostExecute(Double result) {
            // Runs on the UI thread with the reply already stored in data.
            userLoggedOut();
        }
    }

}
