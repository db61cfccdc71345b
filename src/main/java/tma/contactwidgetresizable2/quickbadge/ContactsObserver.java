/*
 * Adapts a MutableLiveData into an RxJava Consumer, so that each phone-number list a query emits
 * reaches the live data's observers.
 */
package tma.contactwidgetresizable2.quickbadge;

import io.reactivex.functions.Consumer;

import android.arch.lifecycle.MutableLiveData;

import java.util.List;

import tma.contactwidgetresizable2.model.StringPair;

/**
 * Forwards each loaded list of numbers to the given live data.
 */
final class ContactsObserver implements Consumer<List<StringPair>> {
    private final MutableLiveData<List<StringPair>> target;

    private ContactsObserver(MutableLiveData<List<StringPair>> target) {
        this.target = target;
    }

    static Consumer<List<StringPair>> create(MutableLiveData<List<StringPair>> target) {
        return new ContactsObserver(target);
    }

    @Override
    public void accept(List<StringPair> numbers) {
        // postValue is used rather than setValue because accept runs on the io scheduler thread.
        target.postValue(numbers);
    }

}
