/*
 * Checks the syllabus tab of QuesPaperListActivity against the StubServer. It covers subject 31's
 * modules being fetched, stored and shown, and being shown once after the view is rebuilt. It also
 * covers the error broadcast and closed dialog after failed fetches, the offline retry, and the
 * not-available message for subject 33. Each test launches the activity, takes its
 * SyllabusFragment and runs the main looper through waitFor or settle. It then checks the rows,
 * views, Snackbars, broadcasts and stored counts.
 */
package api.stupidsid.studyresources;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import api.stupidsid.studyresources.activities.QuesPaperListActivity;
import api.stupidsid.studyresources.database.DatabaseManager;
import api.stupidsid.studyresources.fragments.SyllabusFragment;
import api.stupidsid.studyresources.utils.DataExtractor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SyllabusTest extends ServerTestBase {

    /**
     * Compared with equals, so the newline and the space after it must match the app's text
     * exactly.
     */
    private static final String NO_NET = "Syllabus not available.\n Check your internet connection and try again";

    /** Opens the subject's tabs as the subject list does and returns the syllabus tab's view. */
    private View openSyllabus(String subjectId, String name) {
        return syllabusTab(subjectId, name).getView();
    }

    /**
     * Returns the fragment rather than its view so that a test can detach and reattach it; launch
     * has already taken the activity through resume before the fragments are searched.
     */
    private Fragment syllabusTab(String subjectId, String name) {
        Intent intent = new Intent(app, QuesPaperListActivity.class)
                .putExtra("subject_id", subjectId).putExtra("subject_name", name);
        QuesPaperListActivity activity = launch(QuesPaperListActivity.class, intent);
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof SyllabusFragment) return f;
        }
        throw new AssertionError("no syllabus tab");
    }

    private static RecyclerView recycler(View tab) {
        return tab.findViewById(R.id.modules_recycler);
    }

    /** Lays the list out; per row: the text drawn by the label, then the row texts (spaces folded). */
    private static List<List<String>> rows(View tab) {
        RecyclerView rv = recycler(tab);
        // Exact specs of 1080 by 4000 px make the RecyclerView attach its rows during layout, and
        // only rows that fit in those 4000 px become children that can be read.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 4000);
        List<List<String>> out = new ArrayList<>();
        for (int i = 0; i < rv.getChildCount(); i++) {
            View row = rv.getChildAt(i);
            // The label shows its text only by drawing it, so it is painted on an 80 by 80 bitmap.
            // The first drawText that the shadow canvas recorded gives the label text, such as
            // "Unit 1".
            Drawable label = ((ImageView) row.findViewById(R.id.module_label)).getDrawable();
            Canvas canvas = new Canvas(Bitmap.createBitmap(80, 80, Bitmap.Config.ARGB_8888));
            label.setBounds(0, 0, 80, 80);
            label.draw(canvas);
            List<String> texts = new ArrayList<>();
            texts.add(shadowOf(canvas).getDrawnTextEvent(0).text);
            // Folding turns a text such as "Rank\n  Eigenvalues" into "Rank Eigenvalues", so line
            // breaks in the content do not affect the comparison.
            for (String t : texts(row)) texts.add(t.replaceAll("\\s+", " ").trim());
            out.add(texts);
        }
        return out;
    }

    private static final List<List<String>> MODULES_31 = Arrays.asList(
            Arrays.asList("Unit 1", "8 hrs.", "Calculus", "Limits, derivatives and integrals."),
            Arrays.asList("Unit 2", "6 hrs.", "Matrices", "Rank Eigenvalues"));

    private int stored(String subjectId) {
        try (DatabaseManager db = new DatabaseManager(app)) {
            return db.getModulesData(subjectId).size();
        }
    }

    /**
     * Unlike waitFor, this always runs for the full 1000 ms, about 100 passes, which gives late
     * callbacks time to change what the tab shows.
     */
    private static void settle() {
        long end = System.currentTimeMillis() + 1000;
        try {
            while (System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
            }
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    private static String message(View tab) {
        return ((TextView) tab.findViewById(R.id.syllabus_not_available)).getText().toString();
    }

    @Test
    public void onlineSyllabusIsFetchedStoredAndShown() {
        View tab = openSyllabus("31", "Engineering Mathematics 1");
        // The adapter can be null before the tab loads, hence the null check before getItemCount.
        waitFor("modules shown", () -> recycler(tab).getAdapter() != null && recycler(tab).getAdapter().getItemCount() == 2);
        assertEquals(View.GONE, tab.findViewById(R.id.syllabus_no_net).getVisibility());
        assertEquals(MODULES_31, rows(tab));
        assertEquals(2, stored("31"));
    }

    @Test
    public void recreatedTabShowsEachModuleOnce() {
        Fragment tab = syllabusTab("31", "Engineering Mathematics 1");
        waitFor("modules shown", () -> recycler(tab.getView()).getAdapter() != null && recycler(tab.getView()).getAdapter().getItemCount() == 2);
        FragmentManager fm = tab.getFragmentManager();
        // Detaching destroys the fragment's view, and attaching creates it again on the same
        // instance with the modules already stored; commitNow applies each step at once.
        fm.beginTransaction().detach(tab).commitNow();
        fm.beginTransaction().attach(tab).commitNow();
        waitFor("stored modules shown", () -> recycler(tab.getView()).getAdapter() != null);
        // Gives any fetch started by the rebuilt view time to land, so a doubled list would show
        // up in rows.
        settle();
        assertEquals(MODULES_31, rows(tab.getView()));
    }

    private int errorBroadcasts() {
        int count = 0;
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            // A missing output extra reads as 0, so only broadcasts that set it to -1 are counted.
            if ("syllabus".equals(i.getAction()) && i.getIntExtra("output", 0) == -1) count++;
        }
        return count;
    }

    @Test
    public void failedFetchClosesItsDialogAndBroadcastsTheError() throws Exception {
        server.stop();
        openSyllabus("31", "Engineering Mathematics 1");
        waitFor("error broadcast after a network error", () -> errorBroadcasts() == 1);
        // getLatestDialog returns the most recently created dialog, and the failure must have
        // dismissed it.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // Content-Length 8 covers exactly the eight bytes of "not json", so the app gets a
        // complete 200 reply whose body is not JSON.
        answerEveryRequestWith("HTTP/1.1 200 OK\r\nContent-Length: 8\r\n\r\nnot json");
        openSyllabus("31", "Engineering Mathematics 1");
        // The count spans both launches, so the second failure brings it to 2.
        waitFor("error broadcast after a reply that is not JSON", () -> errorBroadcasts() == 2);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void offlineShowsNoNetRetriesWhenBackThenShowsStoredWithoutFetch() {
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        NetworkInfo online = cm.getActiveNetworkInfo();
        goOffline();
        View tab = openSyllabus("31", "Engineering Mathematics 1");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, tab.findViewById(R.id.syllabus_no_net).getVisibility());
        assertEquals(NO_NET, message(tab));
        View retry = tab.findViewById(R.id.retry_btn);
        assertEquals(View.VISIBLE, retry.getVisibility());

        // A retry while still offline only shows a Snackbar and stores nothing.
        retry.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        TextView snack = tab.getRootView().findViewById(android.support.design.R.id.snackbar_text);
        assertEquals("Please check your network connectivity and try again.", snack.getText().toString());
        assertEquals(0, stored("31"));

        shadowOf(cm).setActiveNetworkInfo(online);
        retry.performClick();
        waitFor("modules fetched on retry", () -> recycler(tab).getAdapter() != null && recycler(tab).getAdapter().getItemCount() == 2);
        assertEquals(MODULES_31, rows(tab));

        goOffline();
        // A new activity opened offline must show the modules that the retry stored, with the
        // no-net view gone.
        View again = openSyllabus("31", "Engineering Mathematics 1");
        waitFor("stored modules shown", () -> recycler(again).getAdapter() != null && recycler(again).getAdapter().getItemCount() > 0);
        settle(); // time for a wrongful fetch to arrive and reload the tab
        assertEquals(MODULES_31, rows(again));
        assertEquals(View.GONE, again.findViewById(R.id.syllabus_no_net).getVisibility());
        assertEquals("no second fetch stored duplicates", 2, stored("31"));
    }

    @Test
    public void emptySyllabusShowsNotAvailable() {
        // Subject 33 is expected to have no modules, so nothing gets stored for it.
        View tab = openSyllabus("33", "Basic Electrical Engineering");
        // The tab's own load from the database and the fetch race: either way the message says
        // that the syllabus is not available.
        waitFor("not-available message", () -> message(tab).startsWith("Syllabus not available for this"));
        assertEquals(0, stored("33"));
        // The fetch's own answer, through the three-argument constructor the tab uses.
        TextView msg = new TextView(app);
        // Runs the fetch directly with a TextView owned by the test, so its answer can be checked
        // apart from the tab's race.
        new DataExtractor(tab.getContext(), PreferenceManager.getDefaultSharedPreferences(app), msg)
                .getSubjectWiseSyllabus("33", "", "");
        // The answer arrives after the request completes, so the looper runs until the text is
        // set.
        waitFor("syllabus_na", () -> app.getString(R.string.syllabus_na).equals(msg.getText().toString()));
        assertEquals(View.VISIBLE, msg.getVisibility());
        assertEquals(0, stored("33"));
    }
}
