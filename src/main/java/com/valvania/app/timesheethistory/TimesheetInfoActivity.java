/*
 * Shows one stored timesheet read-only, picked by the long "id" extra of the launching intent.
 * loadTimesheet reads the timesheet and its job, gets the payment totals, fills the screen's text
 * views and adds one row per pay-rate line built by buildPayRateRow. The options menu opens the
 * edit screen with request code 2, shares a plain-text summary, or deletes the timesheet after a
 * confirm dialog. A RESULT_OK from request code 1 or 2 reloads the screen and sets
 * timesheetChanged. That flag survives recreation through the saved-state bundle, and when set,
 * leaving the screen returns RESULT_OK with the start time as "newItemDate".
 */
package com.valvania.app.timesheethistory;

import model.PayRateLine;
import model.PaymentTotals;

import timesheet.backup.JobRepository;
import timesheet.backup.TimesheetDao;

import app.util.AnalyticsLogger;
import app.util.DateTimeUtils;
import app.util.DialogHelper;
import app.util.HtmlUtils;
import app.util.NumberFormatUtils;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ShareCompat;

import com.valvania.app.timesheethistory.classes.Job;
import com.valvania.app.timesheethistory.classes.Timesheet;
import com.valvania.app.timesheethistory.classes.TimesheetBreak;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.Calendar;
import java.util.Date;

public class TimesheetInfoActivity extends AppCompatActivity
{
    /**
     * Used only to record the share action.
     */
    private AnalyticsLogger logger;
    /**
     * Read from the "id" extra in loadTimesheet and then used by the edit, share and delete
     * actions; it stays 0 until an intent with extras has been loaded.
     */
    private long timesheetId;
    /**
     * Set after an accepted edit result or a delete, restored in onCreate and saved in
     * onSaveInstanceState; it decides whether onBackPressed returns a result.
     */
    private boolean timesheetChanged = false;
    /**
     * Start time of the last timesheet that loaded, sent back as "newItemDate" in milliseconds; it
     * stays null until a timesheet has loaded.
     */
    private Date startTime;

    /**
     * Builds one breakdown row for a pay-rate line: its time range, its duration in parentheses,
     * the rate and the amount. All four texts turn red when the line's amount is exactly 0 and
     * stay black otherwise, so a 0.0 line shows as an alert.
     */
    private View buildPayRateRow(PayRateLine payRateLine, boolean isMultipleDays)
    {
        int colorAlert = (payRateLine.amount == 0)
                ? Color.RED
                : Color.BLACK;
        // With a null parent, the root's layout_ attributes from the XML are not applied; the
        // caller attaches the returned row with addView.
        RelativeLayout payRateRowLayout = (RelativeLayout) LayoutInflater.from(this).inflate(R.layout.item_pay_rate_row, null, false);
        if(payRateRowLayout==null) return payRateRowLayout;

        // Date Range
        TextView dateRangeTextView = payRateRowLayout.findViewById(R.id.textView_dateRange);
        if(dateRangeTextView != null)
        {
            Calendar startDate = payRateLine.start;
            Calendar endDate = payRateLine.end;
            String startText;
            String endText;
            // A timesheet spanning several days shows the date and the time at both ends, because
            // a time alone could belong to either day; a single-day timesheet shows only the
            // times.
            startText = isMultipleDays
                    ? DateTimeUtils.formatCalendarDateTime(this, startDate)
                    : DateTimeUtils.formatTimeOfCalendar(this, startDate);

            endText = isMultipleDays
                    ? DateTimeUtils.formatCalendarDateTime(this, endDate)
                    : DateTimeUtils.formatTimeOfCalendar(this, endDate);

            // Gives "start - end", for example "09:00 - 12:00" on a single day.
            dateRangeTextView.setText(String.format("%s - %s", startText, endText));
            dateRangeTextView.setTextColor(colorAlert);
        }

        // Duration
        TextView durationTextView = payRateRowLayout.findViewById(R.id.textView_duration);
        if(durationTextView != null)
        {
            durationTextView.setText(String.format("(%s)", DateTimeUtils.formatHoursMinutes(payRateLine.hours)));
            durationTextView.setTextColor(colorAlert);
        }

        // Hour Fare
        TextView hourFareTextView = payRateRowLayout.findViewById(R.id.textView_hourFare);
        if(hourFareTextView != null)
        {
            // Without a rate the row reads "x ? =" rather than a currency value.
            if(payRateLine.rate!=null)
            {
                hourFareTextView.setText(String.format("x %s =", NumberFormatUtils.formatCurrency(payRateLine.rate, true)));
            }
            else hourFareTextView.setText("x ? =");
            hourFareTextView.setTextColor(colorAlert);
        }

        // Payment Amount
        TextView amountTextView = payRateRowLayout.findViewById(R.id.textView_amount);
        if(amountTextView != null)
        {
            // When the rate is null the stored amount is not shown and 0 is displayed, so the row
            // always pairs a missing rate with a zero amount.
            double amount = (payRateLine.rate != null)
                    ? payRateLine.amount
                    : 0.0;
            amountTextView.setText(NumberFormatUtils.formatCurrency(amount, true));
            amountTextView.setTextColor(colorAlert);
        }
        return payRateRowLayout;
    }

    /**
     * Rebuilds the whole screen from the database; called from onCreate and again after an
     * accepted edit result. It returns silently when the intent has no extras or no timesheet
     * matches the id, which leaves the views and startTime as they were.
     */
    private void loadTimesheet()
    {
        // Get timesheet Id
        if(getIntent().getExtras() == null) return;
        Bundle extras = getIntent().getExtras();
        // Bundle.getLong gives 0 when the "id" key is absent.
        timesheetId = extras.getLong("id");

        // Get timesheet
        TimesheetDao dao = new TimesheetDao(this);
        Timesheet timesheet = dao.getTimesheet(timesheetId);
        if(timesheet == null) return;
        // Kept for onBackPressed, which reports it to the caller.
        startTime = timesheet.getStartTime();

        // Get job
        JobRepository repository = new JobRepository(this);
        Job job = repository.getJob(timesheet.jobId);
        timesheet.setJob(job);

        PaymentTotals totals = timesheet.getTotals();

        //Show data
        // Job name
        TextView nameTextView = findViewById(R.id.textView_jobName);
        if(nameTextView!=null) nameTextView.setText(job.name);
        // Start date
        TextView startDateTextView = findViewById(R.id.textView_startDate);
        // The date fields are formatted from epoch milliseconds, so getStartTime and getEndTime
        // must not be null here.
        if(startDateTextView!=null) startDateTextView.setText(DateTimeUtils.formatDate(this, timesheet.getStartTime().getTime()));
        // End date
        TextView endDateTextView = findViewById(R.id.textView_endDate);
        if(endDateTextView!=null) endDateTextView.setText(DateTimeUtils.formatDate(this, timesheet.getEndTime().getTime()));
        // Start time
        TextView startTimeTextView = findViewById(R.id.textView_startTime);
        if(startTimeTextView!=null) startTimeTextView.setText(DateTimeUtils.formatTime(this, timesheet.getStartTime().getTime()));
        // End time
        TextView endTimeTextView = findViewById(R.id.textView_endTime);
        if(endTimeTextView!=null) endTimeTextView.setText(DateTimeUtils.formatTime(this, timesheet.getEndTime().getTime()));
        // regular time worked
        TextView regularHoursTextView = findViewById(R.id.textView_regularHours);
        if(regularHoursTextView!=null)
        {
            regularHoursTextView.setText(DateTimeUtils.formatHoursMinutes(totals.getRegularHours()));
        }
        // Total hours formatted
        TextView totalHoursTextView = findViewById(R.id.textView_totalHours);
        if(totalHoursTextView!=null)
        {
            totalHoursTextView.setText(DateTimeUtils.formatHoursMinutes(totals.getTotalHours()));
        }
        TextView totalPayTextView = findViewById(R.id.textView_totalPay);
        if(totalPayTextView!=null)
        {
            // The breakdown form "base + extra - deduction = total" is used only when extra pay or
            // the deduction base is above zero. For example, extra pay 20 with no deduction gives
            // "base + 20 = total", and with both at zero only the total is shown.
            boolean isComplicatedTotal = (totals.getExtraPay() > 0.0 || totals.getDeductionBase() > 0.0);
            if(isComplicatedTotal)
            {
                StringBuilder payText = new StringBuilder();
                payText.append(NumberFormatUtils.formatCurrency(totals.getBasePay(), true));
                if(totals.getExtraPay()>0.0)
                {
                    payText.append(String.format(" + %s", NumberFormatUtils.formatCurrency(totals.getExtraPay(), true)));
                }
                if(totals.getDeductionBase() > 0.0)
                {
                    // The branch is entered on the deduction base, but the figure shown is the
                    // deduction amount.
                    payText.append(String.format(" - %s", NumberFormatUtils.formatCurrency(totals.getDeductionAmount(), true)));
                }
                payText.append(String.format(" = %s", NumberFormatUtils.formatCurrency(totals.getTotalPay(), true)));
                totalPayTextView.setText(payText.toString());
            }
            else
            {
                totalPayTextView.setText(NumberFormatUtils.formatCurrency(totals.getTotalPay(), true));
            }
        }
        // Total Break hours
        TextView totalBreakHoursTextView = findViewById(R.id.textView_totalBreakTime);
        if(totalBreakHoursTextView!=null)
        {
            totalBreakHoursTextView.setText(DateTimeUtils.formatHoursMinutes(totals.getBreakHours()));
        }

        // Notes
        TextView noteTextView = findViewById(R.id.textView_note);
        if(noteTextView!=null) noteTextView.setText(timesheet.note);

        // Pay Rate Breakdown
        ViewGroup payRateLayout = findViewById(R.id.linearLayout_payRate);
        if(payRateLayout != null)
        {
            // Needed because loadTimesheet runs again after an edit; without clearing, the new
            // rows would be added after the old ones.
            payRateLayout.removeAllViews();
            boolean isMultipleDays = timesheet.isMultiDay();

            //Pay Rate Breakdown Table
            if(timesheet.useJobPayRate)
            {
                for(PayRateLine payRateLine : totals.getPayRateLines())
                {
                    payRateLayout.addView(buildPayRateRow(payRateLine, isMultipleDays));
                }
            }
        }
        TextView perHourTextView = findViewById(R.id.textView_perHour);
        if(perHourTextView != null)
        {
            // The per-hour label follows the same flag, so it is hidden whenever there are no
            // breakdown rows.
            perHourTextView.setVisibility(timesheet.useJobPayRate ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Request code 2 is the edit screen started from the menu, and code 1 is accepted the same
     * way. A RESULT_OK reloads the data so the screen shows the saved changes, and marks the
     * timesheet as changed for the caller.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        if(
            resultCode == RESULT_OK &&
            (requestCode == 1 || requestCode == 2)
        )
        {
            timesheetChanged = true;
            loadTimesheet();
        }
    }

    /**
     * Also reached from the up arrow and after a delete. When the timesheet changed, it sets
     * RESULT_OK with "newItemDate" and finishes; when nothing changed it leaves with the default
     * result.
     */
    @Override
    public void onBackPressed()
    {
        if(timesheetChanged)
        {
            Intent newIntent = new Intent();
            // After a delete this is the start time read before the delete, because startTime is
            // not cleared.
            newIntent.putExtra("newItemDate", startTime.getTime());
            setResult(RESULT_OK, newIntent);
            finish();
        }
        super.onBackPressed();
    }

    /**
     * The content view has to be set before loadTimesheet, which looks up the views by id. The
     * changed flag is restored before loading so a rotation after an edit still reports the change
     * on exit.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_timesheet_info);
        logger = new AnalyticsLogger(this);

        try
        {
            // getSupportActionBar returns null when the theme has no action bar; the failure is
            // recorded and shown as a toast instead of ending the activity.
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        catch(Exception ex)
        {
            FirebaseCrashlytics.getInstance().recordException(ex);
            Toast.makeText(this, ex.getMessage(), Toast.LENGTH_SHORT).show();
        }


        //----  Initialize  ----//

        if(savedInstanceState!=null)
        {
            // On Saved Instance State
            if(savedInstanceState.containsKey("timesheetChanged")) timesheetChanged = savedInstanceState.getBoolean("timesheetChanged");
        }

        // Data is read again from the database on each creation, so the changed flag is the only
        // state that needs saving.
        loadTimesheet();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_timesheet_info, menu);
        // Returning true makes the inflated menu visible.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId()) {
            case R.id.action_edit:
                // Go to edit screen
                Intent intent = new Intent(this,TimesheetDetailActivity.class);
                intent.putExtra("id",timesheetId);
                // Code 2 is one of the two codes onActivityResult accepts, so a saved edit reloads
                // this screen.
                startActivityForResult(intent,2);
                return true;
            case R.id.action_share:
                // Logged before the work starts, so a share that later fails is still counted.
                logger.logShareTimesheet();
                //Share timesheet
                try
                {
                    //Get data
                    TimesheetDao dao = new TimesheetDao(this);
                    // The timesheet is read again here rather than taken from the screen, so the
                    // text matches what is stored now.
                    Timesheet timesheet = dao.getTimesheet(timesheetId);

                    if(timesheet != null)
                    {
                        //Get job
                        JobRepository repository = new JobRepository(this);
                        Job job = repository.getJob(timesheet.jobId);
                        timesheet.setJob(job);

                        //Format text
                        final String lineBreak = HtmlUtils.lineSeparator();
                        String shareText;
                        Date startTime = timesheet.getStartTime();
                        Date endTime = timesheet.getEndTime();
                        // On different days the text is job name, start date and end date on three
                        // lines, without times. On the same day it is job name, date, and "start -
                        // end" times. In both formats %1$s is the repeated line separator.
                        if(!DateTimeUtils.areSameDay(startTime, endTime))
                        {
                            shareText = String.format("%2$s%1$s%3$s%1$s%4$s", lineBreak, job.name, DateTimeUtils.formatDate(this, startTime.getTime()), DateTimeUtils.formatDate(this, endTime.getTime()));
                        }
                        else
                        {
                            shareText = String.format("%2$s%1$s%3$s%1$s%4$s - %5$s", lineBreak, job.name, DateTimeUtils.formatDateOfDate(this, startTime), DateTimeUtils.formatTime(this, startTime.getTime()), DateTimeUtils.formatTime(this, endTime.getTime()));
                        }
                        // Adds a line with the breaks title and a colon, then one "start - end"
                        // line per break, in list order.
                        if(!timesheet.breaks.isEmpty())
                        {
                            StringBuilder breakTimes = new StringBuilder();
                            breakTimes.append(String.format("%1$s%2$s:", lineBreak, getString(R.string.breaksTitle)));
                            String start;
                            String end;
                            for(TimesheetBreak timesheetBreak : timesheet.breaks)
                            {
                                start = DateTimeUtils.formatTimeOfDay(this, timesheetBreak.startHourMin.hour, timesheetBreak.startHourMin.minute);
                                end = DateTimeUtils.formatTimeOfDay(this, timesheetBreak.endHourMin.hour, timesheetBreak.endHourMin.minute);
                                breakTimes.append(String.format("%1$s%2$s - %3$s", lineBreak, start, end));
                            }
                            shareText = shareText.concat(breakTimes.toString());
                        }

                        //Show dialog
                        ShareCompat.IntentBuilder.from(this)
                                .setText(shareText)
                                .setType("*/*")
                                .setChooserTitle(this.getResources().getString(R.string.shareWith))
                                .startChooser();
                    }
                }
                catch(Exception ex)
                {
                    // Any failure while looking up, formatting or opening the chooser is recorded
                    // and shown as a generic sharing error; the menu item is still reported as
                    // handled.
                    FirebaseCrashlytics.getInstance().recordException(ex);
                    Toast.makeText(this, R.string.sharingError ,Toast.LENGTH_SHORT).show();
                }
                return true;
            case R.id.action_delete:
                // Find item & delete
                //Show dialog
                String dialogMessage = getString(R.string.dialog_message_deleteTimesheet);
                // The delete happens only in this positive handler, after the user confirms.
                DialogInterface.OnClickListener positiveHandler = new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int id)
                    {
                        try
                        {
                            // Delete timesheet
                            TimesheetDao dao = new TimesheetDao(TimesheetInfoActivity.this);
                            // After the delete a snackbar is shown, the changed flag is set and
                            // onBackPressed is called, so the caller gets RESULT_OK and this
                            // screen closes.
                            dao.deleteTimesheet(timesheetId);
                            Snackbar.make(findViewById(android.R.id.content), String.format(getString(R.string.deleteItemConfirm), "Timesheet"), Snackbar.LENGTH_SHORT).show();

                            // Return to list
                            timesheetChanged = true;
                            // The flag must be set before this call, or onBackPressed would leave
                            // without a result.
                            onBackPressed();
                        }


                        catch(Exception ex)
                        {
                            // If the delete fails, the error is recorded and its message shown,
                            // and the screen stays open.
                            FirebaseCrashlytics.getInstance().recordException(ex);
                            Toast.makeText(TimesheetInfoActivity.this, ex.getMessage(), Toast.LENGTH_SHORT).show();
                        }
                    }
                };
                // No title and no negative handler, so cancelling only closes the dialog.
                DialogHelper.showConfirmDialog(this, null, dialogMessage, positiveHandler, null);
                return true;
            case android.R.id.home:
                // The up arrow goes through onBackPressed so it returns the same result as the
                // back button.
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        // Only the flag is saved; the id comes from the intent again and the data is reloaded on
        // recreation.
        outState.putBoolean("timesheetChanged", timesheetChanged);
        super.onSaveInstanceState(outState);
    }
}
