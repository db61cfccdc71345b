/*
 * Pairs a list of ContactData with a count that is passed in rather than taken from the list, so
 * getCount() may differ from getItems().size().
 */
package tma.contactwidgetresizable2.model;

import java.util.ArrayList;

public class ContactDataList {
    private final ArrayList<ContactData> items;
    private final int count;

    public ContactDataList(ArrayList<ContactData> items, int count) {
        this.items = items;
        this.count = count;
    }

    public ArrayList<ContactData> getItems() {
        return items;
    }

    public int getCount() {
        return count;
    }
}
