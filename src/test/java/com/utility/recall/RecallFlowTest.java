/*
 * Drives a recall from start to finish: picking a number from recent calls, contacts or typed
 * entry, confirming it, then the service's redial loop. The loop is tested as calls end busy or
 * answered, the screen goes off, or the user stops it. Phone records every service start intent
 * and every intent for other apps, so tests read the extras the service got and count ACTION_CALL
 * intents as dials.
 */
package com.utility.recall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.media.AudioManager;
import android.provider.CallLog;

import org.junit.Test;

public class RecallFlowTest extends AppTestBase {

    /**
     * Matches runningServices().toString() when the list holds just this service's class name.
     */
    private static final String SERVICE = "[com.utility.recall.RecallService]";

    private long dials() {
        // Counts the first dial and every redial, since each goes to the dialer as an ACTION_CALL
        // intent.
        return phone.outside.stream().filter(i -> Intent.ACTION_CALL.equals(i.getAction())).count();
    }

    @Test
    public void startListsEachRecentOutgoingCallOnce() throws Exception {
        act("log 5550001=Anna", "log 5550002");
        // The incoming call is left out, and the number logged twice appears once; the list runs
        // newest first, so the repeated entry leads.
        phone.addCall("5550003", null, CallLog.Calls.INCOMING_TYPE, 10);
        act("log 5550001=Anna", "tap Старт");
        assertTrue(user.screen().contains("Выберите\n  - Из списка контактов\n  - Ввести вручную\n"
                + "  -  -> Anna\n  -  -> 5550002\nrunning"));
    }

    @Test
    public void callListLeavesTheMenuNoClosedCursorToRequeryOnReturn() throws Exception {
        act("log 5550001=Anna", "tap Старт", "tap Из списка контактов");
        // The managed cursors must still be open after the picker is opened, so the menu can
        // requery them when it returns.
        for (Cursor c : shadowOf(phone.top()).getManagedCursors()) assertFalse(c.isClosed());
    }

    @Test
    public void startListsAtMostTenRecentCalls() throws Exception {
        // Twelve calls from 5550010 to 5550021 are logged. The screen keeps the ten newest, so
        // 5550021 shows and 5550011, the second oldest, does not.
        for (int i = 10; i < 22; i++) act("log 55500" + i);
        act("tap Старт");
        String screen = user.screen();
        assertEquals(10, screen.split(" -> ").length - 1);
        assertTrue(screen.contains(" -> 5550021") && !screen.contains(" -> 5550011"));
    }

    @Test
    public void manualNumberIsConfirmedThenHandedToTheService() throws Exception {
        act("tap Старт", "tap Ввести вручную", "type 5551234", "tap OK");
        assertTrue(user.screen().contains("Позвонить 5551234?"));
        act("tap Ok");
        assertNull(phone.top());
        Intent start = phone.serviceStarts.get(0);
        // With nothing changed, down_count is 3, the name is empty for a typed number, and the
        // flags go as Y/N strings.
        assertEquals(3, start.getIntExtra("down_count", 0));
        assertEquals("5551234", start.getStringExtra("contact_number"));
        assertEquals("", start.getStringExtra("contact_name"));
        assertEquals("N", start.getStringExtra("do_as_voter"));
        assertEquals("Y", start.getStringExtra("loud"));
        // dialed reads the tel URI's scheme-specific part, so the dialer got the number with a
        // dash after its first three digits.
        assertEquals("555-1234", phone.dialed());
    }

    @Test
    public void cancelOrEmptyEntryStartsNothing() throws Exception {
        act("tap Старт", "tap Ввести вручную", "tap OK");
        assertNull(user.topDialog());
        act("tap Старт", "tap Ввести вручную", "type 5551234", "tap OK", "tap Отмена");
        assertEquals("Отменено", lastToast());
        assertTrue(phone.runningServices().isEmpty() && phone.outside.isEmpty());
    }

    @Test
    public void pickedContactNumberComesFromPeopleOrPhoneRows() throws Exception {
        // These steps give one contact a number in its People row, one a number only in a phone
        // row, and one no number anywhere, which leads to the no-number warning.
        act("contact Ann=5550101", "contact Bob=", "phone Bob=5550202", "contact Eve=");
        act("tap Старт", "tap Из списка контактов", "pick Ann");
        assertTrue(user.screen().contains("Позвонить Ann?"));
        act("tap Отмена", "tap Старт", "tap Из списка контактов", "pick Eve");
        assertTrue(user.screen().contains("Внимание\n  Контакт, которого Вы выбрали не имеет номера."));
        act("tap OK", "tap Старт", "tap Из списка контактов", "pick Bob", "tap Ok");
        assertEquals("Bob", phone.serviceStarts.get(0).getStringExtra("contact_name"));
        assertEquals("555-0202", phone.dialed());
    }

    @Test
    public void recentCallIsConfirmedOrStartedAtOnceWithConfirmationOff() throws Exception {
        act("log 5550001=Anna", "tap Старт", "tap -> Anna");
        assertTrue(user.screen().contains("Позвонить Anna?"));
        // With confirmation off, tapping a recent call starts the service and dials at once.
        act("tap Отмена", "tap Настройки", "tap Включить подтверждение", "back", "tap Старт", "tap -> Anna");
        assertEquals(SERVICE, phone.runningServices().toString());
        assertEquals("555-0001", phone.dialed());
    }

    @Test
    public void repeatCountAboveTheFreeLimitWarnsAndIsCapped() throws Exception {
        act("tap Настройки", "tap Число повторов", "type 8", "tap OK");
        String screen = user.screen();
        assertTrue(screen.contains("Сейчас: 8"));
        // The typed 8 is stored and shown, but the recall started later still sends down_count 3.
        assertTrue(screen.contains("Эта бесплатная версия поддерживает максимум 3 повторов!"));
        act("tap Купить полную версию");
        assertTrue(user.screen().contains("How do you want to get the full version?"));
        act("back", "back");
        startRecall("5551234");
        assertEquals(3, phone.serviceStarts.get(0).getIntExtra("down_count", 0));
    }

    @Test
    public void repeatCountOfZeroFallsBackToThePermittedOne() throws Exception {
        act("tap Настройки", "tap Число повторов", "type 0", "tap OK", "back");
        startRecall("5551234");
        phone.launch();
        act("tap OK", "tap Настройки", "tap Число повторов", "type 2", "tap OK", "back");
        startRecall("5551234");
        // A stored 0 becomes 3 when the recall starts, while 2, which is under the cap, passes
        // through unchanged.
        assertEquals(3, phone.serviceStarts.get(0).getIntExtra("down_count", 0));
        assertEquals(2, phone.serviceStarts.get(1).getIntExtra("down_count", 0));
    }

    @Test
    public void redialLoopCountsDownRedialsAndStopsWhenAnswered() throws Exception {
        act("tap Громкая связь", "tap Настройки", "tap Задержка между звонками (Непрерывные)", "type 2500", "tap OK", "back");
        startRecall("5551234");
        act("busy");
        assertFalse(phone.app.getSystemService(AudioManager.class).isSpeakerphoneOn());
        assertTrue(lastToast().startsWith("1 calls in "));
        // After 1.1 s of real time, the countdown title shows 2 secs left of the 2500 ms delay.
        // Waiting the full delay closes it and places the second call, and the answered call then
        // stops the service with no third dial.
        act("wait 1100");
        assertEquals("AutoRecall (dialing in 2 secs)", phone.top().getTitle());
        act("wait 2500");
        assertNull(phone.top());
        assertEquals(2, dials());
        act("answer");
        assertTrue(phone.runningServices().isEmpty());
        assertEquals(2, dials());
    }

    @Test
    public void redialLoopStopsWhenTheCountIsUsedUp() throws Exception {
        act("tap Настройки", "tap Число повторов", "type 1", "tap OK",
                "tap Задержка между звонками (Непрерывные)", "type 100", "tap OK", "back", "tap Громкая связь");
        startRecall("5551234");
        // With one repeat and a 100 ms delay, the first busy leads to one redial and the second
        // busy ends the loop, giving two dials and no running service.
        act("busy", "wait 700", "busy");
        assertEquals(2, dials());
        assertTrue(phone.runningServices().isEmpty());
    }

    @Test
    public void screenOffStopsRecalling() throws Exception {
        startRecall("5551234");
        act("screenoff");
        assertTrue(phone.runningServices().isEmpty());
    }

    @Test
    public void stopOrBackEndsTheCountdownAndTheService() throws Exception {
        act("tap Громкая связь", "tap Настройки", "tap Задержка между звонками (Непрерывные)", "type 2500", "tap OK", "back");
        startRecall("5551234");
        // Stop during the countdown returns to the main screen. Back while a redial is pending
        // leaves no activity and no service.
        act("busy", "wait 1100", "tap Стоп");
        assertEquals("AutoRecall Free", phone.top().getTitle());
        assertTrue(phone.runningServices().isEmpty());
        act("tap Старт", "tap Ввести вручную", "type 5551234", "tap OK", "tap Ok", "busy", "back");
        assertNull(phone.top());
        assertTrue(phone.runningServices().isEmpty());
    }
}
