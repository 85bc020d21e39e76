/*
 * Runs the app as a JUnit test under Robolectric through a Phone object. run launches the app,
 * prints the screen, then passes each semicolon-separated step from the steps system property to
 * act and prints again. Taps, typing, Back and menu choices go first to the top showing dialog of
 * the top activity, and otherwise to that activity's preference screen or options menu. screen
 * prints preferences, menu and dialogs, then only the toasts and outside intents that arrived
 * since its last call, tracked by two counters.
 */
package com.utility.recall;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceGroup;
import android.preference.PreferenceScreen;
import android.provider.CallLog;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.utility.recall.stubs.Phone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * The start: opens AutoRecall as the phone's launcher does, under Robolectric with the stand-ins
 * of stubs/, and prints what the screen shows. -Dsteps="step; step; ..." then acts as the user,
 * printing the screen after each step:
 * <pre>
 *   launch               opens the app from the launcher again
 *   tap TEXT             a button, list entry or view of the top dialog, else a preference
 *   type TEXT            into the top dialog's entry field
 *   back                 closes the top dialog, else presses Back
 *   menu TEXT            an options menu item (those inside Information center too)
 *   contact NAME=NUMBER  a contact (NUMBER may be empty); phone NAME=NUMBER adds a phone row to it
 *   log NUMBER=NAME      an outgoing call in the call log (=NAME may be left out)
 *   pick NAME            the contact picker returns that contact
 *   busy | answer        the dialed call ends unanswered, or answered
 *   wait MS              time passes
 *   screenoff            the screen turns off
 * </pre>
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    public Phone phone;
    /**
     * How many of phone.toasts and phone.outside screen has already printed; each call prints only
     * the entries after these.
     */
    private int printedToasts, printedIntents;
    /**
     * Preferences and menu text of the last screen call, compared in brief mode to skip an
     * unchanged repeat.
     */
    private String lastView;
    private boolean brief;

    @Test
    public void run() throws Exception {
        phone = new Phone();
        phone.launch();
        // lastView is still null here, so the first screen is printed in full even in brief mode.
        brief = true;
        System.out.print(screen());
        // Without the property, split yields one empty step, which the blank check skips.
        for (String step : System.getProperty("steps", "").split(";")) {
            if (step.isBlank()) continue;
            System.out.println("\n> " + step.trim());
            try {
                act(step.trim());
            } catch (IllegalArgumentException e) {
                System.out.println("cannot: " + e.getMessage());
                return;
            }
            System.out.print(screen());
        }
    }

    /** Does one step, as the user or the phone would. */
    public void act(String step) throws Exception {
        // Example: "contact Ann=555" gives verb "contact", arg "Ann=555" and pair {"Ann", "555",
        // ""}; "contact Ann" gives pair {"Ann", "", ""}, so the number is null. The appended "="
        // makes pair[1] always exist.
        String verb = step.split(" ")[0], arg = step.substring(verb.length()).trim();
        String[] pair = (arg + "=").split("=", -1);
        switch (verb) {
            case "launch": phone.launch(); break;
            case "tap": tap(arg); break;
            case "type": edit(topDialog()).setText(arg); break;
            case "back": back(); break;
            case "menu": select(arg); break;
            case "contact": phone.addContact(pair[0], pair[1].isEmpty() ? null : pair[1]); break;
            case "phone": phone.addPhone(phone.contactId(pair[0]), pair[1]); break;
            case "log": phone.addCall(pair[0], pair[1].isEmpty() ? null : pair[1], CallLog.Calls.OUTGOING_TYPE, 0); break;
            case "pick": phone.pick(arg); break;
            case "busy": phone.endCall(0); break;
            case "answer": phone.endCall(30); break;
            case "wait": phone.sleep(Integer.parseInt(arg)); break;
            case "screenoff": phone.screenOff(); break;
            default: throw new IllegalArgumentException("unknown step: " + step);
        }
        phone.settle();
    }

    private void tap(String text) {
        Dialog dialog = topDialog();
        // List entries are matched before other texts; a dialog that is not an AlertDialog falls
        // through to the preference search, which reaches opened sub-screens.
        if (dialog instanceof AlertDialog) {
            ListView list = ((AlertDialog) dialog).getListView();
            // getListView is null for dialogs without a list, which ends the loop at once.
            for (int i = 0; list != null && i < list.getAdapter().getCount(); i++) {
                if (text.equals(String.valueOf(list.getAdapter().getItem(i)).trim())) {
                    shadowOf((AlertDialog) dialog).clickOnItem(i);
                    return;
                }
            }
            List<TextView> views = new ArrayList<>();
            texts(dialog.getWindow().getDecorView(), views);
            for (TextView view : views) {
                if (text.contentEquals(view.getText())) {
                    view.performClick();
                    return;
                }
            }
            throw new IllegalArgumentException("no '" + text + "' in the dialog");
        }
        if (phone.top() == null) throw new IllegalArgumentException("the app is closed");
        PreferenceScreen screen = ((PreferenceActivity) phone.top()).getPreferenceScreen();
        if (!click(screen, text)) throw new IllegalArgumentException("no '" + text + "' on the screen");
    }

    // clicks the preference titled text, through the screen that lists it
    private static boolean click(PreferenceScreen screen, String text) {
        for (int i = 0; i < screen.getRootAdapter().getCount(); i++) {
            Object item = screen.getRootAdapter().getItem(i);
            // Clicking through onItemClick with the item's index behaves like a tap on the list
            // row, so the preference's own click handling runs.
            if (item instanceof Preference && text.equals(String.valueOf(((Preference) item).getTitle()))) {
                screen.onItemClick(null, null, i, 0);
                return true;
            }
            // Recurses into a nested screen only while its dialog is showing, that is, after the
            // user opened it.
            if (item instanceof PreferenceScreen && ((PreferenceScreen) item).getDialog() != null
                    && ((PreferenceScreen) item).getDialog().isShowing() && click((PreferenceScreen) item, text)) return true;
        }
        return false;
    }

    private static EditText edit(Dialog dialog) {
        List<TextView> views = new ArrayList<>();
        texts(dialog.getWindow().getDecorView(), views);
        // The first EditText in view order is taken.
        for (TextView view : views) if (view instanceof EditText) return (EditText) view;
        throw new IllegalArgumentException("no entry field in the dialog");
    }

    // the texts shown, buttons too, but for list entries
    private static void texts(View view, List<TextView> into) {
        // Lists are skipped because dialog prints their entries with choice marks and tap reaches
        // them through the adapter.
        if (view instanceof ListView) return;
        // isShown leaves out hidden views, such as a button set to GONE.
        if (view instanceof TextView && view.isShown()) into.add((TextView) view);
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            texts(((ViewGroup) view).getChildAt(i), into);
        }
    }

    private void back() {
        Dialog dialog = topDialog();
        if (dialog != null) {
            dialog.onBackPressed();
        } else if (phone.top() == null) {
            throw new IllegalArgumentException("the app is closed");
        } else {
            // Only the key-down event is sent.
            phone.top().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        }
    }

    /** The options menu as the activity builds it. */
    public static Menu menu(Activity activity) {
        // A fresh menu on every call, so it reflects the activity's current state.
        Menu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        return menu;
    }

    private void select(String title) {
        Activity activity = phone.top();
        // The menu is refused while a dialog covers the activity.
        if (activity == null || topDialog() != null) throw new IllegalArgumentException("no menu here");
        MenuItem item = find(menu(activity), title);
        if (item == null) throw new IllegalArgumentException("no menu item '" + title + "'");
        // Goes through onMenuItemSelected as the options panel would, so the activity's own item
        // handling runs.
        activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
    }

    private static MenuItem find(Menu menu, String title) {
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (title.contentEquals(item.getTitle())) return item;
            // Search is depth first, so an item earlier in the top menu wins over one in a later
            // submenu.
            MenuItem inside = item.hasSubMenu() ? find(item.getSubMenu(), title) : null;
            if (inside != null) return inside;
        }
        return null;
    }

    /** The dialogs of the top activity that are showing, the top one last. */
    public List<Dialog> dialogs() {
        List<Dialog> showing = new ArrayList<>();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            Context owner = dialog.getContext();
            while (!(owner instanceof Activity) && owner instanceof ContextWrapper) owner = ((ContextWrapper) owner).getBaseContext();
            // Keeps only dialogs still showing that belong to the top activity, each once.
            if (dialog.isShowing() && owner == phone.top() && !showing.contains(dialog)) showing.add(dialog);
        }
        return showing;
    }

    public Dialog topDialog() {
        List<Dialog> showing = dialogs();
        // The last dialog in shown order is taken as the top one.
        return showing.isEmpty() ? null : showing.get(showing.size() - 1);
    }

    /** What the screen shows, and what the phone did since the last look. */
    public String screen() {
        StringBuilder out = new StringBuilder();
        Activity top = phone.top();
        if (top == null) {
            out.append("== home screen (the app is closed)\n");
        } else {
            out.append("== ").append(top.getTitle()).append('\n');
            StringBuilder view = new StringBuilder();
            // Assumes the top activity is a PreferenceActivity; any other activity makes this cast
            // throw.
            preferences(((PreferenceActivity) top).getPreferenceScreen(), "  ", view);
            view.append("menu:");
            Menu menu = menu(top);
            for (int i = 0; i < menu.size(); i++) {
                MenuItem item = menu.getItem(i);
                view.append(i == 0 ? " " : " | ").append(item.getTitle());
                for (int j = 0; item.hasSubMenu() && j < item.getSubMenu().size(); j++) {
                    view.append(j == 0 ? " { " : ", ").append(item.getSubMenu().getItem(j).getTitle());
                }
                if (item.hasSubMenu()) view.append(" }");
            }
            view.append('\n');
            // In brief mode an unchanged block is replaced by a short note; lastView is updated
            // either way.
            out.append(brief && view.toString().equals(lastView) ? "  (preferences and menu as before)\n" : view);
            lastView = view.toString();
            for (Dialog dialog : dialogs()) dialog(dialog, out);
        }
        // Only the toasts after the printed count are shown, then the count catches up.
        for (String toast : phone.toasts.subList(printedToasts, phone.toasts.size())) out.append("toast: ").append(toast).append('\n');
        printedToasts = phone.toasts.size();
        for (Intent intent : phone.outside.subList(printedIntents, phone.outside.size())) out.append("to another app: ").append(describe(intent)).append('\n');
        printedIntents = phone.outside.size();
        out.append("running: ").append(phone.runningServices()).append('\n');
        return out.toString();
    }


    private static void preferences(PreferenceGroup group, String indent, StringBuilder out) {
        for (int i = 0; i < group.getPreferenceCount(); i++) {
            Preference pref = group.getPreference(i);
            out.append(indent).append(pref.getTitle());
            if (pref.getSummary() != null) out.append(": ").append(oneLine(pref.getSummary()));
            if (pref instanceof CheckBoxPreference) out.append(((CheckBoxPreference) pref).isChecked() ? " [x]" : " [ ]");
            // Categories are not marked, even when they are not enabled.
            if (!pref.isEnabled() && !(pref instanceof PreferenceCategory)) out.append(" (not usable)");
            out.append('\n');
            if (pref instanceof PreferenceGroup) preferences((PreferenceGroup) pref, indent + "  ", out);
        }
    }

    private static void dialog(Dialog dialog, StringBuilder out) {
        out.append("dialog:\n");
        List<TextView> views = new ArrayList<>();
        texts(dialog.getWindow().getDecorView(), views);
        StringBuilder buttons = new StringBuilder();
        for (TextView view : views) {
            String text = oneLine(view.getText());
            if (view instanceof Button) {
                // Button labels are gathered and printed together on one line after the dialog's
                // texts and list.
                buttons.append("  [").append(text).append(']');
            } else if (view instanceof EditText) {
                out.append("  entry: ").append(text).append('\n');
            } else if (!text.isEmpty()) {
                out.append("  ").append(text).append('\n');
            }
        }
        ListView list = dialog instanceof AlertDialog ? ((AlertDialog) dialog).getListView() : null;
        for (int i = 0; list != null && i < list.getAdapter().getCount(); i++) {
            // Single-choice lists mark the checked entry (o) and the others ( ); any other list
            // uses dashes.
            String mark = list.getChoiceMode() == ListView.CHOICE_MODE_SINGLE ? (list.isItemChecked(i) ? "(o) " : "( ) ") : "- ";
            out.append("  ").append(mark).append(list.getAdapter().getItem(i)).append('\n');
        }
        if (buttons.length() > 0) out.append(buttons).append('\n');
    }

    private static String oneLine(CharSequence text) {
        // Example: "a\nb " becomes "a / b".
        return String.valueOf(text).trim().replace("\n", " / ");
    }

    private static String describe(Intent intent) {
        StringBuilder text = new StringBuilder(String.valueOf(intent.getAction()));
        if (intent.getData() != null) text.append(' ').append(intent.getData());
        if (intent.hasExtra(Intent.EXTRA_TITLE)) text.append(" \"").append(intent.getCharSequenceExtra(Intent.EXTRA_TITLE)).append('"');
        Intent inner = intent.getParcelableExtra(Intent.EXTRA_INTENT);
        // A wrapped intent, such as one inside a chooser, is described after " of ", so a chooser
        // of a mail prints its title and then the mail's action, subject and text.
        if (inner != null) text.append(" of ").append(describe(inner));
        if (intent.hasExtra(Intent.EXTRA_SUBJECT)) text.append(" subject \"").append(intent.getStringExtra(Intent.EXTRA_SUBJECT)).append('"');
        if (intent.hasExtra(Intent.EXTRA_TEXT)) text.append(" text \"").append(oneLine(intent.getStringExtra(Intent.EXTRA_TEXT))).append('"');
        return text.toString();
    }
}
