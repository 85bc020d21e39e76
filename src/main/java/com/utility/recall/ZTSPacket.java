/*
 * Static helpers shared by the app's activities. Settings are read from the default
 * SharedPreferences. The licence tier comes from ZTSConstants.IS_FREE plus a cheat level, which is
 * stored when a matching code is entered. Activities feed the packet's dialogs through the shared
 * DialogParams d and safeDialog, which rebuilds the dialog so that onCreateDialogForZTS reads d
 * afresh. The menu helpers add an info-center submenu and route its item ids to links, mail, help,
 * version news or payment. Debug lines reach a private SQLite table only while debugMode is on and
 * onCreateForDebuggerDB has opened it, and ErrorReporter keeps a crash trace in preferences for
 * sendDebugMail on a later run.
 */
package com.utility.recall;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.text.Html;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * The app's shared packet: settings helpers, licence tiers, dialogs, the information-center menu,
 * news and tips, debug log and crash reports. Its options come from ZTSConstants.
 */
@SuppressWarnings("deprecation")
public class ZTSPacket {

    /**
     * Keys the packet reads and writes in the default SharedPreferences; the debug log lives
     * apart, in the database file named by DEBUG_DB.
     */
    private static final String KEY_DEBUG = "zts_debug_log";
    private static final String KEY_DEBUG_REPORT = "zts_debug_report";
    private static final String KEY_CHEAT = "zts_cheat_code";
    private static final String KEY_TICKET_SEARCH = "zts_ticket_search";
    private static final String KEY_MAIL_DEV = "zts_mail_dev";
    private static final String KEY_HELP = "zts_help";
    private static final String KEY_CHEAT_LEVEL = "zts_cheat_level";
    private static final String KEY_TICKET_SHOWN = "zts_ticket_shown";
    private static final String KEY_NEWS_VERSION = "zts_news_version";
    private static final String KEY_LAST_MESSAGE = "zts_last_message";
    private static final String KEY_CRASH = "zts_crash";
    private static final String DEBUG_DB = "zts_debug.db";

    // dialog ids of the packet; AncRecallMenu's own are below them
    public static final int DIALOG_OK = 20000, DIALOG_YES_NO = 20001, DIALOG_PAY = 20002,
            DIALOG_HELP = 20003, DIALOG_VERSION = 20004;

    /**
     * Options menu item ids; onOptionsItemSelectedForZTS returns false for any other id, so the
     * activity can handle its own items.
     */
    public static final int MENU_INFO_CENTER = 20100, MENU_OTHER_APP = 20101, MENU_RATE = 20102,
            MENU_EMAIL_DEV = 20103, MENU_WEB_PAGE = 20104, MENU_HELP = 20105, MENU_VERSION = 20106,
            MENU_PAID = 20107;

    // indexed by EnumPayedAppDefType's ordinal
    private static final int[] PAY_LIST = {R.string.ZTS_Pay_List_Market, R.string.ZTS_Pay_List_Mobile1st,
            R.string.ZTS_Pay_List_Handster, R.string.ZTS_Pay_List_Multi};
    /**
     * Looked up by the same ordinal as PAY_LIST, so a new EnumPayedAppDefType constant needs an
     * entry in both arrays or the lookup throws ArrayIndexOutOfBoundsException.
     */
    private static final int[] PAY_TOAST = {R.string.ZTS_Pay_Toast_Market, R.string.ZTS_Pay_Toast_Mobile1st,
            R.string.ZTS_Pay_Toast_Handster, R.string.ZTS_Pay_Toast_Multi};

    /**
     * hasTicketGrant answers Unknown only when ticket search is switched off, since it does not
     * look at installed packages then.
     */
    public enum TriBoolean { True, False, Unknown }

    public enum EnumPayedAppDefType { Market, MobileFirst, Handster, Multi }

    public enum EnumMenuInfoCenterType { Compact }

    /** A payment channel and its target. */
    public static class PayedAppDef {
        public final EnumPayedAppDefType type;
        /**
         * For the Market type this is a package id that openPayed puts into a market details URI;
         * for every other type it is opened as a full URI, unchanged.
         */
        public final String target;

        public PayedAppDef(EnumPayedAppDefType type, String target) {
            this.type = type;
            this.target = target;
        }
    }

    /** A tip; one marked Free is shown only in the free build. */
    public static class BufferedMessage {
        public enum EFreeFull { Free }

        /**
         * showNextBufferedMessage shows a message only if its id is above the last id shown, so
         * ids must rise along arrBufferedMessages for every message to get its turn.
         */
        public final int id, titleRes, textRes;
        /**
         * When null, the alert shows only OK, with no button that opens a link.
         */
        public final String url;
        public final EFreeFull freeFull;

        public BufferedMessage(int id, int titleRes, int textRes) {
            this(id, titleRes, textRes, null, null);
        }

        public BufferedMessage(int id, int titleRes, int textRes, String url) {
            this(id, titleRes, textRes, url, null);
        }

        public BufferedMessage(int id, int titleRes, int textRes, String url, EFreeFull freeFull) {
            this.id = id;
            this.titleRes = titleRes;
            this.textRes = textRes;
            this.url = url;
            this.freeFull = freeFull;
        }
    }

    /** What the next safeDialog shows. */
    public static class DialogParams {
        public String dialogTitleZTS, dialogTextZTS;
        public DialogInterface.OnClickListener dialogOnAcceptClick, dialogOnRejectClick;
    }

    /**
     * One shared instance: set its title, text and listeners before safeDialog(DIALOG_OK) or
     * DIALOG_YES_NO; the values stay until the next caller overwrites them.
     */
    public static DialogParams d = new DialogParams();

    /** An EditTextPreference whose summary shows its current value in place of repStr's marker. */
    public static class ZtsEditTextPreference extends EditTextPreference {

        public ZtsEditTextPreference(Context context) {
            super(context);
        }

        @Override
        public CharSequence getSummary() {
            CharSequence summary = super.getSummary();
            // With a summary "Delay %1% s" and the text "5" this returns "Delay 5 s"; while no
            // text is set, String.valueOf turns the null into "null".
            return summary == null ? null : summary.toString().replace(repStr("1"), String.valueOf(getText()));
        }

        @Override
        public void setText(String text) {
            super.setText(text);
            // The summary depends on the text, so the preference is redrawn on every change, not
            // only when it is persisted.
            notifyChanged();
        }
    }

    /** Saves an uncaught exception for the next run, then hands it on. */
    public static class ErrorReporter implements Thread.UncaughtExceptionHandler {
        private Thread.UncaughtExceptionHandler previous;
        private Context context;

        /** Installs the handler once; with check, tells whether a saved crash waits. */
        public boolean Init(Context context, boolean check) {
            // The application context is kept because the handler lives as long as the process and
            // would otherwise hold on to the calling activity.
            this.context = context.getApplicationContext();
            // Guards repeated calls: chaining the handler to itself would make uncaughtException
            // forward to itself without end.
            if (Thread.getDefaultUncaughtExceptionHandler() != this) {
                previous = Thread.getDefaultUncaughtExceptionHandler();
                Thread.setDefaultUncaughtExceptionHandler(this);
            }
            // With check false the result is always false, but the handler is still installed.
            return check && prefs(context).contains(KEY_CRASH);
        }

        @Override
        public void uncaughtException(Thread thread, Throwable e) {
            StringWriter trace = new StringWriter();
            e.printStackTrace(new PrintWriter(trace));
            // commit writes synchronously, so the trace is stored before control passes to the
            // previous handler.
            prefs(context).edit().putString(KEY_CRASH, trace.toString()).commit();
            // previous is null when no default handler was set before Init.
            if (previous != null) previous.uncaughtException(thread, e);
        }
    }

    /**
     * The one handler instance; it does nothing until Init installs it.
     */
    public static final ErrorReporter errorReporter = new ErrorReporter();

    /**
     * Cached copy of the debug checkbox, refreshed by onStartForDebuggerGetMode; debugger reads
     * this flag and not the preference.
     */
    private static boolean debugMode;
    private static SQLiteDatabase dbDebug;
    private static int dialogIcon;

    private static SharedPreferences prefs(Context ctx) {
        return PreferenceManager.getDefaultSharedPreferences(ctx);
    }

    // ***** Settings and licence *****

    public static boolean getCheckBoxState(Context ctx, String key, boolean def) {
        return prefs(ctx).getBoolean(key, def);
    }

    public static String getEditTextValue(Context ctx, String key, String def) {
        return prefs(ctx).getString(key, def);
    }

    /** Equality where null counts as "". */
    public static boolean cmpString(String a, String b) {
        // cmpString(null, "") is true, cmpString(null, "a") is false.
        return (a == null ? "" : a).equals(b == null ? "" : b);
    }

    /** The marker that a ZtsEditTextPreference summary replaces with its value. */
    public static String repStr(String n) {
        // repStr("1") gives "%1%", the marker ZtsEditTextPreference.getSummary replaces.
        return "%" + n + "%";
    }

    public static void setCheckboxPreferenceAppearance(CheckBoxPreference pref, String key, boolean def, String title,
                                                       String summary, String summaryOff, boolean state, boolean isdefault) {
        // Only the title is set here; key, default, enabled state and summary are set by
        // setAppearance.
        pref.setTitle(title);
        setAppearance(pref, key, def, summary, summaryOff, state);
    }

    public static void setEditTextPreferenceAppearance(EditTextPreference pref, String key, boolean state, String summary,
                                                       String summaryOff, String def, boolean isdefault) {
        setAppearance(pref, key, def, summary, summaryOff, state);
    }

    // state: usable; summaryOff shows while it is not. The default always applies, so that the
    // preference shows what getCheckBoxState and getEditTextValue read with the same default.
    private static void setAppearance(Preference pref, String key, Object def, String summary, String summaryOff, boolean state) {
        pref.setKey(key);
        pref.setDefaultValue(def);
        pref.setEnabled(state);
        // When the preference is not usable and summaryOff is null, the summary is cleared.
        pref.setSummary(state ? summary : summaryOff);
    }

    public static boolean hasFull(Context ctx) {
        return !ZTSConstants.IS_FREE;
    }

    public static boolean hasFreePlus(Context ctx) {
        // Example: a free build with cheat level 1 stored gives hasFreePlus true, while
        // hasFullPlus stays false because it also needs a full build.
        return hasFull(ctx) || prefs(ctx).getInt(KEY_CHEAT_LEVEL, 0) >= 1;
    }

    public static boolean hasFullPlus(Context ctx) {
        return hasFull(ctx) && prefs(ctx).getInt(KEY_CHEAT_LEVEL, 0) >= 1;
    }

    /** Whether the paid package is installed; Unknown while ticket search is off. */
    public static TriBoolean hasTicketGrant(Context ctx, String pkg) {
        // The checkbox default is ZTSConstants.PACKET_TICKET_SEARCH, so a fresh install follows
        // the build flag.
        if (!getCheckBoxState(ctx, KEY_TICKET_SEARCH, ZTSConstants.PACKET_TICKET_SEARCH)) return TriBoolean.Unknown;
        try {
            // The paid package name is pkg with TEXT_MARKET_PAYED_POSTFIX appended; getPackageInfo
            // throws NameNotFoundException when it is not installed.
            ctx.getPackageManager().getPackageInfo(pkg + ZTSConstants.TEXT_MARKET_PAYED_POSTFIX, 0);
            return TriBoolean.True;
        } catch (PackageManager.NameNotFoundException e) {
            return TriBoolean.False;
        }
    }

    public static void showTicketAvailableIntro(Activity activity, TriBoolean trb) {
        if (trb == TriBoolean.True && !prefs(activity).getBoolean(KEY_TICKET_SHOWN, false)) {
            // The flag is set before the alert shows, so the intro appears at most once even if
            // the alert is never closed.
            prefs(activity).edit().putBoolean(KEY_TICKET_SHOWN, true).apply();
            alert(activity, R.string.ZTS_Information, activity.getString(R.string.ZTS_Ticket_detected), null);
        }
    }

    // ***** Preferences of the packet *****

    public static void createPreferenceHierarchyForZTS(PreferenceCategory category, final Activity activity, boolean flag) {
        // One listener serves all entries and tells them apart by key; any key besides debug
        // report and help falls to the mail branch, which the mail-to-developer entry relies on.
        Preference.OnPreferenceClickListener clicks = new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                if (KEY_DEBUG_REPORT.equals(preference.getKey())) {
                    sendDebugMail(activity, false);
                } else if (KEY_HELP.equals(preference.getKey())) {
                    safeDialog(activity, DIALOG_HELP);
                } else {
                    mail(activity, "");
                }
                return true;
            }
        };

        // Each group is added only under its build flag, and the order of addPreference calls is
        // the order on screen.
        if (ZTSConstants.PACKET_DEBUG_MODE) {
            CheckBoxPreference debug = new CheckBoxPreference(activity);
            setCheckboxPreferenceAppearance(debug, KEY_DEBUG, false, activity.getString(R.string.ZTS_Debug_toggle),
                    activity.getString(R.string.ZTS_Turn_on_debug_log), null, true, true);
            category.addPreference(debug);
            // This entry's dependency on the debug checkbox is set later, in
            // onCreateForDebuggerPrefDependency, once the screen holds both.
            category.addPreference(entry(activity, KEY_DEBUG_REPORT, R.string.ZTS_Debug_report,
                    R.string.ZTS_Send_report_to_developer, clicks));
        }
        if (ZTSConstants.PACKET_EMAIL_DEV) {
            category.addPreference(entry(activity, KEY_MAIL_DEV, R.string.ZTS_Send_message_to_developer,
                    R.string.ZTS_Click_here_to_send_a_quick_email, clicks));
        }
        if (ZTSConstants.PACKET_CHEAT_ON) {
            // The code the user types is stored under KEY_CHEAT, and onSharedPrefChangedForZTS
            // turns it into a level.
            EditTextPreference cheat = new EditTextPreference(activity);
            cheat.setKey(KEY_CHEAT);
            cheat.setTitle(R.string.ZTS_Cheat_code);
            cheat.setDialogTitle(R.string.ZTS_Give_cheat_code);
            cheat.setSummary(R.string.ZTS_If_you_have_cheat_code);
            category.addPreference(cheat);
        }
        if (ZTSConstants.PACKET_HELP) {
            category.addPreference(entry(activity, KEY_HELP, R.string.ZTS_Help, R.string.ZTS_Information, clicks));
        }
        if (ZTSConstants.PACKET_TICKET_SEARCH) {
            CheckBoxPreference ticket = new CheckBoxPreference(activity);
            // This block runs only when PACKET_TICKET_SEARCH is true, so the checkbox defaults to
            // checked.
            setCheckboxPreferenceAppearance(ticket, KEY_TICKET_SEARCH, ZTSConstants.PACKET_TICKET_SEARCH,
                    activity.getString(R.string.ZTS_Ticket_search_enabled),
                    activity.getString(R.string.ZTS_Ticket_search_enabled_summary), null, true, true);
            category.addPreference(ticket);
        }
    }

    // an entry that does its work when clicked
    private static Preference entry(Activity activity, String key, int titleRes, int summaryRes,
                                    Preference.OnPreferenceClickListener clicks) {
        Preference entry = new Preference(activity);
        entry.setKey(key);
        entry.setTitle(titleRes);
        entry.setSummary(summaryRes);
        entry.setOnPreferenceClickListener(clicks);
        return entry;
    }

    /** Needs both preferences in the screen, so it runs after setPreferenceScreen. */
    public static void onCreateForDebuggerPrefDependency(PreferenceScreen screen) {
        // findPreference needs the entry added by createPreferenceHierarchyForZTS under the same
        // flag, and setDependency needs KEY_DEBUG already in the hierarchy.
        if (ZTSConstants.PACKET_DEBUG_MODE) screen.findPreference(KEY_DEBUG_REPORT).setDependency(KEY_DEBUG);
    }

    public static void onSharedPrefChangedForZTS(Activity activity, String key) {
        if (KEY_CHEAT.equals(key)) {
            String code = getEditTextValue(activity, KEY_CHEAT, "");
            // Example: a code equal to CHEAT_LEVEL2 gives 2; any unmatched text, the empty default
            // too, gives 0 and leaves the stored level as it was.
            int level = code.equals(ZTSConstants.CHEAT_LEVEL1) ? 1 : code.equals(ZTSConstants.CHEAT_LEVEL2) ? 2
                    : code.equals(ZTSConstants.CHEAT_LEVEL3) ? 3 : code.equals(ZTSConstants.CHEAT_LEVEL10) ? 10 : 0;
            if (level == 0) {
                toast(activity, activity.getString(R.string.ZTS_Wrong_code));
            } else {
                prefs(activity).edit().putInt(KEY_CHEAT_LEVEL, level).apply();
                // Level 10 gets its own message; levels 1 to 3 use the numbered one.
                toast(activity, level == 10 ? activity.getString(R.string.ZTS_Ultimate_cheat_level)
                        : activity.getString(R.string.ZTS_Cheat_level, level));
            }
        } else if (KEY_DEBUG.equals(key)) {
            // Warns only when logging is turned on, not when it is turned off.
            if (getCheckBoxState(activity, KEY_DEBUG, false)) {
                alert(activity, R.string.ZTS_Warning, activity.getString(R.string.ZTS_Warn_debug_turn), null);
            }
            // Refreshes the cached flag, so debugger starts or stops writing to the table at once.
            onStartForDebuggerGetMode(activity);
        }
    }

    // ***** Dialogs *****

    /** Shows dialog id built afresh, so that it shows what d holds now. */
    public static void safeDialog(Activity activity, int id) {
        // removeDialog drops the cached instance so that showDialog calls onCreateDialog again;
        // otherwise the old dialog, with old d values, would come back.
        activity.removeDialog(id);
        activity.showDialog(id);
    }

    /** The packet's dialogs; null for any other id. */
    public static Dialog onCreateDialogForZTS(final Activity activity, Context context, int id) {
        // context is used to build and inflate; activity is kept for actions that start activities
        // or show dialogs.
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        switch (id) {
            case DIALOG_OK:
                return builder.setTitle(d.dialogTitleZTS).setMessage(d.dialogTextZTS)
                        .setPositiveButton(R.string.ZTS_Ok, null).create();
            case DIALOG_YES_NO:
                return builder.setTitle(d.dialogTitleZTS).setMessage(d.dialogTextZTS)
                        .setPositiveButton(R.string.ZTS_Yes, d.dialogOnAcceptClick)
                        .setNegativeButton(R.string.ZTS_No, d.dialogOnRejectClick).create();
            case DIALOG_PAY:
                CharSequence[] labels = new CharSequence[ZTSConstants.arrPayedAppDefs.length];
                for (int i = 0; i < labels.length; i++) {
                    // One label per arrPayedAppDefs entry, in the same order, so the clicked index
                    // maps straight back to its definition.
                    labels[i] = context.getString(PAY_LIST[ZTSConstants.arrPayedAppDefs[i].type.ordinal()]);
                }
                return builder.setTitle(R.string.ZTS_Select_pay_type)
                        .setSingleChoiceItems(labels, ZTSConstants.DEFAULT_SELECTED_PAYED_APP_OPTION,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        // which is the position in labels and therefore in
                                        // arrPayedAppDefs.
                                        openPayed(activity, ZTSConstants.arrPayedAppDefs[which]);
                                    }
                                }).create();
            case DIALOG_HELP:
                // dialogIcon is whatever onOptionsItemSelectedForZTS last stored, the field's
                // default 0 if it has not run yet.
                return builder.setIcon(dialogIcon).setTitle(R.string.ZTS_Help).setMessage(R.string.zts_help)
                        .setPositiveButton(R.string.ZTS_Ok, null).create();
            case DIALOG_VERSION:
                View news = LayoutInflater.from(context).inflate(R.layout.dialog_activity, null);
                // The dialog is created before the view's handlers are set so that the layout's
                // own OK button can dismiss it; no builder button is used.
                final AlertDialog dialog = builder.setIcon(dialogIcon).setTitle(R.string.ZTS_Version_changes)
                        .setView(news).create();
                ((TextView) news.findViewById(R.id.text_before)).setText(
                        hasFull(context) ? ZTSConstants.TEXT_BEF_FULL : ZTSConstants.TEXT_BEF_FREE);
                View getFull = news.findViewById(R.id.get_full_button);
                // The get-full button shows only in a free build while a full version is
                // available.
                getFull.setVisibility(!hasFull(context) && ZTSConstants.IS_FULL_AVAILABLE ? View.VISIBLE : View.GONE);
                getFull.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showMarket(activity);
                    }
                });
                ((TextView) news.findViewById(R.id.text_after)).setText(Html.fromHtml(
                        (hasFull(context) ? ZTSConstants.TEXT_VER_FULL : ZTSConstants.TEXT_VER_FREE)
                                + context.getString(R.string.version_text)));
                news.findViewById(R.id.ok_button).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
                return dialog;
            default:
                return null;
        }
    }

    /** Offers the payment channels, or opens the only one. */
    public static void showMarket(Activity activity) {
        // With a single channel the chooser is skipped and that channel opens at once.
        if (ZTSConstants.arrPayedAppDefs.length == 1) {
            openPayed(activity, ZTSConstants.arrPayedAppDefs[0]);
        } else {
            safeDialog(activity, DIALOG_PAY);
        }
    }

    private static void openPayed(Activity activity, PayedAppDef def) {
        toast(activity, activity.getString(PAY_TOAST[def.type.ordinal()]));
        open(activity, def.type == EnumPayedAppDefType.Market ? "market://details?id=" + def.target : def.target);
    }

    private static void open(Activity activity, String uri) {
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)));
    }

    private static void toast(Context ctx, String text) {
        Toast.makeText(ctx, text, Toast.LENGTH_LONG).show();
    }

    // a message with OK, and a button to url when there is one
    private static void alert(final Activity activity, int titleRes, String text, final String url) {
        // Built and shown straight away, without a dialog id, unlike the dialogs that go through
        // safeDialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(activity).setTitle(titleRes).setMessage(text)
                .setPositiveButton(R.string.ZTS_Ok, null);
        if (url != null) {
            // The extra button appears only when a url is given, and it opens that url.
            builder.setNeutralButton(R.string.ZTS_Open_market, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    open(activity, url);
                }
            });
        }
        builder.show();
    }

    // ***** Menu, news, tips *****

    public static void onCreateOptionsMenuForZTS(Menu menu, boolean showPaid) {
        // The informational items go inside the submenu; the paid item is added to the top menu.
        SubMenu info = menu.addSubMenu(0, MENU_INFO_CENTER, 0, ZTSConstants.TEXT_MENU_LABEL_INFO_CENTER);
        if (ZTSConstants.PACKET_MAIN_MENU_OTHER_APP) info.add(0, MENU_OTHER_APP, 0, ZTSConstants.TEXT_MENU_LABEL_OTH);
        if (ZTSConstants.PACKET_MAIN_MENU_THIS_APP) info.add(0, MENU_RATE, 0, ZTSConstants.TEXT_MENU_LABEL_RATE);
        if (ZTSConstants.PACKET_MAIN_MENU_EMAIL_DEV) info.add(0, MENU_EMAIL_DEV, 0, ZTSConstants.TEXT_MENU_LABEL_EMAIL_DEV);
        if (ZTSConstants.PACKET_MAIN_MENU_WEB_PAGE) info.add(0, MENU_WEB_PAGE, 0, ZTSConstants.TEXT_MENU_LABEL_WEB_PAGE);
        if (ZTSConstants.PACKET_MAIN_MENU_HELP) info.add(0, MENU_HELP, 0, ZTSConstants.TEXT_MENU_LABEL_HELP);
        if (ZTSConstants.PACKET_MAIN_MENU_VERSION_INFO) info.add(0, MENU_VERSION, 0, ZTSConstants.TEXT_MENU_LABEL_VERSION);
        // All three must hold: the caller asks for it, the build enables the item, and a full
        // version exists.
        if (showPaid && ZTSConstants.PACKET_MAIN_MENU_FULL_APP && ZTSConstants.IS_FULL_AVAILABLE) {
            menu.add(0, MENU_PAID, 0, ZTSConstants.TEXT_MENU_LABEL_PAID);
        }
    }

    /** Runs the packet's menu items; true when the item was one of them. */
    public static boolean onOptionsItemSelectedForZTS(MenuItem item, Activity activity, int iconRes) {
        // Stored for the help and version dialogs, which are created after this call.
        dialogIcon = iconRes;
        switch (item.getItemId()) {
            case MENU_OTHER_APP:
                open(activity, ZTSConstants.TEXT_MARKET_OWN);
                return true;
            case MENU_RATE:
                // Points the market details URI at this app's own package.
                open(activity, "market://details?id=" + activity.getPackageName());
                return true;
            case MENU_EMAIL_DEV:
                mail(activity, "");
                return true;
            case MENU_WEB_PAGE:
                open(activity, ZTSConstants.URL_WEBPAGE);
                return true;
            case MENU_HELP:
                safeDialog(activity, DIALOG_HELP);
                return true;
            case MENU_VERSION:
                showNewsDialog(activity, true);
                return true;
            case MENU_PAID:
                showMarket(activity);
                return true;
            default:
                return false;
        }
    }

    /** The news of this version, once per version or when forced. */
    public static void showNewsDialog(Activity activity, boolean force) {
        String version = activity.getString(R.string.zts_version);
        // On the first run the stored value is empty, so any version string differs and the news
        // shows; after that it shows only when forced or after the version resource changes.
        if (force || !version.equals(prefs(activity).getString(KEY_NEWS_VERSION, ""))) {
            // Stored before the dialog opens, so the news counts as seen even if it is closed at
            // once.
            prefs(activity).edit().putString(KEY_NEWS_VERSION, version).apply();
            safeDialog(activity, DIALOG_VERSION);
        }
    }

    /** The next tip not yet shown, if any. */
    public static void showNextBufferedMessage(Activity activity) {
        int last = prefs(activity).getInt(KEY_LAST_MESSAGE, 0);
        for (BufferedMessage m : ZTSConstants.arrBufferedMessages) {
            // Free messages are skipped in a full build, yet a later id still moves last past
            // them: with last 0 and ids 1 (Free) and 2 in a full build, message 2 shows and 1
            // never will.
            if (m.id > last && !(m.freeFull == BufferedMessage.EFreeFull.Free && hasFull(activity))) {
                prefs(activity).edit().putInt(KEY_LAST_MESSAGE, m.id).apply();
                alert(activity, m.titleRes, activity.getString(m.textRes), m.url);
                return;
            }
        }
    }

    // ***** Debug log and crashes *****

    public static void onStartForDebuggerGetMode(Context ctx) {
        // Until this runs, debugMode stays false and debugger writes only to logcat.
        debugMode = getCheckBoxState(ctx, KEY_DEBUG, false);
    }

    public static void onCreateForDebuggerDB(Context ctx) {
        // Reopens only when no database is open or the open one sits at another path than this
        // context's database file.
        if (dbDebug == null || !dbDebug.getPath().equals(ctx.getDatabasePath(DEBUG_DB).getPath())) {
            dbDebug = ctx.openOrCreateDatabase(DEBUG_DB, Context.MODE_PRIVATE, null);
            // IF NOT EXISTS keeps earlier log rows when the file already exists.
            dbDebug.execSQL("CREATE TABLE IF NOT EXISTS log (time INTEGER, tag TEXT, text TEXT)");
        }
    }

    public static void debugger(String msg) {
        debugger(ZTSConstants.TEXT_APP_NAME, msg);
    }

    public static void debugger(String tag, String msg) {
        log(tag, msg);
        // Both are needed for the table: the debug checkbox cached as on, and an open database;
        // logcat gets every message either way.
        if (debugMode && dbDebug != null) {
            dbDebug.execSQL("INSERT INTO log (time, tag, text) VALUES (?, ?, ?)",
                    new Object[]{System.currentTimeMillis(), tag, msg});
        }
    }

    public static void log(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void clearCrashData(Context ctx) {
        // Synchronous, so the removal is on disk when the call returns.
        prefs(ctx).edit().remove(KEY_CRASH).commit();
    }

    /** A mail with the saved crash (then dropped) when withCrash, and the debug log. */
    public static void sendDebugMail(Activity activity, boolean withCrash) {
        StringBuilder text = new StringBuilder();
        if (withCrash) {
            // The crash is appended and then dropped, so it goes out in one mail only; with
            // withCrash false it stays saved.
            text.append(prefs(activity).getString(KEY_CRASH, "")).append('\n');
            clearCrashData(activity);
        }
        if (dbDebug != null) {
            // rowid order is insertion order, so lines come out in the order they were logged.
            Cursor c = dbDebug.rawQuery("SELECT time, tag, text FROM log ORDER BY rowid", null);
            while (c.moveToNext()) {
                // The stored milliseconds are formatted in the device's local time.
                text.append(DateFormat.format("yyyy-MM-dd HH:mm:ss", c.getLong(0))).append(' ')
                        .append(c.getString(1)).append(": ").append(c.getString(2)).append('\n');
            }
            c.close();
        }
        // The mail is offered even when there is neither a crash nor a log line.
        mail(activity, text.toString());
    }

    private static void mail(Activity activity, String text) {
        Intent mail = new Intent(Intent.ACTION_SEND);
        // This mail type makes the chooser offer apps that handle mail.
        mail.setType("message/rfc822");
        mail.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.ZTS_Message_subject));
        mail.putExtra(Intent.EXTRA_TEXT, text);
        activity.startActivity(Intent.createChooser(mail, activity.getString(R.string.ZTS_Select_email_application)));
    }
}
