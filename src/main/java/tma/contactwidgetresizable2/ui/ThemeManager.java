/*
 * Edits the look of one widget, previews the changes on a sample contact and writes them to the
 * theme provider when the done button is tapped. onCreate reads the widget id and starts a query
 * for its row. onQueryResult replaces settings with the stored options, and loadSettings pushes
 * them into the controls. Each user change updates settings, records its column in pendingChanges
 * and refreshes the preview. saveAndFinish then writes only those recorded columns in one update.
 * updatingUi keeps the switch listeners from recording the values that loadSettings sets.
 */
package tma.contactwidgetresizable2.ui;

import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import tma.contactwidgetresizable2.FormTypes;
import tma.contactwidgetresizable2.R;
import tma.contactwidgetresizable2.loaders.ContactQueryHandler;
import tma.contactwidgetresizable2.model.WidgetOptions;
import tma.contactwidgetresizable2.provider.WidgetContract;
import tma.contactwidgetresizable2.utils.ColorButton;
import tma.contactwidgetresizable2.utils.PersonIconDrawable;

/**
 * Form taps from FormViewAdapter are answered with the pro-upgrade dialog, and query results from
 * ContactQueryHandler arrive in onQueryResult.
 */
public class ThemeManager extends AppCompatActivity implements
        ContactQueryHandler.QueryCallback,
        FormViewAdapter.OnFormClickListener {
    /**
     * Holds the widget settings: the defaults until the query returns the widget's row.
     */
    private WidgetOptions settings = new WidgetOptions();

    /**
     * Holds if current ui update is because of data loading.
     */
    private boolean updatingUi;

    private TextView nameView;
    private ImageView quickActionIcon;
    private SwitchCompat nameSwitch;
    private SwitchCompat quickIconSwitch;
    private SwitchCompat settingsSwitch;
    private ColorButton settingsIconButton;
    private SeekBar nameSizeSeek;

    /**
     * Holds data that needs to be saved when the user leave this activity.
     */
    private final ContentValues pendingChanges = new ContentValues();

    /**
     * Holds the current widget id.
     */
    private int widgetId = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.theme_manager_layout);
        // The views are found before the query starts, because loadSettings writes to the fields
        // set here.
        initViews();

        Intent intent = getIntent();
        if (intent != null) {
            // Without the extra, the id is INVALID_APPWIDGET_ID, and both the query and the later
            // update target that id.
            widgetId = intent.getIntExtra(
                    AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);

            // settings is replaced only in onQueryResult; until then the listeners change the
            // defaults. A null intent starts no query at all.
            new ContactQueryHandler(getContentResolver(), this)
                    .startQuery(-1, null,
                            WidgetContract.ThemeContract.themeUri,
                            FormTypes.WIDGET_PROJECTION,
                            "appwidget_id=?",
                            new String[]{String.valueOf(widgetId)}, null);
        }
    }

    private void initViews() {
        // Preview
        ((ImageView) findViewById(R.id.contact_image))
                .setImageDrawable(new PersonIconDrawable(this));
        quickActionIcon = (ImageView) findViewById(R.id.contact_quick_action);

        nameView = (TextView) findViewById(R.id.contact_name);
        // The preview shows a placeholder name rather than a real contact.
        nameView.setText(R.string.default_name);

        // Form types
        RecyclerView formList = (RecyclerView) findViewById(R.id.form_picker_list);

        LinearLayoutManager manager = new LinearLayoutManager(this);
        manager.setOrientation(LinearLayoutManager.HORIZONTAL);

        formList.setLayoutManager(manager);
        FormViewAdapter formAdapter = new FormViewAdapter(this);

        formList.setHasFixedSize(true);
        formList.setAdapter(formAdapter);

        // ThemeSettings
        nameSwitch = (SwitchCompat) findViewById(R.id.name_switch);
        // Skipped while loadSettings runs, because setChecked fires this listener too; otherwise
        // the loaded value would be queued for saving again.
        nameSwitch.setOnCheckedChangeListener(new SwitchCompat.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (!updatingUi) {
                    settings.setNameVisible(isChecked);
                    // Keys are theme column names. ContentValues keeps only the last value per
                    // key, so toggling twice saves only the final state.
                    pendingChanges.put(
                            "name_visibility",
                            isChecked);
                    applyNameSettings();
                }
            }
        });

        nameSizeSeek = (SeekBar) findViewById(R.id.name_size_seek);
        nameSizeSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Here fromUser does the job of updatingUi: the setProgress call in loadSettings
                // is not recorded.
                if (fromUser) {
                    // Progress is offset by 10, so progress 0 gives size 10 and progress 14 gives
                    // size 24; loadSettings subtracts the same 10.
                    int textSize = progress + 10;
                    settings.setFontSize(textSize);
                    pendingChanges.put(
                            "font_size",
                            textSize);
                    applyNameSettings();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                //Do nothing
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                //Do nothing
            }
        });

        settingsSwitch = (SwitchCompat) findViewById(R.id.settings_switch);
        settingsSwitch.setOnCheckedChangeListener(new SwitchCompat.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (!updatingUi) {
                    // Sets the settings-tile flag, stored under the "settings" column. The preview
                    // is not redrawn for this switch.
                    settings.setSettingsTileVisible(isChecked);
                    pendingChanges.put(
                            "settings",
                            isChecked);
                }
            }
        });

        quickIconSwitch = (SwitchCompat) findViewById(R.id.quick_icon_switch);
        quickIconSwitch.setOnCheckedChangeListener(new SwitchCompat.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (!updatingUi) {
                    // The checked state is stored as the hidden flag, so a checked switch hides
                    // the preview icon through applyQuickIconSettings.
                    settings.setQuickIconHidden(isChecked);
                    pendingChanges.put(
                            "quick_icon_vis",
                            isChecked);
                    applyQuickIconSettings();
                }
            }
        });

        // Colors
        settingsIconButton = (ColorButton) findViewById(R.id.settings_icon);

        ColorButton nameTextColor = (ColorButton) findViewById(R.id.name_text_color);
        ColorButton nameBackColor = (ColorButton) findViewById(R.id.name_back_color);
        ColorButton frameColor = (ColorButton) findViewById(R.id.frame_color);
        ColorButton thumbColor = (ColorButton) findViewById(R.id.thumb_color);
        ColorButton thumbBackColor = (ColorButton) findViewById(R.id.thumb_back_color);

        // These are the starting swatch colors; only settingsIconButton is later recolored from
        // the loaded settings.
        int colorPrimary = ContextCompat
                .getColor(this, R.color.colorPrimary);
        int colorPrimaryDark = ContextCompat
                .getColor(this, R.color.colorPrimaryDark);

        nameTextColor.setDrawableColor(Color.WHITE);
        nameBackColor.setDrawableColor(colorPrimaryDark);
        frameColor.setDrawableColor(Color.WHITE);
        thumbColor.setDrawableColor(Color.WHITE);
        thumbBackColor.setDrawableColor(colorPrimary);
        settingsIconButton.setDrawableColor(Color.WHITE);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        // The navigation icon works as the done button: it saves and closes the screen.
        toolbar.setNavigationIcon(R.drawable.ic_done_white_24dp);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                saveAndFinish();
            }
        });
    }

    private void loadSettings() {
        // The flag covers the whole block, so each setChecked below skips its listener's save
        // path. It has to be reset at the end, or later user taps would be ignored.
        updatingUi = true;

        // Mirrors isSettingsTileVisible, the same flag the switch's listener writes.
        settingsSwitch.setChecked(settings.isSettingsTileVisible());
        // Black when the stored flag is set and white otherwise, the same mapping that
        // settingsIconColor uses.
        settingsIconButton.setDrawableColor(settings.isSettingsIconBlack()
                ? Color.BLACK
                : Color.WHITE);

        // The preview is refreshed directly here, because the guarded listeners skip that step.
        quickIconSwitch.setChecked(settings.isQuickIconHidden());
        applyQuickIconSettings();

        nameSwitch.setChecked(settings.isNameVisible());
        // The reverse of the seek listener's offset: a stored size of 18 sets the bar to 8. This
        // setProgress is not counted as coming from the user.
        nameSizeSeek.setProgress(settings.getFontSize() - 10);
        applyNameSettings();

        updatingUi = false;
    }

    /**
     * Reached from onFormClick with a null view as well as through its public View signature; the
     * view argument is never used.
     */
    public void buyPro(View v) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.buy_pro)
                .setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                intent.setData(Uri.parse("market://details?id=tma.contactswidgetplus"));
                                startActivity(intent);
                                dialog.dismiss();
                            }
                        })
                .setNegativeButton(android.R.string.cancel,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        });

        builder.create().show();
    }

    /**
     * The font size is applied only while the name is shown; a hidden name keeps its previous text
     * size.
     */
    private void applyNameSettings() {
        if (settings.isNameVisible()) {
            nameView.setVisibility(View.VISIBLE);
            // setTextSize(float) reads the value as scaled pixels.
            nameView.setTextSize(settings.getFontSize());
        } else {
            nameView.setVisibility(View.GONE);
        }
    }

    /**
     * The icon is hidden when isQuickIconHidden is true and shown when it is false.
     */
    private void applyQuickIconSettings() {
        quickActionIcon.setVisibility(settings.isQuickIconHidden()
                ? View.GONE
                : View.VISIBLE);
    }

    /**
     * Each tap flips the stored flag. A black swatch means a black settings icon, white a white
     * one, matching loadSettings.
     */
    public void settingsIconColor(View v) {
        settings.setSettingsIconBlack(!settings.isSettingsIconBlack());
        pendingChanges.put(
                "settings_icon_color",
                settings.isSettingsIconBlack());

        // Only the swatch is recolored; this setting does not change the preview.
        settingsIconButton.setDrawableColor(settings.isSettingsIconBlack()
                ? Color.BLACK
                : Color.WHITE);
    }

    private void saveAndFinish() {
        // With no recorded change nothing is written; otherwise only the changed columns of this
        // widget's row are updated.
        if (pendingChanges.size() > 0) {
            // finish runs right after the update starts; nothing here waits for the update to
            // complete.
            new ContactQueryHandler(getContentResolver())
                    .startUpdate(-1, null,
                            WidgetContract.ThemeContract.themeUri,
                            pendingChanges,
                            "appwidget_id=?",
                            new String[]{String.valueOf(widgetId)});
        }
        finish();
    }

    @Override
    public void onFormClick() {
        // Every form tile tap opens the pro-upgrade dialog; no form is selected here.
        buyPro(null);
    }

    @Override
    public void onQueryResult(Cursor cursor) {
        if (cursor != null) {
            try {
                // Only the first row is read. With no row, settings keeps its defaults and the
                // controls keep their starting values.
                if (cursor.moveToFirst()) {
                    // pendingChanges is not cleared here, so columns changed before the result
                    // arrived are still saved.
                    settings = new WidgetOptions(cursor);
                    // The controls and preview are refreshed only when a row was read.
                    loadSettings();
                }
            } finally {
                cursor.close();
            }
        }
    }
}
