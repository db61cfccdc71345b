/*
 * Lists one contact's phone numbers and hands the chosen number to a dialer or messaging app, then
 * closes. onCreate wires the adapter, gives the intent to the ViewModel and observes its contacts
 * before loading them, asking for READ_CONTACTS first if it is missing. Call taps go through
 * callNumber. If CALL_PHONE is missing, callNumber requests it and keeps the number in
 * pendingNumber until the answer arrives. The ad view follows the activity's pause, resume and
 * destroy.
 */
package tma.contactwidgetresizable2.quickbadge;

import android.Manifest;
import android.annotation.SuppressLint;
import android.arch.lifecycle.Lifecycle;
import android.arch.lifecycle.LifecycleRegistry;
import android.arch.lifecycle.LifecycleRegistryOwner;
import android.arch.lifecycle.ViewModelProviders;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.databinding.DataBindingUtil;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;

import java.util.List;

import tma.contactwidgetresizable2.R;
import tma.contactwidgetresizable2.binding.QuickContactBadgeLayoutBinding;
import tma.contactwidgetresizable2.model.StringPair;

public class QuickContactBadgeActivity extends AppCompatActivity implements LifecycleRegistryOwner, QuickBadgeAdapter.Listener {
    private static final String TAG = QuickContactBadgeActivity.class.getSimpleName();

    /**
     * Served through getLifecycle, so the activity can be the lifecycle owner passed to observe.
     */
    private final LifecycleRegistry lifecycleRegistry = new LifecycleRegistry(this);

    private QuickBadgeViewModel viewModel;
    private QuickBadgeAdapter adapter;
    /**
     * Holds the number from the last call tap made while CALL_PHONE was missing; it is read only
     * when request code 1 comes back granted.
     */
    private String pendingNumber;
    private QuickContactBadgeLayoutBinding binding;

    @Override
    public LifecycleRegistry getLifecycle() {
        return getLifecycleRegistry();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        binding = DataBindingUtil
                .setContentView(this, R.layout.quick_contact_badge_layout);

        viewModel = ViewModelProviders.of(this).get(QuickBadgeViewModel.class);

        AdRequest adRequest = new AdRequest.Builder()
                .build();

        binding.adView.loadAd(adRequest);

        binding.recycler.setLayoutManager(new LinearLayoutManager(this));
        adapter = new QuickBadgeAdapter(this);
        binding.recycler.setAdapter(adapter);

        // The lookup key has to be stored before any loadContacts call, because the query reads
        // it.
        viewModel.handleIntent(getIntent());
        // Observation starts before loading so the posted list reaches showContacts. Because the
        // ViewModel outlives recreation, a list loaded earlier is delivered again to the new
        // observer.
        viewModel.getContacts().observe(this, this::showContacts);

        if (!hasContactsPermission()) {
            // Request code 0 marks the contacts request in onRequestPermissionsResult; loading
            // waits for that answer.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_CONTACTS}, 0);
        } else {
            viewModel.loadContacts();
        }
    }

    private void showContacts(List<StringPair> contacts) {
        // An empty list, which comes from a null cursor or no matching rows, closes the screen
        // with a message instead of showing an empty list.
        if (contacts.size() == 0) {
            Toast.makeText(this, R.string.no_numbers, Toast.LENGTH_SHORT).show();
            finish();
        } else {
            adapter.setItems(contacts);
        }
    }

    private boolean hasContactsPermission() {
        return ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS)
                == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {

            case 0: //Manage Permission provider
                // An empty grantResults, as on an interrupted request, is treated as a denial.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    viewModel.loadContacts();
                } else {
                    Toast.makeText(this, R.string.missing_required_permission, Toast.LENGTH_SHORT)
                            .show();
                    finish();
                }
                break;

            case 1: //Manage Permission call
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Resumes the call tap that caused the request, using the number that
                    // callNumber saved.
                    callNumber(pendingNumber);
                } else {
                    Toast.makeText(this, R.string.missing_required_permission, Toast.LENGTH_SHORT)
                            .show();
                    finish();
                }
        }

    }

    @Override
    public void onCall(String number) {
        callNumber(number);
    }

    @SuppressLint("MissingPermission")
    private void callNumber(String number) {
        if (hasCallPermission()) {
            Intent intent = new Intent(Intent.ACTION_CALL,
                    Uri.fromParts("tel", number, null));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                startActivity(intent);
            } catch (ActivityNotFoundException ex) {
                Toast.makeText(this, R.string.missing_app, Toast.LENGTH_SHORT).show();
            }
            // The screen closes after every attempt, including when no app could take the intent.
            finish();
        } else {
            // Saved for onRequestPermissionsResult, which receives only the grant result and not
            // the number.
            pendingNumber = number;
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CALL_PHONE}, 1);
        }
    }

    private boolean hasCallPermission() {
        return ContextCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE)
                == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    public void onSms(String number) {
        // No runtime permission is checked here; the messaging app opened by ACTION_SENDTO is what
        // sends the message.
        Intent intent = new Intent(Intent.ACTION_SENDTO,
                Uri.fromParts("smsto", number, null));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(this, R.string.missing_app, Toast.LENGTH_SHORT).show();
        }
        finish();
    }

    @Override
    protected void onPause() {
        if (binding.adView != null) {
            binding.adView.pause();
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        if (binding.adView != null) {
            binding.adView.destroy();
        }
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (binding.adView != null) {
            binding.adView.resume();
        }
    }

    public LifecycleRegistry getLifecycleRegistry() {
        return lifecycleRegistry;
    }
}
