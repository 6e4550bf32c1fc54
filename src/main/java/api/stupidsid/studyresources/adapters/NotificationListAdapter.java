/*
 * Lists notifications in a RecyclerView and opens one in full when its row is tapped. Rows are
 * inflated and their views cached in NotificationViewHolder. bindNotification sets the title,
 * picks an unread or read icon and title color, shows the content with its HTML markup stripped,
 * and attaches a click listener. That listener starts ViewNotificationsActivity with the title,
 * the raw HTML content and the id as extras. The grey used for read titles is resolved once in the
 * constructor and shared by every bind.
 */
package api.stupidsid.studyresources.adapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import api.stupidsid.studyresources.R;
import api.stupidsid.studyresources.activities.ViewNotificationsActivity;
import api.stupidsid.studyresources.model.Notification;
import api.stupidsid.studyresources.utils.LogUtils;

import java.util.List;

/**
 *
 * Adapter binds Notification model in RecyclerView
 */

public class NotificationListAdapter extends RecyclerView.Adapter {

    private List<Notification> notifications;
    private Context context;
    /**
     * Resolved once in the constructor rather than on every bind, so the constructor needs a valid
     * context.
     */
    private int greyColor;

    public NotificationListAdapter(Context context, List<Notification> entries) {
        this.context = context;
        notifications = entries;
        greyColor = ContextCompat.getColor(context, R.color.grey_700);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindNotification((NotificationViewHolder) holder, position);
    }

    public NotificationViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View itemView = inflater.inflate(R.layout.notification_list_layout, parent, false);

        return new NotificationViewHolder(itemView);
    }

    public void bindNotification(NotificationViewHolder holder, int position) {
        final Notification notification = notifications.get(position);
        holder.titleView.setText(notification.getTitle());
        // Only the exact string "1" counts as unread; any other value, such as "0" or "true", gets
        // the read icon and grey title. getUnread must not return null, since equals is called on
        // it.
        if (notification.getUnread().equals("1")) {
            holder.iconView.setImageResource(R.drawable.notification_unread_black);
            holder.titleView.setTextColor(Color.BLACK);
        } else {
            holder.iconView.setImageResource(R.drawable.notifications_read_black);
            holder.titleView.setTextColor(greyColor);
        }
        // Converting to Spanned and then to a String drops the tags and styling, so the list shows
        // a plain-text preview; for example "<b>Exam</b> moved" becomes "Exam moved".
        holder.contentView.setText(toSpanned(notification.getContent()).toString());
        // A new listener is set on every bind, so a recycled row opens the notification now bound
        // to it, not the one it showed before.
        holder.layoutView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(context, ViewNotificationsActivity.class);
                intent.putExtra("title", notification.getTitle());
                // The content extra stays raw HTML; only the list preview is stripped.
                intent.putExtra("content", notification.getContent());
                intent.putExtra("id", notification.getId());
                LogUtils.LOGD("spl-test", "notification id " + notification.getId());
                context.startActivity(intent);
            }
        });
    }

    @Override
    public int getItemCount() {
        return notifications.size();
    }

    /**
     * Chooses the fromHtml overload by API level: legacy mode from API 24, the one-argument form
     * before that.
     */
    private Spanned toSpanned(String htmlSource) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return Html.fromHtml(htmlSource, Html.FROM_HTML_MODE_LEGACY);
        } else {
            return Html.fromHtml(htmlSource);
        }
    }

    /**
     * Caches the title, content, icon and clickable layout of a row once at inflation so every
     * bind reuses them.
     */
    class NotificationViewHolder extends RecyclerView.ViewHolder {

        protected TextView titleView;
        protected TextView contentView;
        protected ImageView iconView;
        protected RelativeLayout layoutView;

        public NotificationViewHolder(View view) {
            super(view);
            titleView = (TextView) view.findViewById(R.id.notif_title);
            contentView = (TextView) view.findViewById(R.id.notif_content);
            iconView = (ImageView) view.findViewById(R.id.initial_img);
            layoutView = (RelativeLayout) view.findViewById(R.id.notification_layout);
        }
    }

}
