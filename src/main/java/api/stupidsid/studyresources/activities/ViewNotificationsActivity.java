/*
 * Shows one notification opened from an intent that carries title, content and id extras, sets
 * that id's stored count to "0", and removes it from the status bar. For id "3" the WebView loads
 * a remote per-manufacturer JSON page with a Basic Authorization header built from the stored user
 * email and auth key, hands mailto links to launchMailto, and hides the spinner when the page
 * finishes. For any other id the content extra is rendered as local HTML in the asset font. On
 * Android O and later a high-importance channel is created before the notification is cancelled,
 * and any exception during setup is printed and ends the rest of onCreate.
 */
package api.stupidsid.studyresources.activities;

import android.annotation.TargetApi;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Base64;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import api.stupidsid.studyresources.R;
import api.stupidsid.studyresources.database.DatabaseManager;
import api.stupidsid.studyresources.utils.LogUtils;
import api.stupidsid.studyresources.utils.UserManager;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Activity for viewing notifications
 */
public class ViewNotificationsActivity extends AppCompatActivity {

    /**
     * Stays visible until the remote page finishes loading; for inline content it is hidden at
     * once.
     */
    private ProgressBar progressBar;
    TextView titleView;
    /**
     * Id and user-visible name of the notification channel that onCreate registers on Android O
     * and later.
     */
    String channelId = "channel_01";
    String channelName = "api";
    /**
     * Extra request headers; only the Authorization entry is added, and it is sent only with the
     * remote loads in the id "3" branch.
     */
    Map<String, String> headers = new HashMap<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_view_notifications);

        try {
            // Display action bar with back button
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            progressBar= (ProgressBar)findViewById(R.id.progressBar_notification);
            String notificationTitle = getIntent().getStringExtra("title");
            String notificationContent = getIntent().getStringExtra("content");
            // The id arrives as a String extra; it picks the branch below and is later parsed as
            // the integer notification id to cancel.
            String notificationId= getIntent().getStringExtra("id");
            titleView = (TextView) findViewById(R.id.notification_title);
            // Sets the stored count for this id to "0" before anything is shown; the call sits
            // inside the log message, so what gets logged is whatever updateNotificationCount
            // returns.
            LogUtils.LOGD("spl-test","onCreate updating no. of notifications : "+ new DatabaseManager(this).updateNotificationCount(notificationId,"0"));
            UserManager userManager = new UserManager(this);
            String userEmail = userManager.getUserEmail();
            String userAuthKey = userManager.getUserAuthKey();

            // Basic credentials as "email:key", Base64-encoded with NO_WRAP so no line break ends
            // up inside the header value, then prefixed with "Basic ".
            String usernamepassword = String.format("%s:%s", userEmail, userAuthKey);
            String encode= Base64.encodeToString(usernamepassword.getBytes(), Base64.NO_WRAP);
            String authorizationString = "Basic " + encode;
            headers.put("Authorization", authorizationString);

            WebView webView = (WebView) findViewById(R.id.webview);
            // JavaScript is enabled in both branches; overview mode together with the wide
            // viewport set below makes a remote page open zoomed out to its content width.
            webView.getSettings().setJavaScriptEnabled(true);
            webView.getSettings().setLoadWithOverviewMode(true);
            // Fully transparent background, so the layout behind the WebView shows through.
            webView.setBackgroundColor(0x00000000);
            webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);


            // Compared as a string: id "3" switches to a remote page instead of the content extra.
            if(notificationId.equals("3"))
            {
                webView.getSettings().setUseWideViewPort(true);
                webView.setScrollBarStyle(android.view.View.SCROLLBARS_OUTSIDE_OVERLAY);
                webView.setScrollbarFadingEnabled(false);
                webView.setLayerType(View.LAYER_TYPE_NONE, null);
                // With the wide viewport on, this smallest initial scale lets the page open fully
                // zoomed out.
                webView.setInitialScale(1);
                titleView.setVisibility(View.GONE);
                String manufacturer= Build.MANUFACTURER;
                LogUtils.LOGD("manufacturer",manufacturer);

                webView.setWebViewClient(new WebViewClient(){
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        // Returning false lets the WebView load http and https links itself;
                        // mailto links go to launchMailto and return true so the WebView doesn't
                        // try to open them; any other scheme also returns false and is left to the
                        // WebView.
                        if(url.startsWith("http"))
                            return false;
                        else if(url.startsWith("mailto"))
                        {
                            launchMailto (url);

                            return true;
                        }
                        return false;
                    }
                    // Same routing for API 24 and later, where the WebView calls this
                    // request-based overload instead of the string one.
                    @TargetApi(Build.VERSION_CODES.N)
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                        String url=request.getUrl().toString();
                        if(url.startsWith("http"))
                            return false;
                        else if(url.startsWith("mailto"))
                        {
                            launchMailto (url);
                            return true;
                        }
                        return false;
                    }

                    @Override
                    public void onPageFinished(WebView view, String url) {
                        // This client is set only in the id "3" branch, so only the remote page
                        // hides the spinner here.
                        super.onPageFinished(view, url);
                        progressBar.setVisibility(View.GONE);

                    }
                });

                // Six listed manufacturers, matched ignoring case, get a page named after
                // Build.MANUFACTURER as reported, so its own case is kept in the path; every other
                // maker gets others.json.
                if(manufacturer.equalsIgnoreCase("Oppo") || manufacturer.equalsIgnoreCase("Oneplus") || manufacturer.equalsIgnoreCase("vivo") || manufacturer.equalsIgnoreCase("samsung") || manufacturer.equalsIgnoreCase("motorola") || manufacturer.equalsIgnoreCase("xiaomi") ) {
                    webView.loadUrl("https://www.brightnote.example/notifications/diagnostic/"+Build.MANUFACTURER+".json?app_name=sppu",headers);
                }
                else {
                    webView.loadUrl("https://www.brightnote.example/notifications/diagnostic/others.json?app_name=sppu",headers);
                }
                LogUtils.LOGD("Manufacturer", Build.MANUFACTURER);
            }
            else{
                titleView.setVisibility(View.VISIBLE);
                // No network load happens in this branch, so the spinner is hidden straight away.
                progressBar.setVisibility(View.GONE);


            webView.loadDataWithBaseURL("file:///android_asset/", "<html><head><style type=\"text/css\">\n" +
                    "@font-face {\n" +
                    "    font-family: MyFont;\n" +
                    "    src: url(\"fonts/OpenSans-Regular.ttf\")\n" +
                    "}\n" +
                    "body {\n" +
                    "    font-family: MyFont;\n" +
                    "    font-size: medium;\n" +
                    "}\n" +
                    "</style></head>"
                    + "<body><font color=\"#"+ Integer.toHexString(ContextCompat.getColor(this, R.color.grey_700)).substring(2)+"\">"
                    + notificationContent
                    + "</font></body></html>", "text/html", "UTF-8", "");
            }

            // Same view as titleView, so the title text is set in both branches, though it stays
            // hidden for id "3".
            TextView txt_title=(TextView) findViewById(R.id.notification_title);
            txt_title.setText(notificationTitle);
            // NotificationChannel exists only from Android O, so its construction and its
            // registration are guarded by the same SDK check; below O the channel field stays
            // null.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                channel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_HIGH);
            }
            NotificationManager mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                mNotificationManager.createNotificationChannel(channel);
            }
            // Removes the status-bar notification whose integer id matches the extra.
            mNotificationManager.cancel(Integer.parseInt(notificationId));

        } catch (Exception e) {
            // Steps after the throwing line are skipped and the activity stays open with whatever
            // was set up so far.
            e.printStackTrace();
        }

    }
    /**
     * Assigned in onCreate only on Android O and later.
     */
    NotificationChannel channel;
    protected void launchMailto( String mailto)
    {

        Intent email = new Intent(Intent.ACTION_SENDTO);
        // Data fixed to a plain "mailto:" limits resolution to mail apps; the recipients travel in
        // the extras instead.
        email.setData(Uri.parse("mailto:"));
        String[] emails = mailto.split("[:?]");
        //email text id
        String emailAddress = emails[1];
        if(!TextUtils.isEmpty(emailAddress)) {
            email.putExtra(Intent.EXTRA_EMAIL, emailAddress.split(";"));
        }
        //cc
        if(mailto.contains("?cc=") || mailto.contains("&cc=")) {
            // The "?" or "&" prefix keeps a "bcc=" parameter from matching as cc; the text after
            // cc= is cut at the next "&" and split on ";" into addresses.
            String cc = mailto.split("[?&]cc=")[1];
            if(!TextUtils.isEmpty(cc)) {
                email.putExtra(Intent.EXTRA_CC, cc.split("&")[0].split(";"));

            }
        }
        //bcc
        if(mailto.contains("bcc=")) {
            // Takes everything after the first "bcc=" up to the next "&", split on ";".
            String bcc = mailto.split("bcc=")[1];
            if(!TextUtils.isEmpty(bcc)) {
                email.putExtra(Intent.EXTRA_BCC, bcc.split("&")[0].split(";"));
            }
        }
        //subject
        if(mailto.contains("subject=")) {
            String subject = mailto.split("subject=")[1];
            if(!TextUtils.isEmpty(subject)) {
                subject = subject.split("&")[0];
                try {
                    // Percent-escapes and "+" are decoded to text; if decoding throws, the
                    // undecoded text is used.
                    subject = URLDecoder.decode(subject,"UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                email.putExtra(Intent.EXTRA_SUBJECT,subject);
            }
        }
        //body
        if(mailto.contains("body=")) {
            String body = mailto.split("body=")[1];
            if(!TextUtils.isEmpty(body)) {
                // The body is cut at the next "&" and decoded the same way as the subject.
                body = body.split("&")[0];
                try {
                    body = URLDecoder.decode(body,"UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                email.putExtra(Intent.EXTRA_TEXT,body);
            }
        }

        // Started only when a recipient was found and some app can handle the intent; otherwise
        // the tap does nothing.
        if(!TextUtils.isEmpty(emailAddress)) {
            if (email.resolveActivity(this.getPackageManager()) != null)
                startActivity(email);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action-bar up button closes this screen; true is returned for every item, so each
        // selection counts as handled here.
        if (item.getItemId() == android.R.id.home)
            finish();
        return true;
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context with Calligraphy so its font settings apply to this activity's
        // views.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }
}
