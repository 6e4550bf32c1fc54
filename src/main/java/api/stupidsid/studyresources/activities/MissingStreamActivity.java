/*
 * Collects a report of a stream or course missing from the course list, together with the college
 * name and optional name and contact fields, and posts it as feedback. onClickSubmitMissingCourse
 * requires the error and college fields. It builds a labelled message that also carries the user's
 * email from UserManager and passes it to sendFeedback. sendFeedback shows a blocking
 * ProgressDialog and sends a Volley form POST tagged "SomethingMissing". A saved:true reply closes
 * the screen; other outcomes show a Snackbar. onDestroy dismisses the dialog and cancels requests
 * with that tag.
 */
package api.stupidsid.studyresources.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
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

public class MissingStreamActivity extends AppCompatActivity {

    
    private EditText collegeInput;
    private EditText contactInput;
    private EditText errorInput;
    private EditText nameInput;
    private View submitButton;
    private ProgressDialog dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_missing_stream);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        errorInput = (EditText) findViewById(R.id.error_edittext);
        collegeInput = (EditText) findViewById(R.id.college_name_edt);
        nameInput = (EditText) findViewById(R.id.your_name_edt);
        contactInput = (EditText) findViewById(R.id.contact_number_edt);
        submitButton = findViewById(R.id.submit_error_button);
        // Logs the app name that is later added to every message.
        LogUtils.LOGD("SomethingMissing","APP_NAME is  "+getApplicationContext().getString(R.string.app_name));
    }

    /**
     * Takes a View, the signature Android needs for a method named in a layout's onClick
     * attribute.
     */
    public void onClickSubmitMissingCourse(View view) {
        // Check if error edittext is empty
        if (errorInput.getText().toString().trim().length() == 0) {
            errorInput.setError("Field cannot be empty");
            return;
        }
        // The college field is required as well; the name and contact fields are not checked and
        // may be added as empty text.
        if (collegeInput.getText().toString().trim().length() == 0) {
            collegeInput.setError("No College Name found");
            return;
        }
        // Make a call to our server
        StringBuilder message = new StringBuilder();
        // Fields are added untrimmed even though the checks above trim. Example: error "Civil" and
        // college "ABC" give "Missing Stream : Civil \nCollege : ABC \n" before the name line.
        message.append("Missing Stream : ").append(errorInput.getText().toString()).append(" \n");
        message.append("College : ").append(collegeInput.getText().toString()).append(" \n");
        message.append("Name : ").append(nameInput.getText().toString()).append(" \n");
        // The email comes from UserManager rather than from a field on this screen.
        message.append("Email : ").append(new UserManager(this).getUserEmail()).append(" \n");
        message.append("Contact : ").append(contactInput.getText().toString()).append(" \n\n");
        message.append("App Name : ").append(getString(R.string.app_name)).append("\n");
        LogUtils.LOGD("SomethingMissing", message.toString());
        sendFeedback(message.toString(), "Message on Missing Stream Page");
    }


    private void sendFeedback(final String message, final String subject) {
        // Both callbacks dismiss the dialog, and so does onDestroy if the screen closes first.
        dialog = new ProgressDialog(this);

        dialog.setMessage(getString(R.string.sending_your_feedback));
        dialog.setIndeterminate(false);
        dialog.setCancelable(false);
        dialog.show();
        LogUtils.LOGD("SomethingMissing","test " + "https://feedback.example/contactMessages/add.json");
        StringRequest stringRequest = new StringRequest(Request.Method.POST, "https://feedback.example/contactMessages/add.json", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                LogUtils.LOGD("SomethingMissing", "onResponse: " + response);
                if (dialog.isShowing()) dialog.dismiss();
                try {
                    // A reply that is not a JSON object, or has no contactMessage or saved key,
                    // ends in the catch below.
                    JSONObject jsonObject = new JSONObject(response);
                    JSONObject messageObj = jsonObject.getJSONObject("contactMessage");
                    // Only an explicit saved true counts as success and closes the form; saved
                    // false keeps the typed text for another try.
                    if (messageObj.getBoolean("saved")) {
                        Toast.makeText(MissingStreamActivity.this, "Message Sent", Toast.LENGTH_SHORT).show();
                        MissingStreamActivity.this.finish();
                    } else {
                        Snackbar.make(MissingStreamActivity.this.findViewById(R.id.rootview), R.string.swwta, Snackbar.LENGTH_SHORT)
                                .show();
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    Snackbar.make(MissingStreamActivity.this.findViewById(R.id.rootview), R.string.swwta, Snackbar.LENGTH_SHORT).show();
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                LogUtils.LOGD("SomethingMissing", "onErrorResponse: " + error.getMessage());
                // NoConnectionError gets the no-network text; all other Volley errors share the
                // generic message.
                if (error instanceof NoConnectionError) {
                    Snackbar.make(MissingStreamActivity.this.findViewById(R.id.rootview),
                            getString(R.string.no_net), Snackbar.LENGTH_SHORT).show();
                } else {

                    Snackbar.make(MissingStreamActivity.this.findViewById(R.id.rootview), R.string.swwta, Snackbar.LENGTH_SHORT).show();
                }
                if (dialog.isShowing()) dialog.dismiss();
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("subject", subject);
                params.put("message", message);
                // The user parameters are merged last, so a shared key would override subject or
                // message.
                params.putAll(new UserManager(MissingStreamActivity.this).getParamsToSend());
                return params;
            }
        };
        // Must match the literal that onDestroy cancels by, or a pending request would still
        // deliver to a destroyed screen.
        stringRequest.setTag("SomethingMissing");
        // 25 s for the first attempt and one retry, whose timeout Volley doubles to 50 s with a
        // multiplier of 1.0.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(25000, 1, 1.0F));
        new VolleySingleton(this).addToRequestQueue(stringRequest);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // dialog is null when nothing was sent, which the check allows for.
        if (dialog != null && dialog.isShowing()) dialog.dismiss();
        new VolleySingleton(this).cancelPendingRequests("SomethingMissing");
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }
}
