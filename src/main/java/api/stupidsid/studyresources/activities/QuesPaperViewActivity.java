/*
 * Shows one subject's question papers as images in a WebView and pages through them with back and
 * forward buttons. onCreate builds the ordered entries list from the subject's database rows,
 * shows the image at the path passed in, and takes position from the passed index. showNextPaper
 * and showPreviousPaper move position by one, then either show the image cached under external
 * files storage or download it with Volley, after which ImageSaveTask writes it to that same cache
 * path and displays it from disk. updateNavigation keeps the date label and button visibility in
 * step with position, and on a failed download the error listeners move position back so it still
 * names the paper on screen.
 */
package api.stupidsid.studyresources.activities;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import api.stupidsid.studyresources.R;
import api.stupidsid.studyresources.RequestPermissionActivity;
import api.stupidsid.studyresources.database.DatabaseManager;
import api.stupidsid.studyresources.model.ResourceEntry;
import api.stupidsid.studyresources.utils.Helper;
import api.stupidsid.studyresources.utils.LogUtils;
import api.stupidsid.studyresources.utils.UserManager;
import api.stupidsid.studyresources.utils.VolleySingleton;

import com.android.volley.NoConnectionError;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class QuesPaperViewActivity extends AppCompatActivity {
    private static final String TAG = "QuesPaperViewActivity";
    /**
     * Static, so this and the other static fields are shared by every instance of the activity;
     * filePath holds the path of the first image shown, taken from the intent.
     */
    private static String filePath = "";
    private static String subjectName = "";
    /**
     * Label text for the paper being loaded, built as "MMM yyyy" with " (old)" appended by the
     * navigation methods and written to dateText by updateNavigation.
     */
    private static String paperDate;
    private WebView webView;
    private ProgressBar progressBar;
    /**
     * Used for the database query in onCreate and read by ImageSaveTask through getSubjectId to
     * build the cache folder.
     */
    private static String subjectId = "";
    /**
     * Appended straight after the external files directory with no separator added, so any path
     * separators must come from this value itself.
     */
    private String rootFolder;
    private boolean isFirstLoad = true;
    private View backButton;
    private View forwardButton;
    private RelativeLayout loadingLayout;
    private TextView dateText;
    /**
     * Index into entries of the paper on screen; the navigation methods clamp it to 0 ..
     * entries.size()-1.
     */
    private int position;
    private VolleySingleton volleySingleton;
    private int screenHeight;
    private int screenWidth;
    /**
     * Built once in onCreate, in the order getQPList returns rows; position indexes this list.
     */
    private ArrayList<ResourceEntry> entries;


    /**
     * Gives ImageSaveTask the subject folder name; returns the static value set in onCreate.
     */
    static String getSubjectId() {
        return subjectId;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ques_paper_view);
        webView = (WebView) findViewById(R.id.webview_univ_papers);
        setTitle(getIntent().getStringExtra("date"));
        Helper helper = new Helper(this);
        rootFolder = helper.getRootFolder();
        progressBar = (ProgressBar) findViewById(R.id.progress_bar);
        loadingLayout = (RelativeLayout) findViewById(R.id.loading_layout);
        volleySingleton = new VolleySingleton(this);
        filePath = getIntent().getStringExtra("file_path");
        subjectName = getIntent().getStringExtra("subject_name");
        // Index of the paper opened from the previous screen; defaults to 0 when the extra is
        // absent.
        position = getIntent().getIntExtra("position",0);
        subjectId = getIntent().getStringExtra("subject_id");
        DatabaseManager database = new DatabaseManager(this);
        // Each row map supplies qp_id, qp_date, qp_url and qp_is_old, copied into one
        // ResourceEntry per row.
        ArrayList<HashMap<String,String>> list = database.getQPList(subjectId);
        entries = new ArrayList<>();
        for(int i=0;i<list.size();i++){
            ResourceEntry entry = new ResourceEntry();
            entry.setSubjectId(subjectId);
            entry.setPaperId(list.get(i).get("qp_id"));
            entry.setDate(list.get(i).get("qp_date"));
            entry.setUrl(list.get(i).get("qp_url"));
            entry.setIsOld(list.get(i).get("qp_is_old"));
            entries.add(entry);
        }

        backButton = findViewById(R.id.back_btn);
        forwardButton = findViewById(R.id.forward_btn);
        dateText = (TextView) findViewById(R.id.paper_date_text);
        // Hides forward at the last paper and back at the first; with a single entry both stay
        // hidden.
        if(position == entries.size()-1){
            forwardButton.setVisibility(View.INVISIBLE);
        }else{
            forwardButton.setVisibility(View.VISIBLE);
        }
        if(position == 0){
            backButton.setVisibility(View.INVISIBLE);
        }else{
            backButton.setVisibility(View.VISIBLE);
        }

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without the storage permission, RequestPermissionActivity is launched and the
                // click does nothing else, not even the rate-us counter.
                if(!checkStoragePermission()) return;
                if(position >= 0){
                    showPreviousPaper();
                }
                new UserManager(QuesPaperViewActivity.this).incrementCounterForRateUs();
            }
        });
        forwardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!checkStoragePermission()) return;
                if(position <= entries.size()-1) {
                    showNextPaper();
                }
                new UserManager(QuesPaperViewActivity.this).incrementCounterForRateUs();
            }
        });

        // screenWidth becomes the page viewport width in pixels in showImage.
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        screenHeight = displayMetrics.heightPixels;
        screenWidth = displayMetrics.widthPixels;
        dateText.setText(getIntent().getStringExtra("date"));

        // The first image comes straight from the intent path, without the cache lookup or
        // download used when paging.
        showImage(filePath);
        //to show rate us after view ques Intent
        UserManager userManager = new UserManager(this);
        // Each opening of this screen and each permitted back or forward click adds one to the
        // same counter.
        userManager.incrementCounterForRateUs();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    private void showNextPaper() {
        // Increment first, then clamp: with 5 entries and position 4, position becomes 5, is reset
        // to 4, and the method returns without loading anything.
        position ++;
        if(position >= entries.size() ){
            position = entries.size()-1;
            return;
        }
        final ResourceEntry item = entries.get(position);
        Log.v("retry","move fwd");
        try {
            // For example "2016-05-20T10:30:00+0530" becomes "May 2016" in an English locale, and
            // "May 2016 (old)" when qp_is_old is "true"; a date that fails to parse leaves
            // paperDate as it was.
            Date date = new SimpleDateFormat("yyyy-MM-dd'T'hh:mm:ssZ").parse(item.getDate());
            paperDate = new SimpleDateFormat("MMM yyyy").format(date);
            if (item.getIsOld().equals("true"))
                paperDate = paperDate + " (old)";

        } catch (ParseException e) {
            e.printStackTrace();
        }

        // Cache path is external files dir + rootFolder + subjectId + "/" + paperId, the same path
        // ImageSaveTask writes, so a paper downloaded once is shown from disk afterwards.
        File file = new File(getExternalFilesDir(null) + rootFolder + subjectId + "/" + item.getPaperId());
        if (file.exists()) {
            showImage(file.getPath());
            dateText.setText(paperDate);
            updateNavigation();
        } else {
            // The loading overlay stays up until ImageSaveTask finishes or the error listener
            // hides it.
            loadingLayout.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.VISIBLE);
            // The stored URL names a PDF; the same path with a .jpg extension is requested and
            // spaces are percent-encoded, so "/qp/Maths 1.pdf" becomes "/qp/Maths%201.jpg".
            String urlString = item.getUrl().replace(".pdf", ".jpg").replace(" ", "%20");
            // Width and height limits of 0 make Volley decode the image at full size, here in
            // ARGB_8888.
            ImageRequest request = new ImageRequest("https://files.papers.example" + urlString,
                    new Response.Listener() {
                        @Override
                        public void onResponse(Object response) {
                            showLoadedBitmap((Bitmap) response);
                        }

                        public void showLoadedBitmap(Bitmap bitmap) {
                            // Saving and display happen in ImageSaveTask, but updateNavigation
                            // runs right away, so the label and buttons change before the image
                            // appears.
                            new ImageSaveTask(bitmap, item.getPaperId()).execute();
                            updateNavigation();
                        }
                    }, 0, 0, null, Bitmap.Config.ARGB_8888,
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // Steps back to the paper still shown, so position keeps matching it.
                            position--;
                            Log.v("retry","error");
                            LogUtils.LOGD(TAG, "ERROR message is " + error.getMessage());
                            if (error.networkResponse != null) {
                                // Only status 403 gets a message; other HTTP status codes just
                                // hide the overlay below.
                                if (error.networkResponse.statusCode == 403) {
                                    Snackbar snackbar =
                                            Snackbar.make(QuesPaperViewActivity.this.findViewById(R.id.activity_image_view), "This paper is not available", Snackbar.LENGTH_SHORT);
                                    snackbar.show();
                                }
                            }else if(error instanceof NoConnectionError){
                                Snackbar.make(QuesPaperViewActivity.this.findViewById(R.id.activity_image_view), getString(R.string.no_net), Snackbar.LENGTH_LONG).setAction("Retry", new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // position was stepped back above, so showNextPaper
                                        // requests the same paper again.
                                        if(position < entries.size()) showNextPaper();
                                        Log.v("retry","clicked fwd");
                                    }
                                }).show();
                            } else {
                                Snackbar.make(QuesPaperViewActivity.this.findViewById(R.id.activity_image_view), getString(R.string.sww), Snackbar.LENGTH_SHORT).show();
                            }
                            // Hiding the overlay returns the screen to the paper already showing,
                            // since neither the WebView nor dateText was changed before the
                            // failure.
                            loadingLayout.setVisibility(View.GONE);
                            progressBar.setVisibility(View.GONE);
                        }
                    });
            volleySingleton.addToRequestQueue(request);
        }
    }

    /**
     * Called after each successful move; it sets dateText from paperDate, so paperDate must be
     * computed first.
     */
    private void updateNavigation() {
        dateText.setText(paperDate);
        if(position == entries.size()-1){
            forwardButton.setVisibility(View.INVISIBLE);
        }else{
            forwardButton.setVisibility(View.VISIBLE);
        }
        if(position == 0){
            backButton.setVisibility(View.INVISIBLE);
        }else{
            backButton.setVisibility(View.VISIBLE);
        }
    }

    private void showPreviousPaper() {
        // Mirror of showNextPaper: decrement, then clamp at 0, returning without loading when
        // already at the first paper.
        position --;
        if(position < 0 ){
            position = 0;
            return;
        }
        final ResourceEntry item = entries.get(position);
        Log.v("retry","move Back");
        try {
            Date date = new SimpleDateFormat("yyyy-MM-dd'T'hh:mm:ssZ").parse(item.getDate());
            paperDate = new SimpleDateFormat("MMM yyyy").format(date);
            if (item.getIsOld().equals("true"))
                paperDate = paperDate + " (old)";

        } catch (ParseException e) {
            e.printStackTrace();
        }

        File file = new File(getExternalFilesDir(null) + rootFolder + subjectId + "/" + item.getPaperId());
        if (file.exists()) {
            showImage(file.getPath());
            dateText.setText(paperDate);
            updateNavigation();
        } else {
            loadingLayout.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.VISIBLE);
            String urlString = item.getUrl().replace(".pdf", ".jpg").replace(" ", "%20");
            ImageRequest request = new ImageRequest("https://files.papers.example" + urlString,
                    new Response.Listener() {
                        @Override
                        public void onResponse(Object response) {
                            showLoadedBitmap((Bitmap) response);
                        }

                        public void showLoadedBitmap(Bitmap bitmap) {
                            new ImageSaveTask(bitmap, item.getPaperId()).execute();
                            updateNavigation();
                        }
                    }, 0, 0, null, Bitmap.Config.ARGB_8888,
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // Steps forward to the paper still shown, so position keeps matching it.
                            position++;
                            error.printStackTrace();
                            LogUtils.LOGD(TAG, "ERROR message is " + error.getMessage());
                            if (error.networkResponse != null) {
                                if (error.networkResponse.statusCode == 403) {
                                    Snackbar snackbar =
                                            Snackbar.make(QuesPaperViewActivity.this.findViewById(R.id.activity_image_view), "This question paper is not available currently", Snackbar.LENGTH_SHORT);
                                    snackbar.show();
                                }
                            }else if(error instanceof NoConnectionError){
                                Snackbar.make(QuesPaperViewActivity.this.findViewById(R.id.activity_image_view), getString(R.string.no_net), Snackbar.LENGTH_LONG).setAction("Retry", new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // position was stepped forward above, so the retry
                                        // loads the same paper.
                                        showPreviousPaper();
                                        Log.v("retry","clicked");
                                    }
                                }).show();
                            } else {
                                Snackbar.make(QuesPaperViewActivity.this.findViewById(R.id.activity_image_view), getString(R.string.sww), Snackbar.LENGTH_SHORT).show();
                            }
                            progressBar.setVisibility(View.GONE);
                            loadingLayout.setVisibility(View.GONE);
                        }
                    });
            volleySingleton.addToRequestQueue(request);
        }

    }


    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context lets the Calligraphy library apply its fonts to this
        // activity's views.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action-bar home item closes the activity; the event is still passed on to the
        // superclass.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    public void showImage(String filePath) {
        try {
            String html = "<html><head><meta name='viewport' content='width=" + screenWidth + ", maximum-scale = 10 , user-scalable=yes' /></head><body><img src='file://" + filePath + "' /></body></html>";
            LogUtils.LOGD("spl-test", "file path is file://" + filePath);
            webView.getSettings().setJavaScriptEnabled(true);
            webView.getSettings().setBuiltInZoomControls(true);
            webView.getSettings().setDisplayZoomControls(false);
            webView.getSettings().setLoadWithOverviewMode(true);
            webView.getSettings().setUseWideViewPort(true);
            webView.loadDataWithBaseURL("", html, "text/html", "utf-8", "");
            webView.setVerticalScrollBarEnabled(true);
            webView.getSettings().setUseWideViewPort(true);
            webView.getSettings().setLoadWithOverviewMode(true);
            webView.getSettings().setSupportZoom(true);
            webView.getSettings().setDefaultZoom(WebSettings.ZoomDensity.FAR);
            // An initial scale of 0 leaves the starting zoom to the WebView default, working with
            // the overview mode and wide viewport set above.
            webView.setInitialScale(0);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns true only when WRITE_EXTERNAL_STORAGE is granted; otherwise it starts
     * RequestPermissionActivity with request code 474 and returns false, so callers stop.
     */
    private boolean checkStoragePermission() {
        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if(permissionCheck != PackageManager.PERMISSION_GRANTED){
            Intent intent = new Intent(this, RequestPermissionActivity.class);
            startActivityForResult(intent, 474);
            return false;
        } else {
            LogUtils.LOGD(TAG," ALREADY PERMISSION_GRANTED");
            return true;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Each time the screen returns to the front, a missing permission brings up the request
        // screen again.
        if(!checkStoragePermission()) return;
    }

    /**
     * Writes a downloaded bitmap into the subject's cache folder off the main thread; back on the
     * main thread it hides the overlay, shows the saved file and frees the bitmap.
     */
    private class ImageSaveTask extends AsyncTask<Void, Void, Void> {

        private String fileName;
        private Bitmap bitmap;
        private File imageFile;

        public ImageSaveTask(Bitmap bitmap, String fileName) {
            this.bitmap = bitmap;
            this.fileName = fileName;
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // Creates the subject folder on the first download; mkdirs also creates any
                // missing parent folders.
                File baseFolder = new File(getExternalFilesDir(null) + rootFolder + getSubjectId());
                if (!baseFolder.exists()) {
                    baseFolder.mkdirs();
                }
                imageFile = new File(getExternalFilesDir(null) + rootFolder + getSubjectId()+"/" + fileName);

                try (FileOutputStream fOut = new FileOutputStream(imageFile)) {
                    // The bytes are PNG even though the file name is the bare paper id; PNG is
                    // lossless, so the quality value 100 has no effect.
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, fOut);
                    fOut.flush();
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            showSavedImage(aVoid);
        }

        /**
         * Runs on the main thread. The overlay is touched only while the activity isn't finishing,
         * the image is shown from the file written in doInBackground, and the bitmap is recycled
         * last. Any exception, including a null imageFile when the background step failed before
         * assigning it, is caught and printed.
         */
        protected void showSavedImage(Void aVoid) {
            try {
                if (!isFinishing()) {
                    progressBar.setVisibility(View.GONE);
                    loadingLayout.setVisibility(View.GONE);
                }
                showImage(imageFile.getPath());

                bitmap.recycle();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

}
