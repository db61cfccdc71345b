package tma.contactwidgetresizable2.quickbadge;

import io.reactivex.functions.Consumer;

import android.arch.lifecycle.MutableLiveData;

import java.util.List;

/**
 * Forwards each loaded list of numbers to the given live data.
 */
final class ContactsObserver implements Consumer {
    private final MutableLiveData target;

    private ContactsObserver(MutableLiveData target) {
        this.target = target;
    }

    static Consumer create(MutableLiveData target) {
        return new ContactsObserver(target);
    }

    /**
     * Values are cast to a raw List, so the element type is not checked here.
     */
    @Override
    public void accept(Object s) {
        target.postValue((List) s);
    }

}
