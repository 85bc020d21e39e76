/*
 * Shows the recall settings screen and starts, or stops, the recall service for a chosen number.
 * On create it reads optional extras; a positive live_till turns the screen into a countdown that
 * closes itself, showing the remaining seconds in the title through two java.util.Timer objects.
 * If the newest call log entry shows the call already went through, it stops the service instead.
 * Pressing the start preference opens a list of contact picker, manual entry and recent outgoing
 * calls; the choice passes through SafeStartingService, an optional confirmation dialog and
 * StartingService, which sends the repeat count, number, name and speaker flag to RecallService
 * and closes the screen. Preference changes arrive in onSharedPreferenceChanged only between
 * onResume and onPause, and in paid modes the call log can be cleaned of repeated outgoing
 * entries.
 */
package com.utility.recall;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.provider.CallLog;
import android.provider.Contacts;
import android.telephony.PhoneNumberUtils;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import java.lang.reflect.Field;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The whole preference tree is built in code by createPreferenceHierarchy, and the Activity itself
 * is the listener for changes to the shared preferences behind it.
 */
@SuppressWarnings("deprecation")
public class AncRecallMenu extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {
	
	// ***** Constants, DO NOT TOUCH *****
	
	public final static String PREFS_NAME = "key_recall_repeat";
    /**
     * Default for the continuous-calls checkbox, and also the fallback StartingService uses when
     * the speaker flag has never been stored.
     */
    public final static boolean DEFAULT_RECALL_FAST = true;
    /**
     * Default pause between continuous calls in milliseconds, kept as text because an
     * EditTextPreference stores a string.
     */
    public final static String DEFAULT_TIME_BETWEEN = "5500";
    /**
     * Default pause between simple calls in milliseconds, again stored as text.
     */
    public final static String DEFAULT_TIME_BETWEEN_EASY = "30000";
    /**
     * Request code for the contact picker; onActivityResult only acts on this value.
     */
    public final static int PICK_CONTACT = 200;
    /**
     * Preference keys are stored exactly as written, space included, so changing any of these
     * strings leaves values saved under the old key unread.
     */
    public static final String KEY_ENABLE_CONFIRM = "recall_enable confirm";
    /**
     * Keys of the start and stop preferences; the listener reacts when values under these keys
     * change.
     */
    public static final String KEY_RECALL_START = "recall_preference";
    public static final String KEY_RECALL_STOP = "recall_stop_service";
    public static final String KEY_RECALL_FAST = "key_recall_fast";
	public final static String KEY_TIME_BETWEEN = "recall_time_between";
    public final static String KEY_RECALL_REPEAT = "key_recall_repeat";
    public final static String KEY_RECALL_CLEAR_LOG = "recall_need_log_clear";
    public static final String KEY_RECALL_SPEAKER = "key_recall_speaker";
    public final static String KEY_TIME_BETWEEN_EASY = "recall_time_between_easy";
    /**
     * Dialog ids for showDialog; onCreateDialog first hands every id to
     * ZTSPacket.onCreateDialogForZTS, and only ids for which it returns null reach the local
     * switch.
     */
    public static final int DIALOG_OK_MESSAGE = 1;
    public static final int DIALOG_CALL_LIST = 2;
    public static final int DIALOG_TEXT_ENTRY = 3;
    public static final int DIALOG_SURE_CALL = 4;
	
	/**
	 * The recent-call list has 12 slots: slots 0 and 1 are the fixed contact-picker and
	 * manual-entry items, slots 2 to 11 hold up to ten recent outgoing calls.
	 */
	public static final int NR_OF_LAST_CALLS = 10, LAST_CALLS_START_POSITION = 2;
	/**
	 * Prepended to every recent-call item; isInList compares against the prefixed text, so the
	 * prefix takes part in duplicate detection.
	 */
	public static final String LAST_CALL_PREFIX = " -> ";
	/**
	 * Caps on the repeat count for builds without the full version: 3 normally, 5 when
	 * ZTSPacket.hasFreePlus is true.
	 */
	public static final int FREE_REPEATS = 3, FREE_PLUS_REPEATS = 5;
	
	// five repeats are allowed, with free+
	
	public boolean isVoter = false;
	public String serviceCallName = "com.utility.recall.RECALL_REMOTE_SERVICE";
	/**
	 * Kept as a field so the listener can rewrite the repeat-count summary; it is null until
	 * createPreferenceHierarchy runs in onCreate.
	 */
	private EditTextPreference editTextPref;
	/**
	 * The confirm fields carry a pending call from SafeStartingService to the OK button of
	 * DIALOG_SURE_CALL; paramContactNumber starts empty and is replaced by the number extra
	 * whenever extras are present.
	 */
	private String confirmCallText="", confirmCallNumber="", confirmCallName="", paramContactNumber="";
	/**
	 * Set once in onCreate to FREE_REPEATS or FREE_PLUS_REPEATS, then used both to cap the count
	 * and in the warning dialog title.
	 */
	private int permittedRepeats;
    /**
     * One timer closes the screen after liveTill ms, the other ticks once a second for the title
     * countdown; a cancelled java.util.Timer rejects new tasks, so after any cancel the countdown
     * cannot restart in this instance.
     */
    private Timer timerToDie, timerToDieProgresser;
    private TimerTask dieTask, dieTaskProgresser;
    /**
     * Countdown length in milliseconds from the live_till extra; 0 means an ordinary interactive
     * launch.
     */
    private int liveTill = 0;
    private String showExtraText = "";
    /**
     * Seconds left in the title countdown, decremented on the timer thread and read in the
     * UI-thread runnable it posts.
     */
    private long liveTillCnt = 0;
    private boolean isDebugTurnedOn = false;
    private SQLiteDatabase dbDebug;
    
    /**
     * Order matters here: the timers must exist before stopRecallService may cancel them, the
     * preference screen must be set before its dependencies are wired, and the countdown and log
     * checks depend on the extras being read first.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // A null argument picks the plain "AutoRecall Full" or "AutoRecall Free" title.
        setRecallTitle(null);
        
        // Both timers are created unconditionally so the later cancel calls in stopRecallService,
        // onDestroy and the start handler always have an object to act on.
        timerToDie = new Timer();
        timerToDieProgresser = new Timer();
        
        Bundle extras = getIntent().getExtras(); 
        
        // Without extras, liveTill stays 0 and paramContactNumber stays empty, which selects the
        // plain interactive path below.
        if (extras != null) {
        	liveTill = extras.getInt("live_till", 0);
        	showExtraText = extras.getString("extratext");
        	paramContactNumber = extras.getString("number");
        }
    	
        // A full build still gets 3 or 5 here; the cap is skipped for full builds only where it is
        // applied.
        permittedRepeats = FREE_REPEATS;
        if (ZTSPacket.hasFreePlus(this)) {
        	permittedRepeats = FREE_PLUS_REPEATS;
        }
    	
        ZTSPacket.debugger("Menu create, livetill:"+liveTill);
    	// In countdown mode, if the newest log entry is a connected outgoing call to this number,
    	// the service is stopped and liveTill set to 0, so no timers are scheduled and the later
    	// liveTill == 0 branches apply.
    	if (liveTill > 0 && wasTerminatingCallLog(this, paramContactNumber, dbDebug)) {
    	    ZTSPacket.debugger("Menu create, in terminating call check");	
			// termination has already occured, died service
    		stopRecallService();
    		liveTill = 0;
		} else if (liveTill > 0) {
			// Otherwise the countdown proceeds and the text passed in the extratext extra is shown
			// as a toast.
			Toast.makeText(this, showExtraText, Toast.LENGTH_LONG).show();
			ZTSPacket.debugger("Menu create, Extratext:"+showExtraText);
		}
    	
    	// The closing task cancels the countdown timer first so no further title updates are
    	// posted after finish is requested.
    	if (liveTill > 0) {
    		// schedulers for xx sec die
    		dieTask = new TimerTask() {
			
    			@Override
    			public void run() {
    				timerToDieProgresser.cancel();
    				finish();
    			}
    		};
    		            
    		timerToDie.schedule(dieTask, liveTill);
        
    		// The title countdown only runs for waits over one second; for example liveTill 5500
    		// gives ceil(5.5) = 6, the ticks at 1, 2, 3, 4 and 5 seconds show 5, 4, 3, 2 and 1,
    		// and the closing task at 5.5 seconds cancels the tick timer.
    		if (liveTill > 1000) {
    			liveTillCnt = Math.round(Math.ceil(liveTill / 1000.0));
    		
    			dieTaskProgresser = new TimerTask() {
    			
    				@Override
    				public void run() {
    					ZTSPacket.log("dieTaskProgresser", "run:"+liveTillCnt);
    	
    					// The decrement happens before the check, so the title never shows the
    					// starting value, only the values after each tick.
    					liveTillCnt--;
    	                        			
    					// Once the count drops below 1 the tick timer stops itself, which matters
    					// when the closing task has not fired yet.
    					if (liveTillCnt < 1) {
    						timerToDieProgresser.cancel();
    					} else {
    		
    						// TimerTask runs on the timer's own thread, and Android views may only
    						// be changed on the UI thread, so the title update is posted through
    						// runOnUiThread.
    						AncRecallMenu.this.runOnUiThread(new Runnable() {
    				        
    							@Override
    							public void run() {
    				        
    								setRecallTitle(" (dialing in "+liveTillCnt+" secs)");
    					        
    							}
    						});
    					}
    				}
    			};
		
    			// First tick after one second, then every second, matching the one-second
    			// decrement of liveTillCnt.
    			timerToDieProgresser.schedule(dieTaskProgresser, 1000, 1000);
    		}
    	}
    	    	
        // if we are called as to quit
        if (liveTill == 0 && !ZTSPacket.cmpString(paramContactNumber, "")) {
        	if (ZTSPacket.hasFull(this)) { // for paid version
        		if (ZTSPacket.getCheckBoxState(this, KEY_RECALL_CLEAR_LOG, false)) {
        			clearCallLog(this, paramContactNumber);
        		}
        	}
        }
        
        // The countdown launch applies the same rule, so together with the block above any launch
        // carrying a number clears its log entries under these conditions.
        if (liveTill > 0 && !ZTSPacket.cmpString(paramContactNumber, "")) {
        	if (ZTSPacket.hasFull(this)) { // for paid version
        		if (ZTSPacket.getCheckBoxState(this, KEY_RECALL_CLEAR_LOG, false)) {
        			clearCallLog(this, paramContactNumber);
        		}
        	}
        }
        
        ZTSPacket.onCreateForDebuggerDB(this);
        ZTSPacket.onStartForDebuggerGetMode(this);
        ZTSPacket.debugger("REcall Menu Create! ");
        
        // The screen has to be in place before the next call reads getPreferenceScreen and before
        // onResume registers the listener on its shared preferences.
        setPreferenceScreen(createPreferenceHierarchy());
        
        ZTSPacket.onCreateForDebuggerPrefDependency(getPreferenceScreen());
        
        ZTSPacket.showNewsDialog(this, false);
        
        // crash on the previous run
        
        if (liveTill == 0 && ZTSPacket.errorReporter.Init(this, true)) {
        	
        	// ask whether the crash report should be sent
            ZTSPacket.d = new ZTSPacket.DialogParams();  
            // The crash dialog is described through the shared static ZTSPacket.d, whose title,
            // text and both handlers are all filled in before safeDialog is asked to show a yes/no
            // dialog.
            ZTSPacket.d.dialogTitleZTS = "Подтверждение";  
            ZTSPacket.d.dialogTextZTS = "На предыдущем запуске произошел сбой, отправить отчет об ошибке разработчику?\n(нажмите Нет, если вы хотите отправить позднее)";  
        	ZTSPacket.d.dialogOnAcceptClick = new DialogInterface.OnClickListener() {
        		
        		@Override
        		public void onClick(DialogInterface dialog, int which) {
        			// Yes sends the stored crash report by mail.
        			ZTSPacket.sendDebugMail(AncRecallMenu.this, true);	        			
        		}
        	};
       
        	ZTSPacket.d.dialogOnRejectClick = new DialogInterface.OnClickListener() {
        		public void onClick(DialogInterface dialog, int which) {
        			// No discards the stored crash data.
        			ZTSPacket.clearCrashData(AncRecallMenu.this);	        			
        		}
        	};
        	
        	ZTSPacket.safeDialog(this, ZTSPacket.DIALOG_YES_NO);

            }
        
        // The grant check result is passed straight on to the intro display.
        ZTSPacket.TriBoolean trb = ZTSPacket.hasTicketGrant(this, this.getPackageName());
       
       ZTSPacket.showTicketAvailableIntro(this, trb);

       // Buffered messages are only shown on a plain launch, with no countdown and no number, so
       // they never interrupt a recall in progress.
       if (liveTill == 0 && ZTSPacket.cmpString(paramContactNumber,"")) ZTSPacket.showNextBufferedMessage(this);
    }
    

    /**
     * Queries whether the last call log entry is a terminating call to the given number
     * 
     * @param context Calling activity's context
     * @return true: last call is terminating, false: no need to recall
     */
    public static final boolean wasTerminatingCallLog(Context context, String telno, SQLiteDatabase db) {
        
    	// Returns true only when the newest log entry is outgoing, has a duration other than "0"
    	// and its formatted number equals the formatted telno; for example an outgoing call to the
    	// same number lasting "12" seconds gives true, while the same call with duration "0" or
    	// any incoming entry gives false.
    	boolean result = false;
        
    	// A null telno is formatted as an empty string, which cannot match a logged number that is
    	// not empty.
    	String n1 = PhoneNumberUtils.formatNumber(telno==null?"":telno);
    	
    	// All columns are fetched newest first, but only the first row is read; the cursor is
    	// closed on both the empty and non-empty paths.
    	Cursor c = context.getContentResolver().
            query(android.provider.CallLog.Calls.CONTENT_URI, null, null, null, "date DESC");   
        
        if (c.getCount() > 0) {
        	
        	// only the newest call is checked
            c.moveToFirst();
            
            String n2 = PhoneNumberUtils.formatNumber(c.getString(c.getColumnIndex(android.provider.CallLog.Calls.NUMBER)));

            int callType = c.getInt(c.getColumnIndex(android.provider.CallLog.Calls.TYPE));
			
			String duration = c.getString(c.getColumnIndex(android.provider.CallLog.Calls.DURATION));

			if (callType == android.provider.CallLog.Calls.OUTGOING_TYPE && !duration.equals("0")) {
				result = true;
			}
			
            // Both sides went through PhoneNumberUtils.formatNumber, so numbers differing only in
            // formatting still compare equal.
            if (result && !n1.equals(n2)) result = false;
            
            ZTSPacket.debugger("Is terminating? :"+result+" duration:"+duration+" n1:"+n1+" n_log:"+n2+" type:"+callType);
        }
        c.close();
        
        return result;
	}
	
	// sets title according to our current modifier
	private void setRecallTitle(String extraText) {
		
		// With null the title names the edition; otherwise the text is appended directly, for
		// example " (dialing in 5 secs)" gives "AutoRecall (dialing in 5 secs)".
		if (extraText == null) {
				if (ZTSPacket.hasFull(this)) {
					setTitle("AutoRecall Full");
				}
				else {
					setTitle("AutoRecall Free");
				}
		} else {
			setTitle("AutoRecall"+extraText);
		}
	}

    /**
     * Cancelling both timers keeps pending tasks from calling finish or setTitle after
     * destruction; Timer.cancel has no effect when the timer is already cancelled.
     */
    @Override
    protected void onDestroy() {
    	ZTSPacket.debugger("Menu destroy");
    	timerToDie.cancel();
    	timerToDieProgresser.cancel();
       	super.onDestroy();
    }
    
    /**
     * Creates the preferencescreen dynamically (all the fields)
     */
    private PreferenceScreen createPreferenceHierarchy() {

        // Root
        PreferenceScreen root = getPreferenceManager()
                .createPreferenceScreen(this);
        {
            // Inline preferences
            PreferenceCategory dialogBasedPrefCat = new PreferenceCategory(this);
            // Every visible item hangs below this one category of the root screen, with the
            // settings on a nested sub-screen.
            dialogBasedPrefCat.setTitle(R.string.recall_title);
            root.addPreference(dialogBasedPrefCat);

            {
                // Toggle preference
                CheckBoxPreference togglePref = new CheckBoxPreference(this);

                // Speaker flag, default true; StartingService and getLouding read it under this
                // key.
                togglePref.setKey(KEY_RECALL_SPEAKER);
                togglePref.setTitle(R.string.recall_speaker);
                togglePref.setSummary(R.string.recall_speaker_sum);
                togglePref.setDefaultValue(true);
                dialogBasedPrefCat.addPreference(togglePref);

                // The fast-calls checkbox is styled through the ZTSPacket helper with its key,
                // default, title and summary.
                CheckBoxPreference togglePrefFast = new CheckBoxPreference(this);
        
                ZTSPacket.setCheckboxPreferenceAppearance(togglePrefFast, 
                		// key
                		KEY_RECALL_FAST, 
                		// default
                		DEFAULT_RECALL_FAST,
                		// title
                		"Включить непрерывные звонки",
                		// summary
                		"Отмечено: непрерывные звонки\n" +
                		"Не отмечено: простые звонки",
                		// summary off - лишнее
                		null,
                		// state
                		true,
                		// isdefault
                		true);
                
                dialogBasedPrefCat.addPreference(togglePrefFast);
        
                // The start and stop entries act through their keys: the listener opens the call
                // list or stops the service when values under these keys change.
                MyPreference startPref = new MyPreference(this, null);
                startPref.setKey(KEY_RECALL_START);
                startPref.setTitle(R.string.recall_start_button);
                startPref.setSummary(R.string.recall_start_button_sum);
                dialogBasedPrefCat.addPreference(startPref);

                MyPreference stopPref = new MyPreference(this, null);
                stopPref.setKey(KEY_RECALL_STOP);
                stopPref.setTitle(R.string.recall_stop_button);
                stopPref.setSummary(R.string.recall_stop_button_sum);
                dialogBasedPrefCat.addPreference(stopPref);
                
                // sub-screen for the settings
                
                PreferenceScreen newScreenPref = getPreferenceManager().createPreferenceScreen(this);
                // Nested screen that holds the repeat count, both delays, clear-log, confirmation
                // and the system settings.
                newScreenPref.setKey("screen_preference");
                newScreenPref.setTitle("Настройки");
                newScreenPref.setSummary("Звонки, отладка, чит-коды");
                dialogBasedPrefCat.addPreference(newScreenPref);
            
                PreferenceCategory subScreenCat = new PreferenceCategory(this);
                subScreenCat.setTitle("Настройки");
                newScreenPref.addPreference(subScreenCat);
                
                // The repeat count is entered with a phone keypad and stored as text; it is parsed
                // again in the listener and in StartingService, where a bad or zero value falls
                // back to permittedRepeats.
                editTextPref = new EditTextPreference(this);
                editTextPref.setDialogTitle(R.string.recall_repeat);
                editTextPref.setKey(KEY_RECALL_REPEAT);
                editTextPref.setTitle(R.string.recall_repeat);
                editTextPref.setSummary("Установить максимальное число попыток");
                editTextPref.getEditText().setInputType(InputType.TYPE_CLASS_PHONE);
                // default
                editTextPref.setDefaultValue("3");
                
                subScreenCat.addPreference(editTextPref);
        
                {
		            // The summary shows the stored text; builds without free-plus get a hint
		            // appended, and the listener rebuilds this summary whenever the value changes.
		            String setSumma = "Установить максимальное число повторов" +
		            "\nСейчас: " +
		            editTextPref.getText(); 
	        	
		            if (!ZTSPacket.hasFreePlus(this)) {
		            	setSumma+="    (получите чит-код или купите)";
		            }
        	
		            editTextPref.setSummary(setSumma);
		            
		            ZTSPacket.ZtsEditTextPreference editTx = new ZTSPacket.ZtsEditTextPreference(this);
		        
		            editTx.setDialogTitle("Настройки ожидания [мс]");
		            editTx.setTitle("Задержка между звонками (Непрерывные)");
		            editTx.getEditText().setInputType(InputType.TYPE_CLASS_PHONE);
		            
		            // Delay for continuous calls in milliseconds, defaulting to 5500.
		            ZTSPacket.setEditTextPreferenceAppearance(editTx,
		            		// key
		            		KEY_TIME_BETWEEN,
		            		true,
		            		// summary
		            		"Будьте внимательными! Аккуратно изминяйте на 1-2 сек!\n" +
		            		"сейчас: " + 
		            		ZTSPacket.repStr("1") + " мс",
		            		// no secondary summary
		            		"",
		            		// default val
		            		DEFAULT_TIME_BETWEEN,
		            		true);
	            
		            subScreenCat.addPreference(editTx);
        
		            ZTSPacket.ZtsEditTextPreference editTx2 = new ZTSPacket.ZtsEditTextPreference(this);
		        
		            editTx2.setDialogTitle("Настройки ожидания [мс]");
		            editTx2.setTitle("Задержка между звонками (Простые)");
		            editTx2.getEditText().setInputType(InputType.TYPE_CLASS_PHONE);
		            
		            // Delay for simple calls in milliseconds, defaulting to 30000.
		            ZTSPacket.setEditTextPreferenceAppearance(editTx2,
		            		// key
		            		KEY_TIME_BETWEEN_EASY,
		            		true,
		            		// summary
		            		"Будьте внимательными! Аккуратно изминяйте на 1-2 сек!\n" +
		            		"сейчас: " + 
		            		ZTSPacket.repStr("1") + " мс",
		            		// no secondary summary
		            		"",
		            		// default val
		            		DEFAULT_TIME_BETWEEN_EASY,
		            		true);
	            
		            subScreenCat.addPreference(editTx2);
            	
                    // Toggle preference
                    CheckBoxPreference togglePrefClearLog = new CheckBoxPreference(this);
            
                    // The clear-log checkbox is passed hasFull as its second argument; the callers
                    // that clear the log check the paid state again before acting.
                    ZTSPacket.setCheckboxPreferenceAppearance(togglePrefClearLog, 
                    		// key
                    		KEY_RECALL_CLEAR_LOG, 
                    		ZTSPacket.hasFull(this),
                    		// title
                    		"Очистить журнал звонков",
                    		// summary
                    		"Очистить сгенерированный журнал звонков",
                    		(ZTSPacket.hasFull(this) ? 
                    		"Очистить сгенерированный журнал звонков\n" +
                    		"(оцените и свяжитесь с разработчиком для получение чит-кода)" :
                    		"Очистить сгенерированный журнал звонков\n" +
                    		"(не поддерживается в бесплатной версии)"),
                    		false,
                    		true);
                    
                    subScreenCat.addPreference(togglePrefClearLog);
                    
                    // Toggle preference
                    CheckBoxPreference togglePrefConfirm = new CheckBoxPreference(this);
            
                    // Confirmation before calling; SafeStartingService reads this key with a
                    // default of true, so a fresh install asks before every call.
                    ZTSPacket.setCheckboxPreferenceAppearance(togglePrefConfirm, 
                    		// key
                    		KEY_ENABLE_CONFIRM, 
                    		true,
                    		// title
                    		"Включить подтверждение",
                    		// summary
                    		"Включить подтвержение перед звонком",
                    		null,
                    		true,
                    		false);
                    
                    subScreenCat.addPreference(togglePrefConfirm);
                    
        		            
		            PreferenceCategory subScreenCat2 = new PreferenceCategory(this);
		            subScreenCat2.setTitle("Системные настройки");
		            newScreenPref.addPreference(subScreenCat2);

                    // The system settings category is filled entirely by ZTSPacket.
                    ZTSPacket.createPreferenceHierarchyForZTS(subScreenCat2, this, true);
		           
        }
        }

        }

        return root;
    }
    
    protected void onStart() {
    	super.onStart();
    	ZTSPacket.onStartForDebuggerGetMode(this);
    	ZTSPacket.debugger("Menu, OnStart event");
    }

    
    /**
     * The listener is attached only while the screen is resumed, so changes made while it is
     * paused trigger none of the handlers below.
     */
    @Override
    protected void onResume() {
        super.onResume();
        
        // Set up a listener whenever a key changes
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    /**
     * Detaching here pairs with onResume so the Activity is not kept as a listener after it leaves
     * the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        
        // Unregister the listener whenever a key changes
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The helper builds the menu and receives whether this is not the full version.
		ZTSPacket.onCreateOptionsMenuForZTS(menu,!ZTSPacket.hasFull(this));
		
		return true;
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		// All menu handling is delegated, passing the app icon for anything the helper displays.
		return ZTSPacket.onOptionsItemSelectedForZTS(item, this, R.drawable.redial18);
	}
	
    /**
	 * generates all the dialogs for our menus
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		
		// Managed dialogs are created once per id and then reused, so each case runs only on the
		// first showDialog for that id unless removeDialog discards it.
		final Dialog ppResult = ZTSPacket.onCreateDialogForZTS(this, this, id);
		
    	Dialog result;
    	
    	if (ppResult != null) {
    		result = ppResult;
    	} else {
        
    	 switch(id) {
         
         case DIALOG_OK_MESSAGE:
         {
        	 
        	 // The title includes permittedRepeats; the OK handler is empty because AlertDialog
        	 // buttons dismiss the dialog on their own.
        	 AlertDialog.Builder builder = 
        		 new AlertDialog.Builder(this)
        		 .setTitle("Эта бесплатная версия поддерживает максимум "+permittedRepeats+" повторов!")
        		 .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
        			 public void onClick(DialogInterface dialog, int whichButton) {
        				 
        			 }
        		 });
        	 
        	 // The neutral button that opens the market only appears when the full version is
        	 // absent.
        	 if (!ZTSPacket.hasFull(this)) {
	        	 
	        	 builder.setNeutralButton("Купить полную версию", new DialogInterface.OnClickListener() {
	        		 public void onClick(DialogInterface dialog, int whichButton) {
	        			 ZTSPacket.showMarket(AncRecallMenu.this);
	        		 }
	        	 });
        	 }
        	 
        	 result = builder.create();
         }
         break;
         case DIALOG_CALL_LIST:
         {
        	 
        	 ZTSPacket.debugger("DIALOG_CALL_LIST", "start");
        	 
         	// numbers and numberNames are fields so the click listener can read them at click
         	// time; their indexes match the item indexes.
         	CharSequence[] items = new CharSequence[NR_OF_LAST_CALLS + LAST_CALLS_START_POSITION];
         	numbers = new CharSequence[NR_OF_LAST_CALLS + LAST_CALLS_START_POSITION];
         	numberNames = new CharSequence[NR_OF_LAST_CALLS + LAST_CALLS_START_POSITION];
        	 
        	 
        	 items[0] = "Из списка контактов";
        	 
        	items[1] = "Ввести вручную";
            
            // Recent slots start as the bare prefix with an empty number, so isInList can call
            // equals on every slot without a null check.
            for (int i=LAST_CALLS_START_POSITION;i<NR_OF_LAST_CALLS + LAST_CALLS_START_POSITION;i++) {
            	items[i] = LAST_CALL_PREFIX;
            	numbers[i] = "";
            	numberNames[i] = "";
            }
            
            // show the last NR_OF.. dialed numbers

            Cursor c = getContentResolver().query(
            		android.provider.CallLog.Calls.CONTENT_URI, null, null, null, "date DESC");
            startManagingCursor(c);
            
            int callIDX = LAST_CALLS_START_POSITION;
            
            if (c.getCount() > 0) {
                c.moveToFirst();
                // Scanning stops after ten accepted entries or at the end of the log; entries that
                // are not outgoing, that have no name or number, or whose text is already listed
                // are skipped without using a slot.
                while (callIDX < NR_OF_LAST_CALLS + LAST_CALLS_START_POSITION && !c.isAfterLast()) {

                    String m_name = c.getString(c.getColumnIndex(android.provider.CallLog.Calls.CACHED_NAME));
                    String m_name_only = m_name; 
                    String m_number = c.getString(c.getColumnIndex(android.provider.CallLog.Calls.NUMBER));

                    // Calls without a cached name are shown by number, so three outgoing calls to
                    // the same contact collapse to one entry, the newest, since the log is sorted
                    // by date descending.
                    m_name = getNiceCallee(m_name, m_number);
                    
                    int callType = c.getInt(c.getColumnIndex(android.provider.CallLog.Calls.TYPE));
                    
                    if (callType == android.provider.CallLog.Calls.OUTGOING_TYPE &&
                    	m_name != null && !isInList(items, LAST_CALL_PREFIX+m_name) && m_name.length() > 0) {
                    	
	                    items[callIDX] = LAST_CALL_PREFIX+m_name;
	                    numbers[callIDX] = m_number;
	                    numberNames[callIDX] = m_name_only;
	                    
	                    callIDX++;
                    }
                    c.moveToNext();
                }
            }
            
            stopManagingCursor(c);
            c.close();
            
            // The copy drops unused slots; with three distinct outgoing calls callIDX is 5, so the
            // dialog shows five items whose indexes still match numbers and numberNames.
            final CharSequence copy[] = new CharSequence[callIDX];
            
            System.arraycopy(items, 0, copy, 0, callIDX);
            
            result = new AlertDialog.Builder(this)
            .setTitle("Выберите")
            .setItems(copy, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                	
                    // numbers holds null for slots 0 and 1, which String.valueOf makes "null", so
                    // slot 0 goes to the contact picker, slot 1 to the which == 1 branch, and a
                    // listed call with an empty number to the picker too.
                    if (which == 0 || String.valueOf(numbers[which]).equals("")) {
                    	
                    	ZTSPacket.debugger("DIALOG_CALL_LIST", "picking from contactlist:"+which);
                        
                        // The legacy contact picker returns to onActivityResult with PICK_CONTACT
                        // as the request code.
                        Intent i = new Intent(Intent.ACTION_PICK, Contacts.People.CONTENT_URI);
                        startActivityForResult(i, PICK_CONTACT);
                    } else if (which == 1) {
                    	// manually
                    	ZTSPacket.debugger("DIALOG_CALL_LIST", "go manual:"+which);
                    	
                    	showDialog(DIALOG_TEXT_ENTRY);
                   	} else {
                    	// start recall process with picked number
                    	ZTSPacket.debugger("DIALOG_CALL_LIST", "picking number:"+numbers[which]);

                    	// A missing cached name becomes the text "null" through String.valueOf,
                    	// which getNiceCallee treats as no name and replaces with the number.
                    	SafeStartingService(String.valueOf(numberNames[which]),
                    			String.valueOf(numbers[which]),true);
                    }
                }
            })
             .create();
            
         }
         break;
         case DIALOG_TEXT_ENTRY:
         {
        	 // custom layout with a number entry field
        	 LayoutInflater factory = LayoutInflater.from(this);
        	 // The inflated layout must contain the username_edit field that the OK handler reads.
        	 final View textEntryView = factory.inflate(R.layout.dialog_text_entry, null);
        	 result = new AlertDialog.Builder(this)
        	     .setTitle("Ввести вручную")
        	     .setView(textEntryView)
        	     .setPositiveButton("OK", 
        	        new DialogInterface.OnClickListener() {
        	     
        	         public void onClick(DialogInterface dialog, int whichButton) {
        	             /* User clicked OK so do some stuff */
        	        
        	        	 AlertDialog ad = (AlertDialog) dialog;
        	        
        	        	 EditText valueText = ad.findViewById(R.id.username_edit);
        	        
        	        	 String theNumber = valueText.getText().toString();
        	        	 // Empty input does nothing, so OK with a blank field simply closes the
        	        	 // dialog.
        	        	 if (!theNumber.equals("")) SafeStartingService("", theNumber,true);
        	         }     
        	
        	     })
        	     .setNegativeButton("Отмена", 
        	        new DialogInterface.OnClickListener() {
        	     
        	            public void onClick(DialogInterface dialog, int whichButton) {
        	     
        	                 /* User clicked Cancel */
        	            	Toast.makeText(AncRecallMenu.this, "Отменено", Toast.LENGTH_SHORT).show();
        	     
        	            }     
        	
        	        })
        	     .create();
         }
         break;
         case DIALOG_SURE_CALL:
        	 // confirmCallText is read only when this dialog is built, so both buttons remove it
        	 // to make the next showDialog build it again with the new text.
        	 result = new AlertDialog.Builder(this)
        	 .setTitle("Подтвердить вызов")
        	 .setMessage(confirmCallText)
        	 .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
        		 public void onClick(DialogInterface dialog, int whichButton) {
        			 
        			 ZTSPacket.debugger("Menu, startcall click: "+confirmCallNumber); 
        			 // The confirmation was already given, so the call goes straight to
        			 // StartingService, which also closes the screen.
        			 StartingService(confirmCallName,confirmCallNumber);
        			 // we've got to remove it, to get it refreshed next time
        			 removeDialog(DIALOG_SURE_CALL);
        		 }
        	 })
        	 .setNegativeButton("Отмена", 
        		        new DialogInterface.OnClickListener() {
        		     
        		            public void onClick(DialogInterface dialog, int whichButton) {
        		     
        		                 /* User clicked Cancel */
        		            	Toast.makeText(AncRecallMenu.this, "Отменено", Toast.LENGTH_SHORT).show();
        		            	removeDialog(DIALOG_SURE_CALL);
        		            }     
        		      
        	 })
        	 .create();
        	 	        
		break;
         default:
         	result = null;
         }
    	 
    	}

        return result;
    }
    
	/**
	 * Filled by the call-list case of onCreateDialog and read by its click listener; they stay
	 * null until that list is first built.
	 */
	CharSequence[] numberNames;
	CharSequence[] numbers;

	/**
	 * Linear scan from index 1, skipping the contact-picker slot; a bare " -> " placeholder
	 * matches an empty name, which keeps empty names out of the list.
	 */
	public boolean isInList(CharSequence[] c, String e) {
		boolean exists = false;
		
		for (int i = 1; i < c.length; i++) {
		
			if (c[i].equals(e)) exists = true;
		}
		
		return exists;
	}

	/**
	 * The ZTSPacket handler sees every key first; the local checks below only act on the repeat,
	 * start and stop keys.
	 */
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		
		ZTSPacket.onSharedPrefChangedForZTS(this, key);
		
        // the repeat count has changed
        if (key.equals(KEY_RECALL_REPEAT)) {
        	
        	String setSumma;
        	
        	// We want to check, how many repeats we got
        	
            String recall_str = sharedPreferences.getString(KEY_RECALL_REPEAT, "0"); 
            int rcall = 0;
            try {
            	rcall = Integer.parseInt(recall_str);
            } catch (NumberFormatException e) {
            }
        	
            boolean needWarn = false;
            
            // Only the local copy is capped: a free user with cap 3 who enters "10" gets the
            // warning dialog, but "10" stays stored and StartingService caps it again when
            // calling.
            if (rcall > permittedRepeats && !ZTSPacket.hasFull(this)) {
            	rcall = permittedRepeats;
            	needWarn = true;
            }
        	
            // The summary always reflects the raw stored text, including values above the cap.
            setSumma = "Установить максимальное число попыток" +
            "\nСейчас: " +
            editTextPref.getText(); 
        	
            if (!ZTSPacket.hasFreePlus(this)) {
            	setSumma+=" (get cheat for more)";
            }
        	
            editTextPref.setSummary(setSumma);

            if (needWarn) showDialog(DIALOG_OK_MESSAGE);
        }
        
        // Starting by hand cancels any running countdown so the screen does not close while a
        // number is being picked.
        if (key.equals(KEY_RECALL_START)) {
        	
        	timerToDie.cancel();
            timerToDieProgresser.cancel();

            ZTSPacket.debugger("Menu, start pressed");
            
            showDialog(DIALOG_CALL_LIST);
        }        

        if (key.equals(KEY_RECALL_STOP)) {
        	
        	stopRecallService();
            ZTSPacket.debugger("Menu, stop pressed");
        }
        
    }

    /**
     * Static so code holding only a Context can stop the service without this Activity.
     */
    public static void stopRecallServiceIntent(Context context) {
    	
    	Intent intent = new Intent(context, RecallService.class);
    	
    	context.stopService(intent);
    }
    
	/**
	 * Cancels the countdown, restores the plain title, stops the service, and in the full-plus
	 * version with the checkbox set clears the log for paramContactNumber, which is empty, and so
	 * cleared nothing, when no number extra came in.
	 */
	private void stopRecallService() {
    	
        // cancel already sceduled stuff...
		
		timerToDie.cancel();
        timerToDieProgresser.cancel();
        
        setRecallTitle(null);
        
    	ZTSPacket.debugger("Menu, stop service");
    	
    	stopRecallServiceIntent(this);
    	
        // now clear the last few calls
        
        if (ZTSPacket.hasFullPlus(this)) { // for paid version
    		if (ZTSPacket.getCheckBoxState(this, KEY_RECALL_CLEAR_LOG, false)) {
    			clearCallLog(this, paramContactNumber);
    		}
    	}
    	
	}
    
	// return callName according to name / number
    
    private String getNiceCallee(String callName, String callNumber) {
    	
    	String niceName = callName;
    	
        if (niceName == null || niceName.equals("") || niceName.equals("null")) {
        	niceName = callNumber;
        }
    	
        return niceName;
    }

    /**
     * Checks if receiver is eligible for safely start recall service
     * 
     * @param callName
     * @param callNumber
     * @param doAsk
     */
    
    private void SafeStartingService(String callName, String callNumber, boolean doAsk) {
    	
    	ZTSPacket.debugger("Menu, start service, number:"+callNumber+" ask:"+doAsk);

    	// The text "null" arrives from String.valueOf on a missing number in the call list, so it
    	// is rejected the same way as an empty number.
    	if (ZTSPacket.cmpString(callNumber, "") || ZTSPacket.cmpString(callNumber, "null")) {
    		
    		// alert: need number
    		
        	ZTSPacket.d = new ZTSPacket.DialogParams();  
        	ZTSPacket.d.dialogTitleZTS = "Внимание";  
        	ZTSPacket.d.dialogTextZTS = "Контакт, которого Вы выбрали не имеет номера.\n\nПожалуйста, выберите другой контакт.";  
       
        	ZTSPacket.safeDialog(this, ZTSPacket.DIALOG_OK);  

    	} else {

    		boolean doStart = true;
    		
    		// With confirmation on, the call is parked in the confirm fields and DIALOG_SURE_CALL
    		// is shown; its OK button calls StartingService directly, so this check runs only once
    		// per call.
    		if (doAsk) { // maybe we want to ask
    			if (ZTSPacket.getCheckBoxState(this, KEY_ENABLE_CONFIRM, true)) {
		    		// pop up sure call dialog
		    		String askFor = getNiceCallee(callName, callNumber);
		    		confirmCallText="Позвонить "+askFor+"?";
		    		confirmCallNumber = callNumber;
		    		confirmCallName = callName;
		    		showDialog(DIALOG_SURE_CALL);
		    		doStart = false;
	    		}
    		}
    		
    		if (doStart) StartingService(callName, callNumber);
    	}
    }
    
    private void StartingService(String callName, String callNumber) {
    	
        // alert the user
    	Toast.makeText(this, "Starting service...", Toast.LENGTH_SHORT).show();
    	
        ZTSPacket.debugger("Menu, start service, starting:"+callNumber);

        // now start services
        
    	Intent intent = new Intent(this, RecallService.class);
        
    	// number of repeats
    	
        SharedPreferences app_preferences = PreferenceManager.getDefaultSharedPreferences(this);
        
        // Missing or unparsable text becomes 0, which the next check treats as unset.
        String recall_str = app_preferences.getString(KEY_RECALL_REPEAT, "0"); 
        int rcall = 0;
        try {
        	rcall = Integer.parseInt(recall_str);
        } catch (NumberFormatException e) {
        }
    	
        // Free with "10" gives 3, or 5 with free-plus; "0" or bad text gives permittedRepeats even
        // in the full version; full with "10" keeps 10.
        if ((rcall > permittedRepeats && !ZTSPacket.hasFull(this)) || (rcall == 0)) {
        	rcall = permittedRepeats;
        }
        
        // Falls back to DEFAULT_RECALL_FAST, which is true, when the speaker flag was never
        // stored, then is sent as "Y" or "N".
        boolean loud = app_preferences.getBoolean(KEY_RECALL_SPEAKER, DEFAULT_RECALL_FAST); 
        String loud_str = "N";
	
        if (loud) loud_str = "Y";
    	
        ZTSPacket.debugger("Menu, start service, downcount:"+rcall+" nr:"+callNumber+" Громкость:"+loud_str);
        
        if (isVoter) {
        	intent.putExtra("do_as_voter", "Y");
        } else {
        	intent.putExtra("do_as_voter", "N");
        }
    	
        // RecallService receives the call under these extra keys; renaming a key or changing a
        // type here has to match where the service reads them.
        intent.putExtra("down_count", rcall);
        intent.putExtra("contact_number", callNumber);
        intent.putExtra("contact_name", callName);
        intent.putExtra("loud", loud_str);
        
        // start the service and close the menu
        
        startService(intent);
        // The menu closes right after the service is started, so nothing after this call should
        // expect the Activity to stay.
        finish();
	}

	@Override
	public void onActivityResult(int reqCode, int resultCode, Intent data) {
	  super.onActivityResult(reqCode, resultCode, data);
	
	  ZTSPacket.debugger("onActivityResult", "req type:"+reqCode+" rescode:"+resultCode);
	  switch (reqCode) {
	    case (PICK_CONTACT) :
	      // Only a successful pick is handled; a cancelled picker leaves the screen as it was.
	      if (resultCode == Activity.RESULT_OK) {
	        
	        String contactName = "";
	        String contactNumber = "";
	        String contactId = "";
	        
	        Uri contactData = data.getData();
	        Cursor c =  managedQuery(contactData, null, null, null, null);
	        if (c.moveToFirst()) {
	          
	          // An empty or "null" number from the legacy contacts table becomes null, which is
	          // the trigger for the lookup below.
	          contactNumber = c.getString(c.getColumnIndexOrThrow(Contacts.People.NUMBER));
	          
	          if (ZTSPacket.cmpString(contactNumber, "") || ZTSPacket.cmpString(contactNumber, "null")) {
	        	  contactNumber = null;
	          }
	          
	          contactName = c.getString(c.getColumnIndexOrThrow(Contacts.People.NAME));
	          
	          contactId = c.getString(c.getColumnIndexOrThrow("_id"));
	          
	           ZTSPacket.debugger("onActivityResult", "number: "+contactNumber);
	        }
	        
	        
	        // no number in the old contacts API, look it up via ContactsContract
	        if (contactNumber == null && !ZTSPacket.cmpString(contactId, "")) {
        		ContentResolver cr = getContentResolver();

        		try {
        			
        			// ContactsContract is reached by reflection, so code that runs where those
        			// classes are missing lands in the catch block and keeps the number null.
        			Class clazz = Class.forName("android.provider.ContactsContract$Contacts");
        			Field field = clazz.getField("CONTENT_URI");
        			Uri contactUri = (Uri)field.get(clazz);
         		
        			clazz = Class.forName("android.provider.ContactsContract$CommonDataKinds$Phone");
        			field = clazz.getField("CONTENT_URI");
        			Uri phoneUri = (Uri)field.get(clazz);

        			Cursor cur = cr.query(contactUri, null, "_id = ?", new String[]{contactId}, null);

        			ZTSPacket.debugger("onActivityResult-2.0", "contactloop előtt");
        			
        			if (cur.getCount() > 0) {
        				while (cur.moveToNext()) {

        					ZTSPacket.debugger("onActivityResult-2.0", "contactloopon belül");
        					
        					String id = cur.getString(cur.getColumnIndex("_id"));
        					String name = cur.getString(cur.getColumnIndex("display_name"));
        			
                        	ZTSPacket.debugger("onActivityResult-2.0", "van-e szám: "+name+" id:"+id+" incoming_id:"+contactId);

        					// Only contacts flagged with a phone number are searched in the phone
        					// table, keyed by contact_id.
        					if (Integer.parseInt(cur.getString(cur.getColumnIndex("has_phone_number"))) > 0) {
        						Cursor pCur = cr.query(phoneUri, null, "contact_id = ?", new String[]{id}, null);

        		                ZTSPacket.debugger("onActivityResult-2.0", "szám loop előtt");
        		                
        						// Every phone row overwrites contactNumber, so with several
        						// numbers the last row the cursor returns is the one used.
        						while (pCur.moveToNext()) {
        							contactNumber = pCur.getString(pCur.getColumnIndexOrThrow("data1"));
        		                	ZTSPacket.debugger("onActivityResult-2.0", "this is a number:"+contactNumber);
        	                        
        		    			}
        						pCur.close();
        					}

        				}
        			}
        			cur.close();
        			
        		} catch (Exception e) {
                	ZTSPacket.debugger("onActivityResult-2.0", "EX:"+e);
        			
        			contactNumber = null;
        		}
        		
        	
        	}
	        
	        // The name may still be empty and the number null here; SafeStartingService decides
	        // whether to alert, confirm or start.
	        SafeStartingService(contactName,contactNumber,true);
	      }
	      break;
	  }
	}
	
	// clears systemwide call log for phoneNr
	
	public void clearCallLog(Context context, String phoneNr) {
		// An empty number returns at once, so no toast is shown and the log is not queried.
		if (ZTSPacket.cmpString(phoneNr, "")) {
			// nothing to do for an empty number
		} else {

			Toast.makeText(context, "Normalizing/clearing call log", Toast.LENGTH_SHORT).show();

			// Both the target and every logged number are formatted the same way so that different
			// spellings of one number compare equal.
			String s = PhoneNumberUtils.formatNumber(phoneNr);

			Cursor c = getContentResolver().query(
					android.provider.CallLog.Calls.CONTENT_URI, null, null, null, "date DESC");
			startManagingCursor(c);

			// removes the outgoing calls to the number from the top of the log,
			// keeping the newest entry
			int i = 0;
			if (c.getCount() > 0) {
				c.moveToFirst();
				while (!c.isAfterLast()) {
					String mId = c.getString(c.getColumnIndex(android.provider.CallLog.Calls._ID));
					c.getString(c.getColumnIndex(android.provider.CallLog.Calls.CACHED_NAME));
					String mNumber = c.getString(c.getColumnIndex(android.provider.CallLog.Calls.NUMBER));
					mNumber=PhoneNumberUtils.formatNumber(mNumber);

					int callType = c.getInt(c.getColumnIndex(android.provider.CallLog.Calls.TYPE));

					// Walking from the newest entry, for example A out, A out, A in, B, A: the
					// first A is kept, the second is deleted, the incoming A is kept, B ends the
					// loop, and the last A is never reached.
					if (!ZTSPacket.cmpString(mNumber, s)) {

						// stop at the first call to another number
						break;
					}

					if (i > 0 && callType == android.provider.CallLog.Calls.OUTGOING_TYPE && 
							ZTSPacket.cmpString(mNumber, s) ) {
						// The entry is deleted by its _ID, quoted inside the selection text.
						context.getContentResolver().delete(CallLog.Calls.CONTENT_URI, CallLog.Calls._ID + "='" + mId +"'", null);
					}
					c.moveToNext(); i++;
				}
			}
			stopManagingCursor(c);
			c.close();
		}
	}

	/**
	 * Back stops the service and closes the screen, returning false; every other key goes to the
	 * default handling.
	 */
	public boolean onKeyDown(int keyCode,
			KeyEvent event) {
		boolean result = false;
		switch (keyCode) {

		case KeyEvent.KEYCODE_BACK:
			
			stopRecallService();
			ZTSPacket.debugger("Key:Back, stopping");			

			finish();

			break;
		default:

			result = super.onKeyDown(keyCode, event);
			break;
		}

		return result;
	}
	
	/**
	 * Adds a leading zero below 10, so 7 gives "07" and 12 gives "12".
	 */
	private static String getPadded(int pInt) {
		String result = String.valueOf(pInt);

		if (pInt < 10)
			result = "0" + String.valueOf(pInt);

		return result;
	}

	/**
	 * Reads the speaker checkbox with a default of false, whereas StartingService falls back to
	 * true when the value was never stored.
	 */
	public static boolean getLouding(Context context) {
		return ZTSPacket.getCheckBoxState(context, KEY_RECALL_SPEAKER, false);
	}

}
