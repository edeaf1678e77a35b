/*
 * Edits one job: its name, label colours, pay cycle, pay days, deduction, pay date, breaks and pay
 * rates. The job is either loaded from JobRepository by the id extra or started blank, and is
 * written back on save. The working lists breaks and payRates are shared state: showBreaks and
 * showPayRates replace their contents and rebuild the list views, and the helper listener classes
 * in this package change them through package-private members before calling those methods again.
 * The break and rate dialogs edit a clone, time picks reach it through updateBreakTime or
 * updateRateTime, and values are copied back only when the dialog's own check passes. Colours, pay
 * date and both lists are saved in onSaveInstanceState and restored in onCreate, and the save
 * action runs validateInput before saveJob.
 */
package com.valvania.app.timesheethistory;

import model.DayOfWeek;
import model.HourMinute;
import model.SpinnerItem;

import timesheet.backup.JobRepository;

import app.util.AnalyticsLogger;
import app.util.DateTimeUtils;
import app.util.DialogHelper;
import app.util.NumberFormatUtils;
import app.util.SerializationUtils;

import android.app.DatePickerDialog;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.app.NavUtils;
import androidx.core.content.ContextCompat;

import com.valvania.app.timesheethistory.classes.Job;
import com.valvania.app.timesheethistory.classes.JobBreak;
import com.valvania.app.timesheethistory.classes.JobPayRate;
import com.valvania.app.timesheethistory.classes.PayCycle;
import com.github.evilbunny2008.androidmaterialcolorpickerdialog.ColorPicker;
import com.google.android.material.textfield.TextInputLayout;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.EnumSet;

public class JobDetailActivity extends AppCompatActivity {
    /**
     * Job being edited; it stays null when no id extra arrives, and saveJob also treats a job with
     * id 0 as new.
     */
    private Job   job            = null;
    /**
     * Working copy of the breaks on screen, read by saveJob and validateInput and changed by the
     * break listener classes. The list view is rebuilt only by showBreaks, so direct changes here
     * appear only after that call.
     */
    final ArrayList<JobBreak>    breaks   = new ArrayList<>();
    /**
     * Working copy of the pay rates, kept in step with the rate list view by showPayRates in the
     * same way as breaks.
     */
    final ArrayList<JobPayRate>  payRates = new ArrayList<>();
    /**
     * Colours are ARGB ints taken from the job, from colour resources, or from saved state, and
     * changed by the two colour pickers.
     */
    private int       textColor;
    private int       bgColor;
    /**
     * Date shown on the pay date button; onCreate starts it at today and then replaces it from
     * saved state or the job, or moves it to the first of the month for a new job.
     */
    private Calendar  payDate;
    private TextInputLayout titleLayout;
    private EditText  payDaysInput;
    private EditText  deductionInput;
    private Spinner    payCycleSpinner;
    private AnalyticsLogger logger;

    private TextView  colorPreview;
    private TextView payDateView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_job_detail);
        logger = new AnalyticsLogger(this);

        // Up navigation is enabled only when an action bar exists; any failure is shown as a toast
        // instead of stopping the screen.
        try {
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
            }
        } catch (Exception ex) {
            Toast.makeText(this, ex.getMessage(), Toast.LENGTH_SHORT).show();
        }

        // Today is only the starting value; restored state, the loaded job or the first-of-month
        // rule below replaces it.
        payDate = DateTimeUtils.today();
        titleLayout = findViewById(R.id.txtTitle);
        payDaysInput = findViewById(R.id.edtPayDays);
        deductionInput = findViewById(R.id.edtPayDeduction);

        // The id extra selects the job to edit; without extras the screen starts a new job and job
        // stays null.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            int id = extras.getInt("id");
            job = (new JobRepository(this)).getJob(id);
            EditText editText = titleLayout.getEditText();
            if (editText != null) {
                editText.setText(job.name);
            }
            payDaysInput.setText(NumberFormatUtils.formatDecimal(job.payDays));
            deductionInput.setText(NumberFormatUtils.formatDecimal(job.payDeduction));
            setTitle("Edit Job");
        } else {
            setTitle("New Job");
            // A new job starts with 0 pay days, which validateInput rejects if the Days cycle is
            // chosen.
            payDaysInput.setText(NumberFormatUtils.formatDecimal(0.0));
        }

        // Saved state takes precedence over the loaded job. After recreation, the colours, date
        // and both lists come from the bundle even when a job id was passed.
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey("textColor")) {
                textColor = savedInstanceState.getInt("textColor");
            }
            if (savedInstanceState.containsKey("bgColor")) {
                bgColor = savedInstanceState.getInt("bgColor");
            }

            if (savedInstanceState.containsKey("payDate")) {
                payDate.setTimeInMillis(savedInstanceState.getLong("payDate"));
            }

            if (savedInstanceState.containsKey("breaks")) {
                // onSaveInstanceState stored the lists as Base64 strings; showBreaks both refills
                // breaks and draws the rows.
                ArrayList<JobBreak> jobBreaks = (ArrayList<JobBreak>)SerializationUtils.deserializeFromBase64(savedInstanceState.getString("breaks"));
                showBreaks(jobBreaks);
            }

            if (savedInstanceState.containsKey("payRates")) {
                ArrayList<JobPayRate> jobPayRates = (ArrayList<JobPayRate>)SerializationUtils.deserializeFromBase64(savedInstanceState.getString("payRates"));
                showPayRates(jobPayRates);
            }
        } else {
            // An id of 0 counts as no stored job, the same test saveJob uses to choose between
            // insert and update.
            if (job != null && job.id != 0) {
                textColor = job.textColor;
                bgColor = job.bgColor;

                // setTime reuses the Calendar created by today(), changing only its instant.
                payDate.setTime(job.payDate);

                showBreaks(job.breaks);
                showPayRates(job.payRates);
            } else {
                textColor = ContextCompat.getColor(this, R.color.colorDefaultText);
                bgColor = ContextCompat.getColor(this, R.color.colorWhite);
                // A new job's pay date defaults to the first day of the current month, truncated
                // to the day; its lists stay empty.
                payDate = DateTimeUtils.truncateToDay(DateTimeUtils.firstDayOfMonth(payDate));
            }
        }

        // Preview label showing the text colour on the background colour. The cast requires the
        // label's background to resolve to a GradientDrawable, otherwise it throws.
        colorPreview = findViewById(R.id.labelJobColor);
        if (colorPreview != null) {
            colorPreview.setText(getResources().getString(R.string.text_label));
            colorPreview.setTextColor(textColor);
            ((GradientDrawable) colorPreview.getBackground().getCurrent()).setColor(bgColor);
        }

        Button btnSelectTextColor = findViewById(R.id.btnSelectTextColor);
        if (btnSelectTextColor != null) {
            btnSelectTextColor.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The picker starts from the current text colour split into red, green and
                    // blue; alpha is not passed.
                    final ColorPicker colorDialog = new ColorPicker(JobDetailActivity.this, Color.red(textColor), Color.green(textColor), Color.blue(textColor));
                    colorDialog.show();

                    // Looked up after show(). Clicking it stores the picked colour, updates the
                    // preview text and closes the dialog.
                    final Button btnSaveColor = colorDialog.findViewById(R.id.btnSaveColor);
                    btnSaveColor.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            textColor = colorDialog.getColor();
                            colorPreview.setTextColor(textColor);
                            colorDialog.dismiss();
                        }
                    });
                }
            });
        }

        // Same flow as the text colour, except the picked colour is applied to the preview's
        // background shape.
        Button btnSelectBgColor = findViewById(R.id.btnSelectBgColor);
        if (btnSelectBgColor != null) {
            btnSelectBgColor.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    final ColorPicker colorDialog = new ColorPicker(JobDetailActivity.this, Color.red(bgColor), Color.green(bgColor), Color.blue(bgColor));
                    colorDialog.show();

                    final Button btnSaveColor = colorDialog.findViewById(R.id.btnSaveColor);
                    btnSaveColor.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            bgColor = colorDialog.getColor();
                            ((GradientDrawable) colorPreview.getBackground().getCurrent()).setColor(bgColor);
                            colorDialog.dismiss();
                        }
                    });
                }
            });
        }

        payCycleSpinner = findViewById(R.id.payCycleSpinner);
        if (payCycleSpinner != null) {
            // One spinner item is built per PayCycle value, in declaration order. For a stored
            // job, selection becomes the index of its cycle; for example, if job.payCycle is the
            // third value, selection is 2.
            ArrayList<SpinnerItem> items = new ArrayList<SpinnerItem>();
            int selection = 0;
            for (PayCycle payCycle : PayCycle.values()) {
                SpinnerItem spinnerItem = new SpinnerItem(payCycle.toId(), payCycle.toString());
                items.add(spinnerItem);
                // For a new job selection stays 0, so the first cycle is preselected.
                if (job != null && job.id != 0) {
                    if (job.payCycle != payCycle) {
                        continue;
                    } else {
                        selection = items.size() - 1;
                    }
                }
            }

            ArrayAdapter<SpinnerItem> adapter = new ArrayAdapter<SpinnerItem>(this, android.R.layout.simple_spinner_dropdown_item, items);
            payCycleSpinner.setAdapter(adapter);
            payCycleSpinner.setSelection(selection);

            // The pay days field only applies to the "Days" pay cycle
            final RelativeLayout payDaysLayout = findViewById(R.id.layoutPayDays);
            // Visibility is set here for the initial selection and again by the listener below on
            // each change.
            payDaysLayout.setVisibility(((SpinnerItem)payCycleSpinner.getSelectedItem()).getId() != PayCycle.Days.toId() ? View.GONE : View.VISIBLE);

            payCycleSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                    payDaysLayout.setVisibility(((SpinnerItem)payCycleSpinner.getSelectedItem()).getId() != PayCycle.Days.toId() ? View.GONE : View.VISIBLE);
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
        }

        // Shows whichever pay date was settled on above.
        updatePayDateText();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_job_detail, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home navigates up without saving. Save validates first and leaves the screen only after
        // saveJob returns; an exception from either step is shown as a toast and the screen stays
        // open.
        int id = item.getItemId();
        switch (id) {
            case android.R.id.home:
                try {
                    NavUtils.navigateUpFromSameTask(this);
                } catch (Exception ex) {
                    Toast.makeText(this, ex.getMessage(), Toast.LENGTH_SHORT).show();
                }
                return true;

            case R.id.action_save:
                try {
                    if (validateInput()) {
                        saveJob();
                        NavUtils.navigateUpFromSameTask(this);
                    }
                } catch (Exception ex) {
                    Toast.makeText(this, ex.getMessage(), Toast.LENGTH_SHORT).show();
                }
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        // Only colours, pay date and the two lists are kept here. The lists go in as Base64
        // strings that onCreate deserializes.
        savedInstanceState.putInt("textColor", textColor);
        savedInstanceState.putInt("bgColor", bgColor);
        savedInstanceState.putLong("payDate", payDate.getTimeInMillis());
        savedInstanceState.putString("breaks", SerializationUtils.serializeToBase64(breaks));
        savedInstanceState.putString("payRates", SerializationUtils.serializeToBase64(payRates));
        super.onSaveInstanceState(savedInstanceState);
    }

    /**
     * Inflates one break row using the root for layout parameters without attaching it, binds its
     * time text and overlap colour, and makes a tap open the edit/delete menu for that break.
     */
    private void addBreakView(LinearLayout layout, JobBreak item, boolean isOverlap) {
        ViewGroup root = findViewById(R.id.job_detail_root);
        LayoutInflater inflater = LayoutInflater.from(this);
        RelativeLayout view = (RelativeLayout) inflater.inflate(R.layout.layout_job_break, root, false);
        if (view != null) {
            bindBreakView(item, view, isOverlap);
            view.setOnClickListener(new BreakItemClickListener(this, item));
        }

        if (layout != null) {
            layout.addView(view);
        }
    }

    /**
     * Sorts the given list in place with JobBreak.ASCENDING_COMPARATOR, makes it the new content
     * of breaks and redraws every row. Callers pass a copy of breaks, because clearing breaks
     * first would otherwise empty the list being copied. If the list view is missing, nothing
     * changes, not even breaks.
     */
    final void showBreaks(ArrayList<JobBreak> jobBreaks) {
        Collections.sort(jobBreaks, JobBreak.ASCENDING_COMPARATOR);
        LinearLayout layout = findViewById(R.id.listBreaks);
        if (layout != null) {
            layout.removeAllViews();
            breaks.clear();
            breaks.addAll(jobBreaks);
            boolean isOverlap;
            // Each break is marked when it overlaps any other break
            for (JobBreak item : jobBreaks) {
                isOverlap = false;
                for (JobBreak existing : jobBreaks) {
                    // Compares by identity, so only the break itself is skipped and every other
                    // entry is checked against it.
                    if (existing == item)
                        continue;
                    // The assignment keeps the last comparison's result, so isOverlap ends true
                    // exactly when a match stopped the inner loop.
                    if (isOverlap = DateTimeUtils.timeSlotsOverlap(item.startHourMin, item.endHourMin, existing.startHourMin, existing.endHourMin))
                        break;
                }
                addBreakView(layout, item, isOverlap);
            }
        }
    }

    /**
     * Same as addBreakView for a pay-rate row, with taps going to RateItemClickListener.
     */
    private void addRateView(LinearLayout layout, JobPayRate item, boolean isOverlap) {
        ViewGroup root = findViewById(R.id.job_detail_root);
        LayoutInflater inflater = LayoutInflater.from(this);
        RelativeLayout view = (RelativeLayout) inflater.inflate(R.layout.layout_job_rate, root, false);
        if (view != null) {
            bindRateView(item, view, isOverlap);
            view.setOnClickListener(new RateItemClickListener(this, item));
        }

        if (layout != null) {
            layout.addView(view);
        }
    }

    /**
     * Works the same way as showBreaks: it sorts the argument, replaces payRates with it and
     * redraws. Callers must pass a copy for the same reason. JobPayRate.hasOverlap checks each
     * rate against the whole list.
     */
    final void showPayRates(ArrayList<JobPayRate> jobPayRates) {
        Collections.sort(jobPayRates, JobPayRate.ASCENDING_COMPARATOR);
        LinearLayout layout = findViewById(R.id.listPayRates);
        if (layout != null) {
            layout.removeAllViews();
            payRates.clear();
            payRates.addAll(jobPayRates);
            for (JobPayRate item : jobPayRates) {
                addRateView(layout, item, JobPayRate.hasOverlap(jobPayRates, item));
            }
        }
    }

    /**
     * Writes the break's start and end into the row label, coloured red when it overlaps another
     * break and black otherwise.
     */
    private void bindBreakView(JobBreak item, RelativeLayout layout, boolean isOverlap) {
        TextView lblBreakTime = layout.findViewById(R.id.lblBreakTime);
        if (lblBreakTime != null) {
            String text = String.format("%1s - %2s",
                DateTimeUtils.formatTimeSlot(this, item.startHourMin ),
                DateTimeUtils.formatTimeSlot(this, item.endHourMin ));
            lblBreakTime.setText(text);
            lblBreakTime.setTextColor(ContextCompat.getColor(this, isOverlap ? R.color.colorRed : R.color.colorBlack));
        }
    }

    /**
     * Fills a rate row with the amount as currency, either the time range or the all-day text, and
     * the weekday names. The amount and time turn red on overlap; the days label keeps its colour.
     */
    private void bindRateView(JobPayRate item, RelativeLayout layout, boolean isOverlap) {
        TextView lblPayRate = layout.findViewById(R.id.lblPayRate);
        if (lblPayRate != null) {
            lblPayRate.setText(NumberFormatUtils.formatCurrency(item.payRate, true));
            lblPayRate.setTextColor(ContextCompat.getColor(this, isOverlap ? R.color.colorRed : R.color.colorBlack));
        }

        TextView lblPayRateTime = layout.findViewById(R.id.lblPayRateTime);
        if (lblPayRateTime != null) {
            if (!item.allDay) {
                String text = String.format("%1s to %2s",
                        DateTimeUtils.formatTimeSlot(this, item.startHourMin),
                        DateTimeUtils.formatTimeSlot(this, item.endHourMin));
                lblPayRateTime.setText(text);
            } else
                lblPayRateTime.setText(this.getResources().getString(R.string.msg_rate_allday));

            lblPayRateTime.setTextColor(ContextCompat.getColor(this, isOverlap ? R.color.colorRed : R.color.colorBlack));
        }

        TextView lblPayRateDays = layout.findViewById(R.id.lblPayRateDays);
        if (lblPayRateDays != null) {
            lblPayRateDays.setText(item.getWeekDaysDisplayNames());
        }
    }

    /**
     * Looks the label up on first use and caches it, then formats payDate into it; called at the
     * end of onCreate and after each date pick.
     */
    private void updatePayDateText() {
        if (payDateView == null)
            payDateView = findViewById(R.id.lblPayDateButton);
        if (payDateView != null) {
            payDateView.setText(DateTimeUtils.formatDateOfCalendar(this, payDate));
        }
    }

    /**
     * Picks the background for a weekday toggle in the rate dialog according to whether its day is
     * selected.
     */
    private Drawable getRateBackground(boolean selected) {
        return selected ? ContextCompat.getDrawable(this, R.drawable.button_day_selected)
                : ContextCompat.getDrawable(this, R.drawable.button_day_unselected);
    }

    /**
     * Copies the screen state into job and stores it. It inserts when job is null or has id 0,
     * using a fresh Job object, and updates otherwise. One save event is logged with "new" or
     * "modify". The only caller runs validateInput first.
     */
    private void saveJob() {
        boolean isNew = true;
        if (job != null && job.id != 0) {
            isNew = false;
        } else {
            job = new Job();
            job.id = 0;
            logger.logSaveJob("new");
        }
        if (!isNew) {
            logger.logSaveJob("modify");
        }

        EditText editText = titleLayout.getEditText();
        if (editText != null) {
            Editable editable = editText.getText();
            if (editable != null) {
                job.name = editable.toString();
            }
        }

        // The job's lists receive the same break and rate objects the screen lists hold, not
        // copies.
        job.breaks.clear();
        job.breaks.addAll(breaks);
        job.payRates.clear();
        job.payRates.addAll(payRates);

        job.textColor = textColor;
        job.bgColor = bgColor;
        // Pay calculation is switched on every time a job is saved from here.
        job.payCalculate = true;
        // Whatever time of day the date picker left in payDate is dropped; only the day is stored.
        job.payDate = DateTimeUtils.truncateToDay(payDate).getTime();
        // The cycle is read back from the selected spinner item's id, the same id built from
        // PayCycle.toId in onCreate.
        job.payCycle = PayCycle.fromInt(((SpinnerItem)payCycleSpinner.getSelectedItem()).getId());
        job.payDays = NumberFormatUtils.parseInt(payDaysInput.getText().toString());
        job.payDeduction = NumberFormatUtils.parseDouble(deductionInput.getText().toString());

        // Insert or update follows the isNew decision made at the top.
        JobRepository repository = new JobRepository(this);
        if (isNew) {
            repository.insertJob(job);
        } else {
            repository.updateJob(job);
        }
    }

    /**
     * Applies a time picked for the start (isStart true) or the end of a break. Both ends become
     * Calendars, only the edited one is shifted by its difference from the picked time, and both
     * are written back as new HourMinute values, so the other end is unchanged. For example, with
     * start 12:00 and a pick of 12:30 for the start, span is 30 minutes and start becomes 12:30.
     */
    final void updateBreakTime(boolean isStart, JobBreak item, int hour, int minute, View view) {
        Calendar timeCal = DateTimeUtils.calendarAtTime(hour, minute);
        Calendar startCal = DateTimeUtils.calendarForTimeSlot(item.startHourMin);
        Calendar endCal = DateTimeUtils.calendarForTimeSlot(item.endHourMin);

        // Move the edited end of the slot to the picked time
        long span;
        if (isStart) {
            span = timeCal.getTimeInMillis() - startCal.getTimeInMillis();
            startCal.setTimeInMillis(startCal.getTimeInMillis() + span);
        } else {
            // The span is negative when the pick is earlier; for example, end 13:00 picked as
            // 12:45 gives minus 15 minutes.
            span = timeCal.getTimeInMillis() - endCal.getTimeInMillis();
            endCal.setTimeInMillis(endCal.getTimeInMillis() + span);
        }

        // Fresh HourMinute objects are assigned instead of changing the existing ones in place.
        item.startHourMin = new HourMinute(startCal.get(Calendar.HOUR_OF_DAY), startCal.get(Calendar.MINUTE));
        item.endHourMin = new HourMinute(endCal.get(Calendar.HOUR_OF_DAY), endCal.get(Calendar.MINUTE));

        // view is the dialog layout. Its labels are refreshed, and the start label turns red when
        // isOnOrAfterMinute(start, end) holds.
        if (view != null) {
            TextView lblEndTime = view.findViewById(R.id.lblTimeEnd);
            if (lblEndTime != null) {
                lblEndTime.setText(DateTimeUtils.formatTimeSlot(this, item.endHourMin));
            }
            TextView lblStartTime = view.findViewById(R.id.lblTimeStart);
            if (lblStartTime != null) {
                lblStartTime.setText(DateTimeUtils.formatTimeSlot(this, item.startHourMin));
                lblStartTime.setTextColor(DateTimeUtils.isOnOrAfterMinute(startCal, endCal) ? Color.RED : Color.BLACK);
            }
        }
    }

    /**
     * Uses the same algorithm as updateBreakTime, applied to a pay rate's start or end. The red
     * start label flags a start on or after the end, which the rate dialog's save check also
     * rejects when the rate is not all day.
     */
    final void updateRateTime(boolean isStart, JobPayRate item, int hour, int minute, View view) {
        Calendar timeCal = DateTimeUtils.calendarAtTime(hour, minute);
        Calendar startCal = DateTimeUtils.calendarForTimeSlot(item.startHourMin);
        Calendar endCal = DateTimeUtils.calendarForTimeSlot(item.endHourMin);

        long span;
        if (isStart) {
            span = timeCal.getTimeInMillis() - startCal.getTimeInMillis();
            startCal.setTimeInMillis(startCal.getTimeInMillis() + span);
        } else {
            span = timeCal.getTimeInMillis() - endCal.getTimeInMillis();
            endCal.setTimeInMillis(endCal.getTimeInMillis() + span);
        }

        item.startHourMin = new HourMinute(startCal.get(Calendar.HOUR_OF_DAY), startCal.get(Calendar.MINUTE));
        item.endHourMin = new HourMinute(endCal.get(Calendar.HOUR_OF_DAY), endCal.get(Calendar.MINUTE));

        if (view != null) {
            TextView lblEndTime = view.findViewById(R.id.lblTimeEnd);
            if (lblEndTime != null) {
                lblEndTime.setText(DateTimeUtils.formatTimeSlot(this, item.endHourMin));
            }
            TextView lblStartTime = view.findViewById(R.id.lblTimeStart);
            if (lblStartTime != null) {
                lblStartTime.setText(DateTimeUtils.formatTimeSlot(this, item.startHourMin));
                lblStartTime.setTextColor(DateTimeUtils.isOnOrAfterMinute(startCal, endCal) ? Color.RED : Color.BLACK);
            }
        }
    }

    /**
     * Opens the add/edit dialog for a break; a null existing means add. Edits go to a clone or a
     * new JobBreak, so cancelling leaves the list untouched. The start and end rows open time
     * pickers whose results reach that copy through updateBreakTime.
     */
    final void showBreakDialog(final JobBreak existing) {
        final JobBreak edited;
        if (existing != null) {
            edited = existing.clone();
        } else {
            edited = new JobBreak(this);
        }

        ViewGroup root = findViewById(R.id.job_detail_root);
        LayoutInflater inflater = LayoutInflater.from(this);
        View dialogLayout = inflater.inflate(R.layout.layout_break_dialog, root, false);

        RelativeLayout startTimeLayout = dialogLayout.findViewById(R.id.layoutTimeStart);
        if (startTimeLayout != null) {
            TextView lblStartTime = dialogLayout.findViewById(R.id.lblTimeStart);
            if (lblStartTime != null) {
                lblStartTime.setText(DateTimeUtils.formatTimeSlot(this, edited.startHourMin));
            }
            // The listeners hold dialogLayout so updateBreakTime can refresh these labels after
            // each pick.
            startTimeLayout.setOnClickListener(new BreakStartClickListener(this, edited, dialogLayout));
        }

        RelativeLayout endTimeLayout = dialogLayout.findViewById(R.id.layoutTimeEnd);
        if (endTimeLayout != null) {
            TextView lblEndTime = dialogLayout.findViewById(R.id.lblTimeEnd);
            if (lblEndTime != null) {
                lblEndTime.setText(DateTimeUtils.formatTimeSlot(this, edited.endHourMin));
            }
            endTimeLayout.setOnClickListener(new BreakEndClickListener(this, edited, dialogLayout));
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(dialogLayout);
        builder.setTitle(getString(R.string.msg_break_title));
        builder.setPositiveButton(android.R.string.yes, null)
                .setNegativeButton(android.R.string.no, null);
        final AlertDialog dialog = builder.create();
        // getButton below only returns the button once the dialog has been shown.
        dialog.show();

        // Replace the default handler so the dialog stays open on invalid input
        final Button positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        positiveButton.setText(R.string.action_save);
        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Calendar startCal = DateTimeUtils.calendarForTimeSlot(edited.startHourMin);
                Calendar endCal = DateTimeUtils.calendarForTimeSlot(edited.endHourMin);
                // Accepted only when isAfterMinute(end, start) holds. Otherwise a message is shown
                // and the dialog stays open.
                if (DateTimeUtils.isAfterMinute(endCal, startCal)) {
                    dialog.dismiss();
                    // A new break is appended. An existing one receives copies of the edited
                    // times, so the dialog's clone is not shared with the list.
                    if (existing == null) {
                        breaks.add(edited);
                    } else {
                        existing.startHourMin = new HourMinute(edited.startHourMin.copy());
                        existing.endHourMin = new HourMinute(edited.endHourMin.copy());
                    }
                    // Redraws and re-sorts from a copy of breaks, as the delete listener does.
                    showBreaks((ArrayList<JobBreak>)breaks.clone());
                } else {
                    DialogHelper.showTitledMessageDialog(JobDetailActivity.this, getString(R.string.msg_validation_title), getString(R.string.msg_invalid_breaktime));
                }
            }
        });
    }

    /**
     * Add/edit dialog for a pay rate, using the same clone-then-copy-back pattern as
     * showBreakDialog plus weekday toggles, an all-day switch and an amount field. Nothing reaches
     * payRates unless every check in the save handler passes.
     */
    final void showRateDialog(final JobPayRate existing) {
        final JobPayRate edited = existing != null ? existing.clone() : new JobPayRate(this);
        // Separator placed between validation messages.
        final String divider = System.getProperty("line.separator");
        // The weekday toggles add to and remove from this set directly; it is written into the
        // clone only when Save is pressed.
        final EnumSet<DayOfWeek> days = edited.getWeekDays();

        ViewGroup root = findViewById(R.id.job_detail_root);
        LayoutInflater inflater = LayoutInflater.from(this);
        View dialogLayout = inflater.inflate(R.layout.layout_pay_rate_dialog, root, false);

        Button btnDayOfWeek = dialogLayout.findViewById(R.id.btnDayMo);
        // Each toggle is labelled with the first character of the day name DateTimeUtils returns
        // for the Calendar constant.
        setupDayButton(days, btnDayOfWeek, DayOfWeek.MONDAY, DateTimeUtils.getDayNameByValue(Calendar.MONDAY).substring(0, 1));

        btnDayOfWeek = dialogLayout.findViewById(R.id.btnDayTu);
        setupDayButton(days, btnDayOfWeek, DayOfWeek.TUESDAY, DateTimeUtils.getDayNameByValue(Calendar.TUESDAY).substring(0, 1));

        btnDayOfWeek = dialogLayout.findViewById(R.id.btnDayWe);
        setupDayButton(days, btnDayOfWeek, DayOfWeek.WEDNESDAY, DateTimeUtils.getDayNameByValue(Calendar.WEDNESDAY).substring(0, 1));

        btnDayOfWeek = dialogLayout.findViewById(R.id.btnDayTh);
        setupDayButton(days, btnDayOfWeek, DayOfWeek.THURSDAY, DateTimeUtils.getDayNameByValue(Calendar.THURSDAY).substring(0, 1));

        btnDayOfWeek = dialogLayout.findViewById(R.id.btnDayFr);
        setupDayButton(days, btnDayOfWeek, DayOfWeek.FRIDAY, DateTimeUtils.getDayNameByValue(Calendar.FRIDAY).substring(0, 1));

        btnDayOfWeek = dialogLayout.findViewById(R.id.btnDaySa);
        setupDayButton(days, btnDayOfWeek, DayOfWeek.SATURDAY, DateTimeUtils.getDayNameByValue(Calendar.SATURDAY).substring(0, 1));

        btnDayOfWeek = dialogLayout.findViewById(R.id.btnDaySu);
        setupDayButton(days, btnDayOfWeek, DayOfWeek.SUNDAY, DateTimeUtils.getDayNameByValue(Calendar.SUNDAY).substring(0, 1));

        final RelativeLayout startTimeLayout = dialogLayout.findViewById(R.id.layoutTimeStart);
        final RelativeLayout endTimeLayout = dialogLayout.findViewById(R.id.layoutTimeEnd);

        // The time rows are hidden while all day is on, and the switch writes allDay straight into
        // the clone.
        final SwitchCompat switchAllDay = dialogLayout.findViewById(R.id.switchAllDay);
        if (switchAllDay != null) {
            if (startTimeLayout != null)
                startTimeLayout.setVisibility(edited.allDay ? View.GONE : View.VISIBLE);
            if (endTimeLayout != null)
                endTimeLayout.setVisibility(edited.allDay ? View.GONE : View.VISIBLE);
            switchAllDay.setChecked(edited.allDay);
            switchAllDay.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    edited.allDay = isChecked;
                    if (startTimeLayout != null)
                        startTimeLayout.setVisibility(isChecked ? View.GONE : View.VISIBLE);
                    if (endTimeLayout != null)
                        endTimeLayout.setVisibility(isChecked ? View.GONE : View.VISIBLE);
                }
            });
        }

        if (startTimeLayout != null) {
            TextView lblStartTime = dialogLayout.findViewById(R.id.lblTimeStart);
            if (lblStartTime != null) {
                lblStartTime.setText(DateTimeUtils.formatTimeSlot(this, edited.startHourMin));
            }
            // The listener holds dialogLayout so updateRateTime can refresh the labels after a
            // pick.
            startTimeLayout.setOnClickListener(new RateStartClickListener(this, edited, dialogLayout));
        }

        if (endTimeLayout != null) {
            TextView lblEndTime = dialogLayout.findViewById(R.id.lblTimeEnd);
            if (lblEndTime != null) {
                lblEndTime.setText(DateTimeUtils.formatTimeOfDay(this, edited.endHourMin.hour, edited.endHourMin.minute));
            }
            endTimeLayout.setOnClickListener(new RateEndClickListener(this, edited, dialogLayout));
        }

        EditText edtPayRate = dialogLayout.findViewById(R.id.edtPayRate);
        if (edtPayRate != null) {
            edtPayRate.setText(NumberFormatUtils.formatDecimal(edited.payRate));
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this)
            .setView(dialogLayout)
            .setTitle(getString(R.string.msg_rate_title))
            .setPositiveButton(android.R.string.yes, null)
            .setNegativeButton(android.R.string.no, null);
        final AlertDialog dialog = builder.create();
        dialog.show();

        final Button positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        positiveButton.setText(R.string.action_save);
        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Collects every failed check into one message: no days chosen, an amount not
                // above 0, or an end not after the start for a timed rate. A blank line separates
                // messages, because each one ends with divider and a further divider is added when
                // earlier text exists.
                StringBuilder buf = new StringBuilder();
                // The day set is committed to the clone first so the size check sees the toggles'
                // current state, even if validation then fails.
                edited.setWeekDays(days);
                if (edited.getWeekDays().size() == 0) {
                    buf.append(getString(R.string.msg_required_days));
                    buf.append(divider);
                }

                if (edtPayRate != null) {
                    edited.payRate = NumberFormatUtils.parseDouble(edtPayRate.getText().toString());
                    // An amount of 0 or less counts as missing.
                    if (edited.payRate <= 0) {
                        if (!TextUtils.isEmpty(buf.toString())) {
                            buf.append(divider);
                        }
                        buf.append(getString(R.string.msg_required_payrate));
                        buf.append(divider);
                    }
                }

                // All-day rates skip the time check, so their stored times are not validated.
                if (!edited.allDay) {
                    Calendar startCal = DateTimeUtils.calendarForTimeSlot(edited.startHourMin);
                    Calendar endCal = DateTimeUtils.calendarForTimeSlot(edited.endHourMin);
                    if (!DateTimeUtils.isAfterMinute(endCal, startCal)) {
                        if (!TextUtils.isEmpty(buf.toString())) {
                            buf.append(divider);
                        }
                        buf.append(getString(R.string.msg_invalid_breaktime));
                        buf.append(divider);
                    }
                }

                if (!TextUtils.isEmpty(buf.toString())) {
                    DialogHelper.showTitledMessageDialog(JobDetailActivity.this, getString(R.string.msg_validation_title), buf.toString());
                } else {
                    dialog.dismiss();
                    // A new rate is appended. An existing one receives copies of the times and the
                    // other fields by assignment.
                    if (existing == null) {
                        payRates.add(edited);
                    } else {
                        existing.startHourMin = new HourMinute(edited.startHourMin.copy());
                        existing.endHourMin = new HourMinute(edited.endHourMin.copy());
                        existing.payRate = edited.payRate;
                        existing.weekDays = edited.weekDays;
                        existing.allDay = edited.allDay;
                    }
                    // Passes a copy, because showPayRates clears payRates before refilling it.
                    showPayRates((ArrayList<JobPayRate>)payRates.clone());
                }
            }
        });
    }

    /**
     * Checks the whole job before saving: a non-empty title, no overlapping pay rates, no
     * overlapping breaks and, for the Days cycle, more than 0 pay days. Each failed rule adds one
     * message, blank-line separated, and one dialog shows them all. Returns true only when none
     * failed.
     */
    private boolean validateInput() {
        StringBuilder buf = new StringBuilder();
        final String divider = System.getProperty("line.separator");

        String jobTitle = "";
        EditText editText = titleLayout.getEditText();
        if (editText != null) {
            Editable editable = editText.getText();
            if (editable != null) {
                jobTitle = editable.toString();
            }
        }
        if (TextUtils.isEmpty(jobTitle)) {
            buf.append(getString(R.string.msg_required_title));
            buf.append(divider);
        }
        // The loop stops at the first overlapping rate, so the rate message appears at most once.
        boolean isOverlap = false;
        for (JobPayRate item : payRates) {
            isOverlap = JobPayRate.hasOverlap(payRates, item);
            if (isOverlap) {
                if (!TextUtils.isEmpty(buf.toString())) {
                    buf.append(divider);
                }
                buf.append(getString(R.string.msg_overlap_rates));
                buf.append(divider);
                break;
            }
        }

        // The labelled break leaves both loops at the first overlapping pair, so the break message
        // also appears at most once; the pair test matches showBreaks.
        outerLoop:
        for (JobBreak breakItem : breaks) {
            for (JobBreak existing : breaks) {
                if (existing == breakItem)
                    continue;
                isOverlap = DateTimeUtils.timeSlotsOverlap(breakItem.startHourMin, breakItem.endHourMin, existing.startHourMin, existing.endHourMin);
                if (isOverlap) {
                    if (!TextUtils.isEmpty(buf.toString())) {
                        buf.append(divider);
                    }
                    buf.append(getString(R.string.msg_overlap_breaks));
                    buf.append(divider);
                    break outerLoop;
                }
            }
        }

        // Pay days matter only for the Days cycle; for example, Days with 0 entered fails, while
        // any other cycle ignores the field.
        if (PayCycle.fromInt(((SpinnerItem)payCycleSpinner.getSelectedItem()).getId()) == PayCycle.Days) {
            if (NumberFormatUtils.parseInt(payDaysInput.getText().toString()) <= 0) {
                if (!TextUtils.isEmpty(buf.toString())) {
                    buf.append(divider);
                }
                buf.append(getString(R.string.msg_required_paydays));
                buf.append(divider);
            }
        }

        if (!TextUtils.isEmpty(buf.toString())) {
            DialogHelper.showTitledMessageDialog(this, getString(R.string.msg_validation_title), buf.toString());
        } else {
            return true;
        }

        return false;
    }

    /**
     * Sets the toggle's starting background from days, and on each tap flips both the day's
     * membership in days and the background. The set is the one the rate dialog's save handler
     * reads.
     */
    private void setupDayButton(final EnumSet<DayOfWeek> days, final Button button, final DayOfWeek day, final String text) {
        if (button != null) {
            button.setBackground(getRateBackground(days.contains(day)));
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Drawable background;
                    if (days.contains(day)) {
                        days.remove(day);
                        background = getRateBackground(false);
                    } else {
                        days.add(day);
                        background = getRateBackground(true);
                    }
                    button.setBackground(background);
                }
            });
            button.setText(text);
        }
    }

    /**
     * Opens the break dialog in add mode.
     */
    public void addBreakOnClick(View view) {
        showBreakDialog(null);
    }

    /**
     * Opens the rate dialog in add mode.
     */
    public void addRateOnClick(View view) {
        showRateDialog(null);
    }

    /**
     * Opens a date picker on payDate's current date; Calendar and DatePickerDialog both count
     * months from 0, so no conversion is needed.
     */
    public void setPayDate(View view) {
        int year = payDate.get(Calendar.YEAR);
        int month = payDate.get(Calendar.MONTH);
        int day = payDate.get(Calendar.DAY_OF_MONTH);
        (new DatePickerDialog(this, dateSetListener, year, month, day)).show();
    }

    /**
     * Writes the picked date into payDate, keeping its time fields, and refreshes the label;
     * saveJob later truncates it to the day.
     */
    private DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker picker, int year, int month, int day) {
            payDate.set(year, month, day);
            updatePayDateText();
        }
    };
}
