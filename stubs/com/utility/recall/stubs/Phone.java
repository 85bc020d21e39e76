package com.utility.recall.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.CallLog;
import android.provider.Contacts;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the phone around the app, under Robolectric. It registers the provider stand-ins,
 * opens the launcher's activity, and plays the system's part for what the app starts: it runs the
 * services that the app starts and stops, opens the app's own activities and closes finished ones,
 * and keeps the intents meant for other apps (dialer, contact picker, market, mail). It also plays
 * the other apps' part where the app waits for them: the contact picker's answer, and the end of a
 * dialed call, written to the call log as the phone does.
 */
public class Phone {

    public final Application app = RuntimeEnvironment.getApplication();
    /** Intents for other apps, and toasts shown, oldest first. */
    public final List<Intent> outside = new ArrayList<>();
    public final List<String> toasts = new ArrayList<>();
    /** The intents that started services, oldest first. */
    public final List<Intent> serviceStarts = new ArrayList<>();
    private final List<ActivityController<? extends Activity>> activities = new ArrayList<>();
    private final Map<String, ServiceController<? extends Service>> services = new LinkedHashMap<>();
    private long clock = System.currentTimeMillis();

    public Phone() {
        for (String authority : new String[]{CallLog.AUTHORITY, Contacts.AUTHORITY, ContactsContract.AUTHORITY}) {
            Robolectric.setupContentProvider(PhoneProvider.class, authority);
        }
    }

    /** Opens the activity that the manifest names MAIN/LAUNCHER, as the launcher does. */
    public Activity launch() {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        ActivityInfo info = app.getPackageManager().resolveActivity(main, 0).activityInfo;
        open(main.setClassName(info.packageName, info.name));
        settle();
        return top();
    }

    /** The activity on top, or null on the home screen. */
    public Activity top() {
        return activities.isEmpty() ? null : activities.get(activities.size() - 1).get();
    }

    public List<String> runningServices() {
        return new ArrayList<>(services.keySet());
    }

    private void open(Intent intent) {
        try {
            activities.add(Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                    .asSubclass(Activity.class), intent).setup());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs what is due on the main thread and hands on what the app started, until all is done. */
    public void settle() {
        ShadowApplication system = shadowOf(app);
        for (boolean busy = true; busy; ) {
            shadowOf(Looper.getMainLooper()).idle();
            busy = false;
            Intent intent;
            while ((intent = system.getNextStartedService()) != null) {
                String name = intent.getComponent().getClassName();
                if (!services.containsKey(name)) {
                    try {
                        services.put(name, Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create());
                    } catch (ClassNotFoundException e) {
                        throw new IllegalStateException(e);
                    }
                }
                // Every start gets start id 1 here, whereas Android gives each start a new, rising
                // id.
                services.get(name).withIntent(intent).startCommand(0, 1);
                serviceStarts.add(intent);
                busy = true;
            }
            while ((intent = system.getNextStoppedService()) != null) {
                busy |= stopService(intent.getComponent().getClassName());
            }
            for (String name : runningServices()) {
                if (shadowOf(services.get(name).get()).isStoppedBySelf()) busy |= stopService(name);
            }
            while ((intent = system.getNextStartedActivity()) != null) {
                if (intent.getComponent() != null && app.getPackageName().equals(intent.getComponent().getPackageName())) {
                    open(intent);
                } else {
                    outside.add(intent);
                }
                busy = true;
            }
            for (ActivityController<? extends Activity> activity : new ArrayList<>(activities)) {
                if (activity.get().isFinishing()) {
                    activity.pause().stop().destroy();
                    activities.remove(activity);
                    busy = true;
                }
            }
        }
        List<Toast> shown = system.getShownToasts();
        for (Toast toast : shown.subList(toasts.size(), shown.size())) {
            toasts.add(ReflectionHelpers.getField(Shadow.extract(toast), "text"));
        }
    }

    private boolean stopService(String name) {
        ServiceController<? extends Service> service = services.remove(name);
        if (service != null) service.destroy();
        return service != null;
    }

    /** Real time passes, with the main thread running what falls due. */
    public void sleep(int millis) throws InterruptedException {
        // Real time passes, not the main looper's clock, so waits take their full length and
        // timing depends on the machine.
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; ) {
            Thread.sleep(50);
            settle();
        }
    }

    /** An entry of the call log, newer than those before it. */
    public void addCall(String number, String name, int type, int seconds) {
        ContentValues call = new ContentValues();
        call.put(CallLog.Calls.NUMBER, number);
        call.put(CallLog.Calls.CACHED_NAME, name);
        call.put(CallLog.Calls.TYPE, type);
        call.put(CallLog.Calls.DURATION, seconds);
        call.put(CallLog.Calls.DATE, ++clock);
        app.getContentResolver().insert(CallLog.Calls.CONTENT_URI, call);
    }

    /** A contact of the old Contacts.People table, with the number it holds there (may be null). */
    public long addContact(String name, String number) {
        ContentValues person = new ContentValues();
        person.put(Contacts.People.NAME, name);
        person.put(Contacts.People.NUMBER, number);
        return ContentUris.parseId(app.getContentResolver().insert(Contacts.People.CONTENT_URI, person));
    }

    /** A phone row of ContactsContract for a contact. */
    public void addPhone(long contactId, String number) {
        ContentValues phone = new ContentValues();
        phone.put(ContactsContract.CommonDataKinds.Phone.CONTACT_ID, contactId);
        phone.put(ContactsContract.CommonDataKinds.Phone.NUMBER, number);
        app.getContentResolver().insert(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, phone);
    }

    public long contactId(String name) {
        Cursor c = app.getContentResolver().query(Contacts.People.CONTENT_URI, null, "name = ?", new String[]{name}, null);
        c.moveToFirst();
        long id = c.getLong(c.getColumnIndexOrThrow("_id"));
        c.close();
        return id;
    }

    /** The contact picker that the top activity opened returns the contact of that name. */
    public void pick(String name) {
        Uri contact = ContentUris.withAppendedId(Contacts.People.CONTENT_URI, contactId(name));
        Intent picker = shadowOf(top()).getNextStartedActivityForResult().intent;
        shadowOf(top()).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(contact));
        settle();
    }

    /** The last number dialed, as the dialer got it. */
    public String dialed() {
        for (int i = outside.size() - 1; i >= 0; i--) {
            if (Intent.ACTION_CALL.equals(outside.get(i).getAction())) return outside.get(i).getData().getSchemeSpecificPart();
        }
        return null;
    }

    /** The dialed call ends: the phone goes off hook, logs the call (answered when seconds > 0) and goes idle. */
    public void endCall(int seconds) {
        TelephonyManager tm = app.getSystemService(TelephonyManager.class);
        // The call goes straight to off hook and back to idle, with no ringing state, so only
        // those two changes reach the app.
        shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        addCall(dialed(), null, CallLog.Calls.OUTGOING_TYPE, seconds);
        shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_IDLE);
        settle();
    }

    public void screenOff() {
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        settle();
    }
}
