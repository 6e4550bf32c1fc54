/*
 * Shows the syllabus modules of one subject, read from the local database into a RecyclerView by a
 * background task. Offline, stored modules are shown if there are any; otherwise a message and a
 * retry button appear. Online, the syllabus is requested through DataExtractor when the subject
 * has no stored modules, and a load from the database runs right away. A broadcast with action
 * "syllabus" and output 1, received while the fragment is resumed, runs the load again so fetched
 * data replaces what was shown. A load that finds no rows shows a no-syllabus message.
 */
package api.stupidsid.studyresources.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import api.stupidsid.studyresources.R;
import api.stupidsid.studyresources.adapters.ModuleListAdapter;
import api.stupidsid.studyresources.model.ResourceDetail;
import api.stupidsid.studyresources.database.DatabaseManager;
import api.stupidsid.studyresources.utils.DataExtractor;
import api.stupidsid.studyresources.utils.UserManager;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Fragment to show syllabus corresponding to the particular subject
 */
public class SyllabusFragment extends Fragment {

    private LinearLayout noNetLayout;
    private TextView messageView;
    private Button retryButton;
    private final String logTag = SyllabusFragment.class.getSimpleName() + "no_net";

    private RecyclerView modulesRecycler;
    private BroadcastReceiver syncReceiver;
    private SharedPreferences preferences;

    private String subjectId = "";
    private String subjectName = "";

    /**
     * Rows from the last load, written on the background thread.
     */
    private ArrayList<HashMap<String, String>> moduleRows = new ArrayList<>();
    private ArrayList<ResourceDetail> modules = new ArrayList<>();

    private DatabaseManager database;

    /**
     * Output value a "syllabus" broadcast must carry to trigger a reload; a missing extra reads as
     * 0 and is ignored.
     */
    private int expectedOutput = 1;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_syllabus, container, false);
        retryButton = (Button) rootView.findViewById(R.id.retry_btn);
        messageView = (TextView) rootView.findViewById(R.id.syllabus_not_available);
        database = new DatabaseManager(getActivity());
        noNetLayout = (LinearLayout) rootView.findViewById(R.id.syllabus_no_net);

        modulesRecycler = (RecyclerView) rootView.findViewById(R.id.modules_recycler);
        modulesRecycler.setLayoutManager(new LinearLayoutManager(getActivity()));

        subjectId = getArguments().getString("subject_id");
        subjectName = getArguments().getString("subject_name");

        syncReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                // Check status of broadcast
                int output = intent.getIntExtra("output", 0);

                if (output == expectedOutput) {
                    Log.v(logTag, "inside onReceive");
                    new SyllabusLoadTask().execute();
                }
            }
        };

        preferences= PreferenceManager.getDefaultSharedPreferences(getActivity());
        // Offline, only the database is used.
        if(!new UserManager(getActivity()).isNetConnected()) {
            loadSyllabus();
        }
        else{
            DataExtractor extractor = new DataExtractor(getActivity(),preferences,messageView);
            UserManager userManager = new UserManager(getActivity());
            // Fetches only when no modules for this subject are stored, and isAdded guards
            // getActivity(). The load below doesn't wait for the fetch, so it shows what the
            // database holds now, and the broadcast drives the later reload.
            if (!database.isSubjectIdInModules(subjectId) && isAdded()) {
                extractor.getSubjectWiseSyllabus(subjectId,userManager.getUserEmail(),userManager.getUserAuthKey());

            }
                Log.v(logTag, "db else");
                new SyllabusLoadTask().execute();

        }

        return rootView;
    }

    @Override
    public void onResume() {
        // The receiver is registered only between onResume and onPause, so broadcasts sent while
        // paused are not received; each register here pairs with the unregister in onPause.
        super.onResume();

        // Register receiver
        getActivity().registerReceiver(syncReceiver, new IntentFilter("syllabus"));
    }

    @Override
    public void onPause() {
        super.onPause();

        // Unregister receiver
        getActivity().unregisterReceiver(syncReceiver);
    }
    private void loadSyllabus(){
        // Stored modules are shown without a connection; otherwise the no-net layout offers a
        // retry.
        if(database.isSubjectIdInModules(subjectId))
        {
            Log.v(logTag, "db if");
            new SyllabusLoadTask().execute();
        }
        else{
            noNetLayout.setVisibility(View.VISIBLE);
            messageView.setText("Syllabus not available.\n Check your internet connection and try again");
            retryButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Checks the connection again when tapped. Online, it hides the message and
                    // the retry button, fetches, and reloads; offline, it only shows a snackbar on
                    // the activity view with id activity_ques_paper_list.
                    if (new UserManager(getActivity()).isNetConnected()) {

                        messageView.setVisibility(View.GONE);
                        retryButton.setVisibility(View.GONE);
                        modulesRecycler.setVisibility(View.VISIBLE);

                        DataExtractor extractor = new DataExtractor(getActivity(),preferences,messageView);
                        UserManager userManager = new UserManager(getActivity());
                        if(isAdded()){
                            extractor.getSubjectWiseSyllabus(subjectId,userManager.getUserEmail(),userManager.getUserAuthKey());
                        }
                        Log.v(logTag, "db else");
                        new SyllabusLoadTask().execute();

                    } else {
                        Snackbar.make(getActivity().findViewById(R.id.activity_ques_paper_list), "Please check your network connectivity and try again.", Snackbar.LENGTH_SHORT).show();
                    }
                }
            });
        }
    }
    /**
     * Replaces the list with a fixed message, and setTextSize without a unit means 24 sp. The
     * retry button is made invisible but still takes up its space.
     */
    private void showNoSyllabus(){
        Log.v(logTag, "no syllabus");
        modulesRecycler.setVisibility(View.GONE);
        messageView.setVisibility(View.VISIBLE);
        retryButton.setVisibility(View.INVISIBLE);
        messageView.setText("Syllabus not available for this module.");
        messageView.setTextSize(24);
    }

    private class SyllabusLoadTask extends AsyncTask<Void, Void, Void> {
        // Each load builds its own list, so a reload replaces the modules instead of adding to them.
        private ArrayList<ResourceDetail> loaded = new ArrayList<>();

        @Override
        protected Void doInBackground(Void[] params) {
            // Reads every module row for the subject; the module_* keys of each row fill one
            // ResourceDetail, and a missing key gives null.
            moduleRows = database.getModulesData(subjectId);
            for (int i = 0; i < moduleRows.size(); i++) {

                Log.v(logTag, String.valueOf(i) + " doIn for");
                ResourceDetail detail = new ResourceDetail();

                detail.setContent(moduleRows.get(i).get("module_content"));
                detail.setId(moduleRows.get(i).get("module_id"));
                detail.setLabel(moduleRows.get(i).get("module_label"));
                detail.setName(moduleRows.get(i).get("module_name"));
                detail.setHours(moduleRows.get(i).get("module_hours"));

                loaded.add(detail);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Replaces the shown list. A non-empty list gets a new adapter and hides the no-net
            // layout; an empty one shows the no-syllabus message.
            modules = loaded;
            if (modules.size() > 0) {
                noNetLayout.setVisibility(View.GONE);
                modulesRecycler.setVisibility(View.VISIBLE);

                ModuleListAdapter adapter = new ModuleListAdapter(getActivity(), modules, subjectName);
                Log.v(logTag, "adapter set with size " + String.valueOf(modules.size()));
                Log.v(logTag, String.valueOf(modulesRecycler.getVisibility()) + " visibility");
                modulesRecycler.setAdapter(adapter);
            } else {
                showNoSyllabus();
            }
        }
    }

}
