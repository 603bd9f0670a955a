package com.melvanor.twitterfollowers.model.entities;

/**
 * An Instagram account: its user name, full name, picture and counts, already formatted for the
 * widget. An empty id marks a user that was not found or could not be fetched.
 */
public class InstagramUser {

    private final String id;
    private final String name;
    private final String fullName;
    private final String pictureUrl;
    private final String followers;
    private final String following;

    public InstagramUser(String id, String name, String fullName, String pictureUrl,
            String followers, String following) {
        this.id = id;
        this.name = name;
        this.fullName = fullName;
        this.pictureUrl = pictureUrl;
        this.followers = followers;
        this.following = following;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getFullName() {
        return fullName;
    }

    public String getPictureUrl() {
        return pictureUrl;
    }

    public String getFollowers() {
        return followers;
    }

    public String getFollowing() {
        return following;
    }
}
