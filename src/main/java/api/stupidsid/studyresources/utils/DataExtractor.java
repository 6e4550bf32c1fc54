/*
 * Downloads course, semester, subject and syllabus data over HTTP with Volley, copies each JSON
 * record into the local database through DatabaseManager, and reports each outcome by broadcasting
 * an Intent. Each Intent's action names the list ("COURSE", "SEM", "SUB" or "syllabus") and
 * carries an int extra "output" of 1 on success or -1 on failure. Each public fetch method shows a
 * ProgressDialog, queues one request and returns at once; parsing, database writes, dismissing the
 * dialog and the broadcast all happen later in the Volley callbacks. The dialog and the output
 * code are instance fields that every fetch and its callbacks write. Successful course, semester
 * and subject downloads also set a "*_downloaded" flag in the supplied SharedPreferences.
 */
package api.stupidsid.studyresources.utils;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.support.v7.app.AppCompatActivity;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import api.stupidsid.studyresources.R;
import api.stupidsid.studyresources.database.DatabaseManager;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DataExtractor {

    /**
     * Used to show dialogs, read string resources and send broadcasts; getSemesterList also casts
     * it to AppCompatActivity on API 17 and above, so there it must be an activity of that type or
     * a ClassCastException is thrown.
     */
    private Context context;
    private DatabaseManager databaseManager;
    private SharedPreferences sharedPreferences;
    private ProgressDialog progressDialog;
    /**
     * Value placed in the "output" broadcast extra after a response is parsed; receivers tell
     * success from failure by comparing against 1 and -1.
     */
    private static int SUCCESS = 1;
    private static int ERROR = -1;
    /**
     * Starts at 0 and is only changed inside callbacks, so the int returned by getProductDetails,
     * getCourseDetails and getSubjectWiseSyllabus is the value at queue time: 0 on a new
     * instance's first call, otherwise the result of whichever earlier callback last finished.
     */
    private int output = 0;
    /**
     * Only the three-argument constructor sets this; getSubjectWiseSyllabus writes to it when a
     * subject has no modules, so that method needs an instance built with a non-null TextView.
     */
    private TextView msg;


    /**
     * Each constructor creates its own DatabaseManager from the given context, so records are
     * written through that instance for the object's lifetime.
     */
    public DataExtractor(Context context, SharedPreferences sharedPreferences) {
        this.context = context;
        this.databaseManager = new DatabaseManager(context);
        this.sharedPreferences = sharedPreferences;
    }

    /**
     * Use this constructor for syllabus downloads, where the TextView shows the no-syllabus
     * message.
     */
    public DataExtractor(Context context, SharedPreferences sharedPreferences, TextView msg) {
        this.context = context;
        this.databaseManager = new DatabaseManager(context);
        this.sharedPreferences = sharedPreferences;
        this.msg = msg;
    }


    //gets list of semesters
    public void getSemesterList(String courseId, boolean refreshing) {
        // The refreshing flag only picks the dialog text; the request and callbacks are the same
        // in both cases.
        if (!refreshing) {
            progressDialog = ProgressDialog.show(context, "", "Please wait...");
        } else {
            progressDialog = ProgressDialog.show(context, "", "Refreshing list of semesters...");
        }
        // The course id is appended to the path as given, without URL encoding.
        String url = "https://service.example/products/findByInstituteCourse/" + courseId + ".json";
        // A final copy is needed because the anonymous listener captures it and the parameter
        // itself is not final.
        final String course_id = courseId;
        final JsonObjectRequest queueRequest = new JsonObjectRequest(Request.Method.GET, url, null,
                new Response.Listener<JSONObject>() {

                    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
                    @Override
                    public void onResponse(JSONObject response) {
                        // Success is recorded before parsing, so the broadcast carries 1 whenever
                        // this listener runs to the end, even with zero semesters.
                        output = SUCCESS;
                        JSONObject jsonSem;
                        // If "products" is absent or not an array, optJSONArray yields null and
                        // the length() call below throws NullPointerException inside the callback,
                        // so no broadcast is sent.
                        JSONArray jsonArraySem = response.optJSONArray("products");
                        Activity activity = progressDialog.getOwnerActivity();

                        // One database row per semester; optString turns a missing "id" or
                        // "term_title" into an empty string, not null.
                        for (int i = 0; i < jsonArraySem.length(); i++) {
                            jsonSem = jsonArraySem.optJSONObject(i);
                            HashMap<String, String> contentValues = new HashMap<String, String>();
                            contentValues.put("semester_id", jsonSem.optString("id"));
                            contentValues.put("semester_name", jsonSem.optString("term_title"));
                            contentValues.put("course_id", course_id);
                            // Dismissing inside the loop closes the dialog on the first semester;
                            // destroyProgressDialog then nulls the field, so the remaining calls
                            // do nothing.
                            destroyProgressDialog();
                            databaseManager.insertSemData(contentValues);
                        }
                        // Activity.isDestroyed exists only from API 17, hence this version check;
                        // the two inner branches below send the same broadcast and set the same
                        // flag, differing only in their log line.
                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
                            destroyProgressDialog();
                            // Neither outcome of this check changes what is stored or sent.
                            if (((AppCompatActivity) context).isDestroyed()) {
                                Log.v("hello", "activity is destroyed");
                                Intent intent = new Intent("SEM");
                                intent.putExtra("output", output);
                                Log.v("sem", "sendIFIF");
                                context.sendBroadcast(intent);
                                // The downloaded flag is written after the broadcast, and only on
                                // this success path.
                                sharedPreferences.edit().putBoolean("sem_downloaded", true).apply();
                            } else {
                                Intent intent = new Intent("SEM");
                                intent.putExtra("output", output);
                                Log.v("sem", "sendIFELSE");
                                context.sendBroadcast(intent);
                                sharedPreferences.edit().putBoolean("sem_downloaded", true).apply();
                            }
                        } else {
                            if (activity != null && !activity.isDestroyed() && !activity.isFinishing()) {
                                destroyProgressDialog();
                            }
                            // On older platforms the broadcast and flag are sent regardless of the
                            // owner activity's state.
                            Intent intent = new Intent("SEM");
                            intent.putExtra("output", output);
                            Log.v("sem", "sendELSE");
                            context.sendBroadcast(intent);
                            sharedPreferences.edit().putBoolean("sem_downloaded", true).apply();
                        }

                    }
                },
                new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // On a network or HTTP error nothing is written to the database and the
                        // downloaded flag is left as it was; only the -1 broadcast is sent.
                        output = ERROR;
                        Activity activity = progressDialog.getOwnerActivity();
                        destroyProgressDialog();
                        Intent intent = new Intent("SEM");
                        Log.v("sem", "sendERROR");
                        intent.putExtra("output", output);
                        context.sendBroadcast(intent);

                    }
                }

        );
        // A VolleySingleton is constructed on every call and asked to queue the request; the
        // request runs asynchronously, so this method returns before any callback.
        VolleySingleton volleySingleton = new VolleySingleton(context);
        volleySingleton.addToRequestQueue(queueRequest);
    }

    //gets list of subjects as well as question papers, viva answers and related data.
    public int getProductDetails(String id, final String email, final String api_key) {
        // LogUtils only logs when its logging switch is on.
        LogUtils.LOGD("product_id",id);
        progressDialog = ProgressDialog.show(context, "", "Getting list of subjects...");
        String url = "https://service.example/products/view/" + id + ".json";
        // A StringRequest is used so the body is parsed here, letting malformed JSON reach the
        // JSONException handler and broadcast -1 instead of going to the error listener.
        StringRequest queueRequest = new StringRequest(Request.Method.GET, url,
                new Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {
                        databaseManager.truncateSemData();
                        Activity activity = progressDialog.getOwnerActivity();
                        output = SUCCESS;
                        try {
                            // A body that is not valid JSON throws JSONException and goes to the
                            // catch below; a valid body without "product" or "subjects" instead
                            // gives null and a NullPointerException, which that catch does not
                            // handle.
                            JSONObject jsonResponse = new JSONObject(response);
                            JSONObject jsonProducts = jsonResponse.optJSONObject("product");
                            JSONArray jsonArraySubjects = jsonProducts.optJSONArray("subjects");
                            JSONObject jsonSubjects, jsonQuestionPapers, jsonBooks;
                            JSONArray jsonArrayQuestionPapers, jsonArrayBooks;

                            for (int i = 0; i < jsonArraySubjects.length(); i++) {
                                jsonSubjects = jsonArraySubjects.optJSONObject(i);
                                HashMap<String, String> contentValues = new HashMap<String, String>();
                                contentValues.put("subject_id", jsonSubjects.optString("id"));
                                contentValues.put("product_id", jsonSubjects.optString("product_id"));
                                contentValues.put("subject_name", jsonSubjects.optString("name"));
                                contentValues.put("exam_date", jsonSubjects.optString("exam_date"));
                                contentValues.put("is_elective", jsonSubjects.optString("is_elective"));
                                contentValues.put("is_solving_open", jsonSubjects.optString("is_solving_open"));
                                contentValues.put("syllabus_scheme", jsonSubjects.optString("syllabus_scheme"));
                                contentValues.put("current_syllabus_scheme", jsonSubjects.optString("current_syllabus_scheme"));
                                contentValues.put("qp_solved_count", jsonSubjects.optString("solved_question_papers_count"));
                                contentValues.put("viva_ans_count", jsonSubjects.optString("viva_answers_count"));

                                // optBoolean defaults to false when the key is missing, and the
                                // flag is stored as the text "true" or "false".
                                boolean booksAvailable = jsonSubjects.optBoolean("books_available");
                                contentValues.put("books_available", String.valueOf(booksAvailable));
                                if (booksAvailable) {
                                    jsonArrayBooks = jsonSubjects.optJSONArray("subjects_books");
                                    // Only the first element of "subjects_books" is read, so its
                                    // "count" is taken as the subject's book count.
                                    jsonBooks = jsonArrayBooks.optJSONObject(0);
                                    contentValues.put("books_count", jsonBooks.optString("count"));

                                } else {
                                    contentValues.put("books_count", "0");
                                }

                                // Only papers with a non-empty "url" are inserted and counted; for
                                // example three papers of which one has an empty url give two
                                // inserts and a qp_count of "2".
                                jsonArrayQuestionPapers = jsonSubjects.optJSONArray("question_papers");
                                int qpCount = 0;
                                boolean anyOnePaperIsSolved = false;
                                for (int k = 0; k < jsonArrayQuestionPapers.length(); k++) {
                                    jsonQuestionPapers = jsonArrayQuestionPapers.optJSONObject(k);
                                    HashMap<String, String> qpValues = new HashMap<String, String>();
                                    qpValues.put("qp_id", jsonQuestionPapers.optString("id"));
                                    qpValues.put("subject_id", jsonQuestionPapers.optString("subject_id"));
                                    qpValues.put("qp_date", jsonQuestionPapers.optString("date"));
                                    String qp_url = jsonQuestionPapers.optString("url");
                                    qpValues.put("qp_url", qp_url);
                                    qpValues.put("qp_is_old", jsonQuestionPapers.optString("is_old"));
                                    qpValues.put("qp_is_solved", jsonQuestionPapers.optString("is_solved"));
                                    if (qp_url.length() > 0) {
                                        databaseManager.insertQPs(qpValues);
                                        qpCount += 1;
                                        // The raw "is_solved" text is stored above, while this
                                        // boolean read defaults to false if the key is missing or
                                        // not a boolean value.
                                        boolean questionPaperSolved = jsonQuestionPapers.optBoolean("is_solved", false);
                                        if (questionPaperSolved) {
                                            LogUtils.LOGD("SPL-TEST", "found a solution of qp of " + jsonSubjects.optString("name"));
                                            anyOnePaperIsSolved = true;
                                        }
                                    } else {
                                        LogUtils.LOGD("SPL-TEST", " qp does not have Valid URL ");
                                    }
                                }
                                contentValues.put("qp_count", String.valueOf(qpCount));
                                // The product status is the same for every subject but is re-read
                                // in each iteration; it defaults to "0" when absent.
                                String productStatus = jsonResponse.optJSONObject("product").optString("status", "0");
                                LogUtils.LOGD("isProductStatusAvailable", productStatus);
                                LogUtils.LOGD("anyOnePaperIsSolved", anyOnePaperIsSolved + "");
                                // A subject shows the buy option only when both hold: status "2"
                                // with one solved paper gives "1", status "2" with none solved
                                // gives "0", and any other status gives "0".
                                if (productStatus.equals("2") && anyOnePaperIsSolved) {
                                    // show buy button as a solved paper is present
                                    contentValues.put("subject_shows_buy_solutions", "1");
                                } else {
                                    contentValues.put("subject_shows_buy_solutions", "" + "0");
                                }
                                databaseManager.insertSubjects(contentValues);

                            }
                            // Reached only after every subject and its papers are inserted, so
                            // receivers of the "SUB" broadcast can read complete rows.
                            destroyProgressDialog();
                            Intent intent = new Intent("SUB");
                            intent.putExtra("output", output);
                            context.sendBroadcast(intent);
                            sharedPreferences.edit().putBoolean("sub_downloaded", true).apply();

                            // The response text is parsed a second time to build and store the buy
                            // link; that parse has its own error handling.
                            putProductDetailsInSharedPref(response);

                        } catch (JSONException e) {
                            // On malformed JSON some subjects may already have been inserted
                            // before the failure; the broadcast then carries -1 and the downloaded
                            // flag is not set.
                            e.printStackTrace();
                            output = ERROR;
                            Intent intent = new Intent("SUB");
                            intent.putExtra("output", output);
                            context.sendBroadcast(intent);
                            destroyProgressDialog();

                        }
                    }
                },
                new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Server or network failure: no rows are written and only the -1 broadcast
                        // is sent.
                        output = ERROR;
                        error.printStackTrace();
                        Activity activity = progressDialog.getOwnerActivity();
                        destroyProgressDialog();
                        Intent intent = new Intent("SUB");
                        intent.putExtra("output", output);
                        context.sendBroadcast(intent);

                    }
                }

        ) {
            // Volley calls this when it builds the request, adding HTTP Basic authentication from
            // email and api_key joined by a colon.
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<String, String>();
                String userCredentials = email + ":" + api_key;
                // NO_WRAP keeps the Base64 text on one line, since a line break inside the header
                // value would split the header.
                String auth = "Basic "
                        + Base64.encodeToString(
                        userCredentials.getBytes(), Base64.NO_WRAP);

                params.put("Authorization", auth);
                return params;
            }
        };
        VolleySingleton volleySingleton = new VolleySingleton(context);
        volleySingleton.addToRequestQueue(queueRequest);
        // Returns output as it stands now, before the response arrives; the real result is only
        // delivered by the "SUB" broadcast.
        return output;
    }


    // stores the buy link of the product, built from institute, course and product id
    private void putProductDetailsInSharedPref(String response) {
        // Stays empty if any required key below is missing, in which case the stored link is the
        // bare prefix.
        String urlSlug = "";
        LogUtils.LOGD("URL FOR buy link:", "checking");
        try {
            JSONObject json = new JSONObject(response);
             json = json.optJSONObject("product");

             // getJSONObject and getString throw when a key is missing, jumping to the catch
             // before urlSlug is assigned, so a partial slug is never stored.
             String  instituteSlug = json.getJSONObject("institute_course").getJSONObject("institute").getString("url_alias");
             String  courseSlug = json.getJSONObject("institute_course").getJSONObject("course").getString("url_alias");
             String  semSlug = json.optString("term_title_url_alias");
             String productId = json.getString("id");

             // For example an institute alias "abc", a course alias "xyz" and product id "42" give
             // "abc-xyz-42".
             urlSlug = instituteSlug + "-" + courseSlug + "-" + productId;
             LogUtils.LOGD("URL FOR buy link:",urlSlug);
        } catch (JSONException e) {
            e.printStackTrace();
        }



        @SuppressLint("AuthLeak") String SOLUTION_PRODUCTION_LINK_PREFIX = "https://service.example/solved-question-papers/";

        // The slug is appended to the fixed prefix with no separator, so the prefix must end with
        // a slash.
        String completeUrl= SOLUTION_PRODUCTION_LINK_PREFIX + urlSlug;
        LogUtils.LOGD("complete url for buy","putProductDetailsInSharedPref: "+completeUrl);

        // Each successful product fetch overwrites the previously stored link.
        sharedPreferences.edit().putString("PREF_PRODUCT_BUY_LINK",completeUrl).apply();
    }


    //gets courses
    public int getCourseDetails(final String instituteId, boolean refreshing) {
        // The try only covers showing the dialog and queueing the request; exceptions inside the
        // callbacks happen later and are not caught here.
        try {
            if (!refreshing) {
                progressDialog = ProgressDialog.show(context, "Downloading Content", "Please wait...");
            } else {
                progressDialog = ProgressDialog.show(context, "", "Loading list of courses...");
            }
            // The institute id is placed in the path unencoded.
            String url = "https://service.example/instituteCourses/findByInstitute/" + instituteId + ".json";
            JsonObjectRequest queueRequest = new JsonObjectRequest(Request.Method.GET, url, null,
                    new Response.Listener<JSONObject>() {

                        @Override
                        public void onResponse(JSONObject response) {
                            output = SUCCESS;
                            Activity activity = progressDialog.getOwnerActivity();
                            JSONObject jsonCourses;
                            // Each element is an institute-course link object with the course
                            // itself nested under "course".
                            JSONArray jsonArrayCourses = response.optJSONArray("instituteCourses");
                            for (int i = 0; i < jsonArrayCourses.length(); i++) {
                                jsonCourses = jsonArrayCourses.optJSONObject(i);
                                HashMap<String, String> contentValues = new HashMap<String, String>();
                                contentValues.put("institute_course_id", jsonCourses.optString("id"));
                                contentValues.put("institute_id", jsonCourses.optString("institute_id"));
                                contentValues.put("course_id", jsonCourses.optString("course_id"));
                                // The variable is rebound to the nested course object, so the
                                // three link fields above must be read first.
                                jsonCourses = jsonCourses.optJSONObject("course");
                                contentValues.put("course_name", jsonCourses.optString("name"));
                                contentValues.put("course_abbr", jsonCourses.optString("abbreviation"));
                                contentValues.put("course_degree", jsonCourses.optString("degree"));

                                // Rows are inserted one at a time; a missing "course" object makes
                                // the next optString calls throw NullPointerException inside the
                                // callback.
                                databaseManager.insertCourseData(contentValues);
                            }
                            // The dialog is closed and the broadcast sent only after all courses
                            // are inserted.
                            destroyProgressDialog();
                            Intent intent = new Intent("COURSE");
                            intent.putExtra("output", output);
                            context.sendBroadcast(intent);
                            sharedPreferences.edit().putBoolean("course_downloaded", true).apply();

                        }
                    },
                    new Response.ErrorListener() {

                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // Error path: no rows written, downloaded flag unchanged, only the -1
                            // broadcast.
                            output = ERROR;
                            Activity activity = progressDialog.getOwnerActivity();
                            destroyProgressDialog();
                            output = ERROR;
                            Intent intent = new Intent("COURSE");
                            intent.putExtra("output", output);
                            context.sendBroadcast(intent);

                        }
                    }

            );
            VolleySingleton volleySingleton = new VolleySingleton(context);
            volleySingleton.addToRequestQueue(queueRequest);
            // As in getProductDetails, this is the value before the response arrives; callers
            // learn the outcome from the "COURSE" broadcast.
            return output;
        } catch (Exception e) {
            e.printStackTrace();
            return output;
        }

    }

    //gets syllabus
    public int getSubjectWiseSyllabus(String id, final String email, final String api_key) {
        try {
            // A single dialog covers the whole request; it is closed on every path below,
            // including the empty-syllabus case.
            progressDialog = ProgressDialog.show(context, "", "Please wait...");
            String url = "https://service.example/modules/listBySubject/" + id + ".json";
            Log.v("syllabus url", url);
            // This two-argument StringRequest constructor issues a GET request.
            StringRequest queueRequest = new StringRequest(url,
                    new Response.Listener<String>() {

                        @Override
                        public void onResponse(String response) {
                            try {
                                LogUtils.LOGD("spl-test","RESPONSE OF SYSLLBUS DATA IS " +response);
                                Activity activity = progressDialog.getOwnerActivity();
                                output = SUCCESS;
                                JSONObject jsonObject = new JSONObject(response);

                                // A missing "modules" key gives null here and a
                                // NullPointerException on the length check.
                                JSONArray jsonArrayModules = jsonObject.optJSONArray("modules");
                                JSONObject jsonModules;

                                // An empty module list shows the no-syllabus message in msg at
                                // text size 24 and sends no broadcast, so receivers of "syllabus"
                                // hear nothing in this case.
                                if (jsonArrayModules.length() == 0) {
                                    msg.setVisibility(View.VISIBLE);
                                    msg.setTextSize(24);
                                    msg.setText(context.getString(R.string.syllabus_na));
                                    destroyProgressDialog();
                                } else {
                                    // Every module row repeats the same subject, product, course
                                    // and institute fields; only the module_* values differ from
                                    // row to row.
                                    for (int i = 0; i < jsonArrayModules.length(); i++) {
                                        jsonModules = jsonArrayModules.optJSONObject(i);
                                        // The subject is fetched again on each pass because the
                                        // variable is rebound to nested objects further down.
                                        JSONObject jsonObjectSubject = jsonObject.optJSONObject("subject");

                                        HashMap<String, String> contentValues = new HashMap<String, String>();
                                        contentValues.put("subject_id", jsonObjectSubject.optString("id"));
                                        contentValues.put("product_id", jsonObjectSubject.optString("product_id"));
                                        contentValues.put("subject_name", jsonObjectSubject.optString("name"));
                                        contentValues.put("subject_abbr", jsonObjectSubject.optString("abbreviation"));
                                        // The same variable is reused to walk subject, then
                                        // product, then institute_course. It is set back to the
                                        // subject further down.
                                        jsonObjectSubject = jsonObjectSubject.optJSONObject("product");
                                        contentValues.put("term_title", jsonObjectSubject.optString("term_title"));
                                        jsonObjectSubject = jsonObjectSubject.optJSONObject("institute_course");
                                        JSONObject jsonObjectSubjectSub = jsonObjectSubject.optJSONObject("course");
                                        contentValues.put("course_id", jsonObjectSubjectSub.optString("id"));
                                        contentValues.put("course_name", jsonObjectSubjectSub.optString("name"));
                                        jsonObjectSubjectSub = jsonObjectSubject.optJSONObject("institute");
                                        contentValues.put("institute_id", jsonObjectSubjectSub.optString("id"));
                                        contentValues.put("institute_name", jsonObjectSubjectSub.optString("name"));
                                        contentValues.put("institute_abbr", jsonObjectSubjectSub.optString("abbreviation"));
                                        // The institute abbreviation preference is rewritten for
                                        // every module with the same value.
                                        sharedPreferences.edit().putString("institute_abbr",jsonObjectSubjectSub.optString("abbreviation")).apply();

                                        jsonObjectSubject = jsonObject.optJSONObject("subject");
                                        // These counts come from the subject object, so they are
                                        // identical in every module row.
                                        contentValues.put("qp_solved_count", jsonObjectSubject.optString("solved_question_papers_count"));
                                        contentValues.put("viva_ans_count", jsonObjectSubject.optString("viva_answers_count"));
                                        contentValues.put("modules_count", jsonObjectSubject.optString("modules_count"));
                                        contentValues.put("bookmarks_count", jsonObjectSubject.optString("bookmarks_count"));
                                        contentValues.put("freq_ques_count", jsonObjectSubject.optString("frequent_questions_count"));
                                        contentValues.put("imp_bookmarks_count", jsonObjectSubject.optString("important_bookmarks_count"));

                                        contentValues.put("module_id", jsonModules.optString("id"));
                                        contentValues.put("module_label", jsonModules.optString("label"));
                                        contentValues.put("module_name", jsonModules.optString("name"));
                                        String content = jsonModules.optString("content");
                                        contentValues.put("module_content", content);
                                        contentValues.put("module_hours", jsonModules.optString("hours"));
                                        contentValues.put("module_ques_count", jsonModules.optString("questions_count"));
                                        contentValues.put("module_ques_marks", jsonModules.optString("questions_marks"));
                                        // The total and maximum hours come from the top-level
                                        // response, not from the module, so they are also the same
                                        // in every row.
                                        contentValues.put("module_total_hours", jsonObject.optString("totalModuleHours"));
                                        contentValues.put("module_max_hours", jsonObject.optString("maxModuleHours"));

                                        databaseManager.insertModulesData(contentValues);
                                    }
                                    // Reached only when at least one module was inserted.
                                    destroyProgressDialog();
                                    Intent intent = new Intent("syllabus");
                                    intent.putExtra("output", output);
                                    context.sendBroadcast(intent);
                                }
                            } catch (JSONException e) {
                                // A malformed body may leave some modules already inserted before
                                // the failure; the broadcast carries -1.
                                e.printStackTrace();
                                output = ERROR;
                                Intent intent = new Intent("syllabus");
                                intent.putExtra("output", output);
                                context.sendBroadcast(intent);
                                destroyProgressDialog();
                            }
                        }
                    },
                    new Response.ErrorListener() {

                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // Error path: nothing is written and the message view is not touched;
                            // only the -1 broadcast is sent.
                            Activity activity = progressDialog.getOwnerActivity();
                            destroyProgressDialog();
                            output = ERROR;
                            error.printStackTrace();
                            Intent intent = new Intent("syllabus");
                            intent.putExtra("output", output);
                            context.sendBroadcast(intent);
                        }
                    }

            ) {
                // Same Basic authentication header as the subject request, built from the captured
                // email and api_key.
                @Override
                public Map<String, String> getHeaders() {
                    Map<String, String> params = new HashMap<String, String>();
                    String userCredentials = email + ":" + api_key;
                    String auth = "Basic "
                            + Base64.encodeToString(
                            userCredentials.getBytes(), Base64.NO_WRAP);
                    params.put("Authorization", auth);
                    return params;
                }
            };
            VolleySingleton volleySingleton = new VolleySingleton(context);
            volleySingleton.addToRequestQueue(queueRequest);
            // Returns output before the response arrives; the outcome comes from the "syllabus"
            // broadcast or from msg.
            return output;
        } catch (Exception e) {
            e.printStackTrace();
            return output;
        }
    }


    /**
     * Can be called any number of times: it dismisses only a dialog that is showing, logs any
     * exception from dismiss instead of throwing, and in finally always clears the field so later
     * calls do nothing until a fetch shows a new dialog.
     */
    public void destroyProgressDialog() {
        try {
            if (progressDialog != null) {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            progressDialog = null;
        }

    }
}
