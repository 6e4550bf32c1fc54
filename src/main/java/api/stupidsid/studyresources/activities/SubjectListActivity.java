/*
 * Shows the subjects of one product, whose id and name arrive as the intent extras "product_id"
 * and "product_name" and are copied into the default SharedPreferences. onCreate either asks
 * DataExtractor to fetch the product from the server, when the product is missing from
 * DatabaseManager or "stale_data" is set, or runs LoadSubjectsTask at once. LoadSubjectsTask reads
 * the rows from the database and builds the SubjectListAdapter. A receiver for the "SUB" action
 * starts LoadSubjectsTask again when its "output" extra equals OUTPUT_SUCCESS. The public setters
 * store a chosen subject and paper rows, which the permission and activity-result callbacks read
 * to reopen a subject or resume a download. Also posts the user profile and negative feedback with
 * Volley, stores and shows three welcome notifications on the first run, and drives a rate-us
 * panel whose answers are kept in the "ShortCutPrefs" preferences.
 */
package api.stupidsid.studyresources.activities;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.design.widget.Snackbar;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.Spanned;
import android.util.Base64;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import api.stupidsid.studyresources.R;
import api.stupidsid.studyresources.RequestPermissionActivity;
import api.stupidsid.studyresources.adapters.SubjectListAdapter;
import api.stupidsid.studyresources.model.ContactInfo;
import api.stupidsid.studyresources.database.DatabaseManager;
import api.stupidsid.studyresources.utils.DataExtractor;
import api.stupidsid.studyresources.utils.UserManager;
import api.stupidsid.studyresources.utils.VolleySingleton;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.NoConnectionError;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

import static api.stupidsid.studyresources.utils.LogUtils.LOGD;

public class SubjectListActivity extends AppCompatActivity {

    private static final String TAG = SubjectListActivity.class.getSimpleName();
    /**
     * Compared with the int extra "output" of a "SUB" broadcast. A broadcast without that extra
     * reads as 0, so it counts as a failure and shows the network toast.
     */
    private static int OUTPUT_SUCCESS = 1;
    /**
     * Read back only through getSelectedSubject(). It stays null until setSelectedSubject is
     * called, and it is passed on as it is.
     */
    public ContactInfo selectedSubject;
    /**
     * Paper rows for a pending download, handed unchanged to adapter.startPaperDownload by
     * resumePaperDownload.
     */
    public ArrayList<HashMap<String, String>> paperRows;
    private RecyclerView recyclerView;
    private SubjectListAdapter adapter;
    private DatabaseManager databaseManager;
    private BroadcastReceiver receiver;
    private TextView emptyView;
    private ProgressDialog progressDialog;
    private View ratingLayout;
    /**
     * Replaced in onCreate by the "product_id" extra. That value is null when the launching intent
     * does not carry the extra.
     */
    private String productId = "";
    private String productName = "";
    private UserManager userManager;
    /**
     * Only ever incremented in the shown code. Once it reaches 1, every later back press sends the
     * user to the home screen.
     */
    private int backPressCount = 0;

    /**
     * The builder uses this id on every version, but a channel with the id is created only on
     * Android O and later, in showNotification.
     */
    String channelId = "channel_01";
    String channelName = "api";
    /**
     * Assigned only when SDK_INT is O or above, so on older versions it stays null and is never
     * used.
     */
    NotificationChannel channel;

    @Override
    public void onBackPressed() {
        // The second press launches the home screen in a new task instead of calling finish(), so
        // this activity stays in its task in the background.
        if (backPressCount >= 1) {
            Intent startMain = new Intent(Intent.ACTION_MAIN);
            startMain.addCategory(Intent.CATEGORY_HOME);
            startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(startMain);
        } else {
            Snackbar.make(findViewById(R.id.rootviewSubjects), "Press back once again to exit", Snackbar.LENGTH_SHORT).show();
            ++backPressCount;
        }
    }

    /**
     * The default SharedPreferences, assigned at the start of onCreate. Every method below that
     * reads it runs after that point.
     */
    private SharedPreferences preferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LOGD(TAG,"ON CREATE");

        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        userManager = new UserManager(this);

        // "is_first" defaults to true, so this branch runs on the first launch after install. Both
        // branches then write false, so later launches take the else branch.
        if (preferences.getBoolean("is_first", true)) {
            setContentView(R.layout.activity_subject_list);

            recyclerView = (RecyclerView) findViewById(R.id.solutions_recycler);
            recyclerView.setNestedScrollingEnabled(false);
            recyclerView.setLayoutManager(new LinearLayoutManager(this));

            ratingLayout = findViewById(R.id.complete_rating_layout);

            // The extras are stored in preferences as received, even if null. showNotification
            // later rebuilds its intent from these stored values.
            productId = getIntent().getStringExtra("product_id");
            productName = getIntent().getStringExtra("product_name");

            // Each apply() commits its own editor in the background, but the in-memory values are
            // visible to later getters at once.
            preferences.edit().putString("product_id", productId).apply();
            preferences.edit().putBoolean("sem_selected", true).apply();
            preferences.edit().putString("product_name", productName).apply();
            preferences.edit().putBoolean("is_first", false).apply();

            // Runs before saveUserProfile, whose request body reads the product id through
            // UserManager.getProductId().
            userManager.setProductId(productId);
            saveUserProfile();

            databaseManager = new DatabaseManager(SubjectListActivity.this);

            emptyView = (TextView) findViewById(R.id.subject_empty_view);

            SharedPreferences sharedpreferences = PreferenceManager.getDefaultSharedPreferences(this);
            // "stale_data" defaults to true, so the first check after install always fetches. It
            // is cleared before the fetch starts, so a later launch fetches again only if the
            // product is still missing from the database.
            boolean staleData = sharedpreferences.getBoolean("stale_data", true);
            // Example: the product is already in the subjects table and stale_data is false, so no
            // request is made and the subjects load from the database.
            if (!databaseManager.isProductIdInSubjects(productId) || staleData) {
                sharedpreferences.edit().putBoolean("stale_data", false).apply();
                if (userManager.isNetConnected()) {
                    Log.d(TAG,"Extracting data");
                    DataExtractor dataExtractor = new DataExtractor(SubjectListActivity.this, preferences);
                    // Avoids starting a request whose result would arrive after the activity has
                    // gone.
                    if (!isFinishing() && !isDestroyed()) {
                        dataExtractor.getProductDetails(
                                productId,
                                userManager.getUserEmail(),
                                userManager.getUserAuthKey()
                        );
                    }
                } else showNoNetLayout();
            } else {
                new LoadSubjectsTask().execute();
            }
            // Each build call makes a fresh map with a fresh timestamp. The stored and the shown
            // copies can therefore differ by the few milliseconds between the calls.
            databaseManager.insertNotifications(buildInitialNotification());
            databaseManager.insertNotifications(buildSecondNotification());
            databaseManager.insertNotifications(buildThirdNotification());
            // notif_id (1, 2, 3) is both the PendingIntent request code and the notification id,
            // so the three show as separate notifications.
            showNotification(buildInitialNotification());
            showNotification(buildSecondNotification());
            showNotification(buildThirdNotification());
        } else {
            // Unlike the first-run branch, this one starts the fetch without checking connectivity
            // and never calls showNoNetLayout. Only this branch checks whether to show the rate-us
            // panel.
            LOGD(TAG, "NOT FIRST USER");
            setContentView(R.layout.activity_subject_list);
            getSupportActionBar().hide();
            getSupportActionBar().show();

            setContentView(R.layout.activity_subject_list);

            recyclerView = (RecyclerView) findViewById(R.id.solutions_recycler);
            recyclerView.setNestedScrollingEnabled(false);
            recyclerView.setLayoutManager(new LinearLayoutManager(this));

            ratingLayout = findViewById(R.id.complete_rating_layout);

            productId = getIntent().getStringExtra("product_id");
            productName = getIntent().getStringExtra("product_name");

            preferences.edit().putString("product_id", productId).apply();
            preferences.edit().putBoolean("sem_selected", true).apply();
            preferences.edit().putString("product_name", productName).apply();
            preferences.edit().putBoolean("is_first", false).apply();


            userManager.setProductId(productId);

            if (preferences.getBoolean("sem_selected", false)) {
                saveUserProfile();
            }

            databaseManager = new DatabaseManager(SubjectListActivity.this);

            emptyView = (TextView) findViewById(R.id.subject_empty_view);

            SharedPreferences sharedpreferences = PreferenceManager.getDefaultSharedPreferences(this);
            boolean staleData = sharedpreferences.getBoolean("stale_data", true);
            if (!databaseManager.isProductIdInSubjects(productId) || staleData) {
                sharedpreferences.edit().putBoolean("stale_data", false).apply();
                DataExtractor dataExtractor = new DataExtractor(SubjectListActivity.this, preferences);
                if (!isFinishing() && !isDestroyed()) {
                    dataExtractor.getProductDetails(
                            productId,
                            userManager.getUserEmail(),
                            userManager.getUserAuthKey()
                    );
                }
            } else {
                new LoadSubjectsTask().execute();
            }

            /*Calling Rate us view to show whether app has to be rated or not   */
            LOGD(TAG, "CHECKING PERMISSION DONE");
            // ratingLayout comes from findViewById and is null if the inflated layout has no
            // complete_rating_layout view.
            if (ratingLayout != null && userManager.checkIfRateUsShouldBeShown()) {
                showRateUsLayout();
            }
            LOGD(TAG, "LOPER ENDED");
        }
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The default 0 means a broadcast with no "output" extra takes the failure branch.
                int result = intent.getIntExtra("output", 0);

                if (result == OUTPUT_SUCCESS) {
                    new LoadSubjectsTask().execute();
                } else {
                    Toast.makeText(SubjectListActivity.this, "Please check your network connection or try again", Toast.LENGTH_SHORT).show();
                }
            }
        };
        // Registered in onResume and unregistered in onPause, so the receiver is active only while
        // the screen is in the foreground.
        LOGD(TAG, "ONCREATE ENDED");
    }

    /**
     * Swaps the list for the no-network panel. The retry button does something only when the
     * device is connected again; otherwise a tap leaves the panel as it is.
     */
    private void showNoNetLayout() {
        findViewById(R.id.no_net_layout).setVisibility(View.VISIBLE);
        findViewById(R.id.solutions_recycler).setVisibility(View.GONE);
        findViewById(R.id.btn_try_again).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (userManager.isNetConnected()) {
                    findViewById(R.id.no_net_layout).setVisibility(View.GONE);
                    findViewById(R.id.solutions_recycler).setVisibility(View.VISIBLE);

                    DataExtractor dataExtractor = new DataExtractor(SubjectListActivity.this, preferences);
                    if (!isFinishing() && !isDestroyed()) {
                        dataExtractor.getProductDetails(
                                productId,
                                userManager.getUserEmail(),
                                userManager.getUserAuthKey()
                        );
                    }
                }
            }
        });
    }

    /**
     * Request codes other than 474 and 1232 match no case and are ignored.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        switch (requestCode) {
            // 474 is the storage permission request for the adapter's action on the chosen
            // subject. On denial, the user is sent to RequestPermissionActivity, whose answer
            // comes back to onActivityResult as 937.
            case 474:
                //If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    LOGD(TAG, " PERMISSION_GRANTED");

                    // Reopens the subject stored through setSelectedSubject. It uses the adapter
                    // that LoadSubjectsTask assigned.
                    adapter.openSubject(getSelectedSubject());
                    // permission was granted
                } else {
                    LOGD(TAG, "PERMISSION DENIED");
                    Intent i = new Intent(this, RequestPermissionActivity.class);
                    startActivityForResult(i, 937);
                }
                return;
            // 1232 takes the same path as 474, but on success it resumes the paper download with
            // the stored subject and paper rows.
            case 1232: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    LOGD(TAG, " PERMISSION_GRANTED");
                    resumePaperDownload();
                } else {
                    LOGD(TAG, "PERMISSION DENIED");
                    Intent i = new Intent(this, RequestPermissionActivity.class);
                    startActivityForResult(i, 937);
                }
            }
            return;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // RESULT_OK from the permission screen means the permission is now granted, so the pending
        // paper download is resumed. A cancel changes nothing.
        if (requestCode == 937) {
            if (resultCode == RESULT_OK) {
                LOGD(TAG, " RESULT_OK");
                resumePaperDownload();
            }

            if (resultCode == RESULT_CANCELED) {
                LOGD(TAG, " RESULT_CANCELED");
            }
        }
    }

    /**
     * No download starts until LoadSubjectsTask has created the adapter.
     */
    private void resumePaperDownload() {
        // When set, selectedSubject and paperRows are passed on even if they are null.
        if (adapter != null) adapter.startPaperDownload(getSelectedSubject(), getPaperRows());
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Balances the register call in onResume; unregistering a receiver that is not registered
        // throws an IllegalArgumentException.
        unregisterReceiver(receiver);
    }

    /**
     * onResume calls supportInvalidateOptionsMenu, so this runs again each time the screen returns
     * and the bell icon follows the unread state.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_menu, menu);

        DatabaseManager dbManager = new DatabaseManager(this);

        if (dbManager.isUnreadNotification())
            menu.findItem(R.id.notification).setIcon(R.drawable.notification_unread_white);
        else menu.findItem(R.id.notification).setIcon(R.drawable.notifications_read_white);
        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Only the change_course and change_sem branches put values and apply them; the other
        // branches leave this editor unused.
        SharedPreferences.Editor editor = preferences.edit();
        int id = item.getItemId();
        // change_course clears both "sem_selected" and "course_selected", while change_sem clears
        // only "sem_selected". Both then open CoursesListActivity and finish this one.
        if (id == R.id.change_course) {
            editor.putBoolean("sem_selected", false);
            editor.putBoolean("course_selected", false);
            editor.apply();
            startActivity(new Intent(SubjectListActivity.this, CoursesListActivity.class));
            finish();
        } else if (id == R.id.change_sem) {
            editor.putBoolean("sem_selected", false);
            editor.apply();
            startActivity(new Intent(SubjectListActivity.this, CoursesListActivity.class));
            finish();
        } else if (id == R.id.notification) {
            startActivity(new Intent(this, NotificationActivity.class));
        } else if (id == R.id.refresh) {
            // Refresh fetches right away when online and does not touch "stale_data". Offline, it
            // shows the retry panel.
            if (userManager.isNetConnected()) {
                DataExtractor dataExtractor = new DataExtractor(SubjectListActivity.this, preferences);
                if (!isFinishing() && !isDestroyed()) {
                    dataExtractor.getProductDetails(
                            productId,
                            userManager.getUserEmail(),
                            userManager.getUserAuthKey()
                    );
                }
            } else showNoNetLayout();

        } else if (id == R.id.need_help) {
            Intent needhelp_intent = new Intent(SubjectListActivity.this, NeedHelpActivity.class);
            // The receiving activity gets the int 1 under this exact key, spaces included.
            needhelp_intent.putExtra("called Need Help Activity from", 1);
            SubjectListActivity.this.startActivity(needhelp_intent);
        } else if (id == R.id.share_options) {
            // The link is built from the running package name, so it follows the application id.
            String share_options_message = "Check out this app:\n" + "https://play.google.com/store/apps/details?id=" + getPackageName() + "&hl=en";
            Intent sharingIntent = new Intent(Intent.ACTION_SEND);
            sharingIntent.setAction(Intent.ACTION_SEND);
            sharingIntent.putExtra(Intent.EXTRA_TEXT, share_options_message);
            sharingIntent.setType("text/plain");
            SubjectListActivity.this.startActivity(sharingIntent);
        }
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with unregisterReceiver in onPause. Broadcasts sent while the screen is paused
        // are therefore missed.
        registerReceiver(receiver, new IntentFilter("SUB"));
        // The adapter is null until LoadSubjectsTask finishes, hence the check. Redrawing the rows
        // picks up changes made while another screen was on top.
        if (adapter != null) adapter.notifyDataSetChanged();
        supportInvalidateOptionsMenu();
    }

    /*Rate Us PopUp*/
    private void showRateUsLayout() {
        ratingLayout.setVisibility(View.VISIBLE);

        SharedPreferences sharedPref = getSharedPreferences("ShortCutPrefs", MODE_PRIVATE);
        String state = sharedPref.getString("did_you_like_app", "");
        if (state.equals("yes")) {
            findViewById(R.id.did_you_like_the_app).setVisibility(View.GONE);
            findViewById(R.id.liked_app).setVisibility(View.VISIBLE);
        } else if (state.equals("no")) {
            findViewById(R.id.did_you_like_the_app).setVisibility(View.GONE);
            findViewById(R.id.not_liked_app).setVisibility(View.VISIBLE);
        }
        CheckBox checkBox3 = (CheckBox) findViewById(R.id.checkBox3);
        final EditText otherReason = (EditText) findViewById(R.id.other_feedback);
        // Unchecking hides the free-text field and clears it. onClickSubmitButton reads that text
        // only while checkBox3 is checked.
        checkBox3.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    otherReason.setVisibility(View.VISIBLE);
                    otherReason.requestFocus();
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(findViewById(R.id.other_feedback), 0);
                } else {
                    otherReason.setVisibility(View.GONE);
                    otherReason.setText("");
                }
            }
        });

        TextView textView = (TextView) findViewById(R.id.did_you_find_this_helpful);
        textView.setText(getString(R.string.liked_app_text, getString(R.string.app_name)));
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Calligraphy wraps the base context so that its fonts apply to the views this activity
        // inflates.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    /**
     * The timestamps are offset from now: this one by -1000 ms, the second by 0 and the third by
     * -2000 ms. So, newest first, the order is second, initial, third.
     */
    private HashMap<String, String> buildInitialNotification() {
        HashMap<String, String> initialNotification = new HashMap<>();

        initialNotification.put("notif_title", getString(R.string.initial_notification_title));
        // This local shadows the field of the same name and only reads the user name.
        UserManager userManager = new UserManager(SubjectListActivity.this);
        String userName = userManager.getUserName();
        initialNotification.put("notif_content", getString(R.string.initial_notification_sub_title, userName));

        initialNotification.put("notif_id", Integer.toString(1));
        initialNotification.put("notif_unread", "1");
        Calendar cal = Calendar.getInstance();
        long currentTime = cal.getTimeInMillis();
        Date timeStamp = new Date(currentTime - 1000);
        // The time zone is set to GMT, so the string is the same whatever the device's zone.
        // showNotification reads it back with parseServerDate, also in GMT.
        SimpleDateFormat sdf = new SimpleDateFormat(getString(R.string.notification_timestamp_format), Locale.getDefault());
        sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
        String dateForServer = sdf.format(timeStamp);
        initialNotification.put("notif_time", dateForServer);
        LOGD("spl-test", "timeStamp of message is " + dateForServer);
        return initialNotification;
    }

    /**
     * Same shape as buildInitialNotification, but the title and content come from string resources
     * formatted with the app name, and the time is now.
     */
    private HashMap<String, String> buildSecondNotification() {
        HashMap<String, String> secondNotification = new HashMap<>();
        secondNotification.put("notif_title", getString(R.string.second_notification_title, getString(R.string.app_name)));
        secondNotification.put("notif_content", getString(R.string.second_notification_sub_title));
        secondNotification.put("notif_id", Integer.toString(2));
        secondNotification.put("notif_unread", "1");
        java.util.Date timeStamp = new Date();
        SimpleDateFormat sdf = new SimpleDateFormat(getString(R.string.notification_timestamp_format), Locale.getDefault());
        sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
        String dateForServer = sdf.format(timeStamp);
        secondNotification.put("notif_time", dateForServer);
        LOGD("spl-test", "timeStamp of message is " + dateForServer);

        return secondNotification;
    }

    /**
     * Title and content are literal strings here, not resources. The timestamp is 2000 ms before
     * now.
     */
    private HashMap<String, String> buildThirdNotification() {
        HashMap<String, String> thirdNotification = new HashMap<>();

        thirdNotification.put("notif_title", "Never miss out on Important notifications for you!");
        thirdNotification.put("notif_content", "Some devices block notifications for apps by default. Make sure you don't miss out on updates.");
        thirdNotification.put("notif_id", Integer.toString(3));
        thirdNotification.put("notif_unread", "1");
        Calendar cal = Calendar.getInstance();
        long currentTime = cal.getTimeInMillis();
        java.util.Date timeStamp = new Date(currentTime - 2000);
        SimpleDateFormat sdf = new SimpleDateFormat(getString(R.string.notification_timestamp_format), Locale.getDefault());
        sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
        String dateForServer = sdf.format(timeStamp);
        thirdNotification.put("notif_time", dateForServer);
        LOGD("spl-test", "timeStamp of message is " + dateForServer);

        return thirdNotification;
    }

     /**
      * The "yes" answer is stored and the view swapped only when online. Offline it only shows a
      * toast, and the question stays.
      */
     public void onClickYesButton(View view) {
        if (userManager.isNetConnected()) {
            SharedPreferences sharedPref = getSharedPreferences("ShortCutPrefs", MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putString("did_you_like_app", "yes");
            editor.apply();
            findViewById(R.id.did_you_like_the_app).setVisibility(View.GONE);
            findViewById(R.id.liked_app).setVisibility(View.VISIBLE);
        } else {
            Toast.makeText(this, "No Internet Connection", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Unlike the yes handler, this works offline. It stores "no", which makes showRateUsLayout
     * open the not-liked view on later launches.
     */
    public void onClickNoButton(View view) {
        SharedPreferences sharedPref = getSharedPreferences("ShortCutPrefs", MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString("did_you_like_app", "no");
        editor.apply();
        findViewById(R.id.did_you_like_the_app).setVisibility(View.GONE);
        findViewById(R.id.not_liked_app).setVisibility(View.VISIBLE);
    }

    /**
     * The rating is marked as given before the store opens. If no app handles the market: URI,
     * startActivity throws ActivityNotFoundException and the https details page is opened instead.
     * The panel is hidden in both cases.
     */
    public void onClickGoToPlayStore(View view) {
        if (userManager.isNetConnected()) {
            userManager.setRatingIsGiven();
            String appName = getPackageName();

            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appName)));
            } catch (ActivityNotFoundException e) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appName)));
            }
            ratingLayout.setVisibility(View.GONE);
        } else {
            Toast.makeText(SubjectListActivity.this, "No Internet Connection", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The count is pre-incremented before it is stored. Example: a stored 2 is written back as 3,
     * and a missing key (0) is written as 1.
     */
    public void onClickRateLater(View view) {
        userManager.clickedOnRateLater();
        ratingLayout.setVisibility(View.GONE);
        SharedPreferences prefs = getSharedPreferences("ShortCutPrefs", MODE_PRIVATE);
        int rateLaterClickedCount = prefs.getInt("RATE_LATER_CLICKED_COUNT", 0);
        prefs.edit().putInt("RATE_LATER_CLICKED_COUNT", ++rateLaterClickedCount).apply();
    }

    /**
     * Builds one "Reason :" line per ticked box. Example: checkBox and checkBox3 ticked with the
     * text "slow" gives "Reason : <checkBox label>\nOther Reason : slow\n". If checkBox3 is ticked
     * with blank text, it returns before any network check. If nothing is ticked, it shows "select
     * at least one option".
     */
    public void onClickSubmitButton(View view) {
        hideKeyboard();

        SharedPreferences sharedPreferences = getSharedPreferences("ShortCutPrefs", MODE_PRIVATE);
        CheckBox checkBox = (CheckBox) findViewById(R.id.checkBox);
        CheckBox checkBox2 = (CheckBox) findViewById(R.id.checkBox2);
        CheckBox checkBox3 = (CheckBox) findViewById(R.id.checkBox3);
        EditText otherFeedback = (EditText) findViewById(R.id.other_feedback);

        String sendingText = "";
        if (checkBox.isChecked()) {
            sendingText = "Reason : " + checkBox.getText() + "\n";
        }
        if (checkBox2.isChecked()) {
            sendingText += "Reason : " + checkBox2.getText() + "\n";
        }

        if (checkBox3.isChecked()) {
            String reason = otherFeedback.getText().toString().trim();
            if (reason.length() == 0) {
                Toast.makeText(SubjectListActivity.this, "Uh Oh! You forgot to write something.", Toast.LENGTH_SHORT).show();
                return;
            } else {
                sendingText += "Other Reason : " + reason + "\n";
            }
        }

        if (sendingText.length() > 0) {
            LOGD(TAG, "sending text is " + sendingText);
            if (userManager.isNetConnected()) {
                String content = "Message on Negative Feedback Page" + " \n" + sendingText;
                LOGD(TAG, "Data Sent to Server" + "\n" + content);
                sendFeedback(content);
            } else {
                Toast.makeText(SubjectListActivity.this, "No Internet Connection", Toast.LENGTH_SHORT).show();
            }
        } else {
            LOGD(TAG, "did not choose any option in Feedback");
            Toast.makeText(SubjectListActivity.this, "Please select at least one option", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Shows a non-cancelable dialog that is dismissed by either the success or the error listener.
     * The request carries TAG so that onDestroy can cancel it.
     */
    private void sendFeedback(final String content) {
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.sending_your_feedback));
        progressDialog.setIndeterminate(false);
        progressDialog.setCancelable(false);
        progressDialog.show();
        StringRequest feedbackRequest = new StringRequest(Request.Method.POST, "https://studyresources.example/contactMessages/add.json",
                new Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {
                        handleResponse(response);
                    }

                    public void handleResponse(String stringResponse) {
                        LOGD(TAG, "onResponse: " + stringResponse);
                        if (progressDialog.isShowing())
                            progressDialog.dismiss();
                        JSONObject jsonObject = null;
                        try {
                            jsonObject = new JSONObject(stringResponse);
                            // getBoolean plus "" turns the flag into "true" or "false". A missing
                            // key throws JSONException, which skips the toast and the panel-hiding
                            // lines below.
                            String responseStatus = jsonObject.getJSONObject("contactMessage").getBoolean("saved") + "";

                            if (responseStatus.equals("true")) {
                                Toast.makeText(SubjectListActivity.this, "Message Sent", Toast.LENGTH_SHORT).show();
                            } else {
                                Snackbar.make(findViewById(R.id.rootviewSubjects), R.string.swwta, Snackbar.LENGTH_SHORT).show();
                            }
                            // Runs whether "saved" was true or false, as long as the JSON parsed.
                            // The panel is hidden and the rating is marked as given.
                            ratingLayout.setVisibility(View.GONE);
                            userManager.setRatingIsGiven();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        LOGD(TAG, "onErrorResponse: " + error.getMessage());
                        if (error instanceof NoConnectionError) {
                            Snackbar.make(findViewById(R.id.rootviewSubjects), getString(R.string.no_net), Snackbar.LENGTH_SHORT).show();

                        } else {
                            Snackbar.make(findViewById(R.id.rootviewSubjects), R.string.swwta, Snackbar.LENGTH_SHORT).show();

                        }
                        if (progressDialog.isShowing())
                            progressDialog.dismiss();
                    }
                }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> stringMap = new HashMap<>();
                stringMap.put("subject", "Message on Negative Feedback Page");
                stringMap.put("message", content);
                UserManager userManager = new UserManager(SubjectListActivity.this);
                Map<String, String> paramsToSend = userManager.getParamsToSend();
                stringMap.putAll(paramsToSend);
                return stringMap;
            }
        };
        feedbackRequest.setTag(TAG);

        // Volley's DefaultRetryPolicy grows the timeout by timeout times multiplier. The first
        // attempt waits 25 s and the single retry waits 50 s.
        feedbackRequest.setRetryPolicy(new DefaultRetryPolicy(
                25000, 1, 1.0f));

        new VolleySingleton(SubjectListActivity.this).addToRequestQueue(feedbackRequest);

    }

    /**
     * progressDialog is null until sendFeedback has run, hence the null check.
     */
    public void dismissProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }



    @Override
    protected void onDestroy() {
        // The dialog is dismissed before super.onDestroy so it does not outlive its window.
        // cancelPendingRequests(TAG) cancels only requests tagged with TAG, which here means the
        // feedback request.
        dismissProgress();
        new VolleySingleton(SubjectListActivity.this).cancelPendingRequests(TAG);
        super.onDestroy();
    }

    //Utility Method : To Hide Soft Keyboard on Submit Button Click.
    public void hideKeyboard() {
        // The window token is null while the root view is not attached to a window, and then
        // nothing is hidden.
        IBinder windowToken = findViewById(R.id.rootviewSubjects).getWindowToken();
        if (windowToken != null) {
            InputMethodManager inputManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(windowToken, InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * A tap starts a new task, cleared by CLEAR_TASK, with SubjectListActivity, rebuilt from the
     * stored product extras, at the bottom and NotificationActivity on top.
     */
    private void showNotification(HashMap<String, String> notificationData) {
        Intent notificationIntent = new Intent(this, SubjectListActivity.class);
        notificationIntent.putExtra("product_id", preferences.getString("product_id", ""));
        notificationIntent.putExtra("product_name", preferences.getString("product_name", ""));
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        String title = notificationData.get("notif_title");
        // The title and content must be non-null and non-empty. These lines run outside the try
        // below, so an empty string throws to the caller.
        title = title.substring(0, 1).toUpperCase(Locale.ENGLISH) + title.substring(1);
        String content = notificationData.get("notif_content");
        content = content.substring(0, 1).toUpperCase(Locale.ENGLISH) + content.substring(1);
        content = fromHtml(content).toString();
        // Example: 45 characters of plain text become the first 30 characters plus "...", 33
        // characters in all. Text of 30 or fewer is kept whole.
        if (content.length() > 30)
            content = content.substring(0, 30) + "...";

        Intent notifViewIntent = new Intent(this, NotificationActivity.class);
        LOGD(TAG,"ID to show notification "+notificationData.get("notif_id"));
        // Using notif_id as the request code keeps each PendingIntent distinct.
        // FLAG_UPDATE_CURRENT replaces the extras of an existing one with the same id.
        final PendingIntent contentIntent = PendingIntent.getActivities(this, Integer.parseInt(notificationData.get("notif_id")), new Intent[]{notificationIntent, notifViewIntent}, PendingIntent.FLAG_UPDATE_CURRENT);
        try {
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this, channelId);
            builder.setSmallIcon(R.mipmap.app_logo)
                    .setAutoCancel(true)
                    .setLights(ContextCompat.getColor(this, R.color.colorPrimary), 1000, 1000)
                    .setColor(ContextCompat.getColor(this, R.color.colorPrimary))
                    .setPriority(129)
                    .setDefaults(Notification.DEFAULT_ALL);

            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                channel = new NotificationChannel(channelId, channelName, android.app.NotificationManager.IMPORTANCE_HIGH);

            // The collapsed title goes through fromHtml, while the expanded title is used raw.
            builder.setContentTitle(fromHtml(title)).setContentText(content).setOngoing(false).setStyle(new NotificationCompat.BigTextStyle()
                    .bigText(content).setBigContentTitle(title)).setContentIntent(contentIntent)
                    .setSmallIcon(R.drawable.ic_library_app_notification).setWhen(parseServerDate(notificationData.get("notif_time")));

            builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
            Notification notification = builder.build();
            // The auto-cancel flag and the default sound are added again on the built Notification
            // itself.
            notification.flags |= Notification.FLAG_AUTO_CANCEL;
            notification.defaults |= Notification.DEFAULT_SOUND;
            int notificationId = Integer.parseInt(notificationData.get("notif_id"));
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Creating a channel whose id already exists does not change its importance, so
                // repeated calls are harmless.
                notificationManager.createNotificationChannel(channel);
            }
            notificationManager.notify(notificationId, notification);

        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Used for the notification's "when" time. The times are written in GMT, so they are parsed in
     * GMT too. On a parse failure it returns 0 (the epoch) instead of throwing. It throws a
     * NullPointerException if dateTime is null.
     */
    private long parseServerDate(String dateTime) {
        SimpleDateFormat sdf = new SimpleDateFormat(getResources().getString(R.string.server_date_format));
        sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
        try {
            return sdf.parse(dateTime).getTime();
        } catch (ParseException e) {
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * API 24 and above use the overload that takes a mode flag. Older versions fall back to the
     * deprecated single-argument call.
     */
    @SuppressWarnings("deprecation")
    private Spanned fromHtml(String html) {
        Spanned spannedHtml;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            spannedHtml = Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY);
        } else {
            spannedHtml = Html.fromHtml(html);
        }
        return spannedHtml;
    }

    /**
     * An AsyncTask instance runs only once, so each load creates a new task. Its lists are per
     * instance and start empty each time.
     */
    private class LoadSubjectsTask extends AsyncTask<Void, Void, Void> {

        private ArrayList<HashMap<String, String>> subjects = new ArrayList<>();
        private ArrayList<ContactInfo> subjectItems = new ArrayList<>();

        @Override
        protected Void doInBackground(Void... voids) {

            LOGD(TAG, "INSIDE GetSubjectsData");

            // Runs on the background thread and replaces the empty list with the database rows for
            // the current productId.
            subjects = databaseManager.getSubjectsList(productId);


            for (int i = 0; i < subjects.size(); ++i) {
                ContactInfo item = new ContactInfo();

                item.setSubjectId(subjects.get(i).get("subject_id"));
                item.setSubjectName(subjects.get(i).get("subject_name"));
                // The database keys map as follows: "qp_count" goes to paperCount, and
                // "subject_shows_buy_solutions" goes to productStatus.
                item.setPaperCount(subjects.get(i).get("qp_count"));
                item.setProductStatus(subjects.get(i).get("subject_shows_buy_solutions"));
                item.setExamDate(subjects.get(i).get("exam_date"));
                subjectItems.add(item);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            LOGD(TAG, "INSIDE onPostExecute");
            // Runs on the UI thread. If the activity is finishing or destroyed, no new adapter is
            // built and the earlier one, possibly null, is set.
            if (!isFinishing() && !isDestroyed()) {
                adapter = new SubjectListAdapter(SubjectListActivity.this, subjectItems, databaseManager, preferences);
            }
            recyclerView.setAdapter(adapter);
            // A profile POST is sent on every completed load, in addition to the one from
            // onCreate.
            saveUserProfile();
            // No rows shows the empty-state text in place of the list.
            if (subjectItems.isEmpty()) {
                recyclerView.setVisibility(View.GONE);
                emptyView.setVisibility(View.VISIBLE);
            } else {
                recyclerView.setVisibility(View.VISIBLE);
                emptyView.setVisibility(View.GONE);
            }

            LOGD(TAG, "size of subjects is " + subjectItems.size());
        }
    }

    /**
     * selectedSubject and paperRows are exposed both as public fields and through these accessors.
     * resumePaperDownload and case 474 read them through the getters.
     */
    public ContactInfo getSelectedSubject() {
        return selectedSubject;
    }

    public void setSelectedSubject(ContactInfo selectedSubject) {
        this.selectedSubject = selectedSubject;
    }

    public ArrayList<HashMap<String, String>> getPaperRows() {
        return paperRows;
    }

    public void setPaperRows(ArrayList<HashMap<String, String>> paperRows) {
        this.paperRows = paperRows;
    }

    /**
     * POSTs user_id and product_id with a Basic Authorization header. Only a NoConnectionError
     * reaches the user, as a Snackbar. The request has no tag, so onDestroy does not cancel it.
     */
    public void saveUserProfile() {
        StringRequest profileRequest = new StringRequest(Request.Method.POST,
                "https://studyresources.example/userProfiles/add.json",
                new Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {
                        handleResponse(response);
                    }

                    public void handleResponse(String stringResponse) {
                        JSONObject jObject = null;
                        try {
                            jObject = new JSONObject(stringResponse);
                            JSONObject userProfile = jObject.getJSONObject("userProfile");
                            String responseStatus = userProfile.getString("saved");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        LOGD("responseE", "onErrorResponse: " + error.getMessage());
                        if (error instanceof NoConnectionError) {
                            Snackbar.make(findViewById(R.id.rootviewSubjects), getString(R.string.no_net), Snackbar.LENGTH_SHORT).show();

                        }
                    }
                }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<String, String>();
                // The credentials are "email:authKey". The Base64 NO_WRAP encoding keeps the
                // header value on a single line.
                String credentials = String.format("%s:%s", userManager.getUserEmail(), userManager.getUserAuthKey());
                String auth = "Basic "
                        + Base64.encodeToString(credentials.getBytes(),
                        Base64.NO_WRAP);
                headers.put("Authorization", auth);
                return headers;
            }

            @Override
            protected Map<String, String> getParams() {
                // Reads user_id and product_id through a new UserManager at the time the request
                // body is built.
                UserManager userManager = new UserManager(SubjectListActivity.this);
                Map<String, String> stringMap = new HashMap<>();
                stringMap.put("user_id", userManager.getUserId());
                stringMap.put("product_id", userManager.getProductId());
                return stringMap;
            }

        };

        // Same policy as the feedback request: one retry, with the timeout growing from 25 s to 50
        // s.
        profileRequest.setRetryPolicy(new DefaultRetryPolicy(25000, 1, 1.0f));

        new VolleySingleton(SubjectListActivity.this).addToRequestQueue(profileRequest);
    }
}
