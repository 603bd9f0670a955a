/*
 * Maps a network name to a filled Network for the parameterized tests. Network.of sets the values
 * most widgets share, then each case sets or overrides its own. The tests read the fields directly
 * after this one call. The Pref and ids fields are method references to the static loaders of each
 * configuration screen.
 */
package com.melvanor.twitterfollowers;

import android.app.Activity;
import android.appwidget.AppWidgetProvider;
import android.content.Context;

import com.melvanor.twitterfollowers.homewidget.FbPageLikesWidget;
import com.melvanor.twitterfollowers.homewidget.InstFollowersWidget;
import com.melvanor.twitterfollowers.homewidget.LinCoFollowersWidget;
import com.melvanor.twitterfollowers.homewidget.TwitterFollowersWidget;
import com.melvanor.twitterfollowers.infraestructure.FbConfiguration;
import com.melvanor.twitterfollowers.infraestructure.InstagramConfiguration;
import com.melvanor.twitterfollowers.infraestructure.LinkedinConfiguration;
import com.melvanor.twitterfollowers.infraestructure.TwitterConfiguration;

import java.util.List;
import java.util.function.Function;

/** What differs between the four widgets, for the tests that run on each. */
final class Network {

    /**
     * Matches the static (Context, int) loaders of the screens, so they fit as method references.
     */
    interface Pref {
        String load(Context context, int widgetId);
    }

    Class<? extends AppWidgetProvider> provider;
    Class<? extends Activity> screen;
    int layout, nameField, nameView, icon;
    /** The name typed, the name saved, the first count saved, the alert for an unknown name. */
    String typed, saved, count, unknownAlert;
    /** The label of the colour that a new screen shows. */
    String defaultColour;
    /** An edit of the accounts file, the first count after it and its change. */
    String countBefore, countAfter, countShown, change;
    Pref name, fans, colour;
    Function<Context, List<Integer>> ids;

    static Network of(String network) {
        Network n = new Network();
        // Shared defaults; instagram overrides the icon, linkedin the name view, and facebook and
        // instagram the default colour label.
        n.nameView = R.id.page_name;
        n.icon = R.id.icon;
        n.defaultColour = "Blue";
        switch (network) {
            case "twitter":
                n.provider = TwitterFollowersWidget.class;
                n.screen = TwitterConfiguration.class;
                n.layout = R.layout.tw_widget;
                n.nameField = R.id.twitter_username;
                n.typed = "melvanor";
                n.saved = "Melvanor";
                // Counts appear with "." between thousands, as formatCount gives for 1250.
                n.count = "1.250";
                n.unknownAlert = "Username does not exist or connection was lost";
                // These are replaced as literal text in ACCOUNTS, so they must match that data
                // exactly. Here 1250 becomes 1300, giving a change of "+50".
                n.countBefore = "followers=1250";
                n.countAfter = "followers=1300";
                n.countShown = "1.300";
                n.change = "+50";
                n.name = TwitterConfiguration::loadNamePref;
                n.fans = TwitterConfiguration::loadFansPref;
                n.colour = TwitterConfiguration::loadColorPref;
                n.ids = TwitterConfiguration::getTwitterWidgetIdList;
                break;
            case "facebook":
                n.provider = FbPageLikesWidget.class;
                n.screen = FbConfiguration.class;
                n.layout = R.layout.fb_widget;
                n.nameField = R.id.fbpage_name;
                n.typed = "apps";
                // The stored page name is not the typed text, so the test compares against this
                // value.
                n.saved = "Melvanor Apps";
                n.count = "5.400";
                n.unknownAlert = "Page name does not exist or connection was lost";
                n.defaultColour = "Dark Blue";
                n.countBefore = "likes=5400";
                n.countAfter = "likes=5000";
                n.countShown = "5.000";
                n.change = "-400";
                n.name = FbConfiguration::loadNamePref;
                n.fans = FbConfiguration::loadFansPref;
                n.colour = FbConfiguration::loadColorPref;
                n.ids = FbConfiguration::getFbLikesWidgetIdList;
                break;
            case "instagram":
                n.provider = InstFollowersWidget.class;
                n.screen = InstagramConfiguration.class;
                n.layout = R.layout.ins_widget;
                n.nameField = R.id.ins_user_name;
                n.icon = R.id.icon_ins;
                n.typed = "melvanor_dev";
                n.saved = "Melvanor_dev";
                // Below 1000 there is no separator. After the edit, 1005 shows as "1.005" with a
                // change of 1005 − 95 = +910.
                n.count = "95";
                n.unknownAlert = "Username does not exist or connection was lost";
                n.defaultColour = "Pink";
                n.countBefore = "followers=95";
                n.countAfter = "followers=1005";
                n.countShown = "1.005";
                n.change = "+910";
                n.name = InstagramConfiguration::loadNamePref;
                n.fans = InstagramConfiguration::loadFansPref;
                n.colour = InstagramConfiguration::loadColorPref;
                n.ids = InstagramConfiguration::getInsLikesWidgetIdList;
                break;
            // LinkedIn, and any name other than the three above, falls through to here.
            default:
                n.provider = LinCoFollowersWidget.class;
                n.screen = LinkedinConfiguration.class;
                n.layout = R.layout.lin_widget;
                n.nameField = R.id.company_name;
                // The same id names the field on the screen and the text on the widget, which are
                // different layouts.
                n.nameView = R.id.company_name;
                n.typed = "melvanor";
                n.saved = "Melvanor";
                n.count = "640";
                // The LinkedIn alert does not mention a lost connection.
                n.unknownAlert = "Company name does not exist";
                n.countBefore = "followers=640";
                n.countAfter = "followers=652";
                // 652 − 640 gives "+12"; both counts stay below 1000, so neither has a dot.
                n.countShown = "652";
                n.change = "+12";
                n.name = LinkedinConfiguration::loadNamePref;
                n.fans = LinkedinConfiguration::loadFansPref;
                n.colour = LinkedinConfiguration::loadColorPref;
                n.ids = LinkedinConfiguration::getLinkedinWidgetIdList;
        }
        return n;
    }
}
