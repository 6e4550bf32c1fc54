/*
 * Robolectric tests that drive the course, semester and subject screens against the test server
 * from ServerTestBase, whose data files can be edited during a test. The helpers chain: startApp
 * launches the launcher and follows it to its target, openCourses waits for three course rows,
 * openSemesters clicks row 1 and waits for three semester rows, and openSubjects clicks a semester
 * row and waits for four subject rows. Position 0 of each list is a header, so data rows start at
 * 1. Routing state lives in default SharedPreferences, read through sp().
 */
package api.stupidsid.studyresources;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.sylavex.rgpv.MainActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import api.stupidsid.studyresources.activities.CoursesListActivity;
import api.stupidsid.studyresources.activities.MissingStreamActivity;
import api.stupidsid.studyresources.activities.NeedHelpActivity;
import api.stupidsid.studyresources.activities.NotificationActivity;
import api.stupidsid.studyresources.activities.SemesterListActivity;
import api.stupidsid.studyresources.activities.SubjectListActivity;
import api.stupidsid.studyresources.database.DatabaseManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 1-4: launch routing, course list, semester list, subject list. */
public class CourseSemesterSubjectTest extends ServerTestBase {
    /**
     * Extra key under which a screen passes its entry code to the help screen; these tests expect
     * 2 from courses, 3 from semesters and 1 from subjects.
     */
    private static final String HELP_FROM = "called Need Help Activity from";

    @Test
    public void launchRoutesBySavedCourseAndSemester() {
        // With no saved choice the first launch stays on the course list and stores institute id 7
        // from resources.
        Activity courses = startApp();
        assertEquals("7", sp().getString("institute_id", null));
        assertTrue(courses instanceof CoursesListActivity);
        assertFalse(courses.isFinishing());

        // A saved course makes the next launch go to the semester list, with the course extras
        // read back from preferences.
        sp().edit().putBoolean("course_selected", true).putString("course_id", "11")
                .putString("course_name", "Computer Science Engineering").putString("institute_course_id", "11").commit();
        startApp();
        extras(started(SemesterListActivity.class), "course_id", "11", "institute_course_id", "11",
                "course_name", "Computer Science Engineering");

        // With both course and semester saved, the launch goes on to the subject list.
        sp().edit().putBoolean("sem_selected", true).putString("product_id", "21").putString("product_name", "Semester 1").commit();
        startApp();
        extras(started(SubjectListActivity.class), "product_id", "21", "product_name", "Semester 1");
    }

    @Test
    public void courseListShowsInstituteCoursesMenusAndOpensChosenCourse() throws Exception {
        Activity courses = openCourses();
        RecyclerView list = courses.findViewById(R.id.university_recycler);
        // Row 0 is the header text, then one row per course; the database caches both courses.
        assertEquals(Arrays.asList("Choose course to continue", "Computer Science Engineering", "Mechanical Engineering"), texts(list));
        assertEquals(2, new DatabaseManager(app).getCourseData().size());

        // Renaming served data lets the test tell a new fetch from the cached list: the new name
        // appears only if refresh reached the server.
        serverData("Mechanical Engineering", "Mechanical and Automation Engineering");
        menu(courses, R.id.refresh);
        waitFor("refreshed courses", () -> texts(list).contains("Mechanical and Automation Engineering"));
        menu(courses, R.id.missing_course);
        started(MissingStreamActivity.class);
        menu(courses, R.id.need_help);
        assertEquals(2, started(NeedHelpActivity.class).getIntExtra(HELP_FROM, 0));

        // Data row 1 is the first course, whose course_id and institute_course_id are both 11 in
        // the served data.
        row(list, 1, R.id.univ_layout).performClick();
        extras(started(SemesterListActivity.class), "course_id", "11", "institute_course_id", "11",
                "course_name", "Computer Science Engineering");
    }

    @Test
    public void courseListShowsNetworkErrorWhenServerIsDown() {
        // With the server stopped the first fetch fails, so nothing is cached and the snackbar
        // text must match exactly.
        server.stop();
        Activity courses = startApp();
        waitFor("snackbar", () -> "Please check your network connection or try again.".equals(snackbar(courses)));
        assertEquals(0, new DatabaseManager(app).getCourseData().size());
    }

    @Test
    public void semesterListShowsSemestersMenusPostsProfileAndOpensChosenSemester() throws Exception {
        Activity sems = openSemesters();
        RecyclerView list = sems.findViewById(R.id.sem_recycler);
        assertEquals(Arrays.asList("Choose semester to continue", "Semester 1", "Semester 2"), texts(list));
        // The profile post is asynchronous, so the test waits until a form with
        // institute_course_id 11 arrives.
        waitFor("profile post", () -> posted("papers.example/userProfiles/add.json", "institute_course_id", "11"));
        assertTrue(server.posted("papers.example/userProfiles/add.json").get(0).has("user_id"));

        serverData("Semester 2", "Term 2");
        menu(sems, R.id.refresh);
        waitFor("refreshed semesters", () -> texts(list).contains("Term 2"));
        menu(sems, R.id.need_help);
        assertEquals(3, started(NeedHelpActivity.class).getIntExtra(HELP_FROM, 0));

        row(list, 1, R.id.univ_layout).performClick();
        extras(started(SubjectListActivity.class), "product_id", "21", "product_name", "Semester 1");

        // The default true makes the assertion fail if the key were removed instead of written as
        // false, so change_course must store false.
        menu(sems, R.id.change_course);
        started(CoursesListActivity.class);
        assertFalse(sp().getBoolean("course_selected", true));
    }

    @Test
    public void subjectListShowsSubjectsPaperCountsFutureExamDatesAndStoresBuyLink() {
        Activity subjects = openSubjects(1);
        RecyclerView list = subjects.findViewById(R.id.solutions_recycler);
        // A subject row shows name, downloaded-of-total papers and, for the first subject here,
        // the exam date 15 Jun 2030; Engineering Physics shows Coming soon in place of a count.
        assertEquals(Arrays.asList("Engineering Mathematics 1", "0 of 3 papers downloaded", "15 Jun 2030"), texts(list.getChildAt(1)));
        assertEquals(Arrays.asList("Engineering Physics", "Coming soon"), texts(list.getChildAt(2)));
        assertEquals(Arrays.asList("Basic Electrical Engineering", "0 of 1 papers downloaded"), texts(list.getChildAt(3)));
        assertEquals(3, new DatabaseManager(app).getSubjectsList("21").size());
        // The subject fetch stores the product's buy link in default preferences.
        assertEquals("https://service.example/solved-question-papers/rgtu-be-cse-21", sp().getString("PREF_PRODUCT_BUY_LINK", null));
        waitFor("profile post", () -> posted("studyresources.example/userProfiles/add.json", "product_id", "21"));
        assertTrue(server.posted("studyresources.example/userProfiles/add.json").get(0).has("user_id"));
    }

    @Test
    public void subjectListMenusAndDoubleBack() throws Exception {
        Activity subjects = openSubjects(1);
        RecyclerView list = subjects.findViewById(R.id.solutions_recycler);
        // Renaming a subject in the served file shows whether refresh fetched again.
        serverData("Engineering Physics", "Applied Physics");
        menu(subjects, R.id.refresh);
        waitFor("refreshed subjects", () -> texts(list).contains("Applied Physics"));
        menu(subjects, R.id.notification);
        started(NotificationActivity.class);
        menu(subjects, R.id.need_help);
        assertEquals(1, started(NeedHelpActivity.class).getIntExtra(HELP_FROM, 0));
        // Share starts a plain-text send whose text holds the store link built from this app's
        // package name.
        menu(subjects, R.id.share_options);
        Intent share = nextStarted();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("https://play.google.com/store/apps/details?id=" + app.getPackageName()));

        // The first back only shows a snackbar and starts nothing; the second back starts the
        // home-screen intent.
        subjects.onBackPressed();
        waitFor("snackbar", () -> "Press back once again to exit".equals(snackbar(subjects)));
        assertNull(shadowOf(app).getNextStartedActivity());
        subjects.onBackPressed();
        Intent home = nextStarted();
        assertEquals(Intent.ACTION_MAIN, home.getAction());
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));

        // change_sem clears only sem_selected and keeps course_selected true.
        menu(subjects, R.id.change_sem);
        started(CoursesListActivity.class);
        assertTrue(sp().getBoolean("course_selected", false));
        assertFalse(sp().getBoolean("sem_selected", true));
        // Restoring sem_selected lets the next step show that change_course clears both flags.
        sp().edit().putBoolean("sem_selected", true).commit(); // as before change_sem, to see change_course clear it
        menu(subjects, R.id.change_course);
        started(CoursesListActivity.class);
        assertFalse(sp().getBoolean("course_selected", true));
        assertFalse(sp().getBoolean("sem_selected", true));
    }

    @Test
    public void subjectListShowsEmptyViewForProductWithoutSubjects() {
        Activity sems = openSemesters();
        // Semester row 2 is served without subjects, so the empty view replaces the list.
        row(sems.findViewById(R.id.sem_recycler), 2, R.id.univ_layout).performClick();
        Activity subjects = follow();
        View empty = subjects.findViewById(R.id.subject_empty_view);
        waitFor("empty view", () -> empty.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, subjects.findViewById(R.id.solutions_recycler).getVisibility());
    }

    @Test
    public void subjectListOfflineShowsNoNetLayoutAndTryAgainFetchesOnceOnline() {
        Activity sems = openSemesters();
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        // Saved before going offline so the same network info can be put back later.
        NetworkInfo online = cm.getActiveNetworkInfo();
        goOffline();
        row(sems.findViewById(R.id.sem_recycler), 1, R.id.univ_layout).performClick();
        Activity subjects = follow();
        View noNet = subjects.findViewById(R.id.no_net_layout);
        RecyclerView list = subjects.findViewById(R.id.solutions_recycler);
        assertEquals(View.VISIBLE, noNet.getVisibility());
        assertEquals(View.GONE, list.getVisibility());
        // Trying again while still offline keeps the no-network layout.
        subjects.findViewById(R.id.btn_try_again).performClick();
        assertEquals(View.VISIBLE, noNet.getVisibility());

        shadowOf(cm).setActiveNetworkInfo(online);
        // Once online, try again hides the layout and loads the header plus three subjects.
        subjects.findViewById(R.id.btn_try_again).performClick();
        assertEquals(View.GONE, noNet.getVisibility());
        waitFor("subjects", () -> list.getChildCount() == 4);
        assertTrue(texts(list).contains("Engineering Mathematics 1"));
    }

    private SharedPreferences sp() {
        return PreferenceManager.getDefaultSharedPreferences(app);
    }

    /** Launches the app as Android does and follows it to the screen it routes to. */
    private Activity startApp() {
        // ACTION_MAIN starts the app as the launcher would; follow returns the activity
        // MainActivity started, since MainActivity finishes itself.
        launch(MainActivity.class, new Intent(Intent.ACTION_MAIN));
        return follow();
    }

    /** Launches the app fresh and waits for the course list. */
    private Activity openCourses() {
        Activity courses = startApp();
        RecyclerView list = courses.findViewById(R.id.university_recycler);
        // Three children means the header plus two courses, which also shows the fetch has
        // finished.
        waitFor("courses", () -> list.getChildCount() == 3);
        return courses;
    }

    /** Chooses the first course and waits for its semester list. */
    private Activity openSemesters() {
        row(openCourses().findViewById(R.id.university_recycler), 1, R.id.univ_layout).performClick();
        Activity sems = follow();
        RecyclerView list = sems.findViewById(R.id.sem_recycler);
        waitFor("semesters", () -> list.getChildCount() == 3);
        return sems;
    }

    /** Chooses a semester row and waits for its subject list. */
    private Activity openSubjects(int semesterRow) {
        row(openSemesters().findViewById(R.id.sem_recycler), semesterRow, R.id.univ_layout).performClick();
        Activity subjects = follow();
        RecyclerView list = subjects.findViewById(R.id.solutions_recycler);
        waitFor("subjects", () -> list.getChildCount() == 4);
        return subjects;
    }

    private static View row(RecyclerView list, int position, int id) {
        // findViewHolderForAdapterPosition returns null for a position that is not laid out, so
        // this throws NullPointerException for such a row.
        return list.findViewHolderForAdapterPosition(position).itemView.findViewById(id);
    }

    private Intent started(Class<?> type) {
        Intent intent = nextStarted();
        // Fails unless the next started intent targets the given class; the intent is returned so
        // its extras can be checked.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private static void extras(Intent intent, String... keysAndValues) {
        // Arguments alternate key and value, and the key doubles as the assertion message; an odd
        // count throws on the last key.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            assertEquals(keysAndValues[i], keysAndValues[i + 1], intent.getStringExtra(keysAndValues[i]));
        }
    }

    private static void menu(Activity activity, int id) {
        // Calls the activity's item handler directly with a fake item that carries only the id.
        activity.onOptionsItemSelected(new RoboMenuItem(id));
    }

    private boolean posted(String where, String key, String value) {
        // True if any form posted to that path has the key with exactly that value; optString
        // gives an empty string for a missing key, so a missing key matches only an empty value.
        for (JSONObject form : server.posted(where)) if (value.equals(form.optString(key))) return true;
        return false;
    }

    /** Edits the served data, so a fetch after it can be told from the one before. */
    private void serverData(String from, String to) throws Exception {
        // One university.json serves the courses, semesters and subjects in these tests; replace
        // changes every occurrence, and a from that is absent leaves the file as it was.
        Path file = new File(data, "university.json").toPath();
        String json = new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
        Files.write(file, json.replace(from, to).getBytes(StandardCharsets.UTF_8));
    }
}
