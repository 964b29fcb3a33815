package keeper.app.library;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import keeper.app.Https;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * The user's session (kept in DatabaseHandler's login table) and the two user requests to the
 * web API: the password e-mail and the user search.
 */
public class UserFunctions {

    private static String apiURL = "https://backend.example/api/";

    private static String search_users_tag = "search_users";

    private Https https;

    public UserFunctions(Context context) {

        https = new Https(context);
    }

    /**
     * Asks the server to send the e-mail of the given kind (tag, e.g. "fpsw") to the address.
     * Returns the server's JSON reply, or an empty JSONObject when the reply is not JSON.
     */
    public JSONObject inviteByEmail(String tag, String email) {

        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("tag", tag));
        params.add(new BasicNameValuePair("email", email));

        return getJSON(params);
    }

    /**
     * Looks up registered users whose e-mail contains the key. The reply holds their e-mails in
     * the "user" array.
     */
    public JSONObject searchUsers(String key) {

        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("tag", search_users_tag));
        params.add(new BasicNameValuePair("key", key));

        return getJSON(params);
    }

    private JSONObject getJSON(List<NameValuePair> params) {

        try {

            HttpPost httpPost = new HttpPost(apiURL);
            httpPost.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));

            return new JSONObject(https.execute(httpPost));

        } catch (Exception e) {

            Log.e("UserFunctions", "Error parsing reply " + e.toString());
        }

        return new JSONObject();
    }

    // The user is logged in while the login table has a row
    public boolean isUserLoggedIn(Context context) {

        DatabaseHandler db = new DatabaseHandler(context);

        return db.getRowCount() > 0;
    }

    // Removes the logged-in user from the login table
    public void logoutUser(Context context) {

        DatabaseHandler db = new DatabaseHandler(context);
        db.resetTables();
    }
}
