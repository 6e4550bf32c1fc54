/*
 * Shows a subject's question papers and syllabus as two tabs in a ViewPager, titled with the
 * subject name from the launching intent. The subject id, name and product status from the intent
 * go into one Bundle that both fragments receive as arguments. The options menu has three actions.
 * It can open the missing-paper screen, or open NeedHelpActivity with the question-paper entry
 * code and the subject name. After a confirmation dialog, it can also delete the subject's
 * downloaded papers through the first tab's fragment and report the count.
 */
package api.stupidsid.studyresources.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;

import api.stupidsid.studyresources.R;
import api.stupidsid.studyresources.adapters.TitledFragmentAdapter;
import api.stupidsid.studyresources.fragments.QuestionPapersFragment;
import api.stupidsid.studyresources.fragments.SyllabusFragment;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class QuesPaperListActivity extends AppCompatActivity {

    /**
     * Intent extra key for the product status; setupViewPager forwards the value under
     * QuestionPapersFragment's own key.
     */
    public static String PRODUCT_STATUS_TAG = "TAG_PRODUCT_STATUS";

    /**
     * Created with the activity; setupViewPager gives it its arguments before adding it to the
     * adapter.
     */
    Fragment questionPapersFragment = new QuestionPapersFragment();
    private String subjectId = "";
    private String subjectName = "";
    private String productStatus = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ques_paper_list);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // getStringExtra yields null for a missing extra, so these fields can be null from here
        // on.
        subjectId = getIntent().getStringExtra("subject_id");
        subjectName = getIntent().getStringExtra("subject_name");
        productStatus = getIntent().getStringExtra(PRODUCT_STATUS_TAG);
        setTitle(subjectName);
        TabLayout tabLayout = (TabLayout) findViewById(R.id.tablayout);
        ViewPager viewPager = (ViewPager) findViewById(R.id.viewpager);
        setupViewPager(viewPager);
        tabLayout.setupWithViewPager(viewPager);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.missing_paper_menu, menu);
        return true;
    }

    /**
     * Both fragments get the same Bundle instance. Question papers sit at position 0, which the
     * delete handler's fragment lookup depends on, and syllabus at position 1.
     */
    private void setupViewPager(ViewPager viewPager) {
        TitledFragmentAdapter adapter = new TitledFragmentAdapter(getSupportFragmentManager());
        Bundle bundle = new Bundle();
        bundle.putString("subject_id", subjectId);
        bundle.putString("subject_name", subjectName);
        bundle.putString(QuestionPapersFragment.PRODUCT_STATUS_TAG, productStatus);
        questionPapersFragment.setArguments(bundle);
        adapter.addFragment(questionPapersFragment, "Question Papers");
        Fragment syllabusFragment = new SyllabusFragment();
        syllabusFragment.setArguments(bundle);
        adapter.addFragment(syllabusFragment, "Syllabus");
        viewPager.setAdapter(adapter);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
        } else if (id == R.id.missing_paper) {
            Intent intent = new Intent(this, MissingPaperActivity.class);
            intent.putExtra("subject_id", subjectId);
            intent.putExtra("subject_name", subjectName);
            startActivity(intent);
        } else if (id == R.id.need_help) {
            Intent intent = new Intent(this, NeedHelpActivity.class);
            // Entry code 4 plus the subject name make NeedHelpActivity add subject, semester and
            // course details to its message footer.
            intent.putExtra(NeedHelpActivity.NEED_HELP_CALLED_FROM, NeedHelpActivity.ENTRY_CODE_QUESTION_PAPER_SELECTION_PAGE);
            intent.putExtra(NeedHelpActivity.SUBJECT_TAG, subjectName);
            startActivity(intent);
        } else if (id == R.id.delete_all) {
            final AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Delete papers");
            builder.setMessage("Are you sure you want to delete all papers of this semester?");
            builder.setPositiveButton("Yes I'm sure", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // the first page's fragment, found by the tag the ViewPager adapter gives it
                    QuestionPapersFragment papersFragment = (QuestionPapersFragment) getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.viewpager + ":0");
                    // The returned count picks the message: 1 gives "Paper deleted!", 3 gives "3
                    // Papers deleted!", and 0 or less gives "No papers to be deleted!".
                    int deletedPapers = papersFragment.deleteDownloads(subjectId);
                    if (deletedPapers > 0) {
                        if (deletedPapers == 1)
                            Snackbar.make(findViewById(R.id.activity_ques_paper_list), "Paper deleted!", Snackbar.LENGTH_SHORT).show();
                        else
                            Snackbar.make(findViewById(R.id.activity_ques_paper_list), String.valueOf(deletedPapers) + " Papers deleted!", Snackbar.LENGTH_SHORT).show();
                    } else {
                        Snackbar.make(findViewById(R.id.activity_ques_paper_list), "No papers to be deleted!", Snackbar.LENGTH_SHORT).show();
                    }
                }
            });
            // Dismisses the dialog with no other action.
            builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                }
            });
            AlertDialog dialog = builder.create();
            dialog.show();
        }
        // Every item, including unmatched ones, is reported as handled.
        return true;
    }

}
