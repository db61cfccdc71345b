package tma.contactwidgetresizable2.model;

/**
 * kind records which constructor built the entry: 0 for text only, 1 for full, 2 for copy.
 */
public class ContactEntry {
    private final String text;
    private final String phoneId;
    private final int kind;
    private int phoneType;
    private String label;

    //kind = 0
    public ContactEntry(String text) {
        // For this kind, phoneType stays 0 and label stays null.
        kind = 0;
        phoneId = "-1";
        this.text = text;

    }

    //kind = 1
    public ContactEntry(String text, String phoneId, int phoneType, String label) {
        this.text = text;
        this.phoneId = phoneId;
        this.phoneType = phoneType;
        this.label = label;
        kind = 1;
    }

    //copy, kind = 2
    public ContactEntry(ContactEntry c) {
        // A copy is always kind 2, whatever the source kind was.
        kind = 2;
        phoneId = c.getPhoneId();
        this.text = c.getText();
        this.label = c.getLabel();
        this.phoneType = c.getPhoneType();
    }



    public int getKind() {
        return kind;
    }

    public String getPhoneId() {
        return phoneId;
    }

    public String getText() {
        return text;
    }

    public int getPhoneType() {
        return phoneType;
    }
    public String getLabel() {
        return label;
    }
}
