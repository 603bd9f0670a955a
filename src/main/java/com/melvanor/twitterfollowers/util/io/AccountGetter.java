package com.melvanor.twitterfollowers.util.io;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The part that the four getters share: the requests to the accounts server and the text helpers
 * that the widgets and screens call through each getter.
 */
public class AccountGetter {

    /**
     * The system property that holds the accounts server's base URL.
     */
    public static final String BASE_URL_PROPERTY = "followers.server";
    private static final String DEFAULT_BASE_URL = "http://localhost:8080";

    /**
     * Returns the account of that network whose name equals the given one, ignoring case, or null
     * when the server has no such account. Throws IOException when the server can't be reached or
     * fails.
     */
    protected static JSONObject account(String network, String name) throws IOException, JSONException {
        String body = get(network + "/accounts?name=", name);
        return body == null ? null : new JSONObject(body);
    }

    /**
     * Turns an account of the server's answer into an entity.
     */
    protected interface Reader<T> {
        T read(JSONObject account) throws JSONException;
    }

    /**
     * Returns the account of that name, or the empty entity when it is unknown or the server
     * can't be reached.
     */
    protected static <T> T accountOrEmpty(String network, String name, Reader<T> reader, T empty)
            throws JSONException {
        try {
            JSONObject found = account(network, name);
            if (found != null) {
                return reader.read(found);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return empty;
    }

    /**
     * Returns the accounts of that network whose names contain the query, ignoring case. When none
     * matches or the server can't be reached, the list holds the empty entity alone.
     */
    protected static <T> List<T> search(String network, String query, Reader<T> reader, T empty)
            throws JSONException {
        List<T> found = new ArrayList<>();
        try {
            String body = get(network + "/search?q=", query);
            JSONArray data = new JSONObject(body).getJSONArray("data");
            for (int i = 0; i < data.length(); i++) {
                found.add(reader.read(data.getJSONObject(i)));
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (found.isEmpty()) {
            found.add(empty);
        }
        return found;
    }

    private static String get(String path, String value) throws IOException {
        URL url = new URL(System.getProperty(BASE_URL_PROPERTY, DEFAULT_BASE_URL) + "/" + path
                + URLEncoder.encode(value, "UTF-8"));
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try {
            int code = connection.getResponseCode();
            if (code == HttpURLConnection.HTTP_NOT_FOUND) {
                return null;
            }
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("The accounts server answered " + code);
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Formats a count with "." between thousands, e.g. 1250 gives "1.250"; the widgets strip the
     * dots again to compute the change.
     */
    protected static String formatCount(long count) {
        return String.format(Locale.GERMANY, "%,d", count);
    }

    public static String capitalize(String name) {
        return name.isEmpty() ? name : name.substring(0, 1).toUpperCase() + name.substring(1);
    }

    /**
     * The time of an update, as the widgets show it.
     */
    public static String now() {
        return new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.getDefault()).format(new Date());
    }
}
