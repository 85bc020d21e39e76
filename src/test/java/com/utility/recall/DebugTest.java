/*
 * Checks the debug log, crash reporting and the developer mail entry. Each test drives the app
 * with Start steps, then reads the intents that Phone collected for other apps. mailText unwraps a
 * chooser: the last outside intent carries the mail intent in EXTRA_INTENT, and that intent's
 * EXTRA_TEXT holds the report.
 */
package com.utility.recall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;

public class DebugTest extends AppTestBase {

    private String mailText() {
        Intent mail = lastIntent().getParcelableExtra(Intent.EXTRA_INTENT);
        return mail.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void debugLogHoldsOnlyWhatWasWrittenWhileItWasOn() throws Exception {
        act("tap Старт", "back", "tap Настройки", "tap Send debug report");
        assertTrue(phone.outside.isEmpty());
        act("tap Debug log");
        assertTrue(user.screen().contains("The debug log records what the app does"));
        act("tap OK", "back");
        startRecall("5551234");
        phone.launch();
        act("tap OK", "tap Настройки", "tap Send debug report");
        String log = mailText();
        // Splitting on the phrase gives one more piece than there are occurrences, so length - 1
        // == 1 means one logged start press: the one made after the log was turned on, not the
        // earlier one.
        assertEquals(1, log.split("Menu, start pressed").length - 1);
        assertTrue(log.contains("AutoRecall: Service, onCreate\n"));
        assertTrue(log.matches("(?s)\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d .*"));
    }

    private void crash() throws InterruptedException {
        Thread crash = new Thread(() -> { throw new IllegalStateException("boom"); });
        crash.start();
        crash.join();
    }

    @Test
    public void crashIsSavedHandedOnAndOfferedOnceOnTheNextOpening() throws Exception {
        final Throwable[] handedOn = new Throwable[1];
        // Set before the launch, so the app's own crash handling can pass the exception on to this
        // handler, which keeps it in handedOn.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> handedOn[0] = e);
        phone.launch();
        act("tap OK");
        crash();
        assertEquals("boom", handedOn[0].getMessage());
        phone.launch();
        act("tap OK");
        assertTrue(user.screen().contains("На предыдущем запуске произошел сбой"));
        act("tap Yes");
        assertTrue(mailText().contains("java.lang.IllegalStateException: boom"));
        phone.launch();
        assertFalse(user.screen().contains("сбой"));
        act("tap OK");
        crash();
        phone.launch();
        // Declining also clears the saved crash, and outside still holds only the mail that Yes
        // sent.
        act("tap No");
        phone.launch();
        assertFalse(user.screen().contains("сбой"));
        assertEquals(1, phone.outside.size());
    }

    @Test
    public void mailToDeveloperOpensAMailChooser() throws Exception {
        act("tap Настройки", "tap Mail to developer");
        assertEquals(Intent.ACTION_SEND, ((Intent) lastIntent().getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
    }
}
