/*
 * Robolectric tests for the help, missing-paper and missing-stream screens and for the rating card
 * on the subject list, checking both the validation messages and the exact forms the test server
 * receives. Forms are read back in order from server.posted(path), and posted(path, count) waits
 * until the count-th form has arrived. Preferences drive the behaviour: default preferences hold
 * the rating counter and the rated flag, ShortCutPrefs holds the yes or no answer and the Later
 * count, and user() stores the email that prefills the help form.
 */
package api.stupidsid.studyresources;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import com.sylavex.rgpv.MainActivity;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import java.io.File;
import api.stupidsid.studyresources.activities.MissingPaperActivity;
import api.stupidsid.studyresources.activities.MissingStreamActivity;
import api.stupidsid.studyresources.activities.NeedHelpActivity;
import api.stupidsid.studyresources.activities.QuesPaperListActivity;
import api.stupidsid.studyresources.activities.QuesPaperViewActivity;
import api.stupidsid.studyresources.activities.SubjectListActivity;
import api.stupidsid.studyresources.utils.UserManager;

import static api.stupidsid.studyresources.R.id.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class FeedbackTest extends ServerTestBase {
    private static final String MAIL = "asha@mail.example";
    /**
     * Endpoint for the help and missing-item forms; the rating card posts to RATING on another
     * host.
     */
    private static final String FORMS = "feedback.example/contactMessages/add.json";
    private static final String RATING = "studyresources.example/contactMessages/add.json";
    /**
     * View ids reused by every help-screen test.
     */
    private static final int SEND = activity_need_help_send_button, MESSAGE = activity_need_help_feedback_et;

    @Test
    public void needHelpFromCourseListPostsAndCloses() throws Exception {
        // A stored user makes the help screen fill the email field and lock it.
        user();
        shadowOf(openApp()).clickMenuItem(need_help);
        Activity help = follow();
        EditText email = help.findViewById(activity_need_help_email_et);
        assertFalse(email.isEnabled());
        assertEquals(MAIL, email.getText().toString());
        JSONObject form = send(help, "Cannot find my course");
        assertEquals(MAIL, form.getString("email"));
        assertEquals("Need Help at Course selection Page", form.getString("subject"));
        // The message is the typed text, a blank line, the footer, which is empty for the course
        // list entry, and a closing newline.
        assertEquals("Cannot find my course\n\n\n", form.getString("message"));
        // Device details arrive as JSON text inside one form field, so only a substring is
        // matched.
        assertTrue(form.getString("device").contains("\"app_name\":\"Study Resources\""));
        waitFor("closed", help::isFinishing);
        assertEquals(app.getString(R.string.feedback_sent_message_version2), toast());
    }

    @Test
    public void needHelpChecksTypedEmailAndMessage() throws Exception {
        // Launched with no stored user, so the email field stays editable.
        NeedHelpActivity help = launch(NeedHelpActivity.class, new Intent(app, NeedHelpActivity.class));
        int email = activity_need_help_email_et;
        assertTrue(help.findViewById(email).isEnabled());
        click(help, SEND);
        assertEquals("Please fill your email", error(help, email));
        type(help, email, "not-an-email");
        click(help, SEND);
        assertEquals("Invalid Email", error(help, email));
        // Surrounding spaces are trimmed, so this email passes and its error is cleared.
        type(help, email, "  ravi@mail.example ");
        type(help, MESSAGE, "   ");
        click(help, SEND);
        // String.valueOf turns the cleared error into the text null.
        assertEquals("null", error(help, email));
        assertEquals("Please enter your message!", error(help, MESSAGE));
        // None of the three refused clicks reached the server.
        assertTrue(server.posted(FORMS).isEmpty());
        assertEquals("ravi@mail.example", send(help, "Hi").getString("email"));
    }

    @Test
    public void needHelpSubjectAndFooterPerEntryCode() throws Exception {
        prefs("product_name", "Semester 1");
        prefs("product_id", "21");
        prefs("course_name", "CSE");
        prefs("course_id", "101");
        // Footers stack: each screen adds its lines after the ones it shows first, so code 4 gives
        // subject, then semester, then course.
        String sem = "\nSem Name: Semester 1\nSem id: 21", course = "\nCourse Name: CSE\nCourse Id: 101";
        // Code 0 with an error extra adds an Error line; without the extra its footer is empty.
        assertHelp(help(0).putExtra(NeedHelpActivity.ERROR_TEXT_GET_STARTED_PAGE, "timeout"),
                "Need Help at Get Started Page", "\nError : timeout");
        assertHelp(help(0), "Need Help at Get Started Page", "");
        // An intent with no entry code falls back to the generic page subject.
        assertHelp(new Intent(app, NeedHelpActivity.class), "Need Help Page", "");
        assertHelp(help(1), "Need Help at Subjects List Page", sem + course);
        assertHelp(help(3), "Need Help at Semester selection Page", course);
        assertHelp(help(4).putExtra(NeedHelpActivity.SUBJECT_TAG, "Maths"),
                "Need Help at Question Paper selection Page", "\nSubject Name Maths" + sem + course);
    }

    @Test
    public void needHelpKeepsTheFormWhenNotSavedOrFailed() throws Exception {
        assertTrue(new File(data, "posted").createNewFile()); // cannot store: saved false
        // Two rounds: first the server answers saved false and swwta shows; then the server is
        // stopped at the end of the loop, so the second send fails and no_net shows.
        for (int answer : new int[]{R.string.swwta, R.string.no_net}) {
            Activity help = launch(NeedHelpActivity.class, help(2));
            type(help, activity_need_help_email_et, MAIL);
            type(help, MESSAGE, "Hello");
            click(help, SEND);
            // The send button hides while a request is out and comes back once an answer arrives.
            assertFalse(shown(help, SEND));
            waitFor("snackbar", () -> app.getString(answer).equals(snackbar(help)));
            assertTrue(shown(help, SEND));
            assertFalse(shown(help, activity_need_help_sending_layout));
            assertFalse(help.isFinishing());
            server.stop(); // then the request fails
        }
    }

    @Test
    public void missingPaperFromPaperListPostsAndCloses() throws Exception {
        prefs("product_name", "Semester 1");
        prefs("course_name", "CSE");
        // Opening from the paper list passes subject_name on to the missing-paper screen.
        shadowOf(launch(QuesPaperListActivity.class, new Intent(app, QuesPaperListActivity.class)
                .putExtra("subject_id", "31").putExtra("subject_name", "Engineering Mathematics 1"))).clickMenuItem(missing_paper);
        Activity missing = follow();
        assertTrue(screen(missing).contains("Engineering Mathematics 1"));
        type(missing, paper_date, " May 2019 ");
        click(missing, missing_paper_send_button);
        JSONObject form = posted(FORMS, 1);
        assertEquals("Message on Missing Paper Page", form.getString("subject"));
        // The trimmed date, then subject, semester and course from preferences, then the app name,
        // one per line.
        assertEquals("May 2019\nSubject : Engineering Mathematics 1\nSemester : Semester 1"
                + "\nCourse : CSE\nApp Name : Study Resources\n", form.getString("message"));
        waitFor("closed", missing::isFinishing);
        assertEquals("Message Sent", toast());
    }

    @Test
    public void missingPaperNeedsTextAndStaysOpenWhenNotSaved() throws Exception {
        MissingPaperActivity missing = launch(MissingPaperActivity.class,
                new Intent(app, MissingPaperActivity.class).putExtra("subject_name", "Maths"));
        type(missing, paper_date, "  ");
        click(missing, missing_paper_send_button);
        // A blank date is refused before any dialog opens.
        assertEquals("Field cannot be empty", error(missing, paper_date));
        assertNull(ShadowDialog.getLatestDialog());
        // From here the server answers saved false, so the screen must stay open.
        assertTrue(new File(data, "posted").createNewFile());
        type(missing, paper_date, "May 2019");
        click(missing, missing_paper_send_button);
        waitFor("not saved snackbar", () -> app.getString(R.string.swwta).equals(snackbar(missing)));
        assertFalse(missing.isFinishing());
    }

    @Test
    public void missingStreamFromCourseListPostsFormAndCloses() throws Exception {
        user();
        shadowOf(openApp()).clickMenuItem(missing_course);
        Activity missing = follow();
        type(missing, error_edittext, "B.Tech Civil");
        type(missing, college_name_edt, "RGTU");
        type(missing, your_name_edt, "Asha");
        type(missing, contact_number_edt, "12345");
        click(missing, submit_error_button);
        JSONObject form = posted(FORMS, 1);
        assertEquals("Message on Missing Stream Page", form.getString("subject"));
        // Each field ends with a space before its newline, the email comes from the stored user,
        // and an empty line comes before the app name.
        assertEquals("Missing Stream : B.Tech Civil \nCollege : RGTU \nName : Asha \nEmail : asha@mail.example \n"
                + "Contact : 12345 \n\nApp Name : Study Resources\n", form.getString("message"));
        waitFor("closed", missing::isFinishing);
        assertEquals("Message Sent", toast());
    }

    @Test
    public void missingStreamNeedsStreamAndCollege() {
        MissingStreamActivity missing = launch(MissingStreamActivity.class, new Intent(app, MissingStreamActivity.class));
        click(missing, submit_error_button);
        assertEquals("Field cannot be empty", error(missing, error_edittext));
        type(missing, error_edittext, "B.Tech Civil");
        type(missing, college_name_edt, " ");
        click(missing, submit_error_button);
        // A college name of only spaces is refused with its own message, and no dialog opens.
        assertEquals("No College Name found", error(missing, college_name_edt));
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void ratingCardAfterFivePaperViewsAsksAndSendsReasons() throws Exception {
        // This first launch does not show the card, as the next test also checks.
        subjects(); // first launch
        // Five paper views make the card due on the next subject-list launch.
        for (int i = 0; i < 5; i++) {
            launch(QuesPaperViewActivity.class, new Intent(app, QuesPaperViewActivity.class)
                    .putExtra("subject_id", "31").putExtra("file_path", "/none").putExtra("date", "May 2019"));
        }
        SubjectListActivity list = subjects();
        assertTrue(card(list));
        // Answering No stores no in ShortCutPrefs and opens the reasons panel.
        tap(list, did_you_like_the_app, "No");
        assertEquals("no", shortcuts().getString("did_you_like_app", ""));
        assertTrue(shown(list, not_liked_app));
        tap(list, not_liked_app, "Submit");
        // Submit with no box checked is refused with a toast.
        assertEquals("Please select at least one option", toast());
        check(list, checkBox);
        check(list, checkBox3);
        type(list, other_feedback, "  ");
        tap(list, not_liked_app, "Submit");
        // Blank extra text is refused even when boxes are checked.
        assertEquals("Uh Oh! You forgot to write something.", toast());
        type(list, other_feedback, "More papers please");
        tap(list, not_liked_app, "Submit");
        JSONObject form = posted(RATING, 1);
        assertEquals("Message on Negative Feedback Page", form.getString("subject"));
        assertEquals("Message on Negative Feedback Page \nReason : The papers I need are missing\n"
                + "Other Reason : More papers please\n", form.getString("message"));
        waitFor("card closed", () -> !card(list));
        // Submitting sets IS_RATING_GIVEN, after which a new launch shows no card.
        assertTrue(defaults().getBoolean("IS_RATING_GIVEN", false));
        assertFalse(card(subjects())); // rated
    }

    @Test
    public void ratingCardOnlyWhenDueAndNotAfterTwoLaters() {
        counter(5);
        // Counter 5 on the first launch hides the card, as does counter 4 later, and so does
        // counter 5 while offline.
        assertFalse(card(subjects())); // first launch
        counter(4);
        assertFalse(card(subjects()));
        counter(5);
        ConnectivityManager net = app.getSystemService(ConnectivityManager.class);
        NetworkInfo online = net.getActiveNetworkInfo();
        goOffline();
        assertFalse(card(subjects()));
        shadowOf(net).setActiveNetworkInfo(online);
        SubjectListActivity list = subjects();
        assertTrue(card(list));
        tap(list, did_you_like_the_app, "Yes");
        assertEquals("yes", shortcuts().getString("did_you_like_app", ""));
        assertTrue(shown(list, liked_app));
        tap(list, liked_app, "Later");
        assertFalse(card(list));
        // Later pushes RATE_US_COUNTER down to -15 and counts the click in ShortCutPrefs.
        assertEquals(-15, defaults().getInt("RATE_US_COUNTER", 0));
        assertEquals(1, shortcuts().getInt("RATE_LATER_CLICKED_COUNT", 0));
        assertFalse(card(subjects()));
        counter(5);
        list = subjects();
        // With the yes answer kept, a due counter reopens the card at the rate step.
        assertTrue(shown(list, liked_app)); // reopens at the rate step
        tap(list, liked_app, "Later");
        counter(5);
        // After the second Later a due counter no longer shows the card.
        assertFalse(card(subjects())); // after 2 later clicks
    }

    /** Launches the app as Android does and follows it to the course list. */
    private Activity openApp() {
        // follow returns the course list that MainActivity starts before it finishes.
        launch(MainActivity.class, new Intent(app, MainActivity.class));
        return follow();
    }

    private void user() { new UserManager(app).setUserDetails("u1", "Asha", MAIL, ""); }

    private SubjectListActivity subjects() {
        return launch(SubjectListActivity.class, new Intent(app, SubjectListActivity.class)
                .putExtra("product_id", "21").putExtra("product_name", "Semester 1"));
    }

    /**
     * Entry codes used here: 0 get started, 1 subjects, 2 courses, 3 semesters, 4 paper list.
     */
    private Intent help(int entryCode) { return new Intent(app, NeedHelpActivity.class).putExtra(NeedHelpActivity.NEED_HELP_CALLED_FROM, entryCode); }

    private void assertHelp(Intent intent, String subject, String footer) throws Exception {
        user();
        JSONObject form = send(launch(NeedHelpActivity.class, intent), "Help");
        assertEquals(subject, form.getString("subject"));
        // Message is Help, a blank line, the footer, then a newline.
        assertEquals("Help\n\n" + footer + "\n", form.getString("message"));
    }

    private JSONObject send(Activity help, String message) {
        // Counting before sending lets posted wait for exactly one new form even when earlier
        // forms exist.
        int before = server.posted(FORMS).size();
        type(help, MESSAGE, message);
        click(help, SEND);
        return posted(FORMS, before + 1);
    }

    private JSONObject posted(String path, int count) {
        // Waits until exactly count forms exist, so an extra post keeps it waiting, then returns
        // the last of them.
        waitFor("post " + count, () -> server.posted(path).size() == count);
        return server.posted(path).get(count - 1);
    }

    private static void type(Activity a, int id, String text) { ((EditText) a.findViewById(id)).setText(text); }

    private static void click(Activity a, int id) { a.findViewById(id).performClick(); }

    private static void check(Activity a, int id) { ((CheckBox) a.findViewById(id)).setChecked(true); }

    private static String error(Activity a, int id) { return String.valueOf(((EditText) a.findViewById(id)).getError()); }

    private static String toast() { return ShadowToast.getTextOfLatestToast(); }

    private static boolean shown(Activity a, int id) { return a.findViewById(id).getVisibility() == View.VISIBLE; }

    private static boolean card(Activity a) { return shown(a, complete_rating_layout); }

    private static void tap(Activity a, int parent, String label) {
        ViewGroup group = a.findViewById(parent);
        int i = 0;
        while (!label.equals(String.valueOf(((TextView) group.getChildAt(i)).getText()))) i++;
        group.getChildAt(i).performClick();
    }

    private SharedPreferences defaults() { return PreferenceManager.getDefaultSharedPreferences(app); }

    /**
     * Writes the view counter directly so a test can make the card due or not without opening
     * papers.
     */
    private void counter(int views) { defaults().edit().putInt("RATE_US_COUNTER", views).commit(); }

    /**
     * Mode 0 is MODE_PRIVATE.
     */
    private SharedPreferences shortcuts() { return app.getSharedPreferences("ShortCutPrefs", 0); }
}
