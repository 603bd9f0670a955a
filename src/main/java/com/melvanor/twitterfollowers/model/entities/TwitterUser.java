package com.melvanor.twitterfollowers.model.entities;

/**
 * A Twitter account with its counts, already formatted for the widget. An empty id marks a user
 * that was not found or could not be fetched.
 */
public class TwitterUser {

    private final String id;
    private final String followers;
    private final String following;

    public TwitterUser(String id, String followers, String following) {
        this.id = id;
        this.followers = followers;
        this.following = following;
    }

    public String getId() {
        return id;
    }

    public String getFollowers() {
        return followers;
    }

    public String getFollowing() {
        return following;
    }
}
