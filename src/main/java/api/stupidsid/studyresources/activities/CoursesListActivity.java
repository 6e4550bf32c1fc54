/*
 * Decides at launch whether course selection can be skipped. If saved preferences show a course
 * and a semester were already chosen, it forwards to the subject list; if only a course was
 * chosen, it forwards to the semester list, and in both cases it finishes. Otherwise it shows the
 * saved institute's courses. CourseLoadTask reads course rows from DatabaseManager off the main
 * thread and hands them to a new SemesterCourseAdapter. New data is requested through
 * DataExtractor, and a receiver that is registered only between onResume and onPause reloads the
 * list when a "COURSE" broadcast reports success.
 */
package api.stupidsid.studyresources.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import api.stupidsid.studyresources.R;
import api.stupidsid.studyresources.adapters.SemesterCourseAdapter;
import api.stupidsid.studyresources.database.DatabaseManager;
import api.stupidsid.studyresources.model.ResourceRecord;
import api.stupidsid.studyresources.utils.DataExtractor;
import api.stupidsid.studyresources.utils.UserManager;

import java.util.ArrayList;
import java.util.HashMap;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;
import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class CoursesListActivity extends AppCompatActivity {
    private RecyclerView coursesRecycler;
    private DatabaseManager databaseManager;

    /**
     * Created only when the course list is shown; onResume registers it and onPause unregisters
     * it, so broadcasts are handled only while the screen is in the foreground.
     */
    private BroadcastReceiver courseReceiver;
    private SharedPreferences preferences;
    private String instituteId = "";
    private UserManager userManager;
    /**
     * Value of the broadcast's output extra that means course data is ready; any other value is
     * treated as a failure.
     */
    private static int courseUpdateCode = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        userManager = new UserManager(CoursesListActivity.this);
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        databaseManager = new DatabaseManager(CoursesListActivity.this);
        CalligraphyConfig.initDefault(new CalligraphyConfig.Builder()
                .setDefaultFontPath("fonts/" + "OpenSans-Regular.ttf")
                .setFontAttrId(R.attr.fontPath)
                .build());
        instituteId = preferences.getString("institute_id", null);
        preferences.edit().putString("institute_id", instituteId).apply();
        // Both flags set leads to the subject list for the saved semester (product); only
        // course_selected leads to the semester list; neither leaves this screen to show courses.
        if (preferences.getBoolean("course_selected", false)) {
            if (preferences.getBoolean("sem_selected", false)) {
                Intent intent = new Intent(this, SubjectListActivity.class);
                intent.putExtra("product_id", preferences.getString("product_id", ""));
                intent.putExtra("product_name", preferences.getString("product_name", ""));

                // Set before the next screen starts, so that screen can read it from the same
                // preferences.
                preferences.edit().putBoolean("has_selected_something", true).apply();
                startActivity(intent);
                // Finishing removes this screen from the back stack, so Back from the forwarded
                // screen does not return to course selection.
                this.finish();
            } else {
                Intent intent = new Intent(this, SemesterListActivity.class);
                intent.putExtra("course_id", preferences.getString("course_id", ""));
                intent.putExtra("course_name", preferences.getString("course_name", ""));
                // Unlike the other extras, the institute course id comes from UserManager rather
                // than from preferences.
                intent.putExtra("institute_course_id", userManager.getInstituteCourseId());
                preferences.edit().putBoolean("has_selected_something", true).apply();
                startActivity(intent);
                this.finish();
            }
        } else {
            setContentView(R.layout.activity_courses_list);
            courseReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // A broadcast without the output extra reads as 0, which never equals
                    // courseUpdateCode (1), so it falls into the failure Snackbar.
                    int statusCode = intent.getIntExtra("output", 0);
                    if (statusCode == courseUpdateCode) {
                        // Start getting data in second AsyncTask
                        Log.v("inside", "broadcast course");
                        // Each success broadcast starts a new task that rebuilds the whole adapter
                        // from the table.
                        new CourseLoadTask().execute();
                    } else {
                        Snackbar.make(CoursesListActivity.this.findViewById(R.id.activity_courses_list), "Please check your network connection or try again.", Snackbar.LENGTH_SHORT).show();
                    }
                }
            };

            coursesRecycler = (RecyclerView) findViewById(R.id.university_recycler);
            coursesRecycler.setLayoutManager(new LinearLayoutManager(this));
            // If the table already holds courses for the saved institute ("-1" when none is
            // saved), they are shown at once; otherwise a fetch is requested with false as the
            // second argument.
            if (databaseManager.isInstituteIdInCourse(preferences.getString("institute_id", "-1"))) {
                Log.v("inside", "2nd async gonna be called");
                new CourseLoadTask().execute();
            } else {
                PreferenceManager.getDefaultSharedPreferences(this).edit().putString("institute_id", instituteId).apply();
                DataExtractor dataExtractor = new DataExtractor(CoursesListActivity.this, preferences);
                // Skips the request when the activity is already closing, so no fetch is started
                // for a screen that is going away.
                if (!isFinishing() && !isDestroyed()) {
                    dataExtractor.getCourseDetails(instituteId, false);
                }
            }
        }
    }


    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(courseReceiver);
    }


    @Override
    protected void onResume() {
        super.onResume();

        // The receiver is registered before the request below is made, so a success broadcast that
        // arrives quickly is not missed.
        IntentFilter filter = new IntentFilter("COURSE");
        registerReceiver(courseReceiver, filter);
        // On every return to the foreground the course table is emptied and courses are requested
        // again with true as the second argument; the list reloads when the success broadcast
        // arrives.
        databaseManager.truncateCourseTable();
        DataExtractor dataExtractor = new DataExtractor(CoursesListActivity.this, preferences);
        if (!isFinishing() && !isDestroyed()) {
            dataExtractor.getCourseDetails(preferences.getString("institute_id", ""), true);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.missing_course_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Refresh repeats what onResume does: it clears the table and requests courses again for
        // the saved institute.
        if (id == R.id.refresh) {
            // Refresh action
            databaseManager.truncateCourseTable();
            DataExtractor dataExtractor = new DataExtractor(CoursesListActivity.this, preferences);
            if (!isFinishing() && !isDestroyed())
                dataExtractor.getCourseDetails(preferences.getString("institute_id", ""), true);
        } else if (id == R.id.missing_course) {

            // Opens the form for reporting a stream that is not in the list.
            Intent missingStreamIntent = new Intent(CoursesListActivity.this, MissingStreamActivity.class);
            startActivity(missingStreamIntent);
        } else if (id == R.id.need_help) {
            Intent helpIntent = new Intent(this, NeedHelpActivity.class);
            // Tells the help screen it was opened from this screen.
            helpIntent.putExtra("called Need Help Activity from", NeedHelpActivity.ENTRY_CODE_COURSE_SELECTION_PAGE);
            startActivity(helpIntent);
        }
        return true;
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();

    }

    // AsyncTask to store Course data in View
    private class CourseLoadTask extends AsyncTask<Void, Void, Void> {
        /**
         * Filled by doInBackground on a worker thread and read by onPostExecute, which AsyncTask
         * runs on the main thread after the background step ends.
         */
        private ArrayList<HashMap<String, String>> courseRows = new ArrayList<>();
        private ArrayList<ResourceRecord> courses = new ArrayList<>();

        @Override
        protected Void doInBackground(Void... params) {
            // Each row is a map keyed by column name; a missing key gives null for that field of
            // the record.
            courseRows = databaseManager.getCourseData();
            Log.v("inside", "doInBckground");
            Log.v("size", String.valueOf(courseRows.size()));
            int j = 0;
            for (int i = 0; i < courseRows.size(); i++) {
                Log.v("j = ", String.valueOf(j));
                ResourceRecord course = new ResourceRecord();
                // The adapter shows getName and hands getId on as the institute course id.
                course.setInstituteId(courseRows.get(i).get("institute_id"));
                course.setId(courseRows.get(i).get("institute_course_id"));
                course.setCourseId(courseRows.get(i).get("course_id"));
                course.setName(courseRows.get(i).get("course_name"));
                course.setCourseAbbr(courseRows.get(i).get("course_abbr"));
                course.setCourseDegree(courseRows.get(i).get("course_degree"));

                courses.add(course);
                j++;
            }
            return null;

        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // A cancelled task does not touch the views.
            if (isCancelled()) {
                return;
            }
            // A new adapter is built on every run, so setAdapter replaces whatever list was shown
            // before.
            SemesterCourseAdapter adapter = new SemesterCourseAdapter(CoursesListActivity.this, courses, "",null);
            adapter.notifyDataSetChanged();
            coursesRecycler.setAdapter(adapter);
        }

    }

}
