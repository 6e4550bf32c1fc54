/*
 * Robolectric tests for question papers. Opening a subject is gated on storage permission, with an
 * explanation screen on denial. Other tests cover download-all per subject, single-paper download
 * and viewing, deleting downloads, the buy-solutions dialog and paging through papers in the
 * viewer. The fixture server serves subject 31 with papers 41 to 43, taken from files under data
 * that some tests edit. Helpers find rows through findViewHolderForAdapterPosition and click child
 * views by id. They read results from toasts, snackbars and started intents, and compute each
 * paper's download path with paper(id).
 */
package api.stupidsid.studyresources;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import api.stupidsid.studyresources.activities.QuesPaperListActivity;
import api.stupidsid.studyresources.activities.QuesPaperViewActivity;
import api.stupidsid.studyresources.activities.SubjectListActivity;
import api.stupidsid.studyresources.fragments.QuestionPapersFragment;

import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static api.stupidsid.studyresources.R.id.*;
import static java.nio.charset.StandardCharsets.UTF_8;
import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowToast.getTextOfLatestToast;

public class PapersTest extends ServerTestBase {
    private static final String[] STORAGE = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
    /**
     * Single-entry result arrays passed to onRequestPermissionsResult. The loop in the rationale
     * test compares them by reference, which works only because these same array instances are
     * passed.
     */
    private static final int[] GRANTED = {PERMISSION_GRANTED}, DENIED = {PERMISSION_DENIED};
    private static final String MATHS = "Engineering Mathematics 1", SWW = "Something went wrong. Please try again.",
            OFF = "This question paper is not available currently";

    @Test
    public void openSubjectAsksForStorageThenShowsItsPapers() {
        SubjectListActivity list = subjectList();
        tap(list, 1, subjects_layout);
        // Opening a subject requests storage with code 474, and granting it starts the paper list.
        assertEquals(474, shadowOf(list).getLastRequestedPermission().requestCode);
        list.onRequestPermissionsResult(474, STORAGE, GRANTED);
        Intent open = started(QuesPaperListActivity.class);
        assertEquals("1", open.getStringExtra("TAG_PRODUCT_STATUS"));
        Activity papers = launch(QuesPaperListActivity.class, open);
        assertEquals(MATHS, papers.getTitle().toString());
        // Each paper row is read as its visible texts; the Nov 2018 row carries an extra "Old
        // syllabus" label.
        assertEquals(asList(asList("May 2019"), asList("Nov 2018", "Old syllabus"), asList("May 2018")), rows(papers));
    }

    @Test
    public void openSubjectRationaleDenialEmptySubjectAndPermissionScreen() {
        SubjectListActivity list = subjectList();
        tap(list, 1, subjects_layout);
        list.onRequestPermissionsResult(474, STORAGE, DENIED);
        // A denial starts the explanation screen for result with code 937. So does a later tap
        // when a rationale should be shown.
        Intent explain = permissionScreen(list, 937);
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE[0], true);
        tap(list, 1, subjects_layout);
        permissionScreen(list, 937);
        for (int[] answer : new int[][]{GRANTED, DENIED}) {
            Activity ask = launch(RequestPermissionActivity.class, explain);
            press(ask, grant_permission);
            ShadowActivity.PermissionsRequest asked = shadowOf(ask).getLastRequestedPermission();
            assertArrayEquals(STORAGE, asked.requestedPermissions);
            ask.onRequestPermissionsResult(asked.requestCode, STORAGE, answer);
            assertTrue(ask.isFinishing());
            // The screen finishes in both cases, with RESULT_OK only when the request was granted.
            assertEquals(answer == GRANTED ? Activity.RESULT_OK : Activity.RESULT_CANCELED, shadowOf(ask).getResultCode());
        }
        assertEquals(asList("Engineering Physics", "Coming soon"), texts(row(list, 2)));
        grantStorage();
        // Earlier starts are cleared so nothingStarted checks only the tap on the "Coming soon"
        // subject.
        shadowOf(app).clearNextStartedActivities();
        tap(list, 2, subjects_layout);
        nothingStarted();
    }

    @Test
    public void downloadAllFetchesEachPaperAndOpensTheSubject() throws IOException {
        SubjectListActivity list = subjectList();
        tap(list, 1, download_fab);
        assertEquals(1232, shadowOf(list).getLastRequestedPermission().requestCode);
        // The permission is granted in the shadow as well as reported through the callback, in
        // case the code rechecks it.
        grantStorage();
        list.onRequestPermissionsResult(1232, STORAGE, GRANTED);
        assertEquals("31", started(QuesPaperListActivity.class).getStringExtra("subject_id"));
        assertEquals("All papers downloaded", getTextOfLatestToast());
        // Paper 41 matches the fixture image byte for byte, 42 is downloaded and 43 is not, which
        // matches "2 of 3 papers downloaded".
        assertArrayEquals(bytes(new File(data, "papers/maths-1-may-2019.png")), bytes(paper("41")));
        assertTrue(paper("42").exists());
        assertFalse(paper("43").exists());
        TextView count = row(list, 1).findViewById(download_ppr_count);
        waitFor("count", () -> count.getText().toString().equals("2 of 3 papers downloaded"));
    }

    @Test
    public void downloadAllReportsAFailedServerAndNoNetwork() {
        grantStorage();
        SubjectListActivity list = subjectList();
        server.stop();
        tap(list, 1, download_fab);
        waitFor("failure toast", () -> SWW.equals(getTextOfLatestToast()));
        goOffline();
        tap(list, 3, download_fab);
        // The no-network toast is read without waiting, so that check happens before any request.
        assertEquals(app.getString(R.string.no_net), getTextOfLatestToast());
        nothingStarted();
    }

    @Test
    public void downloadAllCutShortKeepsNoPartPaper() throws IOException {
        grantStorage();
        SubjectListActivity list = subjectList();
        // The response declares a chunk of 0x400 (1024) bytes but sends only 100 'x' characters.
        // The download breaks mid-body and must leave no partial file for paper 41.
        answerEveryRequestWith("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n400\r\n" + new String(new char[100]).replace('\0', 'x'));
        tap(list, 1, download_fab);
        waitFor("failure toast", () -> SWW.equals(getTextOfLatestToast()));
        assertFalse(paper("41").exists());
    }

    @Test
    public void questionPaperRowDownloadsAndOpensThePaper() throws IOException {
        Activity papers = papersOf();
        tap(papers, 0, download_fab);
        Intent view = started(QuesPaperViewActivity.class);
        assertEquals("31", view.getStringExtra("subject_id"));
        // The viewer is opened at the tapped row's position, here 0 for paper 41.
        assertEquals(0, view.getIntExtra("position", -1));
        assertArrayEquals(bytes(new File(data, "papers/maths-1-may-2019.png")), bytes(paper("41")));
        Activity viewer = launch(QuesPaperViewActivity.class, view);
        assertTrue(showing(viewer, "41"));
        assertEquals("May 2019", date(viewer));
    }

    @Test
    public void questionPaperRowErrorsCacheAndPermission() throws IOException {
        Activity papers = papersOf();
        // Emptying the fixture image makes the server return an empty paper, which is reported as
        // a failure and not kept on disk.
        write(new File(data, "papers/maths-1-may-2019.png"), "");
        tap(papers, 0, download_fab);
        waitFor("empty paper", () -> snack(papers, SWW));
        assertFalse(paper("41").exists());
        tap(papers, 2, download_fab);
        // Paper 43, in row 2, is refused by the server, which shows the "not available" snackbar.
        waitFor("forbidden", () -> snack(papers, OFF));
        server.stop();
        tap(papers, 0, qp_layout);
        waitFor("failure", () -> snack(papers, SWW));
        goOffline();
        tap(papers, 0, download_fab);
        waitFor("no net", () -> snack(papers, app.getString(R.string.no_net)));
        nothingStarted();
        // A cached file opens in the viewer directly from disk even while offline.
        write(paper("42"), "cached");
        tap(papers, 1, qp_layout);
        Intent view = started(QuesPaperViewActivity.class);
        assertEquals(paper("42").getPath(), view.getStringExtra("file_path"));
        shadowOf(app).denyPermissions(STORAGE);
        // With storage denied, even a cached paper sends the user to the explanation screen.
        tap(papers, 1, qp_layout);
        permissionScreen(papers, 937);
    }

    @Test
    public void deleteAllDeletesTheSubjectsPapersAndCountsThem() throws IOException {
        write(paper("41"), "a");
        write(paper("42"), "b");
        // A file in another subject's folder (33) must survive deleting subject 31's papers.
        File other = new File(paper("41").getParentFile().getParentFile(), "33/45");
        write(other, "c");
        Activity papers = papersOf();
        // The message depends on the count: 2 gives "2 Papers deleted!", 1 gives "Paper deleted!",
        // 0 gives "No papers to be deleted!".
        deleteAll(papers, "2 Papers deleted!");
        assertFalse(paper("41").getParentFile().exists());
        assertTrue(other.exists());
        write(paper("42"), "b");
        deleteAll(papers, "Paper deleted!");
        assertFalse(paper("42").exists());
        deleteAll(papers, "No papers to be deleted!");
        // With the folder gone, deleting again reports 0.
        assertEquals(0, new QuestionPapersFragment().deleteDownloads("31"));
    }

    @Test
    public void recreatedPaperTabLoadsItsPapersOnce() {
        QuesPaperListActivity papers = (QuesPaperListActivity) papersOf();
        FragmentManager fm = papers.getSupportFragmentManager();
        // The tag is the one used by the view-pager adapter for the first page, built from the
        // pager's view id.
        Fragment tab = fm.findFragmentByTag("android:switcher:" + viewpager + ":0");
        fm.beginTransaction().detach(tab).commitNow();
        fm.beginTransaction().attach(tab).commitNow();
        // Detach and attach recreate the tab's view. Three rows, not six, show that the papers are
        // not appended twice.
        assertEquals(3, rows(papers).size());
    }

    @Test
    public void buySolutionsShowsTheProductAndOpensTheLinkOnlyOnline() {
        Activity papers = papersOf();
        press(papers, get_solutions);
        // The root view of the buy button is the dialog card, so its texts include the course name
        // stored in the preferences.
        View card = ShadowDialog.getLatestDialog().findViewById(buy_btn).getRootView();
        assertTrue(texts(card).containsAll(asList("Computer Science Engineering", "Semester 1",
                "1 solved question papers", "2 viva questions")));
        card.findViewById(buy_btn).performClick();
        Intent buy = nextStarted();
        assertEquals(Intent.ACTION_VIEW, buy.getAction());
        // The campaign parameter is the subject name with its spaces removed.
        assertEquals("https://service.example/solved-question-papers/rgtu-be-cse-21?utm_source=Brightnote"
                + "&utm_medium=StudyResources&utm_campaign=EngineeringMathematics1", buy.getDataString());
        goOffline();
        card.findViewById(buy_btn).performClick();
        assertEquals(app.getString(R.string.no_net), getTextOfLatestToast());
        nothingStarted();
        Intent other = new Intent(papers.getIntent()).putExtra("TAG_PRODUCT_STATUS", "2");
        // Product status "2" hides the get-solutions button.
        assertEquals(View.GONE, vis(launch(QuesPaperListActivity.class, other), get_solutions));
    }

    @Test
    public void viewerPagesThroughTheSubjectDownloadingPapers() {
        subjectList();
        grantStorage();
        // Position 1 is paper 42 (Nov 2018), whose file path the intent already holds.
        Activity viewer = viewer(1, "Nov 2018");
        assertTrue(showing(viewer, "42"));
        press(viewer, back_btn);
        waitFor("41", () -> showing(viewer, "41"));
        assertTrue(paper("41").length() > 0);
        // Going back downloads paper 41. At position 0 the back button is invisible.
        assertEquals(asList("May 2019", View.INVISIBLE), asList(date(viewer), vis(viewer, back_btn)));
        press(viewer, forward_btn);
        waitFor("42", () -> showing(viewer, "42"));
        assertEquals(asList("Nov 2018 (old)", View.VISIBLE, View.VISIBLE),
                asList(date(viewer), vis(viewer, back_btn), vis(viewer, forward_btn)));
        press(viewer, forward_btn);
        // Paper 43 is refused, so the viewer stays on 42 and a further back goes to 41.
        waitFor("forward 403", () -> snack(viewer, "This paper is not available"));
        press(viewer, back_btn);
        assertTrue("back from 42, still shown, is 41", showing(viewer, "41"));
    }

    @Test
    public void viewerUsesTheCacheReportsForbiddenAndNeedsStorage() throws IOException {
        File json = new File(data, "university.json");
        // Inserts "forbidden": true after paper 41's id in the fixture JSON, so the server refuses
        // that paper.
        write(json, new String(bytes(json), UTF_8).replace("\"41\",", "\"41\", \"forbidden\": true,"));
        subjectList();
        grantStorage();
        write(paper("42"), "cached");
        Activity viewer = viewer(2, "May 2018");
        // The last position hides the forward button.
        assertEquals(View.INVISIBLE, vis(viewer, forward_btn));
        press(viewer, back_btn);
        // Paper 42 is already cached, so it shows without waiting for the server.
        assertTrue(showing(viewer, "42"));
        press(viewer, back_btn);
        waitFor("back 403", () -> snack(viewer, OFF));
        press(viewer, forward_btn);
        waitFor("forward from 42, still shown, is 43: 403", () -> snack(viewer, "This paper is not available"));
        assertTrue(showing(viewer, "42"));
        // Failed requests leave the cached file unchanged.
        assertEquals("cached", new String(bytes(paper("42")), UTF_8));
        nothingStarted();
        shadowOf(app).denyPermissions(STORAGE);
        press(viewer, back_btn);
        // The viewer asks for storage with code 474, not 937.
        permissionScreen(viewer, 474);
    }

    private SubjectListActivity subjectList() {
        // The course name is stored because the buy-solutions card shows it.
        prefs("course_name", "Computer Science Engineering");
        SubjectListActivity a = launch(SubjectListActivity.class, new Intent(app, SubjectListActivity.class)
                .putExtra("product_id", "21").putExtra("product_name", "Semester 1"));
        // Waits for the view holder at position 3, so all four subject rows are bound before any
        // row is tapped.
        waitFor("subject rows", () -> rv(a).findViewHolderForAdapterPosition(3) != null);
        return a;
    }

    private Activity papersOf() {
        subjectList();
        grantStorage();
        Activity papers = launch(QuesPaperListActivity.class, new Intent(app, QuesPaperListActivity.class)
                .putExtra("subject_id", "31").putExtra("subject_name", MATHS).putExtra("TAG_PRODUCT_STATUS", "1"));
        rows(papers);
        return papers;
    }

    private Activity viewer(int position, String date) {
        // The file path given is paper 41 + position, for example 42 at position 1.
        return launch(QuesPaperViewActivity.class, new Intent(app, QuesPaperViewActivity.class)
                .putExtra("file_path", paper(String.valueOf(41 + position)).getPath()).putExtra("subject_id", "31")
                .putExtra("subject_name", MATHS).putExtra("position", position).putExtra("date", date));
    }

    private Intent started(Class<?> type) {
        // The trailing space stops one class name from matching another that starts with it. The
        // wait peeks, and nextStarted then consumes the intent.
        String want = "cmp=" + new ComponentName(app, type).flattenToShortString() + " ";
        waitFor(want, () -> String.valueOf(shadowOf(app).peekNextStartedActivity()).contains(want));
        return nextStarted();
    }

    private static RecyclerView rv(Activity a) {
        return a.findViewById(a instanceof SubjectListActivity ? solutions_recycler : qp_list_recycler);
    }

    private static View row(Activity a, int position) {
        // Returns the holder's view only if that position is laid out; on any other position this
        // throws, so callers wait for rows first.
        return rv(a).findViewHolderForAdapterPosition(position).itemView;
    }

    private static void tap(Activity a, int position, int view) {
        row(a, position).findViewById(view).performClick();
    }

    private static void press(Activity a, int view) {
        a.findViewById(view).performClick();
    }

    private static int vis(Activity a, int view) {
        return a.findViewById(view).getVisibility();
    }

    private static List<List<String>> rows(Activity papers) {
        // Waits for position 2, so at least three rows must be bound before the texts are read.
        waitFor("paper rows", () -> rv(papers).findViewHolderForAdapterPosition(2) != null);
        List<List<String>> out = new ArrayList<>();
        for (int i = 0; i < rv(papers).getAdapter().getItemCount(); i++) out.add(texts(row(papers, i)));
        return out;
    }

    private static void deleteAll(Activity papers, String expected) {
        papers.onOptionsItemSelected(new RoboMenuItem(delete_all));
        // Confirms the delete dialog through its positive button, then waits for the result
        // snackbar.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(expected, () -> snack(papers, expected));
    }

    private static String date(Activity viewer) {
        return ((TextView) viewer.findViewById(paper_date_text)).getText().toString();
    }

    private boolean showing(Activity viewer, String id) {
        WebView web = viewer.findViewById(webview_univ_papers);
        String html = String.valueOf(shadowOf(web).getLastLoadDataWithBaseURL().data);
        // The closing quote after the path keeps, for example, paper 4 from matching paper 41's
        // path.
        return html.contains("file://" + paper(id).getPath() + "'");
    }

    private static boolean snack(Activity a, String text) {
        ArrayList<View> found = new ArrayList<>();
        a.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        // Only the snackbar's own text view counts, so a toast or another label with the same text
        // does not satisfy it.
        return found.stream().anyMatch(v -> v.getId() == android.support.design.R.id.snackbar_text);
    }

    private Intent permissionScreen(Activity from, int code) {
        ShadowActivity.IntentForResult asked = shadowOf(from).getNextStartedActivityForResult();
        assertNotNull("started for result", asked);
        // Component and request code are compared as one string so a failure shows both values.
        assertEquals(new ComponentName(app, RequestPermissionActivity.class) + " " + code,
                asked.intent.getComponent() + " " + asked.requestCode);
        return asked.intent;
    }

    private void nothingStarted() {
        // Peeking does not consume the intent, so later checks still see it.
        assertNull(shadowOf(app).peekNextStartedActivity());
    }

    private File paper(String id) {
        // Papers are stored under the external files dir, in the app root folder plus its postfix,
        // then subject 31 and the paper id.
        return new File(app.getExternalFilesDir(null) + "/.StudyResources" + app.getString(R.string.app_root_folder_postfix)
                + "/31/" + id);
    }

    private static byte[] bytes(File file) throws IOException {
        return Files.readAllBytes(file.toPath());
    }

    private static void write(File file, String text) throws IOException {
        // Parent folders are created first so files can be written into subject folders that do
        // not exist yet.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(UTF_8));
    }
}
