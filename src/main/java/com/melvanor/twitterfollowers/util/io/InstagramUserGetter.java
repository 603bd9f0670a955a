package com.melvanor.twitterfollowers.util.io;

import android.content.Context;

import com.melvanor.twitterfollowers.model.entities.InstagramUser;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class InstagramUserGetter extends AccountGetter {

    /**
     * Returns the users whose names contain the given one. When none matches or the server can't
     * be reached, the list holds one user with an empty id.
     */
    public static List<InstagramUser> searchInstagramUsers(String name, Context context) throws JSONException {
        return search("instagram", name, InstagramUserGetter::user, new InstagramUser("", "", "", "", "", ""));
    }

    /**
     * Returns the user of that name, or one with an empty id when it is unknown or the server
     * can't be reached.
     */
    public static InstagramUser getInstagramUser(String name, Context context) throws JSONException {
        return accountOrEmpty("instagram", name, InstagramUserGetter::user, new InstagramUser("", "", "", "", "", ""));
    }

    private static InstagramUser user(JSONObject user) throws JSONException {
        return new InstagramUser(user.getString("id"), user.getString("name"), user.optString("full_name"),
                user.optString("picture"), formatCount(user.getLong("followers")),
                formatCount(user.getLong("following")));
    }

    public static boolean existUser(InstagramUser user) {
        return !user.getId().equals("");
    }
}
