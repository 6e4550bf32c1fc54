/*
 * Lists notifications stored in the local database in a vertical RecyclerView.
 * LoadNotificationsTask reads rows as string maps off the main thread and turns each into a
 * Notification with title, content, unread flag and id. Back on the main thread it installs a new
 * NotificationListAdapter over them. The task runs from onCreate and again from onResume, so the
 * list is rebuilt each time the screen returns to the foreground.
 */
package api.stupidsid.studyresources.activities;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;

import api.stupidsid.studyresources.R;
import api.stupidsid.studyresources.adapters.NotificationListAdapter;
import api.stupidsid.studyresources.model.Notification;
import api.stupidsid.studyresources.database.DatabaseManager;
import api.stupidsid.studyresources.utils.LogUtils;

import java.util.ArrayList;
import java.util.HashMap;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class NotificationActivity extends AppCompatActivity {

    private static final String TAG = NotificationActivity.class.getSimpleName();
    private RecyclerView recyclerView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notification);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        recyclerView = (RecyclerView) findViewById(R.id.notification_recycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        new LoadNotificationsTask().execute();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloads on every return to the foreground; on first launch this follows the load started
        // in onCreate, so two tasks run.
        new LoadNotificationsTask().execute();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if(id == android.R.id.home) {
            finish();
        }
        return true;
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    /**
     * Each task owns fresh lists, so a new instance never sees an earlier run's items; its
     * DatabaseManager is created when the task is constructed, on the main thread.
     */
    private class LoadNotificationsTask extends AsyncTask<Void, Void, Void> {
        ArrayList<HashMap<String, String>> notifications = new ArrayList<>();
        ArrayList<Notification> items = new ArrayList<>();
        DatabaseManager databaseManager = new DatabaseManager(NotificationActivity.this);

        @Override
        protected Void doInBackground(Void... params) {
            // notif_time is read only for logging; the other four keys feed Notification setters,
            // and a key absent from a row passes null.
            notifications = databaseManager.getNotifications();
            for(int i=0; i < notifications.size(); i++) {
                Notification notification = new Notification();
                notification.setTitle(notifications.get(i).get("notif_title"));
                notification.setContent(notifications.get(i).get("notif_content"));
                notification.setUnread(notifications.get(i).get("notif_unread"));
                notification.setId(notifications.get(i).get("notif_id"));
                LogUtils.LOGD(TAG,"time stamp of this notification is " + notifications.get(i).get("notif_time"));
                items.add(notification);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // Replaces any earlier adapter, so the list shown comes from whichever task finishes
            // last.
            NotificationListAdapter adapter = new NotificationListAdapter(NotificationActivity.this, items);
            recyclerView.setAdapter(adapter);
        }
    }
}
