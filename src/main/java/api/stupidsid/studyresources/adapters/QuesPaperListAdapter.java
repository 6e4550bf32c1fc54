/*
 * Lists the question papers of one subject and downloads or opens each one on tap. bindPaper fills
 * a row from a ResourceEntry: the date reformatted to month and year, the coming-soon and
 * old-syllabus flags, and a download button shown only while no local copy exists. The button and
 * the row both check storage permission and build the same intent for QuesPaperViewActivity. They
 * either open the local file or run PaperDownloadTask when the network is up. The task fetches the
 * image version of the paper into a per-subject folder under the app's external files directory,
 * then opens it or shows a snackbar; deleteDownloads clears that folder and rebinds all rows.
 */
package api.stupidsid.studyresources.adapters;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import api.stupidsid.studyresources.R;
import api.stupidsid.studyresources.RequestPermissionActivity;
import api.stupidsid.studyresources.activities.QuesPaperListActivity;
import api.stupidsid.studyresources.activities.QuesPaperViewActivity;
import api.stupidsid.studyresources.model.ResourceEntry;
import api.stupidsid.studyresources.utils.Helper;
import api.stupidsid.studyresources.utils.LogUtils;
import api.stupidsid.studyresources.utils.UserManager;
import api.stupidsid.studyresources.utils.VolleySingleton;

import com.amulyakhare.textdrawable.TextDrawable;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 * RecyclerView adapter class for binding list of question papers
 */
public class QuesPaperListAdapter extends RecyclerView.Adapter {

    private static final String logTag = "c";
    private Context context;
    private List<ResourceEntry> papers;
    /**
     * subjectName is only passed on to the viewer as an extra; subjectFolder names this subject's
     * download folder below rootFolder and is read by bindPaper, both click handlers and the
     * download task.
     */
    private String subjectName, subjectFolder;
    private boolean[] downloading;
    private VolleySingleton volley;
    private String rootFolder;

    public QuesPaperListAdapter(Context context, List<ResourceEntry> quesPapers, String subjectName, String subjectFolder) {
        papers = quesPapers;
        this.context = context;
        this.subjectName = subjectName;
        downloading = new boolean[quesPapers.size()];
        volley = new VolleySingleton(context);
        // rootFolder is computed once; every file path in this class joins the external files dir,
        // rootFolder, subjectFolder and the paper id by plain string concatenation, so the same
        // pieces must be used everywhere or a downloaded file will not be found again.
        rootFolder = new Helper(context).getRootFolder();
        this.subjectFolder = subjectFolder;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        bindPaper((QuesPaperViewHolder) holder, position);
    }

    public QuesPaperViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View itemView = inflater.inflate(R.layout.qp_list, parent, false);

        return new QuesPaperViewHolder(itemView);
    }

    public void bindPaper(final QuesPaperViewHolder holder, int position) {
        // The position is read from the holder, and pos is captured by both click listeners and
        // sent as the "position" extra.
        final int pos = holder.getAdapterPosition();
        final ResourceEntry paper = papers.get(pos);
        try {
            // The server date must carry a 'T' separator and a numeric zone offset, and it is
            // shown as abbreviated month and year. If parsing fails, the catch skips everything up
            // to the date text, so a recycled row keeps the flags, button state and date of its
            // previous binding; the click listeners below are still set.
            Date input = new SimpleDateFormat("yyyy-MM-dd'T'hh:mm:ssZ").parse(paper.getDate());
            String date = new SimpleDateFormat("MMM yyyy").format(input);

            // A null url marks a paper with no file yet; only the coming-soon tag reflects it, and
            // the download button is still shown when no local file exists.
            if (paper.getUrl() == null) {
                holder.comingSoonView.setVisibility(View.VISIBLE);
            } else {
                holder.comingSoonView.setVisibility(View.INVISIBLE);
            }

            // getIsOld is compared as a string and must not be null; only "true" shows the
            // old-syllabus tag.
            if (paper.getIsOld().equals("true"))
            {
                holder.oldSyllabusView.setVisibility(View.VISIBLE);
            } else {
                holder.oldSyllabusView.setVisibility(View.INVISIBLE);
            }

            /*
             * Check if paper is downloaded
             */
            File paperFile = new File(context.getExternalFilesDir(null) + rootFolder + subjectFolder + "/" + paper.getPaperId() /*file name*/);
            // The path is built by plain concatenation: files dir + rootFolder + subjectFolder +
            // "/" + file name. So rootFolder and subjectFolder must bring their own leading
            // separators.
            if (paperFile.exists()) {
                holder.downloadFab.hide(); /* hide fab */
                holder.downloadFab.setVisibility(View.INVISIBLE);
            } else {
                holder.downloadFab.show(); /* show fab */
                holder.downloadFab.setVisibility(View.VISIBLE);
            }

            // The badge is built with empty text, so it shows only a filled accent-colored circle.
            Typeface typeface = Typeface.createFromAsset(context.getAssets(), "fonts/Merriweather-Regular.ttf");
            //Used for generating label from label, color and typeface
            TextDrawable textDrawable = TextDrawable.builder()
                    .beginConfig().useFont(typeface)
                    .textColor(Color.BLACK)
                    .endConfig()
                    .buildRound(""
                    , ContextCompat.getColor(context, R.color.colorAccent));

            holder.circleImage.setImageDrawable(textDrawable);

            holder.dateView.setText(date);

        } catch (ParseException e) {
            e.printStackTrace();
        }

        holder.downloadFab.setOnClickListener(new View.OnClickListener() {     //Download and open the file on FAB click
            @Override
            public void onClick(View view) {
                LogUtils.LOGD("SPL-TEST", "Clicked on fab");

                // Without write permission the click only launches RequestPermissionActivity for a
                // result under request code 937 and returns, so the user must tap again after
                // granting. The cast requires the constructor's context to be a FragmentActivity.
                if (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    Intent reqIntent = new Intent(context, RequestPermissionActivity.class);
                    ((FragmentActivity) context).startActivityForResult(reqIntent, 937);

                    return;
                }

                // The viewer intent is built before downloading and handed to the task, which
                // starts it only after a successful download; the date extra is the already
                // formatted text of the row.
                File paperFile = new File(context.getExternalFilesDir(null) + rootFolder + subjectFolder + "/" + paper.getPaperId() /*file name*/);
                Intent openIntent = new Intent(context, QuesPaperViewActivity.class);
                openIntent.putExtra("file_path", paperFile.getAbsolutePath());
                openIntent.putExtra("subject_id", paper.getSubjectId());
                openIntent.putExtra("subject_name", subjectName);
                openIntent.putExtra("position", pos);
                openIntent.putExtra("date", holder.dateView.getText());

                // With no connection only a snackbar is shown, anchored to the list activity's
                // root view, so the context must be a QuesPaperListActivity.
                if (new UserManager(context).isNetConnected()) {
                    new PaperDownloadTask(paper.getUrl(), paper.getPaperId(), openIntent).execute();   /* start download */
                } else {
                    Snackbar.make(
                            ((QuesPaperListActivity) context).findViewById(R.id.activity_ques_paper_list),
                            context.getString(R.string.no_net), Snackbar.LENGTH_SHORT
                    ).show();
                }
            }
        });

        holder.itemLayout.setOnClickListener(new View.OnClickListener() { //open the file on layout click
            @Override
            public void onClick(View view) {
                if (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    Intent reqIntent = new Intent(context, RequestPermissionActivity.class);
                    ((FragmentActivity) context).startActivityForResult(reqIntent, 937);

                    return;
                }

                // Unlike the download button, a row tap opens the file at once when it already
                // exists and downloads only when it does not.
                final File paperFile = new File(context.getExternalFilesDir(null) + rootFolder + subjectFolder + "/" + paper.getPaperId() /*file name*/);
                if (paperFile.exists()) {             /*open the file when downloaded*/
                    Intent openIntent = new Intent(context, QuesPaperViewActivity.class);
                    openIntent.putExtra("file_path", paperFile.getAbsolutePath());
                    openIntent.putExtra("subject_id", paper.getSubjectId());
                    openIntent.putExtra("subject_name", subjectName);
                    openIntent.putExtra("position", pos);
                    openIntent.putExtra("date", holder.dateView.getText());
                    context.startActivity(openIntent);
                } else {   /*download and then show the file*/

                    Intent openIntent = new Intent(context, QuesPaperViewActivity.class);
                    openIntent.putExtra("file_path", paperFile.getAbsolutePath());
                    openIntent.putExtra("subject_id", paper.getSubjectId());
                    openIntent.putExtra("subject_name", subjectName);
                    openIntent.putExtra("position", pos);
                    openIntent.putExtra("date", holder.dateView.getText());

                    // The offline case behaves exactly as for the download button: a short
                    // snackbar and no task.
                    if (new UserManager(context).isNetConnected()) {
                        new PaperDownloadTask(paper.getUrl(), paper.getPaperId(), openIntent).execute();   /* start download */
                    } else {
                        Snackbar.make(
                                ((QuesPaperListActivity) context).findViewById(R.id.activity_ques_paper_list),
                                context.getString(R.string.no_net), Snackbar.LENGTH_SHORT
                        ).show();
                    }
                }
            }
        });
    }

    /**
     * Deletes downloaded papers in the given subject folder.
     *
     * @param subjectFolder Download folder below the root folder
     * @return Number of items deleted
     */
    public int deleteDownloads(String subjectFolder) {
        // Uses the folder passed in, not the adapter's own subjectFolder, so the caller chooses
        // which subject to clear.
        File path = new File(context.getExternalFilesDir(null) + rootFolder + subjectFolder);
        // list returns null when the path does not exist or is not a directory, which makes this
        // return 0 and leaves the rows untouched.
        String[] children = path.list();

        if (children != null) {
            for (int i = 0; i < children.length; i++) {
                // Delete results are ignored, and File.delete cannot remove a non-empty
                // subdirectory, so the count returned is the number of entries listed, not the
                // number actually removed.
                new File(path, children[i]).delete();
            }
            path.delete();      /* delete the parent folder too */
            // Rebinding every row makes bindPaper find the files gone and show the download
            // buttons again.
            notifyDataSetChanged();
            return children.length;
        } else {
            return 0;
        }
    }

    @Override
    public int getItemCount() {
        return papers.size();
    }

    /**
     * Runs one download per click. onPreExecute shows a blocking progress dialog on the UI thread,
     * doInBackground fetches and writes the file on a worker thread, and onPostExecute passes the
     * result to handleResult back on the UI thread. The forbidden flag is written in the
     * background step and read in handleResult, which AsyncTask runs after it.
     */
    private class PaperDownloadTask extends AsyncTask<String, String, Boolean> {

        private String url, fileName;
        private ProgressDialog progressDialog;
        private Intent openIntent;
        private boolean forbidden;

        /**
         * Only stores the inputs; nothing is fetched until execute is called, and an AsyncTask
         * instance can run only once, so each click builds a new task.
         */
        PaperDownloadTask(String url, String fileName, Intent openIntent) {
            this.url = url;
            Log.v("urlOfPaper:::", String.valueOf(this.url));
            this.fileName = fileName;
            this.openIntent = openIntent;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (!isCancelled()) {
                progressDialog = new ProgressDialog(context);
                progressDialog.setMessage("Downloading, Please wait...");
                progressDialog.setIndeterminate(false);
                // The dialog cannot be cancelled by the user, so it stays up until handleResult
                // dismisses it.
                progressDialog.setCancelable(false);
                progressDialog.onBackPressed();
                try {
                    // If show throws, the exception is only printed; handleResult then finds no
                    // showing dialog and still reports the result.
                    if (context != null && progressDialog != null) {
                        progressDialog.show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        protected Boolean doInBackground(String... strings) {
            File imageFile = null;
            try {
                Log.v("urlOfPaper", url);

                //For creating image from pdf
                url = url.replace(".pdf", ".jpg");

                // Spaces are escaped by hand because the URL constructor does not encode them; "/a
                // b.pdf" becomes "/a%20b.jpg" after both replacements. A null url throws inside
                // the try and ends as a generic failure.
                url = url.replace(" ", "%20");

                // Only the path comes from the entry and it is appended directly to a fixed host,
                // so it must start with a slash.
                String completeUrl = "https://files.papers.example" + url;
                Log.v("completeUrl", completeUrl);

                URL fileUrl = new URL(completeUrl);
                HttpURLConnection connection = (HttpURLConnection) fileUrl.openConnection();
                // The connection is opened only to check the status code; the file body is read
                // through a second stream from fileUrl.openStream.
                connection.connect();

                // A 403 sets forbidden so handleResult shows the not-available message instead of
                // the generic one. Other error codes go on to openStream, which throws for them
                // and lands in the catch.
                if (connection.getResponseCode() == HttpURLConnection.HTTP_FORBIDDEN) {
                    forbidden = true;
                    return false;
                }

                // The length is only logged; it is -1 when the server sends no Content-Length.
                int lengthOfFile = connection.getContentLength();
                LogUtils.LOGD(logTag, "length of file is:: " + lengthOfFile);

                // download the file
                InputStream input = new BufferedInputStream(fileUrl.openStream(), 8192);

                // The subject folder is created on demand; if mkdirs fails, the download counts as
                // failed.
                File subjectDir = new File(context.getExternalFilesDir(null) + rootFolder + subjectFolder);
                Log.v("imageDir", context.getExternalFilesDir(null) + rootFolder + subjectFolder);
                if (!subjectDir.exists()) {
                    if (!subjectDir.mkdirs()) {
                        return false;
                    }
                }

                // The paper id is the file name, the same name bindPaper checks, so after a
                // finished download the row hides its download button on the next bind.
                imageFile = new File(context.getExternalFilesDir(null) + rootFolder + subjectFolder + "/" + fileName /*file name*/);
                // Canonical paths reject file names such as "../x" that would resolve outside the
                // subject folder. The input is closed before returning.
                if (!isInsideFolder(subjectDir, imageFile)) {
                    input.close();
                    return false;
                }
                OutputStream output = new FileOutputStream(imageFile);

                // Copies in 1 KB chunks until read returns -1 at the end of the stream.
                byte[] data = new byte[1024];
                int count;

                while ((count = input.read(data)) != -1) {
                    output.write(data, 0, count);
                }

                File imagePath = new File(context.getExternalFilesDir(null) + rootFolder + subjectFolder + "/" + fileName /*file name*/);
                imageFile.renameTo(imagePath);
                // A zero-length file is treated as a failed download and removed, so it is not
                // taken for a downloaded paper later.
                if (imageFile.length() == 0) {              //  Checking zero length image file
                    output.close();
                    imageFile.delete();
                    return false;
                }

                output.flush();
                output.close();
                input.close();
            } catch (Exception e) {
                // A file cut short by the failure is removed, so the paper can be downloaded again.
                if (imageFile != null) imageFile.delete();
                return false;
            }

            // Reaching this point means a non-empty file was written and both streams were closed.
            return true;
        }

        @Override
        protected void onPostExecute(Boolean status) {  // status true if download complete
            // Runs on the UI thread, so handleResult may dismiss the dialog and start activities.
            handleResult(status);
        }

        /**
         * Appending a separator before the prefix test keeps sibling folders out: with base
         * /d/sub, the target /d/subx/f does not start with /d/sub/ and is rejected, while /d/sub/f
         * is accepted.
         */
        private boolean isInsideFolder(File folder, File file) throws IOException {
            String base = folder.getCanonicalPath();
            String target = file.getCanonicalPath();
            return target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
        }

        //check download status
        protected void handleResult(Boolean status) {
            // Dismissal errors are only printed, and the dialog reference is cleared in finally
            // either way, so the result is still reported after a failed dismiss.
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
                    progressDialog = null;
                }
                // Success starts the prepared viewer intent; failure shows one of two snackbars,
                // both casting the context to QuesPaperListActivity. forbidden is true only after
                // a 403, so every other failure gives the retry message.
                if (status)
                    context.startActivity(openIntent);
                else if (forbidden)
                    Snackbar.make(
                            ((QuesPaperListActivity) context).findViewById(R.id.activity_ques_paper_list),
                            "This question paper is not available currently",
                            Snackbar.LENGTH_SHORT
                    ).show();
                else
                    Snackbar.make(
                            ((QuesPaperListActivity) context).findViewById(R.id.activity_ques_paper_list),
                            "Something went wrong. Please try again.",
                            Snackbar.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Caches every view of a paper row once at inflation, so bindPaper and its click listeners
     * reuse the same references.
     */
    class QuesPaperViewHolder extends RecyclerView.ViewHolder {

        protected ImageView circleImage;
        protected TextView iconOverCircle;
        protected TextView dateView;
        protected TextView headerView;
        protected FloatingActionButton downloadFab;
        protected RelativeLayout itemLayout;
        protected TextView comingSoonView;
        protected TextView oldSyllabusView;

        public QuesPaperViewHolder(View view) {
            super(view);
            circleImage = (ImageView) view.findViewById(R.id.circle);
            iconOverCircle = (TextView) view.findViewById(R.id.icon_over_circle);
            dateView = (TextView) view.findViewById(R.id.date_text);
            headerView = (TextView) view.findViewById(R.id.list_header);
            downloadFab = (FloatingActionButton) view.findViewById(R.id.download_fab);
            itemLayout = (RelativeLayout) view.findViewById(R.id.qp_layout);
            comingSoonView = (TextView) view.findViewById(R.id.qp_item_coming_soon);
            oldSyllabusView = (TextView) view.findViewById(R.id.qp_item_old_syllabus);
        }
    }

}
