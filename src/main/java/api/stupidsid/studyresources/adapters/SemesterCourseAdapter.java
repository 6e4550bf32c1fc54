/*
 * Lists either semesters or courses under a fixed header row, chosen by the type given to the
 * constructor. Position 0 is always the header, inflated from its own layout through view type 99.
 * Every later position shows list item position - 1 with a round amber badge and its name. Tapping
 * a semester clears the task, opens the subject list for it and finishes the current activity;
 * tapping a course opens the semester list for it.
 */
package api.stupidsid.studyresources.adapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import api.stupidsid.studyresources.R;
import api.stupidsid.studyresources.activities.SemesterListActivity;
import api.stupidsid.studyresources.activities.SubjectListActivity;
import api.stupidsid.studyresources.model.KeyValuePair;
import api.stupidsid.studyresources.model.ResourceRecord;

import com.amulyakhare.textdrawable.TextDrawable;

import java.util.List;

/**
 * RecyclerView.Adapter class to bind semester or course models in RecyclerView items
 */

public class SemesterCourseAdapter extends RecyclerView.Adapter {

    /**
     * Only one of the two lists is set, depending on the constructor used. type must be "sem"
     * exactly when the semester list was given, because getItemCount and bindItem read the list
     * that type selects, and the other one is null.
     */
    private List<KeyValuePair> semesters;
    private List<ResourceRecord> courses;
    private Context context;
    private String type = "";

    public SemesterCourseAdapter(Context context, List<KeyValuePair> entries, String type) {
        this.semesters = entries;
        this.context = context;
        this.type = type;
    }

    /**
     * Used for course lists: with any type other than "sem" the adapter reads courses.
     */
    public SemesterCourseAdapter(Context context, List<ResourceRecord> entries, String type, String top) {
        this.courses = entries;
        this.context = context;
        this.type = type;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItem((UnivListViewHolder) holder, position);
    }

    public UnivListViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());

        // View type 99 comes from getItemViewType for position 0 and selects the header layout;
        // every other row uses the list item layout.
        if (viewType == 99) {
            View itemView = inflater.inflate(R.layout.search_header, parent, false);
            return new UnivListViewHolder(itemView);
        } else {
            View itemView = inflater.inflate(R.layout.sem_list_layout, parent, false);
            return new UnivListViewHolder(itemView);
        }

    }

    public void bindItem(UnivListViewHolder holder, int position) {
        // The header text also follows type: "sem" asks for a semester, anything else for a
        // course.
        if (position == 0) {
            holder.headerView.setText(type.equals("sem") ? "Choose semester to continue" : "Choose course to continue");
        } else if (type.equals("sem")) {
            // Data rows are shifted by one for the header, so position 3 shows semesters.get(2).
            final KeyValuePair semester = semesters.get(position - 1);

            // The badge shows the second space-separated word of the value, so "Semester 5" shows
            // "5"; a value without a space throws ArrayIndexOutOfBoundsException.
            Typeface typeface = Typeface.createFromAsset(context.getAssets(), "fonts/Merriweather-Regular.ttf");
            //Used for generating label from label, color and typeface
            TextDrawable textDrawable = TextDrawable.builder()
                    .beginConfig().useFont(typeface)
                    .textColor(Color.BLACK)
                    .endConfig()
                    .buildRound(semester.getValue().split(" ")[1] /* string displayed in label */
                    , ContextCompat.getColor(context, R.color.amber_500));/* label color */

            holder.picView.setImageDrawable(textDrawable);
            holder.nameView.setText(semester.getValue());
            holder.itemLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent semIntent = new Intent(context, SubjectListActivity.class);
                    semIntent.putExtra("product_id", semester.getKey());
                    semIntent.putExtra("product_name", semester.getValue());
                    // NEW_TASK with CLEAR_TASK removes every activity of the task before the
                    // subject list starts, and finish also closes this one, so back does not
                    // return to the semester choice. The cast requires the context to be an
                    // AppCompatActivity.
                    semIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    context.startActivity(semIntent);

                    ((AppCompatActivity) context).finish();
                }
            });
        } else {
            final ResourceRecord course = courses.get(position - 1);

            // The badge is the first character of the course name, so "Physics" shows "P"; an
            // empty name throws StringIndexOutOfBoundsException.
            Typeface typeface = Typeface.createFromAsset(context.getAssets(), "fonts/Merriweather-Regular.ttf");
            //Used for generating label from label, color and typeface
            TextDrawable textDrawable = TextDrawable.builder()
                    .beginConfig().useFont(typeface)
                    .textColor(Color.BLACK)
                    .endConfig()
                    .buildRound(course.getName().substring(0, 1) /* string displayed in label */
                    , ContextCompat.getColor(context, R.color.amber_500));/* label color */

            holder.picView.setImageDrawable(textDrawable);
            holder.nameView.setText(course.getName());
            holder.itemLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent coursesIntent = new Intent(context, SemesterListActivity.class);
                    coursesIntent.putExtra("course_id", course.getId());
                    coursesIntent.putExtra("course_name", course.getName());
                    // The same course id is sent under both course_id and institute_course_id.
                    coursesIntent.putExtra("institute_course_id", course.getId());
                    context.startActivity(coursesIntent);
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        // One extra item for the header, so an empty list still shows a single row.
        return type.equals("sem") ? semesters.size() + 1 : courses.size() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        // Must agree with bindItem, which also treats position 0 as the header.
        return position == 0 ? 99 : 0;
    }

    /**
     * bindItem uses only headerView for position 0 and only the other three views for later rows,
     * matching the two layouts inflated above; findViewById returns null for a view that a layout
     * does not contain.
     */
    class UnivListViewHolder extends RecyclerView.ViewHolder {

        protected ImageView picView;
        protected TextView nameView;
        protected RelativeLayout itemLayout;
        protected TextView headerView;

        public UnivListViewHolder(View view) {
            super(view);
            picView = (ImageView) view.findViewById(R.id.univ_pic);
            nameView = (TextView) view.findViewById(R.id.univ_name);
            itemLayout = (RelativeLayout) view.findViewById(R.id.univ_layout);
            headerView = (TextView) view.findViewById(R.id.search_header);
        }
    }

}
