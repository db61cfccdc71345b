/*
 * Links a widget id to the ContactData shown in it and to an int mode. The id starts at -1 and the
 * mode at 2 until they are set, and the contact starts as null.
 */
package tma.contactwidgetresizable2.model;

public class WidgetSlot {
    private int appWidgetId = -1;
    private ContactData contact;

    private int mode = 2;

    public WidgetSlot() {
    }

    public int getAppWidgetId() {
        return appWidgetId;
    }

    public void setAppWidgetId(int appWidgetId) {
        this.appWidgetId = appWidgetId;
    }

    public int getMode() {
        return mode;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public ContactData getContact() {
        return contact;
    }

    public void setContact(ContactData contact) {
        this.contact = contact;
    }

}
