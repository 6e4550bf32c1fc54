/*
 * Shows a list of course modules in a RecyclerView, one row per entry. RecyclerView calls
 * onCreateViewHolder, which inflates a row and caches its four views in ModuleViewHolder. It then
 * calls onBindViewHolder, which fills those views from the entry at that position: a round text
 * badge from the module label, the name, the hours, and the HTML content rendered as styled text.
 */
package api.stupidsid.studyresources.adapters;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import api.stupidsid.studyresources.R;
import api.stupidsid.studyresources.model.ResourceDetail;

import com.amulyakhare.textdrawable.TextDrawable;

import java.util.List;

/**
 * Binds modules in RecyclerView
 */

public class ModuleListAdapter extends RecyclerView.Adapter {

    private List<ResourceDetail> modules;
    private Context context;
    private String label = "";

    public ModuleListAdapter(Context context, List<ResourceDetail> entries, String subjectLabel) {
        this.context = context;
        // The caller's list is kept as is, not copied, so getItemCount and bindModule read it
        // live; a change to it must be followed by a notify call on the adapter.
        modules = entries;
        label = subjectLabel;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindModule((ModuleViewHolder) holder, position);
    }

    public ModuleViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View itemView = inflater.inflate(R.layout.modules_list_layout, parent, false);

        return new ModuleViewHolder(itemView);
    }

    public void bindModule(ModuleViewHolder holder, int position) {
        ResourceDetail module = modules.get(position);

        // The font is read from assets on every bind, and binding needs the constructor's context
        // both for the assets and for the accent color of the badge.
        Typeface typeface = Typeface.createFromAsset(context.getAssets(), "fonts/Merriweather-Regular.ttf");
        /*
         * Used for generating colored label from label, color and typeface
         */
        TextDrawable textDrawable = TextDrawable.builder()
                .beginConfig().useFont(typeface)
                .textColor(Color.BLACK)
                .endConfig()
                .buildRound(module.getLabel() /* string displayed in label */
                , ContextCompat.getColor(context, R.color.colorAccent));/* label color */

        holder.labelView.setImageDrawable(textDrawable);
        holder.nameView.setText(module.getName());
        // Hours get a fixed suffix, so a value of 3 appears as "3 hrs.".
        holder.hoursView.setText(module.getHours() + " hrs.");
        // From API 24 the two-argument fromHtml in legacy mode is used; older versions only have
        // the one-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            holder.contentView.setText(Html.fromHtml(module.getContent(), Html.FROM_HTML_MODE_LEGACY));
        } else {
            holder.contentView.setText(Html.fromHtml(module.getContent()));
        }
    }

    @Override
    public int getItemCount() {
        return modules.size();
    }

    /**
     * Looks up the row's views once, when the row is inflated, so each bind only sets values and
     * does not search the view tree again.
     */
    class ModuleViewHolder extends RecyclerView.ViewHolder {

        protected ImageView labelView;
        protected TextView nameView;
        protected TextView hoursView;
        protected TextView contentView;

        public ModuleViewHolder(View view) {
            super(view);
            labelView = (ImageView) view.findViewById(R.id.module_label);
            nameView = (TextView) view.findViewById(R.id.module_name);
            hoursView = (TextView) view.findViewById(R.id.hours);
            contentView = (TextView) view.findViewById(R.id.module_content);
        }
    }

}
