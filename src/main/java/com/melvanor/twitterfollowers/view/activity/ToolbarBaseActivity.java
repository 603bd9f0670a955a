package com.melvanor.twitterfollowers.view.activity;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Toolbar;

import com.melvanor.twitterfollowers.R;

/**
 * Base of the configuration screens: shows the subclass layout and uses its Toolbar as the action
 * bar, so the screens can colour it and put their menu in it.
 */
public abstract class ToolbarBaseActivity extends Activity {

    private Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutResource());
        toolbar = findViewById(R.id.toolbar);
        setActionBar(toolbar);
    }

    protected abstract int getLayoutResource();

    protected Toolbar getToolbar() {
        return toolbar;
    }

    /**
     * Shows the home arrow; the subclasses handle android.R.id.home as back.
     */
    protected void enableBackNavigation() {
        getActionBar().setDisplayHomeAsUpEnabled(true);
    }
}
