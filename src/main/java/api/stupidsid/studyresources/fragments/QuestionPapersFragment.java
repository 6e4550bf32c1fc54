/*
 * Lists the question papers of one subject, whose id and name come in the arguments, and can offer
 * a dialog to buy solutions. onCreateView starts a background task that reads the subject's papers
 * from the database and turns each row into a ResourceEntry; when it finishes, the list and a new
 * adapter replace the current ones on the RecyclerView. onResume also rebuilds the adapter from
 * whatever list is held at that moment, and the task is cancelled on pause, stop and destroy. The
 * buy dialog reads product details from default shared preferences and totals from the database.
 */
package api.stupidsid.studyresources.fragments;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import api.stupidsid.studyresources.R;
import api.stupidsid.studyresources.adapters.QuesPaperListAdapter;
import api.stupidsid.studyresources.model.ResourceEntry;
import api.stupidsid.studyresources.database.DatabaseManager;
import api.stupidsid.studyresources.utils.LogUtils;
import api.stupidsid.studyresources.utils.UserManager;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Fragment to show question paper solutions corresponding to the particular subject
 */

public class QuestionPapersFragment extends Fragment {

    private static final String TAG = "a";
    /**
     * Argument key for the product status; a value of "1" shows the get-solutions button.
     */
    public static String PRODUCT_STATUS_TAG= "TAG_PRODUCT_STATUS";
    private RecyclerView recyclerView;

    private DatabaseManager database;
    private String subjectId = "";
    private String subjectName = "";
    QuesPaperListAdapter adapter;
    /**
     * Replaced wholesale by each finished load rather than appended to.
     */
    private ArrayList<ResourceEntry> questionPapers = new ArrayList<>();
    /**
     * Holds a task from construction, so the cancel calls in the lifecycle methods always have one
     * to act on before onCreateView assigns a fresh task.
     */
    private QuestionPapersLoadTask loadTask = new QuestionPapersLoadTask();

    @Override
    public void onDestroy() {
        super.onDestroy();
        //cancelling AsyncTask loadTask
        loadTask.cancel(true);
    }
    @Override
    public void onStop() {
        super.onStop();
        //cancelling AsyncTask loadTask
        loadTask.cancel(true);
    }

    @Override
    public void onPause() {
        // Cancelling here, in onStop and in onDestroy can repeat: cancel on a task that is already
        // cancelled or finished has no effect and returns false.
        super.onPause();
        //cancelling AsyncTask loadTask
        loadTask.cancel(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        //Inflating view from XML
        View rootView = inflater.inflate(R.layout.fragment_question_papers, container, false);
        database = new DatabaseManager(getActivity());

        // Subject id and name are read from the arguments, which must have been set when the
        // fragment was created.
        subjectId = getArguments().getString("subject_id");
        subjectName = getArguments().getString("subject_name");
        View getSolutionsButton=rootView.findViewById(R.id.get_solutions);
        String productStatus=getArguments().getString(PRODUCT_STATUS_TAG);
        LogUtils.LOGD(TAG, "productStatus+ "+ productStatus);
        // Only status "1" wires the button to the buy dialog; a missing or other status hides it.
        if(productStatus!=null && productStatus.equals("1")){
            rootView.findViewById(R.id.get_solutions).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    showBuyDialog();
                }
            });

        }
        else{


            getSolutionsButton.setVisibility(View.GONE);
        }

        recyclerView = (RecyclerView) rootView.findViewById(R.id.qp_list_recycler);


        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        // Populating list of ResourceEntry items which will then be used in recyclerAdapter; a task
        // runs only once, so a recreated view gets a new one.
        loadTask = new QuestionPapersLoadTask();
        loadTask.execute();

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        //Updating local data
        if(isAdded()){
            // Rebuilt on each resume from the current list, which is still empty on the first
            // resume if the load hasn't finished; onPostExecute then installs the loaded one.
            // isAdded guards the call to getActivity(), which returns null once the fragment is
            // detached.
            adapter = new QuesPaperListAdapter(getActivity(), questionPapers, subjectName, subjectId);
        }
        adapter.notifyDataSetChanged();
        recyclerView.setAdapter(adapter);
    }

    /**
     * Deletes the downloaded papers in the given subject folder
     */
    public int deleteDownloads(String subjectFolder) {

        // Returns the count the adapter reports, or 0 when no adapter has been set yet; the
        // refresh lets the list redraw after the deletion.
        int count = 0;
        if (adapter != null) {
            count = adapter.deleteDownloads(subjectFolder);
            adapter.notifyDataSetChanged();
        }
        return count;
    }


    /**
     * Loads ResourceEntries corresponding to the question papers
     */
    private class QuestionPapersLoadTask extends AsyncTask<Void, Void, Void> {

        // List of question papers (HashMaps corresponding to question paper ids) loaded from the database
        private ArrayList<HashMap<String, String>> qpList = new ArrayList<>();
        // Filled off the main thread and handed to the screen only in onPostExecute.
        private ArrayList<ResourceEntry> entries = new ArrayList<>();

        /**
         * Runs off the main thread and checks isCancelled before each row, so a cancelled load
         * stops early and the entries built so far are never shown.
         */
        @Override
        protected Void doInBackground(Void[] params) {
            // Loading question papers from the database
            qpList = database.getQPList(subjectId);

            for (int i = 0; i < qpList.size(); i++) {

                if (isCancelled()) return null;

                ResourceEntry entry = new ResourceEntry();

                entry.setSubjectId(subjectId);
                // The row keys qp_id, qp_date, qp_url and qp_is_old map one-to-one onto the entry;
                // a missing key gives null.
                entry.setPaperId(qpList.get(i).get("qp_id"));
                entry.setDate(qpList.get(i).get("qp_date"));
                entry.setUrl(qpList.get(i).get("qp_url"));
                entry.setIsOld(qpList.get(i).get("qp_is_old"));

                entries.add(entry);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Runs on the main thread: hands the new list to a fresh adapter, and the adapter is
            // set on the RecyclerView either way.
            if (!isCancelled()) {
                questionPapers = entries;
                adapter = new QuesPaperListAdapter(getActivity(), questionPapers, subjectName, subjectId);
            }
            recyclerView.setAdapter(adapter);
        }
    }
    /**
     * Shows a dialog with the course and product names and the question-paper and viva totals for
     * the stored product id; any failure, such as no totals row, is printed and no dialog appears.
     */
    private void showBuyDialog(){
        try{
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

            DatabaseManager db = new DatabaseManager(getActivity());
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());


            View dialogView = getActivity().getLayoutInflater().inflate(R.layout.buy_product_card, null);
            builder.setView(dialogView);

            ((TextView) dialogView.findViewById(R.id.prod_name)).setText(prefs.getString("course_name", ""));
            ((TextView) dialogView.findViewById(R.id.prod_sem)).setText(prefs.getString("product_name", ""));

            // Only the first row is read: counts of 12 and 40 give "12 solved question papers" and
            // "40 viva questions".
            ArrayList<HashMap<String, Integer>> qpAndViaTotal= db.getQpAndViaTotal(prefs.getString("product_id", ""));

            ((TextView) dialogView.findViewById(R.id.qp_count)).setText(String.format("%s solved question papers", qpAndViaTotal.get(0).get("qp_count")));
            ((TextView) dialogView.findViewById(R.id.viva_count)).setText(String.format("%s viva questions", qpAndViaTotal.get(0).get("viva_count")));

            dialogView.findViewById(R.id.buy_btn).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Without a connection only a toast is shown.
                    if (new UserManager(getActivity()).isNetConnected()) {

                        try{
                            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
                            String url = prefs.getString("PREF_PRODUCT_BUY_LINK", null);
                            // Spaces are removed from the app name and the subject name before
                            // they go into the query, so subject "Applied Maths" gives
                            // utm_campaign=AppliedMaths.
                            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url + "?" + "utm_source=Brightnote" + "&utm_medium=" + getString(R.string.app_name).replace(" ","") + "&utm_campaign=" + subjectName.replace(" ","")));
                            startActivity(browserIntent);}
                        catch(Exception e){
                            e.printStackTrace();
                        }
                    } else {
                        Toast.makeText(getActivity(), getString(R.string.no_net), Toast.LENGTH_SHORT).show();
                    }
                }
            });

            // Creating and showing the alert dialog
            builder.create();
            // Displays the dialog built from this builder.
            builder.show();



        }catch(Exception e){
            e.printStackTrace();
        }
    }

}
