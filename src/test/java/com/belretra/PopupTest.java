/*
 * Tests PopupManager through the setPopup action, which takes a title, a message and a priority.
 * It shows a dialog built from the app's layout and answers OK only when the dialog's close button
 * is clicked. PopupManager is one instance for the whole process and keeps track of the showing
 * popup, so after each test TestApp.closePopup closes whatever popup the test left open.
 */
package com.belretra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.widget.TextView;

import com.belretra.cp.common.popupmanager.PopupManager;

import lk.belretra.vnrnd.dialogtv.MainActivity;
import lk.belretra.vnrnd.dialogtv.R;

import org.apache.cordova.PluginResult;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class PopupTest {

    private MainActivity activity;

    @Before
    public void start() {
        activity = TestApp.start();
    }

    @After
    public void closePopup() {
        TestApp.closePopup();
    }

    private static void close(AlertDialog dialog) {
        // Clicks the layout's own close button, the path a user takes, rather than dismissing the
        // dialog directly.
        dialog.findViewById(R.id.btn_close).performClick();
    }

    private static String text(AlertDialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void setPopupShowsTheDialogAndAnswersThePageOnClose() throws Exception {
        TestApp.Callback callback = TestApp.call("setPopup", "[\"Recording\", \"Recording starts soon\", 1]");

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Recording", text(dialog, R.id.txt_title_dialog));
        assertEquals("Recording starts soon", text(dialog, R.id.txt_message_dialog));
        // Showing the popup gives no result; only the click answers the page.
        assertTrue(callback.results.isEmpty());

        close(dialog);

        assertFalse(dialog.isShowing());
        assertEquals(PluginResult.Status.OK.ordinal(), callback.results.get(0).getStatus());
    }

    @Test
    public void anEmptyTitleKeepsTheLayoutsText() throws Exception {
        TestApp.call("setPopup", "[\"\", \"Recording starts soon\", 1]");

        assertEquals(activity.getString(R.string.dialog_title), text(ShadowAlertDialog.getLatestAlertDialog(), R.id.txt_title_dialog));
    }

    @Test
    public void onlyAHigherPriorityReplacesAShowingPopup() throws Exception {
        // The priority rule step by step: a 2 shows, and then another 2 and a 1 are refused, so
        // the latest dialog is still the same object. A 3 replaces it, and a 2 is then refused
        // against the replacing popup's 3. Once that popup is closed, a 1 shows because nothing
        // else is showing.
        TestApp.call("setPopup", "[\"Two\", \"\", 2]");
        AlertDialog two = ShadowAlertDialog.getLatestAlertDialog();

        TestApp.call("setPopup", "[\"Another two\", \"\", 2]");
        TestApp.call("setPopup", "[\"One\", \"\", 1]");
        assertSame(two, ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(two.isShowing());

        TestApp.call("setPopup", "[\"Three\", \"\", 3]");
        AlertDialog three = ShadowAlertDialog.getLatestAlertDialog();
        assertFalse(two.isShowing());
        assertEquals("Three", text(three, R.id.txt_title_dialog));

        TestApp.call("setPopup", "[\"Another two\", \"\", 2]");
        assertSame("the replacing popup keeps its priority", three, ShadowAlertDialog.getLatestAlertDialog());

        close(three);
        TestApp.call("setPopup", "[\"One\", \"\", 1]");
        assertEquals("One", text(ShadowAlertDialog.getLatestAlertDialog(), R.id.txt_title_dialog));
    }

    @Test
    public void aPopupThatTheCloseListenerShowsStaysShowing() {
        final PopupManager popups = PopupManager.getInstance();
        // The first popup's close listener shows a second popup of the same priority. The test
        // checks that closing the first leaves the second showing instead of dismissed along with
        // it.
        popups.creatPopupAndShow(activity, "First", "", 1, () -> popups.creatPopupAndShow(activity, "Second", "", 1, null));

        close(ShadowAlertDialog.getLatestAlertDialog());

        AlertDialog second = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Second", text(second, R.id.txt_title_dialog));
        assertTrue(second.isShowing());
    }
}
