/*
 * Builds a settings screen that links each row of the settings_activity layout to one shared
 * SettingsStore. Two rows flip a switch and save its new state. Four rows show a stored time of
 * day and, when tapped, open a time picker through a click listener that saves the choice and
 * relabels the row. Any row or view missing from the layout is skipped without error. Both back
 * and the action bar's Up button leave through navigateUpFromSameTask.
 */
package com.valvania.app.timesheethistory;

import model.HourMinute;

import app.util.DateTimeUtils;
import app.util.SettingsStore;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.app.NavUtils;

public class SettingsActivity extends AppCompatActivity {
	
	@Override
    public void onBackPressed() {

    	// The screen first navigates up to its parent. A failure, such as no parent being
    	// declared, is shown as a toast instead of crashing, and super.onBackPressed still runs
    	// afterwards.
    	try{
    		NavUtils.navigateUpFromSameTask(this);
    	}
    	catch (Exception ex){
    		Toast.makeText(this, ex.getMessage(), Toast.LENGTH_SHORT).show();
    	}
    	
        super.onBackPressed();

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

    	super.onCreate(savedInstanceState);		
		// This must come before every findViewById below, or those lookups find nothing and return
		// null.
		setContentView(R.layout.settings_activity);

    	try{
    		// getSupportActionBar can return null when the theme has no action bar. The exception
    		// that follows is caught and shown as a toast.
    		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    	}
    	catch (Exception ex){
    		Toast.makeText(this, ex.getMessage(), Toast.LENGTH_SHORT).show();
    	}
    	
    	// A single store instance is captured by every listener created below.
    	final SettingsStore settingsStore = new SettingsStore(this);
    	
    	RelativeLayout groupErrorPay = findViewById(R.id.group_error_pay);
    	if (groupErrorPay != null){
	        
	        final SwitchCompat payErrorSwitch = findViewById(R.id.switch_payError);
	        if (payErrorSwitch != null){
				payErrorSwitch.setChecked(settingsStore.isDisplayPayError());
	        }
	        
	        // The whole row is the tap target. A tap flips the switch, then saves the switch's new
	        // state. If the layout has no switch, the tap does nothing.
	        groupErrorPay.setOnClickListener(new View.OnClickListener() {
				public void onClick(View arg0) {
					if (payErrorSwitch != null){
						payErrorSwitch.toggle();
						settingsStore.setDisplayPayError(payErrorSwitch.isChecked());
					}
				}
			});
    	}

    	RelativeLayout groupGrossPay = findViewById(R.id.group_gross_pay);
    	if (groupGrossPay != null){
	        
	        final SwitchCompat grossPay = findViewById(R.id.switch_gross_pay);
	        if (grossPay != null){
	            grossPay.setChecked(settingsStore.isDisplayPaymentList());
	        }
	        
	        groupGrossPay.setOnClickListener(new View.OnClickListener() {
	            public void onClick(View v) {
	                if (grossPay != null){
	                    grossPay.toggle();
	                    settingsStore.setDisplayPaymentList(grossPay.isChecked());
	                }
	            }
	        });
    	}
    	
    	RelativeLayout groupBreakStart = findViewById(R.id.group_break_start);
    	if(groupBreakStart != null){

            // The label may be null. It is still passed to the listener, which checks for null
            // before writing to it.
            TextView breakStartTime = findViewById(R.id.breakStartTime);
            if (breakStartTime != null) {
				HourMinute time = new HourMinute(settingsStore.getDefaultBreakStart());
				breakStartTime.setText(DateTimeUtils.formatTimeOfDay(this, time.hour, time.minute));
            }

            // StartTimeClickListener reads and writes the default break start, the same value this
            // label shows.
            groupBreakStart.setOnClickListener(new StartTimeClickListener(this, settingsStore, breakStartTime));
    	}
    	
    	RelativeLayout groupBreakEnd = findViewById(R.id.group_break_end);
    	if(groupBreakEnd != null){

            TextView breakEndTime = findViewById(R.id.breakEndTime);
            if (breakEndTime != null) {
				HourMinute time = new HourMinute(settingsStore.getDefaultBreakEnd());
				breakEndTime.setText(DateTimeUtils.formatTimeOfDay(this, time.hour, time.minute));
            }

            // EndTimeClickListener reads and writes the default break end, which matches this
            // label.
            groupBreakEnd.setOnClickListener(new EndTimeClickListener(this, settingsStore, breakEndTime));
    	}
    	
    	RelativeLayout groupStart = findViewById(R.id.group_startWorkDay);
    	if (groupStart != null){

			TextView startTime = findViewById(R.id.startWorkDayTime);
            if (startTime != null) {
				HourMinute time = new HourMinute(settingsStore.getDefaultStartTime());
				startTime.setText(DateTimeUtils.formatTimeOfDay(this, time.hour, time.minute));
            }

            // BreakTimeClickListener reads and writes the default start time, the value this label
            // shows.
            groupStart.setOnClickListener(new BreakTimeClickListener(this, settingsStore, startTime));
    	}
    	
    	RelativeLayout groupEnd = findViewById(R.id.group_endWorkDay);
    	if ( groupEnd != null ){

            TextView endTime = findViewById(R.id.endWorkDayTime);
            if (endTime != null) {
        		HourMinute time = new HourMinute(settingsStore.getDefaultEndTime());
        		endTime.setText(DateTimeUtils.formatTimeOfDay(this, time.hour, time.minute));
            }

            // OvertimeClickListener reads and writes the default end time, which matches this
            // label.
            groupEnd.setOnClickListener(new OvertimeClickListener(this, settingsStore, endTime));
    	}
    	
    }
       
    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.pay_calculation_settings, menu);
		// Returning true makes the inflated menu appear.
		return true;
	}

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
		switch (item.getItemId()) {
		    // Respond to the Action Bar's Up/Home button
		    case android.R.id.home:
		        // Up runs through the same path as the back button.
		        onBackPressed();
		        return true;
		}
    
		return super.onOptionsItemSelected(item);
    }
}
