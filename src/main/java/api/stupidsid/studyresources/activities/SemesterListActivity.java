/*
 * Shows the semesters of the course chosen on the previous screen and records that choice in
 * shared preferences. When a semester was already picked it skips straight to SubjectListActivity;
 * otherwise SemesterLoadTask reads the semesters from the local database into the RecyclerView. On
 * each resume the semester table is cleared and DataExtractor fetches the list again, and its
 * "SEM" broadcast triggers a fresh load. A completed load ends by posting the user's course to the
 * server.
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
import android.util.Base64;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import api.stupidsid.studyresources.R;
import api.stupidsid.studyresources.adapters.SemesterCourseAdapter;
import api.stupidsid.studyresources.database.DatabaseManager;
import api.stupidsid.studyresources.model.KeyValuePair;
import api.stupidsid.studyresources.utils.DataExtractor;
import api.stupidsid.studyresources.utils.LogUtils;
import api.stupidsid.studyresources.utils.UserManager;
import api.stupidsid.studyresources.utils.VolleySingleton;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class SemesterListActivity extends AppCompatActivity {
    /**
     * Value of the broadcast's "output" extra that marks a successful fetch.
     */
    private static int SUCCESS_CODE = 1;
    // Receives the "SEM" broadcast once the semester list fetch has finished.
    private BroadcastReceiver receiver;
    private SharedPreferences prefs;
    private DatabaseManager database;
    private String courseName;
    private String instituteCourseId;
    private RecyclerView semesterList;
    private String courseId = "";
    private UserManager userManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        database = new DatabaseManager(this);
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Marks a course as chosen and stores its id and name so later launches can reuse them.
        prefs.edit().putBoolean("course_selected", true).apply();

        userManager = new UserManager(SemesterListActivity.this);

        courseId = getIntent().getStringExtra("course_id");
        courseName = getIntent().getStringExtra("course_name");
        instituteCourseId = getIntent().getStringExtra("institute_course_id");
        userManager.setInstituteCourseId(instituteCourseId);

        prefs.edit().putString("course_id", courseId).apply();
        prefs.edit().putString("course_name", courseName).apply();

        // A saved semester choice forwards to SubjectListActivity with the stored product_id;
        // calling finish() in onCreate makes the system go straight to onDestroy, so onResume and
        // onPause don't run on this path.
        if (prefs.getBoolean("sem_selected", false)) {
            Intent subjectListActivity = new Intent(this, SubjectListActivity.class);
            subjectListActivity.putExtra("product_id", prefs.getString("product_id", ""));
            startActivity(subjectListActivity);
            finish();
        } else {
            setContentView(R.layout.activity_semester_list);
            semesterList = (RecyclerView) findViewById(R.id.sem_recycler);
            semesterList.setLayoutManager(new LinearLayoutManager(this));
            receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // A missing "output" extra reads as 0, which counts as a failure and shows the
                    // toast.
                    if (intent.getIntExtra("output", 0) == SUCCESS_CODE) {
                        Log.v("sem", "onReceive");
                        new SemesterLoadTask().execute();
                    } else {
                        Toast
                                .makeText(SemesterListActivity.this, "Please check your network connection or try again", Toast.LENGTH_SHORT)
                                .show();
                    }
                }
            };
            // Registered in onResume and unregistered in onPause.

            if (database.isCourseIdInSem(courseId.equals("") ? "-1" : courseId)) {
                // An empty course id is looked up as "-1"; semesters already stored for the course
                // are shown at once, before the fresh fetch in onResume.
                Log.v("sem", "db");
                new SemesterLoadTask().execute();
            } else {
                // Only constructs a DataExtractor here; the list request itself is started in
                // onResume.
                new DataExtractor(this, prefs);
                Log.v("sem", "CreateElse");
            }
        }
    }

    /**
     * Sends user_id and institute_course_id as form fields with HTTP Basic auth built from the
     * user's email and auth key; the "saved" value in the reply is read but not used, and a JSON
     * error is only printed.
     */
    public void postUserProfile() {
        StringRequest postJsonObjectRequest = new StringRequest(Request.Method.POST, "https://papers.example/userProfiles/add.json", new Response.Listener() {
            @Override
            public void onResponse(Object response) {
                parseResponse((String) response);
            }

            public void parseResponse(String output) {
                try {
                    JSONObject reader = new JSONObject(output);
                    reader.getJSONObject("userProfile").getString("saved");

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                LogUtils.LOGD("responseE", "onErrorResponse: " + error.getMessage());
                // Only a lost connection is shown to the user; other failures are just logged.
                if (error instanceof NoConnectionError) {
                    Snackbar.make(findViewById(R.id.content_search), getString(R.string.no_net), Snackbar.LENGTH_SHORT).show();
                }
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                HashMap<String, String> header = new HashMap<>();
                String userId = String.format("%s:%s", userManager .getUserEmail(), userManager.getUserAuthKey());
                // NO_WRAP keeps the Base64 text on one line, as a header value needs.
                String auth = "Basic " + Base64.encodeToString(userId.getBytes(), Base64.NO_WRAP);
                header.put("Authorization", auth);
                return header;
            }

            @Override
            protected Map<String, String> getParams() {


                UserManager userManager = new UserManager(SemesterListActivity.this);
                Map<String, String> params = new HashMap<>();
                params.put("user_id", userManager.getUserId());
                params.put("institute_course_id", userManager.getInstituteCourseId());
                return params;
            }
        };
        // 25000 ms timeout, one retry, backoff multiplier 1: Volley grows the timeout by itself
        // times the multiplier, so the retry waits up to 50000 ms.
        postJsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(25000, 1, 1));
        new VolleySingleton(SemesterListActivity.this).addToRequestQueue(postJsonObjectRequest);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pairs with registerReceiver in onResume, so the receiver is held only while the activity
        // is in the foreground.
        unregisterReceiver(receiver);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.change_course, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        SharedPreferences.Editor editor = prefs.edit();

        // Handle item selection
        switch (item.getItemId()) {
            // Clears stored semesters and asks DataExtractor to fetch again with the flag set to
            // true, unlike the false passed from onResume.
            case R.id.refresh:
                database.truncateSemTable();
                DataExtractor dataExtractor = new DataExtractor(this, prefs);
                // Skipped while the activity is finishing or destroyed.
                if (!isFinishing() && !isDestroyed()) {
                    dataExtractor.getSemesterList(courseId, true);
                }
                break;
            case R.id.change_course:
                // Clearing both flags sends later launches back through course selection.
                editor.putBoolean("sem_selected", false);
                editor.putBoolean("course_selected", false);
                editor.apply();
                Intent intent = new Intent(this, CoursesListActivity.class);
                startActivity(intent);
                finish();
                return true;
            case R.id.need_help:
                Intent intentNeedHelp = new Intent(this, NeedHelpActivity.class);
                intentNeedHelp.putExtra("called Need Help Activity from", NeedHelpActivity.ENTRY_CODE_SEM_SELECTION_PAGE);
                intentNeedHelp.putExtra("COURSE", courseName);
                startActivity(intentNeedHelp);
                break;
            default:
                break;
        }

        // Every item, handled or not, is reported as consumed.
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The receiver is registered before the fetch starts, so the "SEM" broadcast that ends the
        // fetch can be received.
        IntentFilter filter = new IntentFilter("SEM");
        registerReceiver(receiver, filter);

        // Clearing the table on every resume makes the list come from a fresh fetch rather than
        // from rows stored earlier.
        database.truncateSemTable();
        DataExtractor dataExtractor = new DataExtractor(this, prefs);
        if (!isFinishing() && !isDestroyed()) {
            dataExtractor.getSemesterList(courseId, false);
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    /**
     * Reads the course's semester rows off the main thread, mapping semester_id to key and
     * semester_name to value; the adapter is built on the main thread afterwards.
     */
    private class SemesterLoadTask extends AsyncTask<Void, Void, Void> {

        private ArrayList<HashMap<String, String>> semesterData = new ArrayList<>();
        private ArrayList<KeyValuePair> semesters = new ArrayList<>();

        @Override
        protected Void doInBackground(Void... params) {

            semesterData = database.getSemData(courseId);

            for (int i = 0; i < semesterData.size(); i++) {
                KeyValuePair semester = new KeyValuePair();
                semester.setKey(semesterData.get(i).get("semester_id"));
                semester.setValue(semesterData.get(i).get("semester_name"));
                semesters.add(semester);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            showSemesters(aVoid);
        }

        protected void showSemesters(Void aVoid) {
            // A cancelled task leaves the list as it was and posts nothing.
            if (isCancelled())
                return;

            SemesterCourseAdapter semesterAdapter = new SemesterCourseAdapter(SemesterListActivity.this, semesters, "sem");

            semesterList.setAdapter(semesterAdapter);
            // Runs after every completed load, so the profile is posted again whenever the list
            // reloads.
            postUserProfile();
        }
    }

}
