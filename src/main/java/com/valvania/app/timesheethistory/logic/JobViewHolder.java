/*
 * Renders a job row with its name and color swatch, and opens JobDetailActivity for that job when
 * tapped. bindJob must run before taps matter, because onClick uses the job it stored. The
 * overflow button forwards to a long press, so it opens the row's context menu.
 */
package com.valvania.app.timesheethistory.logic;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.valvania.app.timesheethistory.JobDetailActivity;
import com.valvania.app.timesheethistory.R;
import com.valvania.app.timesheethistory.classes.Job;

public class JobViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    private Job job;

    JobViewHolder(View view) {
        super(view);

        view.setClickable(true);
        view.setOnClickListener(this);
        itemView.setLongClickable(true);
    }

    @Override
    public void onClick(View view) {
        // A holder that was never bound ignores taps.
        if (job != null) {
            Context context = itemView.getContext();

            Intent intent = new Intent(context, JobDetailActivity.class);
            // The job is passed by its id under the "id" key.
            intent.putExtra("id", job.id);

            context.startActivity(intent);
        }
    }

    public void bindJob(Job job) {
        this.job = job;

        TextView title = itemView.findViewById(R.id.titleText);
        if (title != null) {
            title.setText(job.name);
        }

        ImageButton moreBtn = itemView.findViewById(R.id.A24_popupMenu);

        if (moreBtn != null) {
            moreBtn.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    // Simulating a long press opens the same context menu as holding the row.
                    itemView.performLongClick();
                }
            });
        }

        TextView bgColor = itemView.findViewById(R.id.A24_color);

        if (bgColor != null) {
            // The swatch's background drawable is recolored to the job's color.
            GradientDrawable shape = (GradientDrawable) bgColor.getBackground();

            if (shape != null) {
                shape.setColor(job.bgColor);
            }
        }
    }
}
