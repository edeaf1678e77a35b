/*
 * Edits one timesheet, either loading an existing record by id or seeding a new one from the
 * default start and end times and the job's default breaks. The start and end instants live in two
 * Calendar fields that the date and time pickers change through setDate, setTime and
 * applyCalendar. Breaks live in the shared breaks list, which showBreaks redraws and which the
 * nested listener classes edit through the break dialog. Saving runs validateInput first;
 * saveTimesheet then copies calendars, breaks, pay fields and note into a Timesheet, inserts or
 * updates it, and the start time is returned as the activity result. Calendars and breaks survive
 * recreation through onSaveInstanceState and the savedInstanceState branch of onCreate.
 */
package com.valvania.app.timesheethistory;

import model.HourMinute;

import timesheet.backup.JobRepository;
import timesheet.backup.TimesheetDao;

import app.util.AnalyticsLogger;
import app.util.DateTimeUtils;
import app.util.DialogHelper;
import app.util.NumberFormatUtils;
import app.util.SerializationUtils;
import app.util.SettingsStore;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;

import com.valvania.app.timesheethistory.classes.Job;
import com.valvania.app.timesheethistory.classes.JobBreak;
import com.valvania.app.timesheethistory.classes.Timesheet;
import com.valvania.app.timesheethistory.classes.TimesheetBreak;
import com.google.android.material.textfield.TextInputLayout;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;

public class TimesheetDetailActivity extends AppCompatActivity {
    /**
     * Working start and end instants; every picker change and the final save go through these two
     * objects, and refreshDisplay renders them.
     */
    private Calendar _startCalendar;
    private Calendar _endCalendar;
    private TextView _startDateView;
    private TextView _startTimeView;
    private TextView _endDateView;
    private TextView _endTimeView;
    private TextInputLayout _noteLayout;
    private SwitchCompat _useJobPayRateSwitch;
    private EditText _extraPayInput;
    /**
     * Job the timesheet belongs to, taken from the loaded timesheet or the "jobId" extra; it stays
     * 0 when neither is supplied.
     */
    private int _jobId;
    /**
     * Null until an existing timesheet is loaded or saveTimesheet creates one; saveTimesheet uses
     * this null check to choose between insert and update.
     */
    private Timesheet _item = null;
    /**
     * Working list of breaks shared with the nested listeners. showBreaks replaces its contents,
     * the break dialog appends to it or edits its elements in place, and saveTimesheet and
     * onSaveInstanceState read it.
     */
    final ArrayList<TimesheetBreak> breaks = new ArrayList<>();

    private AnalyticsLogger _logger;

    /**
     * Each of the four picker listeners forwards the picked fields to setDate or setTime, with the
     * boolean choosing start (true) or end (false).
     */
    private DatePickerDialog.OnDateSetListener startDateListener = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            setDate(true, year, monthOfYear, dayOfMonth);
        }
    };
    private DatePickerDialog.OnDateSetListener endDateListener = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            setDate(false, year, monthOfYear, dayOfMonth);
        }
    };
    private TimePickerDialog.OnTimeSetListener startTimeListener = new TimePickerDialog.OnTimeSetListener() {
        @Override
        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
            setTime(true, hourOfDay, minute);
        }
    };
    private TimePickerDialog.OnTimeSetListener endTimeListener = new TimePickerDialog.OnTimeSetListener() {
        @Override
        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
            setTime(false, hourOfDay, minute);
        }
    };

    /**
     * Passing null makes the break dialog start from a new TimesheetBreak and append it to breaks
     * on confirmation.
     */
    public void addBreakOnClick(View view) {
        showBreakDialog(null);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_timesheet_detail);

        _logger = new AnalyticsLogger(this);

        try {
            ActionBar actionBar = getSupportActionBar();
            // enable ActionBar app icon to behave as action to go back
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
            }
        } catch (Exception ex) {
            Toast.makeText(this, ex.getMessage(), Toast.LENGTH_SHORT).show();
        }

        // provides date and time to display
        _startCalendar = DateTimeUtils.today();
        _endCalendar = DateTimeUtils.today();
        final SettingsStore settings = new SettingsStore(this);

        final HourMinute defaultStartTime = new HourMinute(settings.getDefaultStartTime());
        final HourMinute defaultEndTime = new HourMinute(settings.getDefaultEndTime());

        // Both calendars start as today at the configured default start and end times; the
        // branches below may overwrite them.
        DateTimeUtils.setTimeOfDay(_startCalendar, defaultStartTime);
        DateTimeUtils.setTimeOfDay(_endCalendar, defaultEndTime);

        Bundle extras = this.getIntent().getExtras();
        if (extras != null) {
            // An "id" extra loads an existing timesheet and takes its job. Otherwise a "startTime"
            // extra picks the day, the end is put on that same day, and the default start and end
            // times are applied again on top.
            if (extras.containsKey("id")) {
                long id = extras.getLong("id");

                TimesheetDao timesheetDao = new TimesheetDao(this);
                _item = timesheetDao.getTimesheet(id);
                _jobId = _item.jobId;
                setTitle("Edit Timesheet");
            } else if (extras.containsKey("startTime")) {
                _startCalendar.setTimeInMillis(extras.getLong("startTime"));
                _endCalendar.setTime(_startCalendar.getTime());

                DateTimeUtils.setTimeOfDay(_startCalendar, defaultStartTime);
                DateTimeUtils.setTimeOfDay(_endCalendar, defaultEndTime);
            }

            // Checked after the branches above, so a "jobId" extra overrides the job taken from a
            // loaded timesheet.
            if (extras.containsKey("jobId")) {
                _jobId = extras.getInt("jobId");
            }
        }

        JobRepository jobRepo = new JobRepository(this);
        // The job supplies the title and, for a new timesheet, its default breaks.
        Job job = jobRepo.getJob(_jobId);

        TextView jobTitle = findViewById(R.id.job_title);
        if (jobTitle != null) {
            jobTitle.setText(job.name);
        }

        _startDateView = findViewById(R.id.start_date);
        _startTimeView = findViewById(R.id.start_time);
        _endDateView = findViewById(R.id.end_date);
        _endTimeView = findViewById(R.id.end_time);
        _useJobPayRateSwitch = findViewById(R.id.job_pay_switch);
        _extraPayInput = findViewById(R.id.extra_pay_input);
        _noteLayout = findViewById(R.id.timesheet_note);

        // restore states
        if (savedInstanceState != null) {
            // Saved state takes precedence over the loaded timesheet: after recreation, the
            // calendars and breaks come from the bundle written by onSaveInstanceState rather than
            // from the database record.
            if (savedInstanceState.containsKey("startDate")) {
                _startCalendar.setTimeInMillis(savedInstanceState.getLong("startDate"));
            }

            if (savedInstanceState.containsKey("endDate")) {
                _endCalendar.setTimeInMillis(savedInstanceState.getLong("endDate"));
            }

            if (savedInstanceState.containsKey("breaks")) {
                String breaksJson = savedInstanceState.getString("breaks");
                // The breaks arrive as the Base64 string written by serializeToBase64 in
                // onSaveInstanceState, so this cast must match the ArrayList type stored there.
                showBreaks((ArrayList<TimesheetBreak>) SerializationUtils.deserializeFromBase64(breaksJson));
            }
        } else if (_item != null) {
            // First display of an existing timesheet copies its stored times, pay-rate flag,
            // breaks, extra pay and note into the views.
            _startCalendar.setTime(_item.getStartTime());
            _endCalendar.setTime(_item.getEndTime());

            if (_useJobPayRateSwitch != null) {
                _useJobPayRateSwitch.setChecked(_item.useJobPayRate);
            }

            showBreaks(_item.breaks);

            _extraPayInput.setText(NumberFormatUtils.formatDecimal(_item.extraPay));

            TextView editText = _noteLayout.getEditText();
            if (editText != null) {
                editText.setText(_item.note);
            }
        } else {
            // New timesheet: a default Timesheet supplies the pay-rate flag and the extra pay, and
            // each of the job's default breaks is converted into a timesheet break.
            Timesheet newTimesheet = new Timesheet();

            if (_useJobPayRateSwitch != null) {
                _useJobPayRateSwitch.setChecked(newTimesheet.useJobPayRate);
            }

            for (JobBreak jb: job.breaks) {
                newTimesheet.breaks.add(jb.toTimesheetBreak());
            }

            showBreaks(newTimesheet.breaks);

            _extraPayInput.setText(NumberFormatUtils.formatDecimal(newTimesheet.extraPay));
        }

        // update screen with values
        refreshDisplay();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // inflate menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_add_timesheet, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        } else if (id == R.id.action_save) {
            // When validation fails, the activity stays open behind the dialog shown by
            // validateInput. An exception while saving is shown as a toast and also leaves the
            // activity open.
            try {
                if (validateInput()) {
                    saveTimesheet();

                    // return create item time as result for current intent
                    Intent returnIntent = new Intent();
                    // The caller receives the start instant in milliseconds under "newItemDate".
                    returnIntent.putExtra("newItemDate", _startCalendar.getTimeInMillis());

                    setResult(RESULT_OK, returnIntent);
                    finish();
                }
            } catch (Exception ex) {
                Toast.makeText(this, ex.getMessage(), Toast.LENGTH_SHORT).show();
            }

            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        // remember date and time
        savedInstanceState.putLong("startDate", _startCalendar.getTimeInMillis());
        savedInstanceState.putLong("endDate", _endCalendar.getTimeInMillis());
        savedInstanceState.putLong("multiDay", _endCalendar.getTimeInMillis());
        // The break list is stored as a Base64 string so it fits in the bundle; onCreate reads
        // "startDate", "endDate" and "breaks" back.
        savedInstanceState.putString("breaks", SerializationUtils.serializeToBase64(this.breaks));

        super.onSaveInstanceState(savedInstanceState);
    }

    /**
     * Opens a date picker preset to the current end date. Calendar.MONTH is zero-based, which is
     * the month form DatePickerDialog takes and reports back.
     */
    public void setEndDate(View view) {
        // get calendar fields of end date
        int year = _endCalendar.get(Calendar.YEAR);
        int month = _endCalendar.get(Calendar.MONTH);
        int day = _endCalendar.get(Calendar.DATE);

        // show date picker
        DatePickerDialog dialog = new DatePickerDialog(this, endDateListener, year, month, day);
        dialog.show();
    }

    /**
     * Opens a time picker preset to the end time, in 12- or 24-hour style as
     * DateTimeUtils.is24HourFormat reports.
     */
    public void setEndTime(View view) {
        // get calendar fields of end date
        int hour = _endCalendar.get(Calendar.HOUR_OF_DAY);
        int minute = _endCalendar.get(Calendar.MINUTE);

        // show time picker
        TimePickerDialog dialog = new TimePickerDialog(this, endTimeListener, hour, minute, DateTimeUtils.is24HourFormat(this));
        dialog.show();
    }

    /**
     * Same as setEndDate, but for the start date and routed to startDateListener.
     */
    public void setStartDate(View view) {
        // get calendar fields of start date
        int year = _startCalendar.get(Calendar.YEAR);
        int month = _startCalendar.get(Calendar.MONTH);
        int day = _startCalendar.get(Calendar.DATE);

        // show date picker
        DatePickerDialog dialog = new DatePickerDialog(this, startDateListener, year, month, day);
        dialog.show();
    }

    /**
     * Same as setEndTime, but for the start time and routed to startTimeListener.
     */
    public void setStartTime(View view) {
        // get calendar fields of start date
        int hour = _startCalendar.get(Calendar.HOUR_OF_DAY);
        int minute = _startCalendar.get(Calendar.MINUTE);

        // show time picker
        TimePickerDialog dialog = new TimePickerDialog(this, startTimeListener, hour, minute, DateTimeUtils.is24HourFormat(this));
        dialog.show();
    }

    /**
     * Works on a copy of the chosen calendar made by truncatedCalendar. set(year, month, day)
     * replaces only the date fields, so the time of day on the copy is kept; for example, a start
     * at 08:30 moved to another day is still at 08:30.
     */
    private void setDate(boolean isStartTime, int year, int month, int day) {
        Calendar calendar = DateTimeUtils.truncatedCalendar((isStartTime ? _startCalendar : _endCalendar).getTime());
        calendar.set(year, month, day);
        applyCalendar(isStartTime, calendar);
    }

    /**
     * Adds the difference between the new calendar and the chosen one, which leaves the chosen
     * calendar at exactly the new instant. The other calendar is left alone, so changing the start
     * never shifts the end. The screen is redrawn afterwards.
     */
    private void applyCalendar(boolean isStartTime, Calendar calendar) {
        if (isStartTime) {
            long deltaTime = calendar.getTimeInMillis() - _startCalendar.getTimeInMillis();
            _startCalendar.setTimeInMillis(_startCalendar.getTimeInMillis() + deltaTime);
        } else {
            long deltaTime = calendar.getTimeInMillis() - _endCalendar.getTimeInMillis();
            _endCalendar.setTimeInMillis(_endCalendar.getTimeInMillis() + deltaTime);
        }

        refreshDisplay();
    }

    /**
     * All four labels are rewritten from the calendars. The start labels turn red when the start
     * is not before the end at minute level, the same test on which validateInput rejects a save.
     */
    private void refreshDisplay() {
        _startDateView.setText(DateTimeUtils.formatDateOfCalendar(this, _startCalendar));
        _endDateView.setText(DateTimeUtils.formatDateOfCalendar(this, _endCalendar));
        _startTimeView.setText(DateTimeUtils.formatTimeOfCalendar(this, _startCalendar));
        _endTimeView.setText(DateTimeUtils.formatTimeOfCalendar(this, _endCalendar));

        int textColor = DateTimeUtils.isOnOrAfterMinute(_startCalendar, _endCalendar) ? Color.RED : Color.BLACK;
        _startDateView.setTextColor(textColor);
        _startTimeView.setTextColor(textColor);
    }

    /**
     * Like setDate, but only hour and minute are replaced on the copy, so its date is kept.
     */
    private void setTime(boolean isStartTime, int hourOfDay, int minute) {
        Calendar calendar = DateTimeUtils.truncatedCalendar((isStartTime ? _startCalendar : _endCalendar).getTime());
        calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
        calendar.set(Calendar.MINUTE, minute);

        applyCalendar(isStartTime, calendar);
    }

    /**
     * Sorts the given list in place with ASCENDING_COMPARATOR, makes it the contents of breaks,
     * and rebuilds every row. Callers pass a clone of breaks, because passing breaks itself would
     * let breaks.clear() empty it before addAll copies from it. ArrayList.clone is shallow, so the
     * rows still refer to the same break objects.
     */
    final void showBreaks(ArrayList<TimesheetBreak> tbs) {
        Collections.sort(tbs, TimesheetBreak.ASCENDING_COMPARATOR);

        LinearLayout breakList = findViewById(R.id.breaks_list);
        breakList.removeAllViews();

        breaks.clear();
        breaks.addAll(tbs);

        for (TimesheetBreak tb: tbs) {
            // A break is flagged when it overlaps any other break; the identity test only skips
            // comparing a break with itself. Both breaks of an overlapping pair get flagged, so
            // 12:00–12:30 and 12:15–12:45 are both drawn in the error colour.
            boolean overlap = false;
            for (TimesheetBreak tb2: tbs) {
                if (tb2 != tb && DateTimeUtils.timeSlotsOverlap(tb.startHourMin, tb.endHourMin, tb2.startHourMin, tb2.endHourMin)) {
                    overlap = true;
                    break;
                }
            }

            addBreakView(breakList, tb, overlap);
        }
    }

    /**
     * The detail layout is passed only so the row gets layout params (attach is false); the row is
     * attached to breakList below. Tapping the row opens the edit/delete menu for this exact
     * break.
     */
    private void addBreakView(LinearLayout breakList, TimesheetBreak tb, boolean hasOverlap) {
        ViewGroup container = findViewById(R.id.timesheet_detail_layout);
        RelativeLayout row = (RelativeLayout)LayoutInflater.from(this).inflate(R.layout.break_item, container, false);
        if (row != null) {
            bindBreakLabel(tb, row, hasOverlap);
            row.setOnClickListener(new BreakItemClickListener(this, tb));
        }

        if (breakList != null) {
            breakList.addView(row);
        }
    }

    private void bindBreakLabel(TimesheetBreak tb, RelativeLayout row, boolean hasOverlap) {
        TextView textView = row.findViewById(R.id.break_time_label);
        if (textView != null) {
            // The label reads "start - end" from the two time slots, in the error colour when the
            // break overlaps another and in the accent colour otherwise.
            String breakLabel = String.format("%1s - %2s",
                    DateTimeUtils.formatTimeSlot(this, tb.startHourMin),
                    DateTimeUtils.formatTimeSlot(this, tb.endHourMin));
            textView.setText(breakLabel);

            int color = ContextCompat.getColor(this, hasOverlap ? R.color.colorError : R.color.colorAccent);
            textView.setTextColor(color);
        }
    }

    /**
     * A null _item means a new record, which is created, logged as "new" and later inserted;
     * otherwise the loaded record is logged as "modify" and updated. Every field is copied from
     * the screen just before the write.
     */
    private void saveTimesheet() {
        boolean isNew = _item == null;
        if (isNew) {
            _item = new Timesheet();

            _logger.logSaveTimesheet("new");
        } else {
            _logger.logSaveTimesheet("modify");
        }

        _item.jobId = _jobId;
        _item.setStartTime(_startCalendar.getTime());
        _item.setEndTime(_endCalendar.getTime());

        // The list is replaced rather than appended to, so breaks deleted on screen disappear from
        // the saved record.
        _item.breaks.clear();
        _item.breaks.addAll(this.breaks);

        if (_extraPayInput != null) {
            // Parses the extra pay as typed, the counterpart of the formatDecimal text put in the
            // field on load.
            _item.extraPay = NumberFormatUtils.parseDouble(_extraPayInput.getText().toString());
        }

        if (_useJobPayRateSwitch != null) {
            _item.useJobPayRate = _useJobPayRateSwitch.isChecked();
        }

        // The note defaults to empty, so a missing edit text or null text still saves a non-null
        // string.
        _item.note = "";
        EditText noteEditText = _noteLayout.getEditText();
        if (noteEditText != null) {
            Editable noteText = noteEditText.getText();
            if (noteText != null) {
                _item.note = noteText.toString();
            }
        }

        TimesheetDao timesheetDao = new TimesheetDao(this);
        if (isNew) {
            timesheetDao.insertTimesheet(_item);
        } else {
            timesheetDao.updateTimesheet(_item);
        }
    }

    /**
     * Works on a copy (a clone of an existing break or a new one), so times changed in the pickers
     * are discarded if the dialog is cancelled. The start and end rows open pickers whose results
     * are written to this copy and relabel this dialog view.
     */
    final void showBreakDialog(final TimesheetBreak tb) {
        final TimesheetBreak captured = tb != null ? tb.clone() : new TimesheetBreak(this);

        ViewGroup container = findViewById(R.id.timesheet_detail_layout);
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_break_detail, container, false);

        RelativeLayout startButton = view.findViewById(R.id.start_time_row);
        if (startButton != null) {
            TextView startTimeView = view.findViewById(R.id.start_time_label);
            if (startTimeView != null) {
                startTimeView.setText(DateTimeUtils.formatTimeSlot(this, captured.startHourMin));
            }

            startButton.setOnClickListener(new BreakStartClickListener(this, captured, view));
        }

        RelativeLayout endButton = view.findViewById(R.id.end_time_row);
        if (endButton != null) {
            TextView endTimeView = view.findViewById(R.id.end_time_label);
            if (endTimeView != null) {
                endTimeView.setText(DateTimeUtils.formatTimeSlot(this, captured.endHourMin));
            }

            endButton.setOnClickListener(new BreakEndClickListener(this, captured, view));
        }

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setView(view);
        dialogBuilder.setTitle(getString(R.string.break_info));
        // Both buttons get null listeners here. The positive button's real handler is attached
        // after show(), because a builder-set button always dismisses the dialog, even when the
        // interval would be rejected.
        dialogBuilder.setPositiveButton(android.R.string.yes, null).setNegativeButton(android.R.string.no, null);

        final AlertDialog dialog = dialogBuilder.create();
        dialog.show();

        // getButton returns the button only after show(), hence this order.
        Button okButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        okButton.setText(R.string.ok);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Calendar start = DateTimeUtils.calendarForTimeSlot(captured.startHourMin);
                Calendar end = DateTimeUtils.calendarForTimeSlot(captured.endHourMin);

                // Only an end strictly later than the start at minute level is accepted; otherwise
                // the dialog stays open and an error message is shown. For example, 12:30–12:30 is
                // rejected.
                if (DateTimeUtils.isAfterMinute(end, start)) {
                    dialog.dismiss();

                    // A new break is appended. For an edited break, copies of the new times are
                    // written into the original object, which is already an element of breaks, so
                    // the list itself needs no replacement.
                    if (tb == null) {
                        breaks.add(captured);
                    } else {
                        tb.startHourMin = new HourMinute(captured.startHourMin.copy());
                        tb.endHourMin = new HourMinute(captured.endHourMin.copy());
                    }

                    // refresh layout
                    showBreaks((ArrayList<TimesheetBreak>)breaks.clone());
                } else {
                    DialogHelper.showTitledMessageDialog(TimesheetDetailActivity.this,
                            getString(R.string.message_error_title),
                            getString(R.string.message_error_timesheet_interval));
                }
            }
        });
    }

    /**
     * Gathers every problem into one message, one per line, and shows it once; returns true only
     * when nothing was added.
     */
    private boolean validateInput() {
        StringBuilder message = new StringBuilder();
        String newLine = System.getProperty("line.separator");

        if (DateTimeUtils.isOnOrAfterMinute(_startCalendar, _endCalendar)) {
            message.append(getString(R.string.message_error_timesheet_interval));
            message.append(newLine);
        }

        // max start to end time interval
        if (DateTimeUtils.daysBetweenCalendars(_startCalendar, _endCalendar) > 7) {
            // Reported only when daysBetweenCalendars gives more than 7, so a span of exactly 7
            // days still passes.
            message.append(getString(R.string.message_error_timesheet_invalid_day_interval));
            message.append(newLine);
        }

        // check breaks to prevent overlapping intervals
        for (TimesheetBreak tb: breaks) {
            // The loop stops after the first overlapping break, so the overlap message appears at
            // most once; a blank line separates it from any earlier message.
            boolean hasOverlap = false;

            for (TimesheetBreak tb2: breaks) {
                if (tb2 != tb && DateTimeUtils.timeSlotsOverlap(tb.startHourMin, tb.endHourMin, tb2.startHourMin, tb2.endHourMin)) {
                    hasOverlap = true;
                    break;
                }
            }

            if (hasOverlap) {
                if (!TextUtils.isEmpty(message.toString())) {
                    message.append(newLine);
                }

                message.append(getString(R.string.message_error_timesheet_break_overlap));
                message.append(newLine);
                break;
            }
        }

        if (!TextUtils.isEmpty(message.toString())) {
            DialogHelper.showTitledMessageDialog(this,
                    getString(R.string.message_error_title),
                    message.toString());
            return false;
        } else {
            return true;
        }
    }

    /**
     * Converts the break's slots to calendars and moves either the start or the end to the picked
     * time by adding the difference. Hour and minute are then read back into new HourMinute
     * objects. The other side is never adjusted: a 12:00–12:30 break given a new start of 12:45
     * becomes 12:45–12:30 with a red start label, and the dialog's OK handler then refuses it.
     */
    final void updateBreakTime(boolean isStartTime, TimesheetBreak tb, int hour, int min, View view) {
        final Calendar newTime = DateTimeUtils.calendarAtTime(hour, min);
        final Calendar start = DateTimeUtils.calendarForTimeSlot(tb.startHourMin);
        final Calendar end = DateTimeUtils.calendarForTimeSlot(tb.endHourMin);

        if (isStartTime) {
            long deltaTime = newTime.getTimeInMillis() - start.getTimeInMillis();
            start.setTimeInMillis(start.getTimeInMillis() + deltaTime);
        } else {
            long deltaTime = newTime.getTimeInMillis() - end.getTimeInMillis();
            end.setTimeInMillis(end.getTimeInMillis() + deltaTime);
        }

        tb.startHourMin = new HourMinute(start.get(Calendar.HOUR_OF_DAY), start.get(Calendar.MINUTE));
        tb.endHourMin = new HourMinute(end.get(Calendar.HOUR_OF_DAY), end.get(Calendar.MINUTE));

        // update break text
        if (view != null) {
            // view is the dialog's content view. Both labels are refreshed because both slots were
            // replaced, but only the start label carries the red/black validity colour.
            TextView endTimeView = view.findViewById(R.id.end_time_label);
            if (endTimeView != null) {
                endTimeView.setText(DateTimeUtils.formatTimeSlot(this, tb.endHourMin));
            }

            TextView startTimeView = view.findViewById(R.id.start_time_label);
            if (startTimeView != null) {
                startTimeView.setText(DateTimeUtils.formatTimeSlot(this, tb.startHourMin));
                startTimeView.setTextColor(DateTimeUtils.isOnOrAfterMinute(start, end) ? Color.RED : Color.BLACK);
            }
        }
    }

    /**
     * Holds the activity and the exact break object of its row, so edit and delete act on that
     * element of breaks.
     */
    static class BreakItemClickListener implements View.OnClickListener {
        final TimesheetDetailActivity activity;
        final TimesheetBreak tb;

        BreakItemClickListener(TimesheetDetailActivity activity, TimesheetBreak tb) {
            this.activity = activity;
            this.tb = tb;
        }

        @Override
        public void onClick(View v) {
            // Entry order matters: index 0 is edit and index 1 is delete, matching the cases in
            // BreakItemMenuListener.
            CharSequence[] entries = new CharSequence[2];
            entries[0] = activity.getString(R.string.action_edit);
            entries[1] = activity.getString(R.string.action_delete);
            DialogHelper.showListDialog(activity, activity.getString(R.string.action_menu),
                    entries, new BreakItemMenuListener(this));
        }
    }

    static class BreakItemMenuListener implements DialogInterface.OnClickListener {
        final BreakItemClickListener owner;

        BreakItemMenuListener(BreakItemClickListener owner) {
            this.owner = owner;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Case 0 opens the break dialog on the row's original break; case 1 asks for
            // confirmation before deleting.
            switch (which) {
                case 0:
                    owner.activity.showBreakDialog(owner.tb);
                    break;

                case 1: {
                    String message = owner.activity.getString(R.string.message_delete_item);
                    DialogHelper.showConfirmDialog(owner.activity, null, message, new BreakDeleteConfirmListener(this), null);
                }
                    break;
            }
        }
    }

    static class BreakDeleteConfirmListener implements DialogInterface.OnClickListener {
        final BreakItemMenuListener owner;

        BreakDeleteConfirmListener(BreakItemMenuListener owner) {
            this.owner = owner;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Removes the row's break from the working list, then redraws from a copy as
            // showBreaks requires.
            owner.owner.activity.breaks.remove(owner.owner.tb);
            owner.owner.activity.showBreaks((ArrayList<TimesheetBreak>) owner.owner.activity.breaks.clone());
        }
    }

    static class BreakStartClickListener implements View.OnClickListener {
        final TimesheetDetailActivity activity;
        final TimesheetBreak tb;
        final View view;
        BreakStartClickListener(TimesheetDetailActivity activity, TimesheetBreak b, View v) {
            this.activity = activity;
            this.tb = b;
            this.view = v;
        }

        @Override
        public void onClick(View v) {
            // Presets the picker to the dialog copy's start time; the picked time goes through
            // updateBreakTime along with the dialog view, so its labels follow.
            TimePickerDialog dialog = new TimePickerDialog(activity, new BreakStartTimeSetListener(this), tb.startHourMin.hour, tb.startHourMin.minute, DateTimeUtils.is24HourFormat(activity));
            dialog.show();
        }
    }

    static class BreakStartTimeSetListener implements TimePickerDialog.OnTimeSetListener {
        final BreakStartClickListener owner;

        BreakStartTimeSetListener(BreakStartClickListener owner) {
            this.owner = owner;
        }

        @Override
        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
            // true selects the start slot of the dialog's copy.
            owner.activity.updateBreakTime(true, owner.tb, hourOfDay, minute, owner.view);
        }
    }

    static class BreakEndClickListener implements View.OnClickListener {
        final TimesheetDetailActivity activity;
        final TimesheetBreak tb;
        final View view;

        BreakEndClickListener(TimesheetDetailActivity activity, TimesheetBreak b, View v) {
            this.activity = activity;
            this.tb = b;
            this.view = v;
        }

        @Override
        public void onClick(View v) {
            // Presets the picker to the dialog copy's end time, with the same flow as the start
            // picker.
            TimePickerDialog dialog = new TimePickerDialog(activity, new BreakEndTimeSetListener(this), tb.endHourMin.hour, tb.endHourMin.minute, DateTimeUtils.is24HourFormat(activity));
            dialog.show();
        }
    }

    static class BreakEndTimeSetListener implements TimePickerDialog.OnTimeSetListener {
        final BreakEndClickListener owner;

        BreakEndTimeSetListener(BreakEndClickListener owner) {
            this.owner = owner;
        }

        @Override
        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
            // false selects the end slot of the dialog's copy.
            owner.activity.updateBreakTime(false, owner.tb, hourOfDay, minute, owner.view);
        }
    }
}
