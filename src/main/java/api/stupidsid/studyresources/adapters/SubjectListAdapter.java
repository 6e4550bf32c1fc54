/*
 * Feeds a RecyclerView with one header row followed by one row per subject, and lets each subject
 * row either open its paper list or download all of its papers. Binding maps adapter position p
 * above zero to subjects[p - 1], and each subject row reads the paper count and exam date from the
 * subject and counts the files already in that subject's folder on external storage. Both click
 * paths first check the write-storage permission; when it is missing they either launch a
 * rationale screen or request it, handing the subject to the hosting SubjectListActivity. With
 * permission granted, the fab starts PaperDownloadTask, which fetches each missing paper in the
 * background and on success opens the paper list.
 */
package api.stupidsid.studyresources.adapters;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import api.stupidsid.studyresources.R;
import api.stupidsid.studyresources.RequestPermissionActivity;
import api.stupidsid.studyresources.activities.QuesPaperListActivity;
import api.stupidsid.studyresources.activities.SubjectListActivity;
import api.stupidsid.studyresources.database.DatabaseManager;
import api.stupidsid.studyresources.model.ContactInfo;
import api.stupidsid.studyresources.utils.Helper;
import api.stupidsid.studyresources.utils.LogUtils;
import api.stupidsid.studyresources.utils.UserManager;
import api.stupidsid.studyresources.utils.VolleySingleton;

import com.amulyakhare.textdrawable.TextDrawable;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * The Context given to the constructor is cast to Activity, FragmentActivity and
 * SubjectListActivity in the click listeners and in the download task, so it must be a
 * SubjectListActivity for those paths to run without a ClassCastException.
 */
public class SubjectListAdapter extends RecyclerView.Adapter<SubjectListAdapter.SubjectViewHolder> {

    private static final String LOG_TAG = "e";
    private List<ContactInfo> subjects;
    private Context context;
    private DatabaseManager databaseManager;
    private VolleySingleton volleySingleton;
    private SharedPreferences preferences;
    /**
     * Parses exam dates written as year-month-day, a literal T, then hours:minutes:seconds; the
     * pattern has no zone field, so values are read in the device's default time zone.
     */
    private SimpleDateFormat isoDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
    /**
     * Folder paths are built as the external files directory plus this value plus the subject id,
     * and the concatenation adds no separator of its own, so any separators come from this value.
     */
    private String rootFolder;
    private int lightGrey;
    private int darkGrey;
    private int unusedCounter = 0;
    private String filterText = "";


    /**
     * Both greys are resolved once here so every bind reuses them: dark for subjects with papers,
     * light for subjects marked as coming soon.
     */
    public SubjectListAdapter(Context context, List<ContactInfo> subjects, DatabaseManager databaseManager, SharedPreferences preferences) {
        this.context = context;
        this.subjects = subjects;
        this.databaseManager = databaseManager;
        volleySingleton = new VolleySingleton(context);
        this.preferences = preferences;
        lightGrey = ContextCompat.getColor(context, R.color.grey_400);
        darkGrey = ContextCompat.getColor(context, R.color.grey_700);
        Helper helper = new Helper(context);
        rootFolder = helper.getRootFolder();
    }

    @Override
    public SubjectViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        return createSubjectViewHolder(viewGroup, viewType);
    }

    @Override
    public void onBindViewHolder(SubjectViewHolder subjectViewHolder, int i) {
        bindSubject(subjectViewHolder, i);
    }

    /**
     * View type 99 comes from getItemViewType for position 0 and inflates the header layout; all
     * other rows use the subject layout. Both layouts share one holder class, so views that a
     * layout lacks leave the matching holder fields null, for example headerText in subject rows.
     */
    public SubjectViewHolder createSubjectViewHolder(final ViewGroup parent, int viewType) {
        if (viewType == 99) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.search_header, parent, false);
            return new SubjectViewHolder(view);
        } else {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.subject_list, parent, false);

            return new SubjectViewHolder(view);
        }
    }

    /**
     * The row index comes from holder.getAdapterPosition() rather than the position argument, and
     * the click listeners below capture that index together with the subject.
     */
    public void bindSubject(final SubjectViewHolder holder, final int position) {

        final int i = holder.getAdapterPosition();
        Date now = new Date(System.currentTimeMillis());
        // The refresh time shown is the moment of binding, so it changes whenever the header row
        // is bound again.
        if (i == 0) {
            SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy h:mm a");
            String date = dateFormat.format(now);
            date = "\n" + "Last refreshed on: " + date;
            holder.headerText.setText("Showing subjects for " + preferences.getString("course_name", "") + " " + preferences.getString("product_name", "") + "\n" + date);
        } else {

            // Row 0 is the header, so data is shifted by one: with three subjects, rows 1 to 3
            // show subjects 0 to 2.
            final ContactInfo subject = subjects.get(i - 1);
            holder.subjectName.setText(subject.getSubjectName());

            Date date = null;
            try {
                date = isoDateFormat.parse(subject.getExamDate());
            } catch (ParseException e) {
                e.printStackTrace();
            }
            // The date is hidden when the raw value is the text "null", when parsing failed and
            // date stayed null, or when the date is already in the past.
            if (subject.getExamDate().equals("null") || date == null || date.before(now)) {

                holder.examDate.setVisibility(View.GONE);

            } else {

                holder.examDate.setVisibility(View.VISIBLE);
                holder.examDate.setTypeface(null, Typeface.ITALIC);
                SimpleDateFormat dateFormat = new SimpleDateFormat("dd MMM yyyy");
                String dateString = dateFormat.format(date);
                holder.examDate.setText(dateString);
            }
            // The paper count is held as text; a non-numeric value throws here and stops the
            // bind. Zero or less marks the subject as not yet available.
            if (Integer.parseInt(subject.getPaperCount()) > 0) {

                holder.subjectName.setTextColor(darkGrey);
                // Downloaded papers live in a per-subject folder under the app's external files
                // directory, named by the subject id.
                File file = new File(context.getExternalFilesDir(null) + rootFolder + subject.getSubjectId());

                // The count is the number of entries in the folder: three entries for a paper
                // count of 5 reads "3 of 5 papers downloaded". With no folder, zero is shown.
                if (file.exists()) {


                    if (file.isDirectory()) {


                        String[] list = null;

                        try {
                            list = file.list();

                            String fileCount = String.valueOf(list.length);

                            holder.downloadCount.setText(fileCount + " of " + subject.getPaperCount() + " papers downloaded");
                            holder.downloadCount.setTextColor(darkGrey);
                        } catch (NullPointerException e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    holder.downloadCount.setText("0 of " + subject.getPaperCount() + " papers downloaded");

                }

                holder.downloadCount.setTextColor(darkGrey);
                holder.downloadFab.setVisibility(View.VISIBLE);
            } else {

                holder.subjectName.setTextColor(lightGrey);
                holder.downloadCount.setVisibility(View.VISIBLE);
                holder.downloadCount.setText("Coming soon");
                holder.downloadCount.setTextColor(lightGrey);
                holder.downloadFab.setVisibility(View.GONE);
            }

            // The avatar shows the first character of the subject name; substring(0, 1) throws on
            // an empty name.
            String letter = subject.getSubjectName().substring(0, 1);
            int color = ContextCompat.getColor(context, R.color.colorAccent);
            TextDrawable initialDrawable = TextDrawable.builder()
                    .beginConfig()
                    .useFont(Typeface.createFromAsset(context.getAssets(), "fonts/Merriweather-Regular.ttf"))
                    .textColor(Color.BLACK)
                    .endConfig()
                    .buildRound(letter, color);
            holder.initialImage.setImageDrawable(initialDrawable);

            //for fab
            File dir = new File(context.getExternalFilesDir(null) + rootFolder + subject.getSubjectId());

            // The fab is hidden once the folder holds at least as many files as the paper count,
            // for example 5 files for 5 papers.
            if (dir.exists()) {
                File[] files = dir.listFiles();
                if (files != null)
                    if (files.length >= Integer.parseInt(subject.getPaperCount()))
                        holder.downloadFab.hide();
            }
            // Paper rows are read from the database at click time, so they reflect the latest
            // stored list for this subject.
            holder.downloadFab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    LogUtils.LOGD(LOG_TAG, "fab pressed  id is " + i);
                    ArrayList<HashMap<String, String>> pprList;
                    pprList = databaseManager.getQPList(subject.getSubjectId());
                    if ((ContextCompat.checkSelfPermission(context,
                            "android.permission.WRITE_EXTERNAL_STORAGE")
                            != PackageManager.PERMISSION_GRANTED)) {
                        Log.v("perm", "12");
                        // On the rationale path RequestPermissionActivity is started for a result,
                        // and neither the subject nor the paper rows are passed to the activity.
                        if (ActivityCompat.shouldShowRequestPermissionRationale((Activity) context,
                                "android.permission.WRITE_EXTERNAL_STORAGE")) {

                            Log.v("perm", "13");
                            // Show an explanation to the user before requesting the permission.

                            Intent i = new Intent(context, RequestPermissionActivity.class);
                            ((FragmentActivity) context).startActivityForResult(i, 937);
                        } else {
                            Log.v("perm", "14");
                            // No explanation needed, we can request the permission.
                            ((SubjectListActivity) context).setSelectedSubject(subject);
                            ((SubjectListActivity) context).setPaperRows(pprList);
                            // The permission result is delivered to the activity's
                            // onRequestPermissionsResult with this request code rather than back
                            // to this listener, so the subject and paper rows are stored on the
                            // activity just before the request.
                            ActivityCompat.requestPermissions((Activity) context,
                                    new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                    1232);

                        }
                    } else {
                        Log.v("perm", "15");

                        LogUtils.LOGD(LOG_TAG, " ALREADY PERMISSION GRANTED");


                        UserManager userManager = new UserManager(context);

                        // Network availability is checked only on this path; startPaperDownload
                        // below does no such check.
                        if (!userManager.isNetConnected()) {
                            Toast.makeText(context, context.getString(R.string.no_net), Toast.LENGTH_SHORT).show();

                        } else {
                            PaperDownloadTask paperDownloadTask = new PaperDownloadTask(context, pprList, subject);
                            paperDownloadTask.execute();
                        }


                    }
                }
            });

            // Tapping the row runs the same permission flow as the fab, but it stores only the
            // subject and uses a different request code (474 rather than 1232), so the two
            // requests arrive as distinct results.
            holder.subjectsLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if (ContextCompat.checkSelfPermission(context, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
                        Log.v("perm", "21");
                        if (ActivityCompat.shouldShowRequestPermissionRationale((Activity) context,
                                "android.permission.WRITE_EXTERNAL_STORAGE")) {
                            Log.v("perm", "22");
                            Intent i = new Intent(context, RequestPermissionActivity.class);
                            ((FragmentActivity) context).startActivityForResult(i, 937);

                        } else {
                            Log.v("perm", "23");
                            ((SubjectListActivity) context).setSelectedSubject(subject);
                            ActivityCompat.requestPermissions((Activity) context, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                    474);
                        }
                    } else {
                        Log.v("perm", "24");
                        LogUtils.LOGD(LOG_TAG, " ALREADY PERMISSION GRANTED");
                        openSubject(subject);
                    }

                }
            });

        }
    }

    /**
     * Nothing happens when the subject is null or its paper count is zero or less. Otherwise the
     * paper list opens with the subject id, name and product status as extras. A non-numeric paper
     * count makes parseInt throw.
     */
    public void openSubject(ContactInfo subject) {

        if (subject != null)
            if (Integer.parseInt(subject.getPaperCount()) > 0) {
                Intent intent = new Intent(context, QuesPaperListActivity.class);
                intent.putExtra("subject_id", subject.getSubjectId());
                intent.putExtra("subject_name", subject.getSubjectName());
                intent.putExtra(QuesPaperListActivity.PRODUCT_STATUS_TAG, subject.getProductStatus());
                LogUtils.LOGD(LOG_TAG, "productStatus send with intent for opening this subj is  " + subject.getProductStatus());
                context.startActivity(intent);
            }
    }

    @Override
    public int getItemCount() {
        // One extra row for the header, so an empty subject list still shows a single header row.
        return subjects.size() +1 ;
    }

    /**
     * Entry point for starting a download from outside the adapter, for example with a subject and
     * rows stored earlier on the activity; null arguments are ignored.
     */
    public void startPaperDownload(ContactInfo subject, ArrayList<HashMap<String, String>> pprList) {
        if (pprList != null && subject != null) {
            PaperDownloadTask paperDownloadTask = new PaperDownloadTask(context, pprList, subject);
            paperDownloadTask.execute();
        }
    }

    // The first row is the header, all other rows are subjects.
    @Override
    public int getItemViewType(int position) {
        if (position==0){
            return 99;
        }
        else
        return 0;

    }

    /**
     * Fields are looked up once per inflated view so that rebinding only sets text, colours and
     * visibility.
     */
    class SubjectViewHolder extends RecyclerView.ViewHolder {

        private ImageView initialImage;
        private TextView subjectName;
        private TextView downloadCount;
        private TextView headerText;
        private FloatingActionButton downloadFab;
        private RelativeLayout subjectsLayout;
        private View downloadingLayout;
        private TextView examDate;
        private View openLayout;

        public SubjectViewHolder(View itemView) {
            super(itemView);
            initialImage = (ImageView) itemView.findViewById(R.id.initial_img);
            subjectName = (TextView) itemView.findViewById(R.id.subject_name);
            downloadCount = (TextView) itemView.findViewById(R.id.download_ppr_count);
            headerText=(TextView) itemView.findViewById(R.id.search_header);
            downloadFab = (FloatingActionButton) itemView.findViewById(R.id.download_fab);
            subjectsLayout = (RelativeLayout) itemView.findViewById(R.id.subjects_layout);
            downloadingLayout = itemView.findViewById(R.id.downloading_layout);
            examDate = (TextView) itemView.findViewById(R.id.subject_item_exam_date);
            openLayout = itemView.findViewById(R.id.open_layout);

        }
    }

    /**
     * Downloads each paper row into a file named by its qp_id inside the subject's folder. The
     * blocking dialog's bar counts papers, not bytes.
     */
    private class PaperDownloadTask extends AsyncTask<String, Integer, Boolean> {
        Context context;
        private ArrayList<HashMap<String, String>> pprList;
        private ProgressDialog progressDialog;
        private ContactInfo subject;
        private String currentQUrl;

        /**
         * The dialog is created here, on the thread that constructs the task, using the same
         * context that later shows it.
         */
        public PaperDownloadTask(Context context, ArrayList<HashMap<String, String>> pprList, ContactInfo subject) {
            this.progressDialog = new ProgressDialog(context);
            this.context = context;
            this.pprList = pprList;
            this.subject = subject;
        }

        @Override
        protected void onPreExecute() {


            progressDialog.setMessage(Html.fromHtml("<small>" + "Downloading papers for " + subject.getSubjectName() + " " + "</small>"));
            progressDialog.setIndeterminate(false);
            // The maximum is the number of paper rows, and the loop advances the bar by one per
            // paper, so 3 of 5 means three rows have been handled.
            progressDialog.setMax(pprList.size());
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setCancelable(false);
            if (context != null)
                progressDialog.show();
        }

        @Override
        protected Boolean doInBackground(String... params) {
            int totalQp = pprList.size();
            File outputFile;
            for (int i = 0; i < pprList.size(); i++) {
                // Each row's qp_url becomes a path with .pdf swapped for .jpg and spaces encoded,
                // so "/a b.pdf" becomes "/a%20b.jpg". The result is appended to a fixed base
                // address.
                currentQUrl = pprList.get(i).get("qp_url").replace(".pdf", ".jpg");
                currentQUrl = currentQUrl.replace(" ", "%20");
                outputFile = new File(context.getExternalFilesDir(null) + rootFolder + subject.getSubjectId() + "/" + pprList.get(i).get("qp_id"));
                Log.v(LOG_TAG, "outputFileUrl" + context.getExternalFilesDir(null) + rootFolder + subject.getSubjectId() + "/" + pprList.get(i).get("qp_id"));
                // Papers whose file already exists are skipped, so running the task again fetches
                // only the papers that are still missing.
                if (!outputFile.exists()) {

                    try {

                        String url = "https://files.paperstore.example" + currentQUrl;
                        URL fileUrl = new URL(url);
                        HttpURLConnection connection = (HttpURLConnection) fileUrl.openConnection();

                        connection.connect();

                        int http_response_code = connection.getResponseCode();
                        // A 403 response skips that paper without writing anything, and because
                        // continue jumps past setProgress, the bar does not advance for it.
                        if (http_response_code == HttpURLConnection.HTTP_FORBIDDEN) {
                            continue;
                        }

                        int lengthOfFile = connection.getContentLength();

                        // The body is read through fileUrl.openStream(), a second request separate
                        // from the connection whose status code was checked above.
                        InputStream inputStream = new BufferedInputStream(fileUrl.openStream(), 8192);

                        File dir = new File(context.getExternalFilesDir(null) + rootFolder + subject.getSubjectId());

                        boolean success = true;
                        // The subject folder is created on the first paper that needs it; mkdirs
                        // also creates any missing parent folders.
                        if (!dir.exists()) {
                            success = dir.mkdirs();
                        }
                        if (success) {
                            File tempFile = new File(context.getExternalFilesDir(null) + rootFolder + subject.getSubjectId() + "/" + pprList.get(i).get("qp_id"));

                            Log.v(LOG_TAG, "temp" + context.getExternalFilesDir(null) + rootFolder + subject.getSubjectId() + "/" + pprList.get(i).get("qp_id"));
                            OutputStream outputStream = new FileOutputStream(tempFile);
                            byte data[] = new byte[1024];

                            long total = 0;

                            int count;
                            // Progress is published as a percentage of the current file: 512 of
                            // 2048 bytes gives 25.
                            while ((count = inputStream.read(data)) != -1) {
                                total = total + count;
                                publishProgress((int) (total * 100 / lengthOfFile));

                                outputStream.write(data, 0, count);
                            }
                            tempFile.renameTo(outputFile);

                            // flushing output
                            outputStream.flush();

                            //closing streams
                            outputStream.close();
                            inputStream.close();
                        } else {
                            Toast.makeText(context, "Something went wrong", Toast.LENGTH_SHORT).show();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        // Any failure aborts the remaining papers and reports failure; the paper
                        // cut short is removed, so a later run downloads it again, and papers
                        // finished before the failure remain.
                        outputFile.delete();
                        return false;
                    }
                }

                try {
                    // The paper number i + 1 is set after each row that was skipped or finished,
                    // which moves the bar against the maximum set in onPreExecute.
                    progressDialog.setProgress(i + 1);
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                }
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            onDownloadComplete(success);
        }

        protected void onDownloadComplete(Boolean success) {
            // A cancelled task returns here without dismissing the dialog or showing any toast.
            if (isCancelled()) return;

            if (context != null) {
                try {
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();

                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // The dialog reference is dropped even when dismiss throws, so this method
                    // never touches the same dialog twice.
                    progressDialog = null;
                }

                // Activity.isDestroyed exists only from API 17, so on older devices the destroyed
                // check is skipped and the UI work below runs regardless.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    SubjectListActivity activity = (SubjectListActivity) context;
                    if (activity.isDestroyed()) {
                        return;
                    }
                }

                if (success) {
                    // On success this opens the subject's paper list with the same extras as
                    // openSubject, then refreshes the adapter.
                    if (Integer.parseInt(subject.getPaperCount())>0) {
                        Intent i = new Intent(context, QuesPaperListActivity.class);
                        i.putExtra("subject_id", subject.getSubjectId());
                        i.putExtra("subject_name", subject.getSubjectName());
                        i.putExtra(QuesPaperListActivity.PRODUCT_STATUS_TAG, subject.getProductStatus());
                        context.startActivity(i);

                        // Rebinding every row makes each subject reread its folder, so download
                        // counts and fab visibility match the files now on disk.
                        SubjectListAdapter.this.notifyDataSetChanged();
                        Toast.makeText(context, context.getString(R.string.downloading_all_papers_complete), Toast.LENGTH_LONG).show();
                    }
                } else {
                    // Failure covers any exception raised while fetching a paper; rows downloaded
                    // before it remain on disk.
                    Toast.makeText(context, context.getString(R.string.swwta), Toast.LENGTH_LONG).show();
                }

            }
        }

    }
}
