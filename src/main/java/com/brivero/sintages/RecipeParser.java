package com.brivero.sintages;

import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Client of the recipe site's API. Each call makes one request to the server named by the system
 * property "sintages.server" and returns null when the request fails or the answer is not the
 * JSON that its callers read. Call it off the UI thread.
 */
public class RecipeParser {

    public static final String SERVER_PROPERTY = "sintages.server";
    private static final String DEFAULT_SERVER = "http://localhost/sintages";

    static {
        // The site keeps the login session in a cookie, which logout sends back.
        if (CookieHandler.getDefault() == null) {
            // Installed only when no handler exists, so a handler set elsewhere is kept.
            CookieHandler.setDefault(new CookieManager());
        }
    }

    /**
     * Read when each RecipeParser is made, so changing the property affects only parsers made
     * afterwards.
     */
    private String server = System.getProperty(SERVER_PROPERTY, DEFAULT_SERVER);

    /**
     * The home page data as JSON text.
     */
    public String parseHomePageData() {
        JSONObject homePageData = object("home");
        return homePageData == null ? null : homePageData.toString();
    }

    public JSONArray parseCategory(int categoryId) {
        // Numbers go as decimal text. For example, category 12 sends category_id=12.
        return array("categories", "category_id", "" + categoryId);
    }

    /**
     * One page of 20 recipes of a category; page counts from 1.
     */
    public JSONArray parseCategoryRecipes(int categoryId, int page) {
        return array("category_recipes", "category_id", "" + categoryId, "page", "" + page);
    }

    public JSONArray parseSearchRecipes(String searchString) {
        return array("search", "text", searchString);
    }

    public JSONArray parseTopRecipes() {
        return array("top_recipes");
    }

    public JSONArray parseNewRecipes() {
        return array("new_recipes");
    }

    public JSONArray parseListRecipes(String listId, String sessionId, String userId) {
        // A null sessionId or userId is left out of the form by post.
        return array("list_recipes", "list_id", listId, "session_id", sessionId, "userid", userId);
    }

    /**
     * A whole recipe; recipe id -33 asks for the recipe of the day.
     */
    public JSONObject parseRecipe(int recipeId) {
        return object("recipe", "recipe_id", "" + recipeId);
    }

    public JSONObject login(String username, String password, boolean remember) {
        return object("login", "username", username, "password", password, "remember",
                remember ? "1" : "0");
    }

    public JSONObject logout() {
        return object("logout");
    }

    /**
     * Logs in a user whose Facebook or Google account is already mapped to it.
     */
    public JSONObject fbUserLogin(String username, String userId) {
        return object("provider_login", "username", username, "userid", userId);
    }

    public JSONObject checkIfUserExists(String providerUserId, String email, String provider) {
        return object("user_exists", "provider_user_id", providerUserId, "email", email,
                "provider", provider);
    }

    public JSONObject signUpUser(String name, String providerUserId, String username,
                                 String email, String juserId, String provider) {
        return object("signup", "name", name, "provider_user_id", providerUserId, "username",
                username, "email", email, "j_user_id", juserId, "provider", provider);
    }

    public JSONObject mapUserAndLogin(String name, String providerUserId, String username,
                                      String email, String juserId, String provider) {
        return object("map_user", "name", name, "provider_user_id", providerUserId, "username",
                username, "email", email, "j_user_id", juserId, "provider", provider);
    }

    /**
     * Private messages of a box ("inbox" or "sent"), newest first, limit of them from start on.
     */
    public JSONArray parsePmMessage(String box, String userId, int start, int limit) {
        return array("messages", "box", box, "userid", userId, "start", "" + start, "limit",
                "" + limit);
    }

    public JSONObject sendUddeimMessage(String fromId, String toId, String toName,
                                        String replyId, String messageId, String message) {
        return object("send_message", "fromid", fromId, "toid", toId, "toname", toName,
                "replyid", replyId, "message_id", messageId, "message", message);
    }

    public JSONObject updateToreadUddeimMessage(String userId, String messageId, int toRead) {
        return object("toread", "userid", userId, "message_id", messageId, "toread", "" + toRead);
    }

    public JSONObject postVote(int recipeId, String comment, String vote, String userId) {
        return object("vote", "recipe_id", "" + recipeId, "comment", comment, "vote", vote,
                "userid", userId);
    }

    public JSONObject postCost(int recipeId, String vote, String userId) {
        return object("cost", "recipe_id", "" + recipeId, "vote", vote, "userid", userId);
    }

    public JSONObject postDifficulty(int recipeId, String vote, String userId) {
        return object("difficulty", "recipe_id", "" + recipeId, "vote", vote, "userid", userId);
    }

    /**
     * type is "1" for the preparation time and "0" for the cooking time.
     */
    public JSONObject postTime(int recipeId, String minutes, String type, String userId) {
        return object("time", "recipe_id", "" + recipeId, "minutes", minutes, "type", type,
                "userid", userId);
    }

    /**
     * Sends the JPEG file at filepath as a photo of the recipe.
     */
    public JSONObject uploadPhoto(int recipeId, String userId, String filepath) {
        try {
            // The whole file is read into memory before anything is sent.
            InputStream in = new FileInputStream(new File(filepath));
            byte[] photo = readAll(in);
            // The photo is the raw request body, so the recipe and user go in the query string.
            // Only userId needs URL-encoding; the id is a plain int.
            String answer = request("upload_photo?recipe_id=" + recipeId + "&userid="
                    + URLEncoder.encode(userId, "UTF-8"), "image/jpeg", photo);
            // An answer that is not a JSON object gives null, the same as an I/O failure.
            return answer == null ? null : new JSONObject(answer);
        } catch (IOException e) {
            Log.e("RecipeParser", "" + e.getLocalizedMessage());
        } catch (JSONException e) {
            Log.e("RecipeParser", "" + e.getLocalizedMessage());
        }
        return null;
    }

    private JSONArray array(String task, String... params) {
        String answer = post(task, params);
        try {
            // An answer that is not a JSON array gives null, the same as a failed request.
            return answer == null ? null : new JSONArray(answer);
        } catch (JSONException e) {
            return null;
        }
    }

    private JSONObject object(String task, String... params) {
        String answer = post(task, params);
        try {
            return answer == null ? null : new JSONObject(answer);
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * Posts params, given as name, value, name, value..., as a form to the task; a null value is
     * left out.
     */
    private String post(String task, String... params) {
        StringBuilder form = new StringBuilder();
        try {
            // i + 1 < length drops a trailing name that has no value. Example: ("text", "a b",
            // "page", null) sends text=a+b.
            for (int i = 0; i + 1 < params.length; i += 2) {
                if (params[i + 1] == null) {
                    continue;
                }
                // '&' goes only between kept pairs, so skipped nulls leave no empty fields.
                if (form.length() > 0) {
                    form.append('&');
                }
                form.append(URLEncoder.encode(params[i], "UTF-8")).append('=')
                        .append(URLEncoder.encode(params[i + 1], "UTF-8"));
            }
            return request(task, "application/x-www-form-urlencoded",
                    form.toString().getBytes("UTF-8"));
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * One POST request; the answer's text, or null unless the server answers 200.
     */
    private String request(String path, String contentType, byte[] body) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(server + "/" + path).openConnection();
            // Waits at most 15 s to connect and 30 s between reads. A timeout is an IOException
            // and gives null.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", contentType);
            // The whole body is written before the status is read.
            OutputStream out = connection.getOutputStream();
            out.write(body);
            out.close();
            // Any status other than 200 gives null, and the body is not read.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            return new String(readAll(connection.getInputStream()), "UTF-8");
        } catch (IOException e) {
            Log.e("RecipeParser", "" + e.getLocalizedMessage());
            return null;
        } finally {
            if (connection != null) {
                // Runs on every path, including the early null return.
                connection.disconnect();
            }
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        // read returns -1 at end of stream. A read may fill only part of the buffer, so only n
        // bytes are copied.
        for (int n; (n = in.read(buffer)) != -1; ) {
            bytes.write(buffer, 0, n);
        }
        // Closes the stream it was given.
        in.close();
        return bytes.toByteArray();
    }
}
