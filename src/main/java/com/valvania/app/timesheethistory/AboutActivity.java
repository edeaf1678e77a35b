/*
 * Shows the about screen: a tab host with an about tab and a what's-new tab, filled with HTML
 * assets, the installed version name and a mode label. The label's text and background colour
 * follow isPremium(), and are set at creation and again whenever the billing base class reports a
 * premium status change through onPremiumStatusChanged.
 */
package com.valvania.app.timesheethistory;

import app.util.HtmlUtils;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.MenuItem;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.NavUtils;
import androidx.core.content.ContextCompat;

import com.valvania.app.timesheethistory.logic.PremiumBillingActivity;

public class AboutActivity extends PremiumBillingActivity {

    /**
     * The text is set before the background is cast to GradientDrawable, so if the background is
     * missing or of another type the exception is caught and logged, and the label keeps its new
     * text but not its colour.
     */
    private void updateModeLabel() {
        try {
            TextView modeLabel = findViewById(R.id.app_mode);
            if (modeLabel != null) {
                modeLabel.setText(isPremium()?getString(R.string.premium):getString(R.string.basic));
                GradientDrawable shape = (GradientDrawable) modeLabel.getBackground().getCurrent();
                if (shape != null) {
                    shape.setColor(isPremium() ? ContextCompat.getColor(this, R.color.app_mode_premium) : ContextCompat.getColor(this, R.color.app_mode_basic));
                }
            }
        } catch (Exception e) {
            Log.e(AboutActivity.class.getSimpleName(), "Error in setting app mode label. ", e);
        }
    }

    @Override
    protected void onPremiumStatusChanged() {
        updateModeLabel();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);

        try {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        } catch (Exception e) {
            Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();
        }

        TextView textView = findViewById(R.id.open_source_licences);
        if (textView != null) {
            textView.setText(HtmlUtils.loadHtmlAsset(this, "open_source_licences.html"));
        }

        textView = findViewById(R.id.whats_new);
        if (textView != null) {
            // The link movement method lets links in the what's-new HTML respond to taps; the
            // licences text is set without one.
            textView.setMovementMethod(LinkMovementMethod.getInstance());
            textView.setText(HtmlUtils.loadHtmlAsset(this, "whats_new.html"));
        }

        PackageInfo info = null;
        try {
            info = getPackageManager().getPackageInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e1) {
            e1.printStackTrace();
        }
        // Falls back to an empty string when the package lookup fails, so the version view then
        // shows blank text.
        String version = info != null ? info.versionName : "";

        textView = findViewById(R.id.app_version);
        if (textView != null) {
            textView.setText(version);
        }

        updateModeLabel();

        TabHost host = findViewById(R.id.about_tab_host);
        // setup() must run before addTab on a TabHost that is taken from a layout.
        host.setup();

        //Tab0
        String tabName = getString(R.string.tab_about);
        // The localized title serves as both the tab's tag and its indicator label, while tab0 and
        // tab1 are content view ids in the layout.
        TabHost.TabSpec spec = host.newTabSpec(tabName);
        spec.setContent(R.id.tab0);
        spec.setIndicator(tabName);
        host.addTab(spec);

        //Tab1
        tabName = getString(R.string.tab_whats_new);
        spec = host.newTabSpec(tabName);
        spec.setContent(R.id.tab1);
        spec.setIndicator(tabName);
        host.addTab(spec);


    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == android.R.id.home) {
            try {
                // Any failure in up navigation is shown as a short toast with the exception
                // message instead of propagating, and the item still counts as handled.
                NavUtils.navigateUpFromSameTask(this);
            } catch (Exception e) {
                Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();
            }
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
