/*
 * Loads the phone numbers of one contact, named by a lookup key from the launching intent, and
 * exposes them as LiveData. handleIntent must run before loadContacts, because the query reads
 * lookupKey. loadContacts runs the query on the io scheduler and posts its result into contacts
 * through ContactsObserver. The subscriptions are collected so that onCleared can dispose of them.
 */
package tma.contactwidgetresizable2.quickbadge;

import io.reactivex.Single;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

import android.app.Application;
import android.arch.lifecycle.AndroidViewModel;
import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.MutableLiveData;
import android.content.Intent;
import android.database.Cursor;
import android.provider.ContactsContract;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import tma.contactwidgetresizable2.FormTypes;
import tma.contactwidgetresizable2.model.StringPair;

public class QuickBadgeViewModel extends AndroidViewModel {

    private final MutableLiveData<List<StringPair>> contacts = new MutableLiveData<>();
    private final CompositeDisposable disposables = new CompositeDisposable();
    private String lookupKey;

    public QuickBadgeViewModel(Application application) {
        super(application);
    }

    @Override
    protected void onCleared() {
        super.onCleared();
        // Disposes any query still running, so it cannot post into a cleared ViewModel.
        disposables.clear();
    }

    public LiveData<List<StringPair>> getContacts() {
        return contacts;
    }

    public void loadContacts() {
        // Each call starts a new query and adds a new subscription; the results arrive on an io
        // thread.
        disposables.add(Single.fromCallable(this::queryPhoneNumbers)
                .subscribeOn(Schedulers.io())
                .subscribe(ContactsObserver.create(contacts)));
    }

    public void handleIntent(Intent intent) {
        lookupKey = intent.getStringExtra("tma.contactwidgetresizable2.LOOKUP_KEY");
    }

    private List<StringPair> queryPhoneNumbers() {
        // The empty list is what comes back when the cursor is null or has no rows, and the
        // activity treats that as having no numbers.
        List<StringPair> contacts = Collections.emptyList();
        Cursor cursor = getApplication().getContentResolver().query(ContactsContract.Data.CONTENT_URI,
                FormTypes.PHONE_PROJECTION,
                ContactsContract.Data.LOOKUP_KEY + "=? AND " + ContactsContract.Data.MIMETYPE + "=?",
                new String[]{lookupKey, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE}, null);

        if (cursor != null) {
            try {
                // The HashSet removes repeated pairs only as far as StringPair's equals and
                // hashCode allow. The order of the resulting list is the set's, not the query's.
                HashSet<StringPair> set = new HashSet<>();
                while (cursor.moveToNext()) {
                    // getTypeLabel turns the type code in column 2 into a localized label. When
                    // the type is custom, it uses the custom label in column 3 instead.
                    CharSequence label = ContactsContract.CommonDataKinds.Phone.getTypeLabel(getApplication().getResources(),
                            cursor.getInt(2),
                            cursor.getString(3));
                    set.add(new StringPair(cursor.getString(1), label.toString()));
                }
                if (set.size() > 0) {
                    contacts = new ArrayList<>(set);
                }
            } finally {
                cursor.close();
            }
        }

        return contacts;
    }

}
