/*
 * Drives the consent flow from the manifest's launcher intent. On first start a dialog shows two
 * links, a checkbox that gates the accept button, and accept and decline buttons. Accepting stores
 * privacy_agreed in app_prefs and starts MainActivity in a fresh task, while declining finishes
 * without storing anything. The static helpers are shared with MainActivityTest. Robolectric
 * resets preferences and shadows between tests, so each test begins with no stored consent.
 */
package vip.jintuan.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.*;
import android.os.Looper;
import android.text.*;
import android.text.style.URLSpan;
import android.view.*;
import android.widget.*;
import java.time.Duration;
import java.util.*;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    /**
     * The same preference file MainActivityTest writes the consent flag into before launching.
     */
    static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("app_prefs", Context.MODE_PRIVATE);
    }

    /** Starts the app from the launcher intent that its manifest declares, as a phone does. */
    static Activity launch() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Resolves the class from the manifest's launcher component rather than naming
        // SplashActivity, so the first test's instanceof check proves the manifest points at it.
        Class<?> type = Class.forName(intent.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(type.asSubclass(Activity.class), intent).setup().get();
        // Runs work the splash posts to the main looper within 100 ms of setup, so the dialog or
        // started intent exists when the caller looks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return activity;
    }

    /**
     * Returns the latest dialog shown in this test, or null when none was shown, as
     * laterStartsGoStraightToMainScreen expects.
     */
    static AlertDialog dialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * Relies on the dialog's custom view being a LinearLayout with the message TextView at index 0
     * and the checkbox at index 1.
     */
    static View part(int index) {
        return ((LinearLayout) shadowOf(dialog()).getView()).getChildAt(index);
    }

    static void assertStartedMain(Activity splash) {
        Intent main = shadowOf(splash).getNextStartedActivity();
        assertEquals(new ComponentName(splash, MainActivity.class), main.getComponent());
        // The flags must equal exactly these two bits, so MainActivity starts in a new task with
        // the old one cleared.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, main.getFlags());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void firstStartShowsConsentDialogThatOnlyItsButtonsClose() throws Exception {
        Activity activity = launch();
        assertTrue(activity instanceof SplashActivity);
        assertEquals("服务协议和隐私政策", shadowOf(dialog()).getTitle().toString());
        assertFalse(dialog().getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
        // The dialog must still be showing after a back press, so only its buttons can close it.
        dialog().onBackPressed();
        assertTrue(dialog().isShowing());
    }

    @Test
    public void linksOpenTheAgreementAndPolicyPages() throws Exception {
        Activity activity = launch();
        TextView message = (TextView) part(0);
        Spannable text = (Spannable) message.getText();
        List<String> opened = new ArrayList<>();
        for (URLSpan link : text.getSpans(0, text.length(), URLSpan.class)) {
            // Selecting the span's range and then pressing Enter makes the TextView's movement
            // method click that link, which starts a VIEW intent.
            Selection.setSelection(text, text.getSpanStart(link), text.getSpanEnd(link));
            message.getMovementMethod().onKeyDown(message, text, KeyEvent.KEYCODE_ENTER,
                    new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
            Intent intent = shadowOf(activity).getNextStartedActivity();
            opened.add(intent.getAction() + " " + intent.getData());
        }
        // The order follows the spans in the text: the agreement link first, then the policy link.
        assertEquals(List.of(Intent.ACTION_VIEW + " https://www.app.example/article/item/1",
                Intent.ACTION_VIEW + " https://www.app.example/article/item/2"), opened);
    }

    @Test
    public void agreeingNeedsTheBoxThenSavesAndOpensMainScreen() throws Exception {
        Activity activity = launch();
        View box = part(1);
        Button accept = dialog().getButton(AlertDialog.BUTTON_POSITIVE);
        // Check, uncheck, check again, so the accept button is shown to follow the box in both
        // directions.
        box.performClick();
        assertTrue(accept.isEnabled());
        box.performClick();
        assertFalse(accept.isEnabled());
        box.performClick();
        accept.performClick();
        assertTrue(prefs().getBoolean("privacy_agreed", false));
        assertFalse(dialog().isShowing());
        assertStartedMain(activity);
    }

    @Test
    public void decliningExitsWithoutSavingSoTheNextStartAsksAgain() throws Exception {
        Activity activity = launch();
        AlertDialog first = dialog();
        first.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // Lets work posted by the decline click run before the dialog and finishing state are
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(first.isShowing());
        assertTrue(activity.isFinishing());
        // An empty file shows declining writes nothing, not even a false flag.
        assertTrue(prefs().getAll().isEmpty());
        launch();
        // A different dialog instance on the second launch shows consent is asked again.
        assertNotSame(first, dialog());
    }

    @Test
    public void laterStartsGoStraightToMainScreen() throws Exception {
        prefs().edit().putBoolean("privacy_agreed", true).commit();
        Activity activity = launch();
        // A null dialog means none was shown at all in this test.
        assertNull(dialog());
        assertStartedMain(activity);
    }
}
