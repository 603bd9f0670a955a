package com.melvanor.twitterfollowers.util.io;

import android.content.Context;

import com.google.code.linkedinapi.schema.Company;
import com.google.code.linkedinapi.schema.ObjectFactory;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class CompanyGetter extends AccountGetter {

    /**
     * Returns the company of that name, or one with an empty id when it is unknown. Throws
     * IOException when the server can't be reached.
     */
    public static Company getCompany(String name, Context context) throws IOException, JSONException {
        Company company = new ObjectFactory().createCompany();
        company.setId("");
        JSONObject found = account("linkedin", name);
        if (found != null) {
            company.setId(found.getString("id"));
            company.setName(found.getString("name"));
            company.setNumFollowers(found.getLong("followers"));
        }
        return company;
    }

    public static boolean existCompany(Company company) {
        return !company.getId().equals("");
    }
}
