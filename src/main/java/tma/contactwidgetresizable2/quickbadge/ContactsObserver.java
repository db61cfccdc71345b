package tma.contactwidgetresizable2.quickbadge;

import a.a.c.d;

import android.arch.lifecycle.j;

import java.util.List;

/**
 * Forwards each loaded list of numbers to the given live data.
 */
final class ContactsObserver implements d {
    private final j target;

    private ContactsObserver(j target) {
        this.target = target;
    }

    static d create(j target) {
        return new ContactsObserver(target);
    }

    /**
     * Values are cast to a raw List, so the element type is not checked here.
     */
    @Override
    public void a(Object s) {
        target.a((List) s);
    }

}
