package com.melvanor.twitterfollowers.model.entities;

/**
 * A Facebook page with its like count, already formatted for the widget. An empty id and name
 * mark a page that was not found or could not be fetched.
 */
public class FbPage {

    private final String id;
    private final String name;
    private final String category;
    private final String link;
    private final String likes;

    public FbPage(String id, String name, String category, String link, String likes) {
        this.id = id;
        this.name = name;
        this.category = category;
        this.link = link;
        this.likes = likes;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getCategory() {
        return category;
    }

    public String getLink() {
        return link;
    }

    public String getLikes() {
        return likes;
    }
}
