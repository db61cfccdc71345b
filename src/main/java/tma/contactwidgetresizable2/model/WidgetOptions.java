/*
 * Display settings for one widget, either left at their defaults or read from a settings row. The
 * field defaults are font size 14, settings tile shown and the rest false. These match the
 * defaults that ContactsDbHelper.onUpgrade() gives the settings columns.
 */
package tma.contactwidgetresizable2.model;

import android.database.Cursor;

public class WidgetOptions {
    private boolean nameVisible;
    private int fontSize = 14;
    private boolean settingsTileVisible = true;
    private boolean settingsIconBlack;
    private boolean quickIconHidden;

    public WidgetOptions() {

    }

    /**
     * Column order is fixed: name, font size, settings tile, settings icon colour, quick icon
     * hidden. Only an exact 1 counts as true. The cursor must already be positioned on a row.
     */
    public WidgetOptions(Cursor cur) {
        // Indexes are positions in the cursor's projection, not in the table, where _id,
        // appwidget_id and provider come first. The query must therefore list the five option
        // columns itself.
        nameVisible = (cur.getInt(0) == 1);
        fontSize = cur.getInt(1);
        settingsTileVisible = (cur.getInt(2) == 1);
        settingsIconBlack = (cur.getInt(3) == 1);
        quickIconHidden = (cur.getInt(4) == 1);
    }

    public boolean isNameVisible() {
        return nameVisible;
    }

    public void setNameVisible(boolean nameVisible) {
        this.nameVisible = nameVisible;
    }

    public int getFontSize() {
        return fontSize;
    }

    public void setFontSize(int fontSize) {
        this.fontSize = fontSize;
    }

    public boolean isSettingsTileVisible() {
        return settingsTileVisible;
    }

    public void setSettingsTileVisible(boolean settingsTileVisible) {
        this.settingsTileVisible = settingsTileVisible;
    }

    public boolean isSettingsIconBlack() {
        return settingsIconBlack;
    }

    public void setSettingsIconBlack(boolean settingsIconBlack) {
        this.settingsIconBlack = settingsIconBlack;
    }

    public boolean isQuickIconHidden() {
        return quickIconHidden;
    }

    public void setQuickIconHidden(boolean quickIconHidden) {
        this.quickIconHidden = quickIconHidden;
    }
}
