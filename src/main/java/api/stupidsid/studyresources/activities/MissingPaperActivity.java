/*
 * Lets the user report a missing paper for one subject. The subject name comes from the launching
 * intent and the course name from default shared preferences, and both are shown on the screen. On
 * send, submitMessage checks the text field, adds subject, semester, course and app name to the
 * text, and passes it to sendFeedback. sendFeedback posts the text as form fields through Volley
 * while a non-cancelable ProgressDialog is shown. A reply with saved true closes the screen with a
 * toast; any other reply, a parse error or a network error keeps the screen open and shows a
 * Snackbar. onDestroy dismisses the dialog and cancels requests tagged LOG_TAG.
 */
package api.stupidsid.studyresources.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import api.stupidsid.studyresources.R;
import api.stupidsid.studyresources.utils.LogUtils;
import api.stupidsid.studyresources.utils.UserManager;
import api.stupidsid.studyresources.utils.VolleySingleton;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class MissingPaperActivity extends AppCompatActivity {

    /**
     * Used both as the log tag and as the Volley request tag that onDestroy cancels by.
     */
    private static final String LOG_TAG = MissingPaperActivity.class.getSimpleName();

   
    private EditText messageInput;
    private ProgressDialog progressDialog;
    private String subjectName = "";
    private SharedPreferences preferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_missing_paper);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        subjectName = getIntent().getStringExtra("subject_name");
        ((TextView) findViewById(R.id.subject_name)).setText(subjectName);

        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        ((TextView) findViewById(R.id.course_name)).setText(preferences.getString("course_name", ""));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The paper_date view serves as the free-text message field.
        messageInput = (EditText) findViewById(R.id.paper_date);
        findViewById(R.id.missing_paper_send_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitMessage();
            }
        });
    }

    private void submitMessage() {
        // Whitespace-only input counts as empty: the field shows an error and nothing is sent.
        if (messageInput.getText().toString().trim().length() == 0) {
            messageInput.setError("Field cannot be empty");
            return;
        }
        String message = messageInput.getText().toString().trim();
        // Example: typing "Need last paper" for subject "Maths" gives "Need last paper\nSubject :
        // Maths\nSemester : " followed by the saved product_name, then the course and app name
        // lines.
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(message);
        stringBuilder.append("\nSubject : ").append(subjectName);
        stringBuilder.append("\nSemester : ").append(preferences.getString("product_name", ""));
        stringBuilder.append("\nCourse : ").append(preferences.getString("course_name", ""));
        stringBuilder.append("\nApp Name : ").append(getString(R.string.app_name)).append("\n");
        sendFeedback(stringBuilder.toString(), "Message on Missing Paper Page");

    }

    private void sendFeedback(final String message, final String subject) {
        // A new dialog is made on each send. Because it is not cancelable, Back cannot close it;
        // only a callback or onDestroy dismisses it.
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.sending_your_feedback));
        progressDialog.setIndeterminate(false);
        progressDialog.setCancelable(false);
        progressDialog.show();
        LogUtils.LOGD(LOG_TAG, "API url is " + "https://feedback.example/contactMessages/add.json");
        StringRequest stringRequest = new StringRequest(Request.Method.POST, "https://feedback.example/contactMessages/add.json", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                LogUtils.LOGD(LOG_TAG, "onResponse: " + response);
                // The dialog is dismissed before parsing, so it closes whether the reply is saved,
                // rejected or malformed.
                if (progressDialog.isShowing()) progressDialog.dismiss();
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    // getJSONObject and getBoolean throw JSONException when a key is missing or
                    // has the wrong type; the catch below shows the same message as saved false.
                    JSONObject messageObj = jsonObject.getJSONObject("contactMessage");
                    if (messageObj.getBoolean("saved")) {
                        Toast.makeText(MissingPaperActivity.this, "Message Sent", Toast.LENGTH_SHORT).show();
                        MissingPaperActivity.this.finish();
                    } else {
                        Snackbar.make(MissingPaperActivity.this.findViewById(R.id.content_missing_paper), R.string.swwta,
                                Snackbar.LENGTH_SHORT).show();
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    Snackbar.make(MissingPaperActivity.this.findViewById(R.id.content_missing_paper), R.string.swwta,
                            Snackbar.LENGTH_SHORT).show();
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                LogUtils.LOGD(LOG_TAG, "onErrorResponse: " + error.getMessage());
                // Only a lost connection gets the no-network message; timeouts and server errors
                // get the generic one.
                if (error instanceof NoConnectionError) {
                    Snackbar.make(MissingPaperActivity.this.findViewById(R.id.content_missing_paper),
                            getString(R.string.no_net), Snackbar.LENGTH_SHORT).show();
                } else {

                    Snackbar.make(MissingPaperActivity.this.findViewById(R.id.content_missing_paper), R.string.swwta,
                            Snackbar.LENGTH_SHORT).show();
                }
                if (progressDialog.isShowing()) progressDialog.dismiss();
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("subject", subject);
                params.put("message", message);
                // Added after subject and message, so any UserManager parameter with the same key
                // replaces them in the HashMap.
                params.putAll(new UserManager(MissingPaperActivity.this).getParamsToSend());
                return params;
            }
        };
        stringRequest.setTag(LOG_TAG);
        // The first attempt waits 25 s. With one retry and a backoff multiplier of 1.0, Volley
        // raises the timeout to 25000 + 25000 × 1.0 = 50000 ms for the second attempt.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(25000, 1, 1.0F));
        new VolleySingleton(this).addToRequestQueue(stringRequest);


    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the toolbar's up arrow finishes the screen, but every item is reported as handled.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return true;
    }

    @Override
    protected void onDestroy() {
        // Dismissing first stops a dialog that is still showing from outliving its window, and
        // cancelling by tag means no callback arrives for a destroyed screen.
        dismissProgress();
        new VolleySingleton(this).cancelPendingRequests(LOG_TAG);
        super.onDestroy();
    }

    private void dismissProgress() {
        // progressDialog stays null until the first send, so this check covers a screen closed
        // before any request.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }
}
