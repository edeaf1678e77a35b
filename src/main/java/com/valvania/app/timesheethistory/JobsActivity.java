/*
 * Shows all jobs from JobRepository in a RecyclerView and lets the user edit or remove one through
 * a long-press context menu, or add one from the options menu. Editing and adding both open
 * JobDetailActivity, and editing passes the job's id in the "id" extra. Removal is refused while
 * only one job exists. After a delete, the list is reloaded into a new adapter.
 */
package com.valvania.app.timesheethistory;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.NavUtils;

import app.util.AnalyticsLogger;
import app.util.DialogHelper;
import com.valvania.app.timesheethistory.classes.Job;
import com.valvania.app.timesheethistory.logic.JobAdapter;
import com.valvania.app.timesheethistory.logic.ListDividerDecoration;
import com.valvania.app.timesheethistory.logic.PremiumBillingActivity;
import com.valvania.app.timesheethistory.logic.RecyclerViewWithContextMenu;
import com.google.android.material.snackbar.Snackbar;
import com.tonicartos.superslim.LayoutManager;
import timesheet.backup.JobRepository;

import java.util.ArrayList;

public class JobsActivity extends PremiumBillingActivity {

    /**
     * Set in onCreate. It stays null if the layout has no jobsList, and showJobs relies on it
     * being set.
     */
    private RecyclerViewWithContextMenu recyclerView = null;
    private AnalyticsLogger logger;
    /**
     * Sets a fresh JobAdapter over the given list instead of updating the existing one, so the
     * same call serves the first load and the reload after a delete.
     */
    private void showJobs(ArrayList<Job>jobs) {
            JobAdapter jobAdapter = new JobAdapter(JobsActivity.this, jobs);
            recyclerView.setAdapter(jobAdapter);
            recyclerView.invalidate();
    }
    /**
     * Opens JobDetailActivity without an "id" extra, which is the add path, and shows a failure to
     * start as a toast.
     */
    private void openJobDetail(){
        try {
            Intent intent = new Intent(this, JobDetailActivity.class);
            startActivity(intent);
        } catch (Exception ex) {
            Toast.makeText(this, ex.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }
    /**
     * Nothing needs refreshing, because the premium check for adding a job runs each time the menu
     * item is tapped.
     */
    @Override
    protected void onPremiumStatusChanged() {

    }

    /**
     * Goes up to the declared parent activity instead of only finishing this one, and any
     * exception is shown as a toast.
     */
    @Override
    public void onBackPressed() {
        try{
            NavUtils.navigateUpFromSameTask(this);
        }catch (Exception ex){
            Toast.makeText(this, ex.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public boolean onContextItemSelected(@NonNull MenuItem item) {
        // Holds the long-pressed row. Its id is narrowed to int for the "id" extra and for
        // deleteJob.
        final RecyclerViewWithContextMenu.RecyclerContextMenuInfo info = (RecyclerViewWithContextMenu.RecyclerContextMenuInfo) item.getMenuInfo();
        switch (item.getItemId()) {
            case R.id.jobsdetailedit: {
                Intent intent = new Intent(JobsActivity.this, JobDetailActivity.class);
                intent.putExtra("id", (int)info.id);
                startActivity(intent);
                return true;
            }
            case R.id.jobsdetailremove: {
                final int jobId = (int) info.id;
                Job job = (Job) info.item;
                // The name is read before deleting so the snackbar can still show it afterwards; a
                // row with no Job gives an empty name.
                final String label = job != null ? job.name: "";
                final JobRepository repository = new JobRepository(this);
                // This is a second guard beside the disabled menu entry: with exactly one job the
                // user gets an explanation and nothing is deleted.
                if(repository.getAllJobs().size() == 1){
                    DialogHelper.showMessageDialog(this, getString(R.string.message_jobsdetailremove));
                }
                else {
                    DialogHelper.showConfirmDialog(this, null, getString(R.string.tasklistremovemessage),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    try {
                                        // Runs only after the user confirms in the dialog.
                                        repository.deleteJob(jobId);

                                        // The list is read again from the repository so the
                                        // removed job disappears.
                                        showJobs(repository.getAllJobs());
                                        Snackbar.make(findViewById(android.R.id.content), String.format(
                                                        getString(R.string.tasklistremoved), label),
                                                Snackbar.LENGTH_SHORT).show();
                                    } catch (Exception ex) {
                                        Toast.makeText(JobsActivity.this, ex.getMessage(), Toast.LENGTH_SHORT).show();
                                    }
                                }
                            }, null
                    );
                }
                return true;
            }
        }
        return super.onContextItemSelected(item);
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_jobs);
        logger = new AnalyticsLogger(this);
        try {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        } catch (Exception ex) {
            Toast.makeText(this, ex.getMessage(), Toast.LENGTH_SHORT).show();
        }

        recyclerView = findViewById(R.id.jobsList);
        if(recyclerView != null) {
            LayoutManager mLayoutManager = new LayoutManager(this);
            recyclerView.setLayoutManager(mLayoutManager);
            // Jobs are loaded once when the screen is created, and registering for the context
            // menu enables the long-press edit and remove actions.
            ArrayList<Job> jobs = new JobRepository(this).getAllJobs();
            showJobs(jobs);
            recyclerView.addItemDecoration(new ListDividerDecoration(getApplicationContext()));
            registerForContextMenu(recyclerView);
        }
    }
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // The cast relies on the menu coming from the RecyclerViewWithContextMenu, the only view
        // registered in onCreate.
        RecyclerViewWithContextMenu.RecyclerContextMenuInfo info = (RecyclerViewWithContextMenu.RecyclerContextMenuInfo)menuInfo;
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.jobs_context, menu);
        Job job = (Job)info.item;
        menu.setHeaderTitle(job != null ? job.name : "");
        MenuItem item = menu.findItem(R.id.jobsdetailremove);
        if(item != null) {
            JobRepository repository = new JobRepository(this);
            // Removal is enabled only while more than one job exists: three jobs enable it, and a
            // single job disables it.
            item.setEnabled(repository.getAllJobs().size() > 1);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.jobs_options, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case R.id.jobs_addjob:
                // Premium is checked on each tap, so a purchase takes effect without recreating
                // the menu.
                if(isPremium()){
                    openJobDetail();
                }
                else{
                    logger.logUpgradeConfirmation("jobs");
                    showUpgradeDialog(getString(R.string.featureRequiresPremiumUpgrade));
                }
                return true;
            case android.R.id.home:
                // The toolbar up arrow goes through the same path as the back button.
                onBackPressed();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
