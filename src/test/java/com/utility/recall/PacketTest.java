/*
 * Checks the preferences, the cheat code, the paid-version chooser, safeDialog and the detection
 * of the paid package. Settings are changed by tapping and typing like a user, then read back
 * through ZTSPacket's static getters against phone.app. ZTSPacket.d is a static field that the
 * safeDialog test replaces before it calls the method.
 */
package com.utility.recall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;

import org.junit.Test;

public class PacketTest extends AppTestBase {

    @Test
    public void settingsShowWhatTheCodeReads() throws Exception {
        String screen = user.screen();
        assertTrue(screen.contains("(Простые): Будьте внимательными! Аккуратно изминяйте на 1-2 сек! / сейчас: 30000 мс\n"));
        assertTrue(screen.contains("Очистить журнал звонков: Очистить сгенерированный журнал звонков / "
                + "(не поддерживается в бесплатной версии) [ ] (not usable)\n"));
        assertTrue(screen.contains("Включить подтверждение: Включить подтвержение перед звонком [x]\n"));
        // Each system entry must appear on a line indented eight spaces, somewhere on a screen
        // that also holds the system settings heading.
        for (String entry : new String[]{"Debug log", "Send debug report", "Mail to developer", "Cheat code", "Help", "Ticket search"}) {
            assertTrue(entry, screen.contains("Системные настройки") && screen.contains("\n        " + entry));
        }
        act("tap Настройки", "tap Задержка между звонками (Непрерывные)", "type 2500", "tap OK",
                "tap Включить непрерывные звонки", "tap Очистить журнал звонков");
        screen = user.screen();
        assertTrue(screen.contains("(Непрерывные): Будьте внимательными! Аккуратно изминяйте на 1-2 сек! / сейчас: 2500 мс\n"));
        assertTrue(screen.contains("Не отмечено: простые звонки [ ]\n"));
        // The typed 2500 is read back under KEY_TIME_BETWEEN. After the two taps that follow,
        // KEY_RECALL_FAST and KEY_RECALL_CLEAR_LOG both read false.
        assertEquals("2500", ZTSPacket.getEditTextValue(phone.app, AncRecallMenu.KEY_TIME_BETWEEN, "5500"));
        assertFalse(ZTSPacket.getCheckBoxState(phone.app, AncRecallMenu.KEY_RECALL_FAST, true));
        assertFalse(ZTSPacket.getCheckBoxState(phone.app, AncRecallMenu.KEY_RECALL_CLEAR_LOG, false));
    }

    @Test
    public void cheatCodeRaisesTheRepeatsFromTheNextOpeningButNeverMakesItFull() throws Exception {
        act("tap Настройки", "tap Cheat code", "type nope", "tap OK");
        assertEquals("Wrong code", lastToast());
        assertFalse(ZTSPacket.hasFreePlus(phone.app));
        act("tap Cheat code", "type torino", "tap OK");
        assertEquals("Cheat level 1 is on", lastToast());
        act("back", "back");
        // The cheat takes effect on the next opening. The repeat warning now names a limit of 5
        // rather than 3, yet the log-clearing box stays not usable and neither full check turns
        // true.
        phone.launch();
        act("tap OK");
        assertTrue(user.screen().contains("Сейчас: 3\n"));
        assertTrue(user.screen().contains("(не поддерживается в бесплатной версии) [ ] (not usable)"));
        act("tap Настройки", "tap Число повторов", "type 8", "tap OK");
        assertTrue(user.screen().contains("максимум 5 повторов!"));
        assertFalse(ZTSPacket.hasFull(phone.app) || ZTSPacket.hasFullPlus(phone.app));
    }

    @Test
    public void eachPaymentChannelOpensItsOwnTarget() throws Exception {
        String[] labels = {"Market", "MobileFirst web page", "Handster web page", "Our apps on the market"};
        String[] targets = {"market://details?id=com.utility.recall_p", "http://www.recall-app.example/auto_recall_full.htm",
                "http://android.handster.com/autorecall_auto_dial_full.html", "market://search?q=pub:SamplePublisher"};
        for (int i = 0; i < labels.length; i++) {
            act("menu Get paid version");
            // The chooser opens each round with the same radio list and the same third channel
            // preselected, so every label is tapped from a freshly opened chooser.
            assertTrue(user.screen().contains("( ) Market\n  ( ) MobileFirst web page\n  (o) Handster web page\n"));
            act("tap " + labels[i]);
            assertEquals(targets[i], lastIntent().getDataString());
        }
        // The loop ends on the market search channel, so the newest toast is the one shown by that
        // tap.
        assertEquals("Searching the market", lastToast());
    }

    @Test
    public void safeDialogShowsTheTextGivenLastAndCallsItsListeners() throws Exception {
        final int[] answers = new int[2];
        ZTSPacket.d = new ZTSPacket.DialogParams();
        ZTSPacket.d.dialogTextZTS = "first";
        // phone.top() gives the activity that hosts the dialog. The text and listeners are taken
        // from ZTSPacket.d as they stand at each call, so changing d between calls changes the
        // next dialog.
        ZTSPacket.safeDialog(phone.top(), ZTSPacket.DIALOG_OK);
        act("tap OK");
        ZTSPacket.d.dialogTextZTS = "second";
        ZTSPacket.d.dialogOnAcceptClick = (dialog, which) -> answers[0]++;
        ZTSPacket.d.dialogOnRejectClick = (dialog, which) -> answers[1]++;
        ZTSPacket.safeDialog(phone.top(), ZTSPacket.DIALOG_YES_NO);
        assertTrue(user.screen().contains("second\n  [No]  [Yes]"));
        act("tap Yes");
        ZTSPacket.safeDialog(phone.top(), ZTSPacket.DIALOG_YES_NO);
        act("tap No");
        // One Yes and one No across two dialogs call each listener once, giving [1, 1].
        assertEquals("[1, 1]", java.util.Arrays.toString(answers));
    }

    @Test
    public void ticketIntroShowsOnceWhenThePaidPackageIsInstalled() throws Exception {
        assertEquals(ZTSPacket.TriBoolean.False, ZTSPacket.hasTicketGrant(phone.app, "com.utility.recall"));
        PackageInfo paid = new PackageInfo();
        paid.packageName = "com.utility.recall_p";
        // Registering a PackageInfo for the paid package through the PackageManager shadow is
        // enough for the next launch to show the intro. It shows only once and does not make
        // hasFull true.
        shadowOf(phone.app.getPackageManager()).installPackage(paid);
        phone.launch();
        assertTrue(user.screen().contains("The paid version is installed on this phone."));
        act("tap OK", "tap OK");
        phone.launch();
        assertFalse(user.screen().contains("The paid version is installed"));
        assertFalse(ZTSPacket.hasFull(phone.app));
        act("tap OK", "tap Настройки", "tap Ticket search");
        // Opening Ticket search changes the grant from False to Unknown.
        assertEquals(ZTSPacket.TriBoolean.Unknown, ZTSPacket.hasTicketGrant(phone.app, "com.utility.recall"));
    }
}
