package com.sylavex.rgpv;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;

import api.stupidsid.studyresources.R;
import api.stupidsid.studyresources.activities.CoursesListActivity;

/**
 * The launcher: stores the institute id that CoursesListActivity reads and hands on to it, which
 * routes by the saved course and semester choice.
 */
public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // apply() updates the in-memory preferences at once, so CoursesListActivity, started next,
        // already sees institute_id.
        PreferenceManager.getDefaultSharedPreferences(this).edit()
                .putString("institute_id", getString(R.string.institute_id)).apply();
        startActivity(new Intent(this, CoursesListActivity.class));
        // Finishing means Back from the next screen does not return to this empty launcher.
        finish();
    }
}
