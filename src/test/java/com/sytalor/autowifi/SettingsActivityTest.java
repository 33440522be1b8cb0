/*
 * Opens the settings screen from the main screen's menu. It checks that style and accent choices
 * are stored and make the main screen restart in the new theme. It also checks that the support
 * entry opens a purchase screen, which closes after either a cancelled or a paid purchase.
 * BillingClient answers purchases as cancelled unless a test switches it, and that test restores
 * the answer in finally.
 */
package com.sytalor.autowifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.util.TypedValue;

import androidx.preference.ListPreference;
import androidx.preference.PreferenceFragmentCompat;

import com.android.billingclient.api.BillingClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** The settings screen, its themes and the support purchase. */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Clearing first_run keeps the first-run dialog off every main screen built here.
        PrefsManager.setBooleanPreference(app, "first_run", false);
    }

    @Test
    public void chosenStyleAndAccentRestartMainScreenInThem() {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // Each choice restarts the settings screen, so each is made on a newly opened one.
        choose(openSettings(main.get()), "style", "Dark");
        choose(openSettings(main.get()), "accent", "Red");
        assertEquals("Dark", PrefsManager.getStringPreference(app, "style", ""));
        assertEquals("Red", PrefsManager.getStringPreference(app, "accent", ""));

        // Pausing and resuming the main screen after the choices makes it finish and start a fresh
        // MainActivity, because the theme listener flagged a change.
        main.pause().resume();
        assertTrue(main.get().isFinishing());
        Intent restart = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
        MainActivity restarted = Robolectric.buildActivity(MainActivity.class, restart).setup().get();
        assertFalse(restarted.isFinishing());
        TypedValue value = new TypedValue();
        restarted.getTheme().resolveAttribute(R.attr.isLightTheme, value, true);
        // The restarted screen resolves isLightTheme to 0, a dark theme, and colorAccent to the
        // value the Red accent must give.
        assertEquals(0, value.data);
        restarted.getTheme().resolveAttribute(R.attr.colorAccent, value, true);
        assertEquals(0xFFF44336, value.data);
    }

    @Test
    public void supportPurchaseClosesUnpaid() {
        PurchaseActivity purchase = openPurchase();
        // Without a paid answer the purchase ends cancelled: a toast says so and the activity
        // finishes.
        assertEquals("Transaction cancelled.", ShadowToast.getTextOfLatestToast());
        assertTrue(purchase.isFinishing());
    }

    @Test
    public void paidSupportPurchaseThanksAndConsumes() {
        // An OK answer makes the purchase succeed, so it is thanked for and consumed; the check on
        // the log tag confirms the consume step.
        BillingClient.answerPurchasesWith(BillingClient.BillingResponseCode.OK);
        try {
            PurchaseActivity purchase = openPurchase();
            assertEquals("Thank you for your support!", ShadowToast.getTextOfLatestToast());
            assertTrue(ShadowLog.getLogsForTag("AutoWifi").stream()
                    .anyMatch(log -> log.msg.equals("PurchaseHelper -->> CONSUME PURCHASE SUCCESSFUL")));
            assertTrue(purchase.isFinishing());
        } finally {
            // Restoring the cancel answer keeps other tests on the unpaid path.
            BillingClient.answerPurchasesWith(BillingClient.BillingResponseCode.USER_CANCELED);
        }
    }

    private SettingsActivity openSettings(MainActivity main) {
        // The settings menu item starts SettingsActivity, and that recorded intent is built into a
        // live activity.
        shadowOf(main).clickMenuItem(R.id.action_settings);
        Intent open = shadowOf(app).getNextStartedActivity();
        return Robolectric.buildActivity(SettingsActivity.class, open).setup().get();
    }

    private PurchaseActivity openPurchase() {
        SettingsActivity settings = openSettings(Robolectric.buildActivity(MainActivity.class).setup().get());
        fragment(settings).findPreference("support_dev").performClick();
        Intent open = shadowOf(app).getNextStartedActivity();
        PurchaseActivity purchase = Robolectric.buildActivity(PurchaseActivity.class, open).setup().get();
        // Idling lets the purchase flow's posted callbacks run, so the toast and the finish are in
        // place before the caller checks them.
        shadowOf(Looper.getMainLooper()).idle();
        return purchase;
    }

    /** As the list dialog does when an entry is picked. */
    private static void choose(SettingsActivity settings, String key, String value) {
        ListPreference preference = fragment(settings).findPreference(key);
        // callChangeListener runs the theme listener, which recreates the activity, and the value
        // is stored only if the listener accepts it.
        if (preference.callChangeListener(value)) preference.setValue(value);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static PreferenceFragmentCompat fragment(SettingsActivity settings) {
        return (PreferenceFragmentCompat) settings.getSupportFragmentManager().findFragmentById(R.id.container);
    }
}
