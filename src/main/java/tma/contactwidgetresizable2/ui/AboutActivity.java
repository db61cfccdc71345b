/*
 * Shows a toolbar with up navigation and a web view that displays a license page bundled in the
 * app's assets.
 */
package tma.contactwidgetresizable2.ui;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.webkit.WebView;

import tma.contactwidgetresizable2.R;

public class AboutActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.about_layout);

        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The title text is turned off, while the up arrow stays.
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        ((WebView) findViewById(R.id.web_view)).loadUrl("file:///android_asset/license.html");
    }
}
