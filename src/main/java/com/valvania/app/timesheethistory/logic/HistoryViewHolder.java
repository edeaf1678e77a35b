/*
 * Fills a backup or restore row from a BackupEntry: an upload or download icon depending on the
 * kind, the name, a date with an age suffix for backups, and the file name for backups only. Each
 * view is looked up by numeric id on every bind and skipped when absent.
 */
package com.valvania.app.timesheethistory.logic;

import app.util.DateTimeUtils;

import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.valvania.app.timesheethistory.R;

import java.util.Date;
import java.util.Locale;

public class HistoryViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    HistoryViewHolder(View view) {
        super(view);
        view.setClickable(true);
        view.setOnClickListener(this);
        // Making the row long-clickable lets a long press open the context menu built by the
        // enclosing RecyclerView.
        itemView.setLongClickable(true);
    }

    @Override
    public void onClick(View view) {
    }

    public void bindItem(model.BackupEntry entry) {
        final boolean isBackup = entry.kind == model.BackupKind.Backup;

        ImageView icon = itemView.findViewById(2131231063);
        if (icon != null) {
            icon.setImageResource(isBackup ? R.drawable.ic_cloud_upload_black_24dp : R.drawable.ic_cloud_download_black_24dp);
        }

        TextView title = itemView.findViewById(2131231066);
        if (title != null) {
            title.setText(entry.name);
        }

        TextView date = itemView.findViewById(2131231061);
        if (date != null) {
            String dateText = DateTimeUtils.formatDateTime(itemView.getContext(), entry.date.getTime());
            if (isBackup) {
                int daysAgo = DateTimeUtils.daysBetweenDates(new Date(), entry.date);
                // Backups get their age appended, e.g. "<date> - 3 day(s) ago.", using
                // daysBetweenDates on now and the entry date.
                date.setText(String.format(Locale.getDefault(), "%s - %d day(s) ago.", dateText, daysAgo));
            }
            else {
                date.setText(dateText);
            }
        }

        TextView fileName = itemView.findViewById(2131231062);
        if (fileName != null) {
            // The text is set even when the view is hidden, so entry.file must be non-null for
            // every kind whenever this view exists.
            fileName.setVisibility(isBackup ? View.VISIBLE : View.GONE);
            fileName.setText(entry.file.getName());
        }

        ImageButton moreBtn = itemView.findViewById(2131231064);

        if (moreBtn != null) {
            moreBtn.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    // Tapping the overflow button simulates a long press, so it opens the same
                    // menu as holding the row.
                    itemView.performLongClick();
                }
            });
        }
    }
}
