/*
 * Gives each test a freshly launched app driven by Start's text steps. openApp builds a new Phone,
 * shares it with the Start, launches the app, keeps the first rendered screen and taps OK twice.
 * The helpers run steps in order, start a recall for a typed number, and read the newest toast or
 * the newest intent sent to another app.
 */
package com.utility.recall;

import android.content.Intent;

import com.utility.recall.stubs.Phone;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Opens the app from the launcher, as the start does, and closes the first opening's tip and news. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    protected final Start user = new Start();
    protected Phone phone;
    protected String firstScreen;

    @Before
    public void openApp() throws Exception {
        phone = user.phone = new Phone();
        phone.launch();
        firstScreen = user.screen();
        act("tap OK", "tap OK");
    }

    protected void act(String... steps) throws Exception {
        for (String step : steps) user.act(step);
    }

    protected void startRecall(String number) throws Exception {
        act("tap Старт", "tap Ввести вручную", "type " + number, "tap OK", "tap Ok");
    }

    /**
     * Throws when no toast has been shown yet, because index -1 is out of range.
     */
    protected String lastToast() {
        return phone.toasts.get(phone.toasts.size() - 1);
    }

    protected Intent lastIntent() {
        return phone.outside.get(phone.outside.size() - 1);
    }
}
