/*
 * Shows the details of one app passed in the intent as a serialized AppObject under "app_object".
 * Each field is written into its text view behind a localized label.
 */
package com.obriria.updatesoftwarepro;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import object.AppObject;

public class AppActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app);
        AppObject app = (AppObject) getIntent().getSerializableExtra("app_object");
        // Without the extra there is nothing to show, so the screen closes at once. The return
        // skips the view lookups that follow.
        if (app == null) {
            finish();
            return;
        }
        // Only text fields are shown, because the icon is transient and does not travel with the
        // serialized object.
        setTitle(app.name);
        ((TextView) findViewById(R.id.tvName)).setText(app.name);
        ((TextView) findViewById(R.id.tvPackage)).setText(app.packageName);
        ((TextView) findViewById(R.id.tvVersion)).setText(getString(R.string.version) + " " + app.versionName);
        ((TextView) findViewById(R.id.tvSize)).setText(getString(R.string.size) + ": " + app.sizeText);
        ((TextView) findViewById(R.id.tvInstalled)).setText(getString(R.string.installed) + ": " + app.installDate);
        ((TextView) findViewById(R.id.tvUpdated)).setText(getString(R.string.updated) + ": " + app.updateDate);
    }
}
