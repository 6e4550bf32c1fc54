/*
 * Shows a help form that posts the user's email, a message and a context-dependent subject to a
 * feedback endpoint as form fields. onCreate reads the caller's entry code from the intent. The
 * code picks the subject and builds a footer of error, course, semester or subject details. Then
 * onCreate wires the send button: a stored user email locks the email field, otherwise the typed
 * one is checked against Android's email pattern. checkMessage guards the message, and
 * sendFeedbackToServer swaps the button for a progress view until the Volley response or error
 * arrives. Requests are tagged with TAG so onDestroy can cancel any still pending.
 */
package api.stupidsid.studyresources.activities;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.Patterns;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import api.stupidsid.studyresources.R;
import api.stupidsid.studyresources.utils.LogUtils;
import api.stupidsid.studyresources.utils.UserManager;
import api.stupidsid.studyresources.utils.VolleySingleton;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.NoConnectionError;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class NeedHelpActivity extends AppCompatActivity {


    private static final String TAG = NeedHelpActivity.class.getSimpleName();
    private Button sendBtn;
    private View sendingView;
    EditText emailET;
    private EditText feedBack;
    /**
     * Sent as the POST subject; onCreate sets it from the entry code.
     */
    private String subjectForPostRequestAndAnalytics;
    /**
     * The send button handler sets emailID and checkMessage sets Message right before each send.
     */
    private String emailID,Message;
    /**
     * Extra context appended after the message in getParams; stays empty when the entry code adds
     * none.
     */
    private String footer="";
    private String VERSION_NUMBER;

    /**
     * Intent extra key for an error text; read only in the get-started entry code case.
     */
    public final static String ERROR_TEXT_GET_STARTED_PAGE  = "ERROR_TEXT_GET_STARTED_PAGE";

    /**
     * Intent extra key carrying one of the ENTRY_CODE values below.
     */
    public static final String NEED_HELP_CALLED_FROM = "called Need Help Activity from";
    public static final int ENTRY_CODE_GET_STARTED_PAGE = 0;
    public static final int ENTRY_CODE_SUBJECTS_LIST_PAGE = 1;
    public static final int ENTRY_CODE_COURSE_SELECTION_PAGE = 2;
    public static final int ENTRY_CODE_SEM_SELECTION_PAGE = 3;
    public static final int ENTRY_CODE_QUESTION_PAPER_SELECTION_PAGE = 4;
    public final static String SUBJECT_TAG = "SUBJECT";
    public final static String SEM_TAG = "SEM";
    public final static String COURSE_TAG = "COURSE";
    private int startedBy;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_need_help);
        setTitle("How can we help you ?");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The label's layout text is kept as a prefix and the installed versionName is appended;
        // if the package lookup fails the label keeps only its layout text.
        try {
            VERSION_NUMBER = getPackageManager().getPackageInfo(
                    getPackageName(), 0).versionName;
            TextView versionTV = (TextView) findViewById(R.id.version_number);
            Log.v("version",versionTV.getText().toString()+VERSION_NUMBER);
            versionTV.setText(versionTV.getText().toString()+VERSION_NUMBER);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        emailET = (EditText) findViewById(R.id.activity_need_help_email_et);
        emailET.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Clears the error as soon as the user starts editing, so a validation message
                // does not linger after a correction.
                emailET.setError(null);
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        feedBack = (EditText) findViewById(R.id.activity_need_help_feedback_et);
        feedBack.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Same as for the email field: any edit removes the "Please enter your message!"
                // error.
                feedBack.setError(null);
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        sendBtn = (Button) findViewById(R.id.activity_need_help_send_button);
        sendingView = findViewById(R.id.activity_need_help_sending_layout);
        // -1 when the caller passed no entry code, which matches no case below.
        startedBy = getIntent().getIntExtra(NEED_HELP_CALLED_FROM,-1);
        LogUtils.LOGD(TAG, "entry code for help page:" + startedBy);
        // Default subject, kept for -1 and any unknown code.
        subjectForPostRequestAndAnalytics = "Need Help Page";
        LogUtils.LOGD(TAG,"FOOTER  ot IS " + getIntent().getStringExtra(ERROR_TEXT_GET_STARTED_PAGE));
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // Each case sets the subject. The subjects-list, semester and question-paper cases also
        // build a footer from default SharedPreferences, reading missing keys as empty strings.
        switch (startedBy) {
            case ENTRY_CODE_GET_STARTED_PAGE:
                subjectForPostRequestAndAnalytics = "Need Help at Get Started Page";
                // The footer is added only when the caller supplied an error text.
                if(getIntent().getStringExtra(ERROR_TEXT_GET_STARTED_PAGE)!=null) {
                    footer = "\nError : "+getIntent().getStringExtra(ERROR_TEXT_GET_STARTED_PAGE);
                    LogUtils.LOGD(TAG,"FOOTER IS "+footer);
                }
                break;
            case ENTRY_CODE_SUBJECTS_LIST_PAGE:
                subjectForPostRequestAndAnalytics = "Need Help at Subjects List Page";
                footer =  "\nSem Name: " + preferences.getString("product_name","")
                        +"\nSem id: " + preferences.getString("product_id","")
                        +"\nCourse Name: " + preferences.getString("course_name","")
                        +"\nCourse Id: " + preferences.getString("course_id","");
                break;
            case ENTRY_CODE_COURSE_SELECTION_PAGE:
                subjectForPostRequestAndAnalytics = "Need Help at Course selection Page";
                break;
            case ENTRY_CODE_SEM_SELECTION_PAGE:
                subjectForPostRequestAndAnalytics = "Need Help at Semester selection Page";
                footer =  "\nCourse Name: " + preferences.getString("course_name","")
                        +"\nCourse Id: " + preferences.getString("course_id","");
               break;
            case ENTRY_CODE_QUESTION_PAPER_SELECTION_PAGE:
                subjectForPostRequestAndAnalytics = "Need Help at Question Paper selection Page";

                // The subject name comes from the extra that QuesPaperListActivity puts under
                // SUBJECT_TAG.
                footer =  "\nSubject Name " + getIntent().getStringExtra(SUBJECT_TAG) + "\nSem Name: " + preferences.getString("product_name","")
                    +"\nSem id: " + preferences.getString("product_id","")
                    +"\nCourse Name: " + preferences.getString("course_name","")
                    +"\nCourse Id: " + preferences.getString("course_id","");
            default:break;
        }
        // A stored email replaces the typed one: the field is filled and disabled, and the click
        // handler sends that email without pattern validation.
        final String userEmail = new UserManager(this).getUserEmail();
        if(!userEmail.equals("")) {
            emailET.setEnabled(false);
            emailET.setText(userEmail);
            feedBack.setHint(getString(R.string.need_help_message_hint));
            sendBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    emailID = userEmail;
                    checkMessage();
                }
            });
        } else {
            sendBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Trimmed text must be non-empty and match Patterns.EMAIL_ADDRESS before the
                    // message is checked; each failure sets its own error on the field and nothing
                    // is sent.
                    emailID = emailET.getText().toString().trim();
                    if (!emailID.isEmpty()) {
                        Pattern pattern = Patterns.EMAIL_ADDRESS;
                        if (pattern.matcher(emailID).matches()) {
                            emailID = emailET.getText().toString().trim();
                            emailET.setError(null);
                            checkMessage();
                        }else {
                            emailET.setError("Invalid Email");
                        }
                    } else {
                        emailET.setError("Please fill your email");
                    }
                }
            });
        }

    }


    /**
     * Sends only when the trimmed message is non-empty, so whitespace-only input gets an error
     * instead; relies on the click handler having set emailID first.
     */
    private void checkMessage() {
        if(!feedBack.getText().toString().trim().isEmpty()) {
            Message = feedBack.getText().toString().trim();
            sendFeedbackToServer(emailID, Message, subjectForPostRequestAndAnalytics);
        } else {
            feedBack.setError("Please enter your message!");
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Up closes the screen; every other item is also reported as handled by returning true.
        if (id ==  android.R.id.home) {
            finish();
        }
        return true;
    }

    /**
     * Hides the send button while the request is in flight so another tap cannot start a second
     * send. Both result paths restore it, except success, which finishes the activity.
     */
    private void sendFeedbackToServer(final String email, final String message, final String subject) {
        sendBtn.setVisibility(View.GONE);
        sendingView.setVisibility(View.VISIBLE);
        LogUtils.LOGD(TAG,"test "+ "https://feedback.example/contactMessages/add.json");
        StringRequest jsonRequest = new StringRequest(Request.Method.POST, "https://feedback.example/contactMessages/add.json", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                LogUtils.LOGD(TAG, "onResponse: " + response);
                try {
                    JSONObject json = new JSONObject(response);
                    // The body must be JSON with contactMessage.saved. A false flag shows a
                    // generic error, and a missing key or non-JSON body throws a JSONException
                    // that is only printed. In both cases control falls through to restore the
                    // button.
                    if (json.getJSONObject("contactMessage").getBoolean("saved")) {
                        Toast.makeText(NeedHelpActivity.this,getString(R.string.feedback_sent_message_version2),Toast.LENGTH_LONG).show();
                        finish();
                        // Returning here skips the button restore below, since the activity is
                        // closing.
                        return;
                    } else {
                        Snackbar.make(findViewById(R.id.rootview), R.string.swwta, Snackbar.LENGTH_SHORT).show();
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
                sendBtn.setVisibility(View.VISIBLE);
                sendingView.setVisibility(View.GONE);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                sendBtn.setVisibility(View.VISIBLE);
                sendingView.setVisibility(View.GONE);
                LogUtils.LOGD(TAG, "onErrorResponse: " + error.getMessage());
                // NoConnectionError gets its own no-network message; timeouts and server errors
                // share the generic one.
                if(error instanceof NoConnectionError)
                {
                    Snackbar.make(findViewById(R.id.rootview), getString(R.string.no_net), Snackbar.LENGTH_SHORT).show();
                }
                else
                    Snackbar.make(findViewById(R.id.rootview), R.string.swwta, Snackbar.LENGTH_SHORT).show();
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("email",email);
                params.put("subject",subject);
                params.put("message",  message + "\n\n"+footer+"\n");
                UserManager manager = new UserManager(NeedHelpActivity.this);
                params.putAll(manager.getParamsToSend());
                return params;
            }
        };
        jsonRequest.setTag(TAG);
        // 25 second timeout with one retry; with a backoff multiplier of 1.0 Volley raises the
        // retry's timeout to 50 seconds.
        jsonRequest.setRetryPolicy(new DefaultRetryPolicy(25000, 1, 1.0f));
        new VolleySingleton(this).addToRequestQueue(jsonRequest);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Calligraphy wraps the base context so its font handling applies to this screen's views.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels requests tagged TAG so their listeners do not run against views of a destroyed
        // activity.
        new VolleySingleton(this).cancelPendingRequests(TAG);
    }
}
