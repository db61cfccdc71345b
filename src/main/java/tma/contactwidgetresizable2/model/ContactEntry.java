package tma.contactwidgetresizable2.model;

/**
 * kind records which constructor built the entry: 0 for lookup only, 1 for full, 2 for copy.
 */
public class ContactEntry {
    private final String lookupUri;
    private final String phoneNumber;
    private final int kind;
    private int order;
    private String label;

    //kind = 0
    public ContactEntry(String lookupUri) {
        // For this kind, order stays 0 and label stays null.
        kind = 0;
        phoneNumber = "-1";
        this.lookupUri = lookupUri;

    }

    //kind = 1
    public ContactEntry(String lookupUri, String phoneNumber, int order, String label) {
        this.lookupUri = lookupUri;
        this.phoneNumber = phoneNumber;
        this.order = order;
        this.label = label;
        kind = 1;
    }

    //copy, kind = 2
    public ContactEntry(ContactEntry c) {
        // A copy is always kind 2, whatever the source kind was.
        kind = 2;
        phoneNumber = c.getPhoneNumber();
        this.lookupUri = c.getLookupUri();
        this.label = c.getLabel();
        this.order = c.getOrder();
    }



    public int getKind() {
        return kind;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public String getLookupUri() {
        return lookupUri;
    }

    public int getOrder() {
        return order;
    }
    public String getLabel() {
        return label;
    }
}
