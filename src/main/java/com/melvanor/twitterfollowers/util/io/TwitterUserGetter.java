package com.melvanor.twitterfollowers.util.io;

import com.melvanor.twitterfollowers.model.entities.TwitterUser;

import org.json.JSONException;

public class TwitterUserGetter extends AccountGetter {

    /**
     * Returns the user, or one with an empty id when the name is unknown or the server can't be
     * reached.
     */
    public static TwitterUser getTwitterUser(String name) throws JSONException {
        return accountOrEmpty("twitter", name, user -> new TwitterUser(user.getString("id"),
                formatCount(user.getLong("followers")), formatCount(user.getLong("following"))),
                new TwitterUser("", "", ""));
    }

    public static boolean existTwitterUser(TwitterUser user) {
        return !user.getId().equals("");
    }
}
