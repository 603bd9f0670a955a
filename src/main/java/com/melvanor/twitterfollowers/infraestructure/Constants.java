/*
 * Holds shared constants: an ad unit identifier string and four integer codes, one per social
 * network, numbered one to four.
 */
package com.melvanor.twitterfollowers.infraestructure;

public final class Constants {
    public static final String MY_ADS_UNIT_ID = "YOUR_AD_UNIT_ID";
    public static final int FB_PAGE_REQUEST_CODE = 1;
    public static final int TWITTER_FOLLOWERS_REQUEST_CODE = 2;
    public static final int LINKEDIN_FOLLOWERS_REQUEST_CODE = 3;
    public static final int INSTAGRAM_FOLLOWERS_REQUEST_CODE = 4;
}
