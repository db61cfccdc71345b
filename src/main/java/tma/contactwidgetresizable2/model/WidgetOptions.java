package tma.contactwidgetresizable2.model;

import android.database.Cursor;

public class WidgetOptions {
    private boolean nameVisible;
    /**
     * 14 matches the DEFAULT given to font_size in ContactsDbHelper.onUpgrade.
     */
    private int fontSize = 14;
    private boolean quickIconVisible = true;
    private boolean settingsVisible;
    private boolean showContactIcon;

    public WidgetOptions() {

    }

    /**
     * Column order is fixed: name, font size, quick icon, settings, contact icon. Only an exact 1
     * counts as true. The cursor must already be positioned on a row.
     */
    public WidgetOptions(Cursor cur) {
        nameVisible = (cur.getInt(0) == 1);
        fontSize = cur.getInt(1);
        quickIconVisible = (cur.getInt(2) == 1);
        settingsVisible = (cur.getInt(3) == 1);
        showContactIcon = (cur.getInt(4) == 1);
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

    public boolean isQuickIconVisible() {
        return quickIconVisible;
    }

    public void setQuickIconVisible(boolean quickIconVisible) {
        this.quickIconVisible = quickIconVisible;
    }

    public boolean isSettingsVisible() {
        return settingsVisible;
    }

    public void setSettingsVisible(boolean settingsVisible) {
        this.settingsVisible = settingsVisible;
    }

    public boolean isShowContactIcon() {
        return showContactIcon;
    }

    public void setShowContactIcon(boolean showContactIcon) {
        this.showContactIcon = showContactIcon;
    }
}
