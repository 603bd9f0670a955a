package com.melvanor.twitterfollowers.util.io;

import android.content.Context;

import com.melvanor.twitterfollowers.model.entities.FbPage;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class FbPageGetter extends AccountGetter {

    /**
     * Returns the pages whose names contain the given one. When none matches or the server can't
     * be reached, the list holds one page with an empty id and name.
     */
    public static List<FbPage> searchFbPage(String name, Context context) throws JSONException {
        return search("facebook", name, FbPageGetter::page, new FbPage("", "", "", "", ""));
    }

    /**
     * Returns the page of that name, or one with an empty id and name when it is unknown or the
     * server can't be reached.
     */
    public static FbPage getFbPage(String name, Context context) throws JSONException {
        return accountOrEmpty("facebook", name, FbPageGetter::page, new FbPage("", "", "", "", ""));
    }

    private static FbPage page(JSONObject page) throws JSONException {
        return new FbPage(page.getString("id"), page.getString("name"), page.optString("category"),
                page.optString("link"), formatCount(page.getLong("likes")));
    }

    /**
     * Pages have a category; a profile found by the search has none.
     */
    public static boolean isFacebookPage(FbPage page) {
        return !page.getCategory().equals("");
    }

    public static boolean existFanPage(FbPage page) {
        return !page.getId().equals("");
    }
}
