// Stand-in for the recipe site's server, which can't be had here: a small working replacement that
// tests and the launcher start in-process on a free loopback port, and point RecipeParser's
// "sintages.server" setting at. Its data is recipesite.json beside it; what users change (votes,
// cost, difficulty, time, messages, sign-ups, photos, sessions) is kept while it runs. Every image
// URL answers with placeholder.png, or with the photo uploaded under that name.
package recipesite;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class RecipeSiteServer {

    private static final int PAGE_SIZE = 20;
    /**
     * The category whose children are the top of the category tree.
     */
    private static final int ROOT_CATEGORY = 72;
    /**
     * A recipe id that fullRecipe answers with the recipe of the day instead of a stored recipe.
     */
    private static final int RECIPE_OF_THE_DAY = -33;

    private final HttpServer server;
    private final JSONObject home;
    private final JSONArray categories;
    private final JSONArray recipes;
    private final JSONArray users;
    private final JSONArray messages;
    private final byte[] placeholder;
    /**
     * Session id to user id.
     */
    private final Map<String, String> sessions = new HashMap<>();
    /**
     * Uploaded photos by file name, without the "-290x218" size of the cropped form.
     */
    private final Map<String, byte[]> photos = new HashMap<>();

    private RecipeSiteServer() throws IOException, JSONException {
        JSONObject site = new JSONObject(new String(resource("recipesite.json"), "UTF-8"));
        home = site.getJSONObject("home");
        categories = site.getJSONArray("categories");
        recipes = site.getJSONArray("recipes");
        users = site.getJSONArray("users");
        messages = site.getJSONArray("messages");
        placeholder = resource("placeholder.png");
        // Port 0 lets the system pick a free port; url() reports the one picked.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // One context takes every path; the path itself names the task.
        server.createContext("/", this::answer);
        server.start();
    }

    public static RecipeSiteServer start() throws IOException, JSONException {
        return new RecipeSiteServer();
    }

    public String url() {
        return "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /**
     * Synchronized, so requests never change the JSON held in memory at the same time.
     */
    private synchronized void answer(HttpExchange exchange) throws IOException {
        // Drops the leading slash, so "/home" gives the task "home".
        String path = exchange.getRequestURI().getPath().substring(1);
        byte[] body = readAll(exchange.getRequestBody());
        int status = 200;
        byte[] answer;
        // Any path under images/ is answered with a photo or the placeholder, never with 404.
        if (path.startsWith("images/")) {
            byte[] photo = photos.get(photoName(path));
            answer = photo != null ? photo : placeholder;
        } else {
            Map<String, String> params = params(exchange.getRequestURI().getRawQuery());
            // Only this exact content type is read as a form; body fields replace query fields of
            // the same name.
            if ("application/x-www-form-urlencoded".equals(exchange.getRequestHeaders().getFirst("Content-Type"))) {
                params.putAll(params(new String(body, "UTF-8")));
            }
            // Built from the Host header, so image URLs point back at the address the client used.
            String base = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/";
            Object result;
            // A missing parameter, a non-number or an unknown provider throws here and becomes the
            // 404 failure below.
            try {
                result = task(path, params, body, base, exchange);
            } catch (JSONException | RuntimeException e) {
                result = null;
            }
            if (result == null) {
                status = 404;
                result = "{\"result\":\"failure\"}";
            }
            answer = result.toString().getBytes("UTF-8");
        }
        exchange.sendResponseHeaders(status, answer.length);
        exchange.getResponseBody().write(answer);
        exchange.close();
    }

    /**
     * The answer to one task, or null for an unknown task, an unknown id or bad input.
     */
    private Object task(String task, Map<String, String> p, byte[] body, String base,
                        HttpExchange exchange) throws JSONException {
        switch (task) {
            case "home":
                return homePage(base);
            case "categories":
                return childCategories(Integer.parseInt(p.get("category_id")), base);
            case "category_recipes":
                return categoryRecipes(Integer.parseInt(p.get("category_id")),
                        Integer.parseInt(p.get("page")), base);
            case "search":
                return search(p.get("text").trim().toLowerCase(), base);
            case "top_recipes":
                return recipeList(first(sorted("avg_vote"), PAGE_SIZE), base);
            case "new_recipes":
                return recipeList(first(sorted("created"), PAGE_SIZE), base);
            case "list_recipes":
                return listRecipes(p.get("list_id"), p.get("session_id"), p.get("userid"), base);
            case "recipe":
                return fullRecipe(Integer.parseInt(p.get("recipe_id")), base);
            case "login":
                JSONObject user = find(users, "username", p.get("username"));
                // An empty password never matches, so accounts made by signUp can't log in by
                // password.
                boolean passwordMatches = user != null && !user.getString("password").isEmpty()
                        && user.getString("password").equals(p.get("password"));
                return passwordMatches ? login(user, exchange.getResponseHeaders()) : failure();
            case "logout":
                String cookie = exchange.getRequestHeaders().getFirst("Cookie");
                // The rest of the header after "session=" is taken as the id; logout answers
                // success even for an unknown session.
                if (cookie != null && cookie.startsWith("session=")) {
                    sessions.remove(cookie.substring("session=".length()));
                }
                return new JSONObject().put("result", "success");
            case "provider_login":
                user = find(users, "userid", p.get("userid"));
                // Needs matching id and name and a facebook or google id; which provider is not
                // checked.
                boolean mapped = user != null && user.getString("username").equals(p.get("username"))
                        && (!user.getString("facebook").isEmpty() || !user.getString("google").isEmpty());
                return mapped ? login(user, exchange.getResponseHeaders()) : failure();
            case "user_exists":
                return userExists(provider(p), p.get("provider_user_id"), p.get("email"));
            case "signup":
                return signUp(p);
            case "map_user":
                user = find(users, "userid", p.get("j_user_id"));
                if (user == null || !user.getString("email").equalsIgnoreCase(p.get("email"))) {
                    return failure();
                }
                user.put(provider(p), p.get("provider_user_id"));
                return login(user, exchange.getResponseHeaders());
            case "messages":
                return messageBox(p.get("box"), p.get("userid"), Integer.parseInt(p.get("start")),
                        Integer.parseInt(p.get("limit")), base);
            case "send_message":
                return sendMessage(p);
            case "toread":
                // An unknown message or another user's message answers message_id "0", not 404.
                JSONObject message = find(messages, "id", p.get("message_id"));
                if (message == null || !message.getString("toid").equals(p.get("userid"))) {
                    return new JSONObject().put("message_id", "0");
                }
                message.put("toread", Integer.parseInt(p.get("toread")));
                return new JSONObject().put("message_id", message.getString("id"));
            case "vote":
            case "cost":
            case "difficulty":
            case "time":
            case "upload_photo":
                // These tasks always answer "1" or "0", never 404.
                return new JSONObject().put("return", userInput(task, p, body) ? "1" : "0");
            default:
                return null;
        }
    }

    private JSONObject homePage(String base) throws JSONException {
        // A copy, so the stored home keeps relative paths and the base is not prefixed again on
        // each call.
        JSONObject answer = new JSONObject(home.toString());
        answer.put("rod_recipe_image", url(base, recipeOfTheDay().getString("image")));
        // With no recipes this throws, so the home page answers 404.
        answer.put("top_recipe_image", url(base, sorted("avg_vote").get(0).getString("image")));
        answer.put("new_recipe_image", url(base, sorted("created").get(0).getString("image")));
        answer.put("categories_image", url(base, home.getString("categories_image")));
        answer.put("saved_recipe_image", url(base, home.getString("saved_recipe_image")));
        return answer;
    }

    private JSONArray childCategories(int categoryId, String base) throws JSONException {
        // The root need not exist as a category; a known category without children gives an empty
        // array.
        if (categoryId != ROOT_CATEGORY && find(categories, "category_id", "" + categoryId) == null) {
            return null;
        }
        JSONArray answer = new JSONArray();
        for (JSONObject category : children(categories, "parent_id", categoryId)) {
            int id = category.getInt("category_id");
            answer.put(new JSONObject()
                    .put("category_id", "" + id)
                    .put("title", category.getString("title"))
                    .put("description", category.getString("description"))
                    .put("full_image", url(base, category.getString("full_image")))
                    .put("child_categories", "" + children(categories, "parent_id", id).size())
                    .put("child_imidiate_recipes", "" + children(recipes, "category_id", id).size()));
        }
        return answer;
    }

    private JSONArray categoryRecipes(int categoryId, int page, String base) throws JSONException {
        // Pages start at 1; a page past the end is empty, not 404. With 45 recipes, page 3 holds
        // 40 to 44 and page 4 none.
        if (page < 1 || find(categories, "category_id", "" + categoryId) == null) {
            return null;
        }
        List<JSONObject> inCategory = children(recipes, "category_id", categoryId);
        int from = Math.min((page - 1) * PAGE_SIZE, inCategory.size());
        return recipeList(inCategory.subList(from, Math.min(from + PAGE_SIZE, inCategory.size())), base);
    }

    private JSONArray search(String text, String base) throws JSONException {
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject recipe : all(recipes)) {
            // Empty text finds nothing; the task lowercases the text, so matching ignores case.
            if (!text.isEmpty() && recipe.getString("title").toLowerCase().contains(text)) {
                found.add(recipe);
            }
        }
        return found.isEmpty() ? null : recipeList(found, base);
    }

    private JSONArray listRecipes(String listId, String sessionId, String userId, String base)
            throws JSONException {
        JSONObject user = find(users, "userid", userId);
        // The session must belong to this same user; a missing session or user id gives 404.
        if (user == null || !userId.equals(sessions.get(sessionId))) {
            return null;
        }
        JSONObject list = find(user.getJSONArray("lists"), "id", listId);
        if (list == null) {
            return null;
        }
        List<JSONObject> inList = new ArrayList<>();
        for (int i = 0; i < list.getJSONArray("recipes").length(); i++) {
            inList.add(find(recipes, "recipe_id", list.getJSONArray("recipes").getString(i)));
        }
        return recipeList(inList, base);
    }

    private JSONObject fullRecipe(int recipeId, String base) throws JSONException {
        // With no stored recipes, the recipe of the day throws and the answer is 404.
        JSONObject recipe = recipeId == RECIPE_OF_THE_DAY ? recipeOfTheDay()
                : find(recipes, "recipe_id", "" + recipeId);
        if (recipe == null) {
            return null;
        }
        // Names missing from the recipe are left out of the answer.
        JSONObject answer = new JSONObject(recipe, new String[]{"title", "recipeintro",
                "recipecomment", "portions", "portionstype", "nr_votes_all", "nr_comments_all",
                "ingredients"});
        answer.put("recipe_id", recipe.getString("recipe_id"));
        answer.put("username", author(recipe));
        answer.put("avg_vote", recipe.getString("avg_vote"));
        answer.put("image", url(base, recipe.getString("image")));
        // Only spaces are replaced: recipe 12 "Apple Pie" gives base + "recipes/12-apple-pie".
        answer.put("pretty_url", base + "recipes/" + recipe.getString("recipe_id") + "-"
                + recipe.getString("title").toLowerCase().replace(' ', '-'));
        for (String images : new String[]{"photos", "steps"}) {
            // Copied, so the stored photo and step paths stay relative.
            JSONArray withUrls = new JSONArray(recipe.getJSONArray(images).toString());
            for (JSONObject image : all(withUrls)) {
                image.put("image", url(base, image.getString("image")));
            }
            answer.put(images, withUrls);
        }
        return answer;
    }

    private JSONObject login(JSONObject user, Headers responseHeaders) throws JSONException {
        // Every login makes a new session; earlier sessions of the same user stay valid.
        String sessionId = UUID.randomUUID().toString();
        sessions.put(sessionId, user.getString("userid"));
        responseHeaders.add("Set-Cookie", "session=" + sessionId + "; Path=/");
        JSONArray lists = new JSONArray();
        for (JSONObject list : all(user.getJSONArray("lists"))) {
            lists.put(new JSONObject().put("id", list.getString("id"))
                    .put("name", list.getString("name"))
                    .put("cnt", "" + list.getJSONArray("recipes").length()));
        }
        return new JSONObject().put("result", "success").put("session_id", sessionId)
                .put("username", user.getString("username")).put("userid", user.getString("userid"))
                .put("lists", lists);
    }

    private JSONObject userExists(String provider, String providerUserId, String email)
            throws JSONException {
        // An empty id or email is not looked up and counts as not found; user_exists_fb reports
        // the provider match for either provider.
        JSONObject byProvider = providerUserId.isEmpty() ? null : find(users, provider, providerUserId);
        JSONObject byEmail = email.isEmpty() ? null : find(users, "email", email);
        JSONObject answer = new JSONObject().put("user_exists_fb", byProvider != null ? 1 : 0)
                .put("user_exists", byEmail != null ? 1 : 0);
        // A provider match wins over an email match.
        JSONObject user = byProvider != null ? byProvider : byEmail;
        if (user != null) {
            answer.put("j_user_id", user.getInt("userid")).put("j_username", user.getString("username"));
        }
        return answer;
    }

    private JSONObject signUp(Map<String, String> p) throws JSONException {
        String username = p.get("username").trim();
        // The taken check ignores case, since find does.
        if (username.isEmpty() || find(users, "username", username) != null) {
            return new JSONObject().put("Error", username.isEmpty() ? "The user name can't be blank"
                    : "The user name " + username + " is taken");
        }
        // One above the highest id: ids 3 and 7 give 8; no users give 0.
        int userId = 0;
        for (JSONObject user : all(users)) {
            userId = Math.max(userId, user.getInt("userid") + 1);
        }
        JSONObject user = new JSONObject().put("userid", userId).put("username", username)
                .put("password", "").put("name", p.get("name")).put("email", p.get("email"))
                .put("avatar", "images/th/" + username + ".jpg").put("facebook", "").put("google", "")
                .put("lists", new JSONArray());
        // provider() runs before the put, so an unknown provider adds no user.
        users.put(user.put(provider(p), p.get("provider_user_id")));
        return new JSONObject().put("j_user_id", userId).put("j_username", username);
    }

    private JSONArray messageBox(String box, String userId, int start, int limit, String base)
            throws JSONException {
        // Only the boxes "inbox" and "sent" exist.
        if (find(users, "userid", userId) == null || !(box.equals("inbox") || box.equals("sent"))) {
            return null;
        }
        String own = box.equals("inbox") ? "toid" : "fromid";
        List<JSONObject> inBox = new ArrayList<>();
        for (JSONObject message : all(messages)) {
            if (message.getString(own).equals(userId)) {
                // Added at the front, so later messages come first.
                inBox.add(0, message);
            }
        }
        JSONArray answer = new JSONArray();
        // Start and end are clamped to the box: start 0 and limit 10 on 3 messages give all 3.
        for (JSONObject message : inBox.subList(Math.min(start, inBox.size()),
                Math.min(start + limit, inBox.size()))) {
            JSONObject from = find(users, "userid", message.getString("fromid"));
            JSONObject to = find(users, "userid", message.getString("toid"));
            answer.put(new JSONObject().put("id", message.getString("id"))
                    .put("fromid", message.getString("fromid")).put("fromname", from.getString("username"))
                    .put("toid", message.getString("toid")).put("toname", to.getString("username"))
                    .put("message", message.getString("message"))
                    .put("toread", message.getString("toread")).put("replyid", message.getString("replyid"))
                    .put("avatar", url(base, (box.equals("inbox") ? from : to).getString("avatar"))));
        }
        return answer;
    }

    private JSONObject sendMessage(Map<String, String> p) throws JSONException {
        JSONObject from = find(users, "userid", p.get("fromid"));
        // A toid of "0" means the recipient is given by name.
        JSONObject to = "0".equals(p.get("toid")) ? find(users, "username", p.get("toname"))
                : find(users, "userid", p.get("toid"));
        if (from == null || to == null || p.get("message").trim().isEmpty()) {
            // Failure is answered as message_id 0, not 404.
            return new JSONObject().put("message_id", 0);
        }
        // Ids stay unique only while stored messages are numbered 1 to n: with 5 messages the new
        // one is 6.
        int id = messages.length() + 1;
        messages.put(new JSONObject().put("id", id).put("fromid", from.getInt("userid"))
                .put("toid", to.getInt("userid")).put("message", p.get("message"))
                .put("toread", 0).put("replyid", Integer.parseInt(p.get("replyid"))));
        return new JSONObject().put("message_id", id);
    }

    /**
     * Keeps a vote, cost, difficulty, time or photo of a known user for a known recipe; false for
     * anything else. Votes, cost and difficulty go from 1 to 5; a time is minutes above 0, of type
     * "1" (preparation) or "0" (cooking).
     */
    private boolean userInput(String task, Map<String, String> p, byte[] body) throws JSONException {
        JSONObject recipe = find(recipes, "recipe_id", p.get("recipe_id"));
        if (recipe == null || find(users, "userid", p.get("userid")) == null) {
            return false;
        }
        if (task.equals("upload_photo")) {
            if (body.length == 0) {
                return false;
            }
            // The first upload is kept as "upload-1.jpg" and listed as
            // images/cropped/upload-1-290x218.jpg, which photoName maps back.
            String name = "upload-" + (photos.size() + 1);
            photos.put(name + ".jpg", body);
            recipe.getJSONArray("photos").put(new JSONObject().put("image",
                    "images/cropped/" + name + "-290x218.jpg"));
            return true;
        }
        // Kept per recipe and then per user id, so a later value replaces that user's earlier one.
        if (!recipe.has("user_data")) {
            recipe.put("user_data", new JSONObject());
        }
        JSONObject userData = recipe.getJSONObject("user_data").optJSONObject(p.get("userid"));
        if (userData == null) {
            userData = new JSONObject();
            recipe.getJSONObject("user_data").put(p.get("userid"), userData);
        }
        if (task.equals("time")) {
            int minutes = Integer.parseInt(p.get("minutes"));
            if (minutes <= 0 || !(p.get("type").equals("0") || p.get("type").equals("1"))) {
                return false;
            }
            userData.put(p.get("type").equals("1") ? "prep_time" : "cooking_time", minutes);
            return true;
        }
        // Vote, cost and difficulty all read the "vote" parameter.
        int vote = Integer.parseInt(p.get("vote"));
        if (vote < 1 || vote > 5) {
            return false;
        }
        if (task.equals("vote")) {
            int votes = recipe.getInt("nr_votes_all");
            // Running average to one decimal: 4.0 over 3 votes plus a 5 gives 17 / 4 = 4.25,
            // stored as 4.3.
            double average = (recipe.getDouble("avg_vote") * votes + vote) / (votes + 1);
            recipe.put("avg_vote", Math.round(average * 10) / 10.0).put("nr_votes_all", votes + 1);
            if (!p.get("comment").trim().isEmpty()) {
                recipe.put("nr_comments_all", recipe.getInt("nr_comments_all") + 1);
            }
        } else {
            userData.put(task, vote);
        }
        return true;
    }

    private JSONArray recipeList(List<JSONObject> list, String base) throws JSONException {
        JSONArray answer = new JSONArray();
        for (JSONObject recipe : list) {
            answer.put(new JSONObject().put("id", recipe.getString("recipe_id"))
                    .put("title", recipe.getString("title")).put("username", author(recipe))
                    .put("rating", recipe.getString("avg_vote"))
                    .put("img_th", url(base, recipe.getString("image"))));
        }
        return answer;
    }

    private JSONObject recipeOfTheDay() throws JSONException {
        // Same recipe all day, changing daily: day 19000 with 7 recipes gives index 2.
        return recipes.getJSONObject((int) (LocalDate.now().toEpochDay() % recipes.length()));
    }

    /**
     * All recipes, the highest avg_vote or the latest created first.
     */
    private List<JSONObject> sorted(final String key) {
        List<JSONObject> list = all(recipes);
        // avg_vote is negated to sort highest first; created is compared as text, latest first.
        list.sort(key.equals("avg_vote") ? Comparator.comparingDouble((JSONObject recipe) -> -recipe.optDouble(key))
                : Comparator.comparing((JSONObject recipe) -> recipe.optString(key)).reversed());
        return list;
    }

    private String author(JSONObject recipe) throws JSONException {
        // A recipe whose user is unknown throws, so its whole answer is 404.
        return find(users, "userid", recipe.getString("userid")).getString("username");
    }

    private String provider(Map<String, String> p) {
        String provider = p.get("provider");
        // The exception is answered as 404 by answer.
        if (!provider.equals("facebook") && !provider.equals("google")) {
            throw new IllegalArgumentException("Unknown provider " + provider);
        }
        return provider;
    }

    private static JSONObject failure() throws JSONException {
        return new JSONObject().put("result", "failure");
    }

    private static String url(String base, String path) {
        // An empty path stays empty rather than becoming just the base.
        return path.isEmpty() ? "" : base + path;
    }

    private static String photoName(String path) {
        // The folder is dropped too: "images/cropped/upload-1-290x218.jpg" gives "upload-1.jpg".
        return path.substring(path.lastIndexOf('/') + 1).replace("-290x218", "");
    }

    private static List<JSONObject> first(List<JSONObject> list, int count) {
        return list.subList(0, Math.min(count, list.size()));
    }

    private static List<JSONObject> all(JSONArray array) {
        List<JSONObject> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            // Entries that are not objects give null.
            list.add(array.optJSONObject(i));
        }
        return list;
    }

    private static JSONObject find(JSONArray array, String key, String value) {
        for (JSONObject object : all(array)) {
            // Compares as text ignoring case, so a stored number 12 matches "12"; a missing key
            // compares as ""; a null value never matches; the first match wins.
            if (object.optString(key).equalsIgnoreCase(value)) {
                return object;
            }
        }
        return null;
    }

    private static List<JSONObject> children(JSONArray array, String key, int id) {
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject object : all(array)) {
            // A missing key counts as 0.
            if (object.optInt(key) == id) {
                list.add(object);
            }
        }
        return list;
    }

    private static Map<String, String> params(String form) throws IOException {
        Map<String, String> params = new HashMap<>();
        // A null form gives no parameters; a pair without "=" or with an empty name is dropped,
        // and a later duplicate wins.
        for (String pair : form == null ? new String[0] : form.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) {
                params.put(URLDecoder.decode(pair.substring(0, equals), "UTF-8"),
                        URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
            }
        }
        return params;
    }

    private static byte[] resource(String name) throws IOException {
        return readAll(RecipeSiteServer.class.getResourceAsStream(name));
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        // Reads to the end, then closes the stream.
        for (int n; (n = in.read(buffer)) != -1; ) {
            bytes.write(buffer, 0, n);
        }
        in.close();
        return bytes.toByteArray();
    }
}
