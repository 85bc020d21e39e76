/*
 * Checks the Information center menu, the version news and the tip of the day as they appear
 * across launches. It compares the rendered screen text and the data of intents sent to other
 * apps. Each phone.launch opens the launcher activity again, so dialogs that depend on earlier
 * openings can be checked launch by launch.
 */
package com.utility.recall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;

import org.junit.Test;

public class InfoCenterTest extends AppTestBase {

    @Test
    public void informationCenterEntriesDoTheirWork() throws Exception {
        // The screen text shows the submenu's entries in braces, followed by the top-level item
        // after the bar.
        assertTrue(user.screen().contains("menu: Information center { Check our other apps, Rate this app!, "
                + "Mail to developer, Go to app webpage, Help, View version log } | Get paid version\n"));
        act("menu Check our other apps");
        assertEquals(ZTSConstants.TEXT_MARKET_OWN, lastIntent().getDataString());
        act("menu Rate this app!");
        assertEquals("market://details?id=com.utility.recall", lastIntent().getDataString());
        act("menu Go to app webpage");
        assertEquals(ZTSConstants.URL_WEBPAGE, lastIntent().getDataString());
        act("menu Mail to developer");
        assertEquals(Intent.ACTION_CHOOSER, lastIntent().getAction());
        act("menu Help");
        assertTrue(user.screen().contains("AutoRecall redials a busy number"));
        // shadowOf exposes the drawable resource the Help dialog was given as its icon.
        assertEquals(R.drawable.redial18, shadowOf((AlertDialog) user.topDialog()).getIconId());
        act("tap OK", "menu View version log");
        assertTrue(user.screen().contains(ZTSConstants.TEXT_BEF_FREE));
    }

    @Test
    public void newsShowsOnTheFirstOpeningOnly() throws Exception {
        assertTrue(firstScreen.contains("dialog:\n  Version changes\n  " + ZTSConstants.TEXT_BEF_FREE
                + "\n  Redials a busy number until the callee answers.\n  [Get full version]  [OK]\n"));
        phone.launch();
        assertFalse(user.screen().contains("Version changes"));
        act("tap OK", "menu View version log", "tap Get full version");
        assertTrue(user.screen().contains("How do you want to get the full version?"));
    }

    @Test
    public void tipsShowInTurnOnPlainOpeningsOnly() throws Exception {
        assertTrue(firstScreen.contains("Tip of the day\n  Turn on ticket search"));
        startRecall("5551234");
        act("answer");
        // No tip shows when a recall ends, yet the launches that follow still show the next tips
        // in turn.
        assertFalse(user.screen().contains("Tip of the day"));
        phone.launch();
        assertTrue(user.screen().contains("Calling the same contacts often?"));
        act("tap OK");
        phone.launch();
        assertTrue(user.screen().contains("Too many apps on your phone?"));
        act("tap Open market");
        assertEquals(ZTSConstants.TEXT_MARKET_OWN, lastIntent().getDataString());
        phone.launch();
        assertTrue(user.screen().contains("Like AutoRecall?"));
        act("tap OK");
        phone.launch();
        // The first opening and three plain launches each showed a tip, and the launch after those
        // shows none.
        assertFalse(user.screen().contains("Tip of the day"));
    }
}
