/*
 * Checks the WarriorOther bridge calls for redemption codes, activity lists, the rating dialog,
 * the country code and the crash test. Each test starts the app, and most read the result from
 * Unity messages or from the intent the activity started. The rating dialog is driven through its
 * views.
 */
package com.talviria.wxw.gp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RatingBar;

import com.talviria.wxw.gp.other.WarriorOther;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.Locale;

public class OtherTest extends GameTestBase {

    @Test
    public void redemptionCodeRepliesComeFromTheServer() {
        startApp();
        login();
        WarriorOther.doRedemptionCode("SPRING50");
        // The same code a second time fails with 3002.
        assertTrue(unity("OnDoRedemptionCodeSuccess").contains("\"reward\":\"gem:50\""));
        WarriorOther.doRedemptionCode("SPRING50");
        assertTrue(unity("OnDoRedemptionCodeFail").contains("3002"));
    }

    @Test
    public void activitiesOfTheAskedType() throws Exception {
        startApp();
        // The reply echoes the asked type as sendType. Its data is a JSON array held as a string,
        // so it is parsed a second time.
        WarriorOther.getActivity("10001", "1", "player");
        JSONObject reply = new JSONObject(unity("OnGetActivitySuccess"));
        assertEquals("1", reply.getString("sendType"));
        JSONArray activities = new JSONArray(reply.getString("data"));
        assertEquals(2, activities.length());
        assertEquals("gem:10", activities.getJSONObject(0).getJSONObject("content").getString("day1"));
        WarriorOther.getActivity("10001", "9", "player");
        // A type with no activities fails with the data "404".
        assertEquals("{\"sendType\":\"9\",\"data\":\"404\"}", unity("OnGetActivityFail"));
    }

    @Test
    public void highRatingsOpenTheStorePage() {
        startApp();
        // Three stars start no activity; five stars open the store page of this package.
        assertNull(rate(3));
        Intent store = rate(5);
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.talviria.wxw.gp", store.getDataString());
    }

    private Intent rate(int stars) {
        WarriorOther.rate();
        // The dialog that rate() just showed; the cast fails if it is not an AlertDialog.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The rating bar is found in the dialog's views; if there is none, null is returned and
        // this line throws.
        findRatingBar(dialog.getWindow().getDecorView()).setRating(stars);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs work posted by the click, so any activity it starts is recorded before it is read.
        idle();
        return shadowOf(activity).getNextStartedActivity();
    }

    private static RatingBar findRatingBar(View view) {
        // A depth-first search that returns the first RatingBar met.
        if (view instanceof RatingBar) {
            return (RatingBar) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                RatingBar found = findRatingBar(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void countryCodeIsTheLocales() {
        startApp();
        // The default locale is JVM-wide, so the finally block puts it back for later tests.
        Locale before = Locale.getDefault();
        Locale.setDefault(Locale.GERMANY);
        try {
            assertEquals("DE", WarriorOther.getCountryCode());
        } finally {
            Locale.setDefault(before);
        }
    }

    @Test
    public void crashTestStopsTheApp() {
        startApp();
        // crashTest throws on the calling thread, with the message "Test Crash".
        RuntimeException crash = assertThrows(RuntimeException.class, WarriorOther::crashTest);
        assertEquals("Test Crash", crash.getMessage());
    }
}
