/*
 * Holds one user record and fills it either from a JSON row of an FQL result or from a local
 * database cursor. Both factory methods first look up the uid in AppSingleton's uidToUser map and
 * update that existing object when found, so repeated parsing refreshes a shared instance instead
 * of making a duplicate. A new object is not put into the map here. The JSON path keeps earlier
 * values when a key is missing or empty, except online presence, which it always overwrites. The
 * HasStableId and HasBitmap implementations let adapters and image loaders handle users
 * generically.
 */
package com.galvarex.facebookreader.model;

import android.database.Cursor;
import android.graphics.Bitmap;

import com.facebook.Response;
import com.facebook.model.GraphObject;
import com.galvarex.facebookreader.AppSingleton;
import com.galvarex.facebookreader.util.HasBitmap;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class User implements  HasStableId, HasBitmap {

    /**
     * Selects profile fields for every uid listed as uid2 in friend rows whose uid1 is the
     * signed-in user.
     */
    public static final String FRIEND_LIST_FQL =
            "SELECT uid, username, first_name, last_name, name, online_presence, pic_square, sex " +
                    "FROM user " +
                    "WHERE uid in (SELECT uid2 FROM friend WHERE uid1 = me())";

    /**
     * Same as FRIEND_LIST_FQL but keeps only friends whose online_presence is "active" or "idle".
     */
    public static final String ACTIVE_FRIEND_LIST_FQL =
            "SELECT uid, username, first_name, last_name, name, online_presence, pic_square, sex " +
                    "FROM user " +
                    "WHERE uid in (SELECT uid2 FROM friend WHERE uid1 = me())" +
                    " AND online_presence IN (\"active\", \"idle\")";

    /**
     * Fetches only uid and presence, so presence can be refreshed without reloading full profiles.
     */
    public static final String ACTIVE_FRIEND_LIST_PRESENCE_FQL =
            "SELECT uid, online_presence " +
                    "FROM user WHERE uid in (SELECT uid2 FROM friend WHERE uid1 = me())" +
                    " AND online_presence IN (\"active\", \"idle\")";

    /**
     * The only query here that also selects name_format and pic, which createUserFromJSONObject
     * copies into nameFormat and picUrl.
     */
    public static final String CURRENT_USER_FQL =
            "SELECT uid, username, first_name, last_name, name, name_format, online_presence, pic, pic_square, sex " +
                    "FROM user WHERE uid  = me()";

    /**
     * Ends in "uid in ", so the caller must append a parenthesized id list or subquery. Nothing
     * appended is escaped here.
     */
    public static final String FETCH_USER_FQL =
            "SELECT uid, username, first_name, last_name, name, online_presence, pic_square, sex " +
                    "FROM user WHERE uid in ";

    /**
     * Users who appear in the recipients of threads whose folder_id is 0.
     */
    public static final String RECENT_USER_LIST_FQL =
            "SELECT uid, username, first_name, last_name, name, online_presence, pic_square, sex " +
                    "FROM user WHERE uid in " +
                    "(SELECT recipients FROM thread WHERE folder_id = 0)";

    /**
     * Key used for the uidToUser lookup and returned as the stable id.
     */
    public long uid;

    public String name;

    public String username;

    public String firstName;

    public String lastName;

    public String middleName;

    public String nameFormat;

    /**
     * Presence as reported by FQL, e.g. "active" or "idle".
     */
    public String onlinePresence;

    public String picSquareUrl;

    public String picUrl;

    public String birthday;

    public String email;

    /**
     * Stays "male" unless a JSON row supplies a non-empty sex. createUserFromCursor never sets it,
     * so a new user built from a cursor keeps this default.
     */
    public String sex = "male";

    /**
     * Null until a loader calls setBitmap, for example ImageDownloaderAndSaver.onPostExecute.
     */
    public Bitmap picBitmap = null;

    /**
     * Volatile, so a write made on one thread is visible to reads on other threads without
     * locking.
     */
    public volatile boolean imageLoading = false;

    /**
     * Set only by createUserFromCursor, from column 11 being greater than 0.
     */
    public boolean isCurrent = false;


    /**
     * Builds users in array order, reusing cached instances. In screenshot mode the display name
     * is replaced: a first name of "robin" in any case gets one fixed name, and every other user
     * gets the other.
     */
    public static List<User> constructListFromJSONArray(JSONArray data) throws JSONException {
        List<User> friends = new ArrayList<User>();
        for (int i = 0; i < data.length(); i++) {
            JSONObject friendObject = data.getJSONObject(i);
            final User friend = createUserFromJSONObject(friendObject);
            if (AppSingleton.INSTANCE.screenshotMode) {
                if(friend.firstName.equalsIgnoreCase("robin")){
                    friend.name = "James Catson";
                } else {
                    friend.name = "John Hamsterton";
                }
            }


            friends.add(friend);

        }
        return friends;
    }

    /**
     * Expects the response's "data" property to be a JSONArray of user rows; it is cast without a
     * check.
     */
    public static List<User> constructListFromResponse(Response response) throws JSONException {
        GraphObject go = response.getGraphObject();
        JSONArray data = (JSONArray) go.getProperty("data");
        return constructListFromJSONArray(data);
    }

    /**
     * Copies each field only when optString returns non-empty, so a partial row, such as one from
     * ACTIVE_FRIEND_LIST_PRESENCE_FQL, updates presence but leaves the cached names and pictures
     * alone.
     */
    public static User createUserFromJSONObject(JSONObject friendObject) throws JSONException {
        final long uidTemp = friendObject.getLong("uid");
        User user = AppSingleton.INSTANCE.uidToUser.get(uidTemp);
        if(user == null){
            user = new User();
        }
        user.uid = uidTemp;
        final String name = friendObject.optString("name");
        if (!isEmpty(name)) {
            user.name = name;
        }

        final String username = friendObject.optString("username");
        if (!isEmpty(username)) {
            user.username = username;
        }
        final String firstName = friendObject.optString("first_name");
        if (!isEmpty(firstName)) {
            user.firstName = firstName;
        }

        final String lastName = friendObject.optString("last_name");
        if (!isEmpty(lastName)) {
            user.lastName = lastName;
        }
        final String middleName = friendObject.optString("middle_name");
        if (!isEmpty(middleName)) {
            user.middleName = middleName;
        }

        final String nameFormat = friendObject.optString("name_format");
        if (!isEmpty(nameFormat)) {
            user.nameFormat = nameFormat;
        }


        // Assigned without the empty check: optString yields "" for a missing key, so a row
        // lacking online_presence clears the previous presence to "".
        user.onlinePresence = friendObject.optString("online_presence");

        final String email = friendObject.optString("email");
        if (!isEmpty(email)) {
            user.email = email;
        }
        final String picSquareUrl = friendObject.optString("pic_square");
        if (!isEmpty(picSquareUrl)) {
            user.picSquareUrl = picSquareUrl;
        }
        final String picUrl = friendObject.optString("pic");
        if (!isEmpty(picUrl)) {
            user.picUrl = picUrl;
        }

        final String sex = friendObject.optString("sex");
        if (!isEmpty(sex)) {
            user.sex = sex;
        }
        return user;
    }

    /**
     * Treats null and "" alike, which is what lets the field copies above skip absent JSON keys.
     */
    private static boolean isEmpty(String str) {
        return str == null || str.length() <= 0;
    }

    @Override
    public long getStableId() {
        return this.uid;
    }

    @Override
    public void setBitmap(Bitmap bitmap) {
        this.picBitmap = bitmap;
    }

    @Override
    public Bitmap getBitmap() {
        return this.picBitmap;
    }

    /**
     * Reads columns by fixed position: 0 uid, 1 name, 2 username, 3 first, 4 last, 5 middle, 6
     * name format, 7 presence, 8 email, 9 square picture, 10 picture, 11 current flag. The query
     * must select them in this order. Unlike the JSON path, every field is overwritten, even with
     * null.
     */
    public static User createUserFromCursor(Cursor cursor) {
        final long uidTemp = cursor.getLong(0);
        User user = AppSingleton.INSTANCE.uidToUser.get(uidTemp);
        if(user == null){
            user = new User();
        }
        user.uid = uidTemp;
        user.name = cursor.getString(1);
        user.username = cursor.getString(2);
        user.firstName = cursor.getString(3);
        user.lastName = cursor.getString(4);
        user.middleName = cursor.getString(5);
        user.nameFormat = cursor.getString(6);
        user.onlinePresence = cursor.getString(7);
        user.email = cursor.getString(8);
        user.picSquareUrl = cursor.getString(9);
        user.picUrl = cursor.getString(10);
        user.isCurrent = cursor.getInt(11)>0;
        return user;
    }
}
