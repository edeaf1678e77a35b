/*
 * Shows Job objects as rows and exposes them through ItemProvider for context menus. Binding
 * converts each row's params for the SuperSLiM layout manager and then passes the job to
 * JobViewHolder.bindJob, which also wires the row's click to the detail screen.
 */
package com.valvania.app.timesheethistory.logic;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.valvania.app.timesheethistory.R;
import com.valvania.app.timesheethistory.classes.Job;
import com.tonicartos.superslim.LayoutManager;
import com.tonicartos.superslim.LinearSLM;

import java.util.ArrayList;

public class JobAdapter extends RecyclerView.Adapter implements ItemProvider {

    private final ArrayList<Job> jobs;

    public JobAdapter(Context context, ArrayList<Job> items) {
        this.jobs = items;
    }

    @Override
    public Object getItem(int position) {
        // A position past the end yields null rather than throwing.
        return jobs.size() > position ? jobs.get(position) : null;
    }

    @Override
    public int getItemCount() {
        return jobs.size();
    }

    @Override
    public long getItemId(int position) {
        Job item = jobs.get(position);
        // Ids come from the job itself, so a context menu receives the job id; a null slot maps to
        // -1.
        return item != null ? item.id : -1;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        bindJobHolder((JobViewHolder) viewHolder, position);
    }

    public void bindJobHolder(JobViewHolder viewHolder, int position) {
        final Job item = jobs.get(position);

        View convertView = viewHolder.itemView;

        // Each row becomes its own linear section whose first position is the row itself.
        LayoutManager.LayoutParams lp = LayoutManager.LayoutParams.from(convertView.getLayoutParams());
        lp.setSlm(LinearSLM.ID);
        lp.setFirstPosition(position);

        convertView.setLayoutParams(lp);
        viewHolder.bindJob(item);
    }

    @Override
    public JobViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        final LayoutInflater inflater = LayoutInflater.from(viewGroup.getContext());

        final View view = inflater.inflate(R.layout.item_jobs, viewGroup, false);
        return new JobViewHolder(view);
    }
}
