/*
 * Robolectric tests for the app's notification flow. The first subject-list launch stores and
 * posts three welcome notifications, and the action-bar bell opens a list of them styled by read
 * state. Opening an entry marks it read, cancels its system notification and shows it. Push
 * messages go through MessageService, and token refreshes go through GCMInstanceIdService. Helpers
 * read state back from the shadowed NotificationManager, the DatabaseManager rows and a laid-out
 * RecyclerView as plain lists, so each assertion compares values rather than views. Activities are
 * kept as ActivityControllers so pause/resume can trigger reloads, and asynchronous steps poll
 * with the inherited waitFor.
 */
package api.stupidsid.studyresources;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.view.menu.ActionMenuItemView;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;
import com.sylavex.rgpv.MainActivity;
import com.sylavex.rgpv.gcm.GCMInstanceIdService;
import com.sylavex.rgpv.gcm.MessageService;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowResolveInfo;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.*;

import api.stupidsid.studyresources.activities.NotificationActivity;
import api.stupidsid.studyresources.activities.SubjectListActivity;
import api.stupidsid.studyresources.activities.ViewNotificationsActivity;
import api.stupidsid.studyresources.database.DatabaseManager;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class NotificationsTest extends ServerTestBase {

    /**
     * Titles of the three welcome notifications, as they appear both in posted notifications and
     * in list rows.
     */
    private static final String WELCOME = "Welcome to Study Resources", THANKS = "Thanks for choosing Study Resources",
            NEVER_MISS = "Never miss out on Important notifications for you!";

    private NotificationManager nm() {
        return app.getSystemService(NotificationManager.class);
    }

    /**
     * The shadow returns null for an id that was never posted or has been cancelled, which the
     * detail-screen test relies on.
     */
    private Notification posted(int id) {
        return shadowOf(nm()).getNotification(id);
    }

    /** [title, text, small icon] of a posted notification. */
    private static List<Object> shown(Notification n) {
        // String.valueOf turns a missing title or text into "null", so an absent extra fails the
        // comparison instead of throwing.
        return Arrays.asList(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)),
                String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)), n.getSmallIcon().getResId());
    }

    private ActivityController<SubjectListActivity> subjectList() {
        // The user name is stored first because the welcome text is built from it ("Hi asha,
        // ...").
        prefs("name", "asha");
        Intent intent = new Intent(app, SubjectListActivity.class).putExtra("product_id", "21").putExtra("product_name", "Semester 1");
        // setup() runs the activity through create, start and resume. The controller is returned
        // so tests can pause and resume it later.
        return Robolectric.buildActivity(SubjectListActivity.class, intent).setup();
    }

    /** The bell's icon in the action bar. */
    private static int bell(Activity activity) {
        // Runs pending main-thread work first, so the menu item view and its current icon exist
        // before they are read.
        shadowOf(Looper.getMainLooper()).idle();
        ActionMenuItemView item = activity.getWindow().getDecorView().findViewById(R.id.notification);
        // The drawable shadow reports which resource the icon was loaded from, so it can be
        // compared with R.drawable ids.
        return shadowOf(item.getItemData().getIcon()).getCreatedFromResId();
    }

    /** Bell -> notification list, loaded. */
    private ActivityController<NotificationActivity> openList(Activity subjects) {
        // Robolectric records started activities instead of launching them, so the intent from the
        // bell tap is taken with nextStarted and built by hand.
        subjects.onOptionsItemSelected(new RoboMenuItem(R.id.notification));
        ActivityController<NotificationActivity> list = Robolectric.buildActivity(NotificationActivity.class, nextStarted()).setup();
        RecyclerView rv = list.get().findViewById(R.id.notification_recycler);
        // Rows load asynchronously, so this waits until all three welcome entries are bound.
        waitFor("list rows", () -> rv.getAdapter() != null && rv.getAdapter().getItemCount() == 3);
        return list;
    }

    private static View rowView(Activity list, int i) {
        RecyclerView rv = list.findViewById(R.id.notification_recycler);
        // Forces a measure and layout pass with a fixed 1080 x 4000 size so that row views exist.
        // All three rows fit without scrolling, so child index i equals adapter position i.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 4000);
        return rv.getChildAt(i);
    }

    /** [title, icon, title colour] of a list row. */
    private static List<Object> row(Activity list, int i) {
        View row = rowView(list, i);
        TextView title = row.findViewById(R.id.notif_title);
        ImageView icon = row.findViewById(R.id.initial_img);
        // The text colour is compared with Color.BLACK for unread rows and grey_700 for read ones.
        return Arrays.asList(title.getText().toString(), shadowOf(icon.getDrawable()).getCreatedFromResId(), title.getCurrentTextColor());
    }

    private ViewNotificationsActivity open(Activity list, int i) {
        rowView(list, i).findViewById(R.id.notification_layout).performClick();
        // follow() comes from the base class; the cast assumes the row click starts
        // ViewNotificationsActivity.
        return (ViewNotificationsActivity) follow();
    }

    /** Stored notifications by id: [title, content, unread, time]. */
    private Map<String, List<String>> stored() {
        Map<String, List<String>> out = new HashMap<>();
        // Try-with-resources closes the database after reading. Values are kept in a fixed order,
        // so index 2 is the unread flag ("1" or "0").
        try (DatabaseManager db = new DatabaseManager(app)) {
            for (Map<String, String> n : db.getNotifications()) {
                out.put(n.get("notif_id"), Arrays.asList(n.get("notif_title"), n.get("notif_content"), n.get("notif_unread"), n.get("notif_time")));
            }
        }
        return out;
    }

    @Test
    public void firstSubjectListStoresAndPostsWelcomeNotificationsOnce() {
        subjectList();
        Map<String, List<String>> stored = stored();
        assertEquals(new HashSet<>(Arrays.asList("1", "2", "3")), stored.keySet());
        // Every welcome entry starts unread.
        for (List<String> n : stored.values()) assertEquals("1", n.get(2));
        assertNotNull(nm().getNotificationChannel("channel_01"));
        // The channel must exist before notifications can post on newer platform levels; exactly
        // three are posted.
        assertEquals(3, shadowOf(nm()).getAllNotifications().size());
        int icon = R.drawable.ic_library_app_notification;
        // Posted text is cut to 30 characters plus "...": "Hi asha, you can now browse an" is
        // exactly 30.
        assertEquals(Arrays.asList(WELCOME, "Hi asha, you can now browse an...", icon), shown(posted(1)));
        assertEquals(Arrays.asList(THANKS, "Tap the bell icon at any time ...", icon), shown(posted(2)));
        assertEquals(Arrays.asList(NEVER_MISS, "Some devices block notificatio...", icon), shown(posted(3)));
        // After clearing posted notifications, a second launch must add no rows and post nothing.
        // The record of the first run survives because storage is not reset between launches.
        nm().cancelAll();
        subjectList();
        assertEquals(3, stored().size());
        assertTrue(shadowOf(nm()).getAllNotifications().isEmpty());
    }

    @Test
    public void listShowsNewestFirstUnreadBlackReadGreyAndBellFollows() {
        ActivityController<SubjectListActivity> subjects = subjectList();
        assertEquals(R.drawable.notification_unread_white, bell(subjects.get()));
        ActivityController<NotificationActivity> list = openList(subjects.get());
        // Expected row order is ids 2, 1, 3, not id order.
        List<String> titles = Arrays.asList(THANKS, WELCOME, NEVER_MISS);
        for (int i = 0; i < 3; i++) assertEquals(Arrays.asList(titles.get(i), R.drawable.notification_unread_black, Color.BLACK), row(list.get(), i));

        for (int i = 0; i < 3; i++) open(list.get(), i);
        // Pausing and resuming the list makes it re-read read state. The last row is polled
        // because the reload is asynchronous.
        list.pause().resume();
        waitFor("opened rows shown read", () -> row(list.get(), 2).get(1).equals(R.drawable.notifications_read_black));
        for (int i = 0; i < 3; i++) {
            assertEquals(Arrays.asList(titles.get(i), R.drawable.notifications_read_black, app.getColor(R.color.grey_700)), row(list.get(), i));
        }
        // The subject list's bell switches to the read icon only after it resumes with no unread
        // entries.
        subjects.pause().resume();
        assertEquals(R.drawable.notifications_read_white, bell(subjects.get()));
    }

    @Test
    public void openingNotificationMarksReadCancelsAndShowsIt() {
        ActivityController<NotificationActivity> list = openList(subjectList().get());
        // Row 1 is the welcome entry, id 1. Only its unread flag becomes "0" and only its system
        // notification is cancelled; id 2 stays unread and posted.
        ViewNotificationsActivity view = open(list.get(), 1);
        Map<String, List<String>> stored = stored();
        assertEquals("0", stored.get("1").get(2));
        assertEquals("1", stored.get("2").get(2));
        assertNull(posted(1));
        assertNotNull(posted(2));
        assertEquals(WELCOME, ((TextView) view.findViewById(R.id.notification_title)).getText().toString());
        // The detail page is loaded as HTML data and holds the full, uncut text inside a font
        // element.
        String page = shadowOf((WebView) view.findViewById(R.id.webview)).getLastLoadDataWithBaseURL().data;
        assertTrue(page, page.contains(">Hi asha, you can now browse and download question papers for your subjects.</font>"));
    }

    @Test
    public void thirdNotificationLoadsDiagnosticPageAndMailtoOpensEmail() {
        // Row 2 is the third notification (id 3). It loads a remote page instead of inline HTML,
        // and the title view is hidden.
        ViewNotificationsActivity view = open(openList(subjectList().get()).get(), 2);
        WebView web = view.findViewById(R.id.webview);
        String page = "https://www.brightnote.example/notifications/diagnostic/%s.json?app_name=sppu";
        // With Robolectric's default build values the path segment is "others".
        assertEquals(String.format(page, "others"), shadowOf(web).getLastLoadedUrl());
        assertEquals(View.GONE, view.findViewById(R.id.notification_title).getVisibility());

        WebViewClient client = shadowOf(web).getWebViewClient();
        String mailto = "mailto:a@x.example?cc=b@x.example&bcc=c@x.example&subject=Hi%20there&body=Text";
        // Web links return false so the WebView loads them itself, while mailto links are always
        // claimed.
        assertFalse(client.shouldOverrideUrlLoading(web, "https://www.brightnote.example/help"));
        assertTrue(client.shouldOverrideUrlLoading(web, mailto));
        // With no app resolving a SENDTO mailto intent, the claimed link starts nothing.
        assertNull("no mail app: nothing started", shadowOf(app).getNextStartedActivity());
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:")),
                ShadowResolveInfo.newResolveInfo("Mail", "mail.example", "mail.example.Compose"));
        // Once a mail app resolves, the link becomes a SENDTO intent. To, cc and bcc become
        // one-element arrays, and "Hi%20there" is decoded to "Hi there".
        assertTrue(client.shouldOverrideUrlLoading(web, mailto));
        Intent email = nextStarted();
        assertEquals(Arrays.asList(Intent.ACTION_SENDTO, "[a@x.example]", "[b@x.example]", "[c@x.example]", "Hi there", "Text"),
                Arrays.asList(email.getAction(), Arrays.toString(email.getStringArrayExtra(Intent.EXTRA_EMAIL)),
                        Arrays.toString(email.getStringArrayExtra(Intent.EXTRA_CC)), Arrays.toString(email.getStringArrayExtra(Intent.EXTRA_BCC)),
                        email.getStringExtra(Intent.EXTRA_SUBJECT), email.getStringExtra(Intent.EXTRA_TEXT)));

        // Relaunching with the same intent after changing the manufacturer shows that the URL
        // segment is the manufacturer name in lower case.
        ShadowBuild.setManufacturer("samsung");
        ViewNotificationsActivity onMaker = launch(ViewNotificationsActivity.class, view.getIntent());
        assertEquals(String.format(page, "samsung"), shadowOf((WebView) onMaker.findViewById(R.id.webview)).getLastLoadedUrl());
    }

    private static RemoteMessage push(String... idTitleContentTimestamp) {
        Map<String, String> data = new HashMap<>();
        // Maps the four arguments positionally to id, title, content and timestamp; fewer than
        // four throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < 4; i++) data.put(new String[]{"id", "title", "content", "timestamp"}[i], idTitleContentTimestamp[i]);
        return new RemoteMessage("sender.example", data);
    }

    /**
     * RESULTS keeps its HTML markup. SHOWN is the same text with only the first letter
     * capitalised, which is what the notification's intent carries, whereas the visible
     * notification text has the tags stripped.
     */
    private static final String RESULTS = "results are <b>out</b> for all semesters of this year", SHOWN = "R" + RESULTS.substring(1);

    @Test
    public void pushMessageIsStoredPostedAndOpensItsView() throws Exception {
        Robolectric.setupService(MessageService.class).onMessageReceived(push("7", "exam results", RESULTS, "2030-01-02 03:04:05"));
        // The database keeps the message exactly as received: lowercase title, markup, unread "1"
        // and the raw timestamp string.
        assertEquals(Arrays.asList("exam results", RESULTS, "1", "2030-01-02 03:04:05"), stored().get("7"));
        Notification n = posted(7);
        assertEquals(Arrays.asList("Exam results", "Results are out for all semest...", R.drawable.ic_library_app_notification), shown(n));
        // Expected post time is the timestamp parsed in the default time zone.
        assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse("2030-01-02 03:04:05").getTime(), n.when);
        assertOpens(n, "7", "Exam results", SHOWN);
    }

    /** Its content intent opens ViewNotificationsActivity over MainActivity with these extras. */
    private static void assertOpens(Notification n, String id, String title, String content) {
        // The content PendingIntent holds an intent array, MainActivity then
        // ViewNotificationsActivity, so the view opens with MainActivity behind it.
        Intent[] in = shadowOf(n.contentIntent).getSavedIntents();
        assertEquals(Arrays.asList(2, MainActivity.class.getName(), ViewNotificationsActivity.class.getName(), id, title, content),
                Arrays.asList(in.length, in[0].getComponent().getClassName(), in[1].getComponent().getClassName(),
                        in[1].getStringExtra("id"), in[1].getStringExtra("title"), in[1].getStringExtra("content")));
    }

    @Test
    public void shortContentUncutBadTimeAtEpochAndEachPushOpensItself() {
        MessageService service = Robolectric.setupService(MessageService.class);
        service.onMessageReceived(push("7", "exam results", RESULTS, "2030-01-02 03:04:05"));
        // "soon" cannot be parsed as a timestamp, so the notification's time falls back to 0. The
        // 15-character content is shorter than the cut-off, so it is shown uncut.
        service.onMessageReceived(push("8", "holiday", "see you in june", "soon"));
        Notification n = posted(8);
        assertEquals("See you in june", shown(n).get(1));
        assertEquals(0, n.when);
        assertOpens(n, "8", "Holiday", "See you in june");
        // Checked after the second push, so if both notifications shared one PendingIntent, id 7
        // would show id 8's extras here.
        assertOpens(posted(7), "7", "Exam results", SHOWN);
    }

    private boolean fcmSent() {
        // The flag defaults to false when the preference has never been written.
        return PreferenceManager.getDefaultSharedPreferences(app).getBoolean("fcm_id_sent_after_login", false);
    }

    @Test
    public void tokenRefreshPostsTokenAndMarksItSent() throws Exception {
        GCMInstanceIdService service = Robolectric.setupService(GCMInstanceIdService.class);
        service.onTokenRefresh();
        // The post and the flag update happen asynchronously, so the test polls until the flag is
        // set.
        waitFor("token marked sent", this::fcmSent);
        String devices = "studyresources.example/userDevices/add.json";
        List<JSONObject> posted = server.posted(devices);
        assertEquals(1, posted.size());
        assertEquals(FirebaseInstanceId.getInstance().getToken(), posted.get(0).optString("fcm_id"));
        // A refresh still posts when the flag is already set; the second post is counted rather
        // than skipped.
        service.onTokenRefresh();
        waitFor("second post", () -> server.posted(devices).size() == 2);
        List<String> ids = new ArrayList<>();
        // The device field is itself a JSON string, so it is parsed a second time to read
        // mobile_device_id.
        for (JSONObject p : server.posted(devices)) ids.add(new JSONObject(p.getString("device")).getString("mobile_device_id"));
        assertEquals("the same device each time", ids.get(0), ids.get(1));
    }

    @Test
    public void tokenNotStoredLeavesFlagUnset() throws Exception { // posted/ a plain file: the server answers saved:false
        Files.write(new File(data, "posted").toPath(), new byte[0]);
        Robolectric.setupService(GCMInstanceIdService.class).onTokenRefresh();
        // A non-event cannot be polled for, so the wait is a fixed two seconds by the clock; only
        // then is the flag checked to be still unset.
        long end = System.currentTimeMillis() + 2000;
        waitFor("2 s, well past the saved:false reply", () -> System.currentTimeMillis() > end);
        assertFalse(fcmSent());
    }
}
