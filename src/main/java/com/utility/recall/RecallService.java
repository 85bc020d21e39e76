/*
 * Runs as a started Android service that dials one number again and again until its retry count
 * runs out or the call-log check ends it. onCreate registers a call-state listener, turns the
 * speakerphone on, holds a screen-dim wake lock and watches for the screen going off. onStart
 * reads the number and retry count from the intent and places the first call. Each IDLE that
 * follows a call decides whether to redial: doCall shows RecallMenu with the wait time and
 * schedules doCallInternal on a Timer, while the first OFFHOOK of a call sets the speakerphone
 * from the louding setting. The listener callbacks and the Timer thread share fields such as
 * downCount, needStop and doLoud, and onDestroy stops both before it releases the wake lock.
 */
package com.utility.recall;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.sqlite.SQLiteDatabase;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PowerManager;
import android.telephony.PhoneNumberUtils;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import java.util.Timer;
import java.util.TimerTask;

public class RecallService extends Service {

    /**
     * Kept so that myStopSelf can unregister mPhoneListener with LISTEN_NONE.
     */
    private TelephonyManager tm;
    private AudioManager am;
    /**
     * Rebuilt for each redial because a cancelled Timer cannot schedule again; myStopSelf cancels
     * it.
     */
    private Timer timerToCall;

    /**
     * Acquired in onCreate and released in onDestroy, which keeps the screen dim-lit for as long
     * as the service runs.
     */
    private PowerManager.WakeLock wl;
    private PowerManager pm;

    /**
     * False until the first IDLE arrives, so that IDLE is not taken as a hang-up.
     */
    private boolean startedCalling = false;
    private boolean isVoter = false;
    /**
     * Redials still allowed; it drops by one on each redial, and at zero the next hang-up stops
     * the service.
     */
    private int downCount = 0;
    /**
     * Starting value of downCount, used to tell the first hang-up apart from later ones.
     */
    private int downCountSave = 0;
    private String contactNumber = "";
    private String contactName = "";

    /**
     * Whether the speakerphone goes on when a call connects; it is read again before each timed
     * redial.
     */
    private boolean doLoud = true;
    /**
     * OFFHOOK events seen since the last dial; doCallInternal resets it to 0 so the speaker setup
     * runs once per call.
     */
    private int firstCallStatusChgSinceCall = 0;
    /**
     * Once true, the listener ignores every state and pending timer tasks skip dialing.
     */
    private boolean needStop = false;

    /**
     * Redials placed since onStart; shown in the RecallMenu summary text.
     */
    private int callCounter = 0;
    private long callTimeStart = 0;

    private boolean isDebugTurnedOn = false;
    private SQLiteDatabase dbDebug;
    private BroadcastReceiver mReceiver;

    int mValue = 0;

    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);

        ZTSPacket.onStartForDebuggerGetMode(this);

        Bundle extras = intent.getExtras();
        if (extras != null) {
            // down_count falls back to 3 when it is absent; downCountSave keeps this first value
            // for the listener's first-hang-up check.
            downCount = extras.getInt("down_count", 3);
            downCountSave = downCount;
            contactNumber = extras.getString("contact_number");
            contactName = extras.getString("contact_name");
            isVoter = extras.getString("do_as_voter").equals("Y");
        }

        // Louding set up
        doLoud = AncRecallMenu.getLouding(this);

        Toast.makeText(this, "Recalling " + contactNumber + ", " + downCount + " times", Toast.LENGTH_SHORT).show();
        // doCall(true) resets the counter and the start time and dials at once, with no wait.
        doCall(true);
    }

    private PhoneStateListener mPhoneListener = new PhoneStateListener() {
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            ZTSPacket.debugger("Phone state :" + state);

            // After needStop is set, late callbacks such as the IDLE from the last hang-up do
            // nothing.
            if (!needStop)
                switch (state) {
                    case TelephonyManager.CALL_STATE_OFFHOOK:
                        try {
                            // Only the first OFFHOOK after a dial applies the speaker setting;
                            // with louding on, it turns the speaker on 2.5, 3, 4 and 4.5 s after
                            // going off-hook, blocking this callback for about 4.5 s.
                            if (firstCallStatusChgSinceCall == 0 && doLoud) //CALL em beleptem
                            {
                                try {
                                    Thread.sleep(2500);
                                } catch (Exception ignored) {
                                }
                                Toast.makeText(RecallService.this, "Louding", Toast.LENGTH_SHORT).show();
                                ZTSPacket.debugger("Louding" + state);
                                am.setSpeakerphoneOn(doLoud);
                                try {
                                    Thread.sleep(500);
                                } catch (Exception ignored) {
                                }
                                am.setSpeakerphoneOn(doLoud);
                                try {
                                    Thread.sleep(1000);
                                } catch (Exception ignored) {
                                }
                                am.setSpeakerphoneOn(doLoud);
                                try {
                                    Thread.sleep(500);
                                } catch (Exception ignored) {
                                }
                                am.setSpeakerphoneOn(doLoud);
                            } else if (firstCallStatusChgSinceCall == 0) {
                                am.setSpeakerphoneOn(doLoud);
                            }
                            ++firstCallStatusChgSinceCall;
                        } catch (Exception e) {
                        }
                        break;
                    case TelephonyManager.CALL_STATE_IDLE: //CALL lerakasnal
                        try {
                            ZTSPacket.debugger("Here Idle");
                            // The first IDLE only arms startedCalling; TelephonyManager reports
                            // the current state as soon as a listener is registered, so this is
                            // usually the idle state before the first call.
                            if (startedCalling) {
                                try {
                                    // Waits a second after the hang-up before checking the call
                                    // log and deciding.
                                    Thread.sleep(1000);
                                } catch (Exception ignored) {
                                }

                                ZTSPacket.debugger("Stopping? downCount:" + downCount + " downCountSave:" + downCountSave);
                                // The first hang-up always redials; later ones redial only when
                                // wasTerminatingCallLog is false for the number. With down_count 3
                                // that gives at most three redials, four calls in all, before
                                // downCount reaches 0 and the else branch ends the service.
                                if (downCount > 0 && (downCountSave == downCount || !AncRecallMenu.wasTerminatingCallLog(RecallService.this, contactNumber, dbDebug))) {
                                    --downCount;
                                    doCall(false);
                                } else {
                                    // Set first so that callbacks and timer tasks arriving during
                                    // shutdown do nothing; putForm(0) shows the final summary.
                                    needStop = true;
                                    putForm(0);
                                    myStopSelf();
                                    stopSelf();
                                }
                            } else {
                                startedCalling = true;
                            }
                        } catch (Exception e) {
                        }

                        break;
                    default:
                        break;
                }
        }
    };

    /**
     * Opens RecallMenu as a new task with the summary text, the number and liveTill, which is the
     * wait before the next dial, or 0 after the last call.
     */
    private void putForm(int liveTill)
    {
        Intent intent = new Intent(this, RecallMenu.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        String extraText2;
        // Whole seconds since the first dial; 45000 ms shows as 45sec, and 150000 ms gives 150 s,
        // shown as 2min because minutes come from whole-number division.
        long tempTime = Math.round((System.currentTimeMillis() - callTimeStart) / 1000L);
        if (tempTime < 60)
            extraText2 = tempTime + "sec";
        else
            extraText2 = Math.round(tempTime / 60L) + "min";

        String extraText = callCounter + " calls" + " in " + extraText2;
        intent.putExtra("extratext", extraText);
        intent.putExtra("live_till", liveTill);
        intent.putExtra("number", contactNumber);
        ZTSPacket.debugger("Putting form livetill:" + liveTill);
        startActivity(intent);
    }

    /**
     * For a redial, reads the wait from preferences, shows RecallMenu and schedules the dial on a
     * Timer thread; for the first call, resets the counters and dials at once.
     */
    private void doCall(boolean isFirst) {
        ZTSPacket.debugger("Docall eleje");
        if (!isFirst) {

            callCounter++;

            // 5500 ms stays when the preference text is not a number, because the parse exception
            // is swallowed.
            int gTime = 5500;
            try {
                // The fast-recall checkbox picks which of two time preferences sets the wait in
                // milliseconds.
                if (ZTSPacket.getCheckBoxState(this, AncRecallMenu.KEY_RECALL_FAST, AncRecallMenu.DEFAULT_RECALL_FAST))
                    gTime = Integer.valueOf(ZTSPacket.getEditTextValue(this, AncRecallMenu.KEY_TIME_BETWEEN, AncRecallMenu.DEFAULT_TIME_BETWEEN));
                else
                    gTime = Integer.valueOf(ZTSPacket.getEditTextValue(this, AncRecallMenu.KEY_TIME_BETWEEN_EASY, AncRecallMenu.DEFAULT_TIME_BETWEEN_EASY));
            } catch (Exception e) {
            }

            putForm(gTime);

            // Cancels any pending dial so that two timers never fire for one hang-up.
            if (timerToCall != null)
                timerToCall.cancel();
            timerToCall = new Timer();
            TimerTask callTask = new TimerTask() {
                @Override
                public void run() {
                    // Refresh current louding setting
                    doLoud = AncRecallMenu.getLouding(RecallService.this);

                    if (!needStop)
                        doCallInternal();
                }
            };
            // Fires 500 ms after the wait shown in RecallMenu, so the default 5500 gives a 6000 ms
            // delay.
            if (!needStop)
                timerToCall.schedule(callTask, gTime + 500);
        } else {
            callCounter = 0;
            callTimeStart = System.currentTimeMillis();

            doCallInternal();
        }
    }

    /**
     * Starts ACTION_CALL with the number formatted by PhoneNumberUtils; if starting it throws, the
     * service stops itself.
     */
    private void doCallInternal() {
        ZTSPacket.debugger("Docall internal eleje");
        if (!contactNumber.equals("")) {
            try {
                Intent intent = new Intent(Intent.ACTION_CALL);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setData(Uri.parse("tel:" + PhoneNumberUtils.formatNumber(contactNumber)));
                ZTSPacket.debugger("Starting call action:" + contactNumber);
                startActivity(intent);
            } catch (Exception e) {
                stopSelf();
            }

            // Reset after each dial so that the next OFFHOOK applies the speaker setting again.
            firstCallStatusChgSinceCall = 0;
        }
    }

    @Override
    public void onCreate() {
        tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // Registered here, before onStart dials, so the listener sees the call's OFFHOOK and IDLE.
        tm.listen(mPhoneListener, PhoneStateListener.LISTEN_CALL_STATE);
        am = (AudioManager) getSystemService(AUDIO_SERVICE);
        am.setSpeakerphoneOn(true);

        ZTSPacket.errorReporter.Init(this, false);

        showNotification();

        //KEEPING ALIVE {
        pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        wl = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE, "recall_wakelock");
        wl.acquire();
        //} KEEPING ALIVE

        // Register receivers
        final IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        // Screen on and off broadcasts reach only receivers registered in code, so the filter is
        // set up here.
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        mReceiver = new ScreenReceiver();
        registerReceiver(mReceiver, filter);

        ZTSPacket.onCreateForDebuggerDB(this);
        ZTSPacket.onStartForDebuggerGetMode(this);

        ZTSPacket.debugger("Create! ");
        ZTSPacket.debugger("Service, onCreate");
    }

    /**
     * Acts only when the screen goes off, passing the context to
     * AncRecallMenu.stopRecallServiceIntent; screen-on broadcasts arrive and are ignored.
     */
    public static class ScreenReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
                AncRecallMenu.stopRecallServiceIntent(context);
            }
        }

    }

    /**
     * Cancels the pending redial and unregisters the call listener; it runs on the final hang-up
     * and again in onDestroy.
     */
    private void myStopSelf() {
        if (timerToCall != null)
            timerToCall.cancel();
        if (tm != null)
            tm.listen(mPhoneListener, PhoneStateListener.LISTEN_NONE);
    }

    @Override
    public void onDestroy() {
        myStopSelf();
        ZTSPacket.debugger("Service destroy");

        Toast.makeText(this, "Recall service stopped", Toast.LENGTH_SHORT).show();
        // Releases the receiver and the wake lock taken in onCreate; onDestroy is the only place
        // either is released.
        unregisterReceiver(mReceiver);
        //KEEPING ALIVE {
        wl.release();
        //} KEEPING ALIVE
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returns null because the service is only started, never bound.
        return null;
    }

    private void showNotification() {
    }
}
