/*
 * Drives the account pages through their real views against the AccountServer that AppHost starts.
 * It covers the form checks, the server's duplicate and login errors, logout, password reset, a
 * session the server drops, and linking, refusing and unlinking kits. Each step types into fields,
 * clicks, then polls with waitFor for a dialog text, a pager page or a server state, because
 * requests finish off the main thread. closeDialog runs between steps so that dialogMessage reads
 * the next dialog, not the old one.
 */
package com.garvilia.jb4_mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.atomic.AtomicReference;

import accountserver.AccountServer;

@RunWith(RobolectricTestRunner.class)
public class AccountTest extends AppHost {

    /**
     * Finds the field by id in the activity, so the page that holds it must be shown first.
     */
    private void type(int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }


    /**
     * Shows page 19, fills all five fields using a fixed username, and presses Register; the
     * result arrives as a dialog or a page change.
     */
    private void register(String email, String email2, String password, String password2) {
        activity.showPage19();
        type(R.id.register_email, email);
        type(R.id.register_email2, email2);
        type(R.id.register_username, "driver");
        type(R.id.register_password, password);
        type(R.id.register_password2, password2);
        activity.findViewById(R.id.register_register).performClick();
    }

    private void login(String email, String password) {
        activity.showPage20();
        type(R.id.login_email, email);
        type(R.id.login_password, password);
        activity.findViewById(R.id.login_login).performClick();
    }

    /**
     * Puts an account straight into the server's user map under its email, so login works without
     * registering through the app.
     */
    private void addUser() {
        AccountServer.User u = new AccountServer.User();
        u.email = "a@b.example";
        u.username = "driver";
        u.password = "secret12";
        u.createdAt = "today";
        server.users.put(u.email, u);
    }

    private void closeDialog() {
        // Idling after the dismiss lets the main looper finish it, so dialogMessage, which checks
        // isShowing, no longer reads this dialog.
        Dialog d = ShadowDialog.getLatestDialog();
        if (d != null) d.dismiss();
        idle();
    }

    @Test
    public void registerLoginAndLogout() {
        // The form is checked in order before anything is sent.
        register("a@b.example", "a@b.example", "secret1", "secret2");
        assertTrue(waitFor(() -> dialogMessage().equals("Passwords not the same."), 2000));
        closeDialog();
        // A five-character password fails the length check even when both entries agree.
        register("a@b.example", "a@b.example", "short", "short");
        assertTrue(waitFor(() -> dialogMessage().equals("Passwords is an invalid length."), 2000));
        closeDialog();
        register("a@b.example", "x@b.example", "secret12", "secret12");
        assertTrue(waitFor(() -> dialogMessage().equals("Emails don't match."), 2000));
        closeDialog();

        register("a@b.example", "a@b.example", "secret12", "secret12");
        // A successful registration shows page 18 and a success dialog, and the server now holds
        // the user.
        assertTrue(waitFor(() -> activity.pager.getCurrentItem() == 18, 5000));
        assertTrue(server.users.containsKey("a@b.example"));
        assertTrue(waitFor(() -> dialogMessage().startsWith("Successfully registered"), 2000));
        closeDialog();
        // A second registration with the same email is the server's error.
        register("a@b.example", "a@b.example", "secret12", "secret12");
        assertTrue(waitFor(() -> dialogMessage().equals("Email already registered."), 5000));
        closeDialog();

        login("a@b.example", "wrong-pass");
        assertTrue(waitFor(() -> dialogMessage().equals("Invalid email or password."), 5000));
        closeDialog();
        login("a@b.example", "secret12");
        assertTrue(waitFor(() -> activity.pager.getCurrentItem() == 18, 5000));
        // Login leaves an API key in AccountApi; logout below must clear it.
        assertNotNull(AccountApi.getInstance().getApiKey());
        TextView user = activity.findViewById(R.id.account_user_text);
        assertTrue(waitFor(() -> user.getText().toString().contains("driver"), 5000));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.account_logout).getVisibility());
        assertFalse(((TextView) activity.findViewById(R.id.account_user_header)).getText().toString().isEmpty());

        activity.findViewById(R.id.account_logout).performClick();
        idle();
        assertNull(AccountApi.getInstance().getApiKey());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.account_login).getVisibility());
        TextView note = activity.findViewById(R.id.account_note);
        assertEquals(View.VISIBLE, note.getVisibility());
        assertFalse(note.getText().toString().isEmpty());
    }

    @Test
    public void forgotPasswordAndARejectedKey() {
        addUser();

        activity.showPage20();
        activity.findViewById(R.id.login_forgot).performClick();
        assertTrue(waitFor(() -> dialogMessage().equals("Please input your email address."), 3000));
        closeDialog();
        type(R.id.login_email, "a@b.example");
        activity.findViewById(R.id.login_forgot).performClick();
        // A reset shows up on the server rather than in a dialog, so the wait is on resetRequests.
        assertTrue(waitFor(() -> server.resetRequests.contains("a@b.example"), 5000));

        login("a@b.example", "secret12");
        assertTrue(waitFor(() -> AccountApi.getInstance().getApiKey() != null, 5000));
        // The server forgets the session: showing the account page logs out.
        server.sessions.clear();
        activity.pager.setCurrentItem(1, false);
        activity.showPage18();
        assertTrue(waitFor(() -> AccountApi.getInstance().getApiKey() == null, 5000));
        assertTrue(waitFor(() -> activity.findViewById(R.id.account_login).getVisibility() == View.VISIBLE, 5000));
    }

    @Test
    public void kitLinkCheckAsksToLinkThenCachesAndRefusesOthersKits() throws Exception {
        addUser();
        login("a@b.example", "secret12");
        assertTrue(waitFor(() -> AccountApi.getInstance().getApiKey() != null, 5000));
        activity.setRevision(RevisionType.REV3);

        AtomicReference<Boolean> linked = new AtomicReference<>();
        // verifyKit does not return until the link dialog is answered, so it runs on its own
        // thread while this thread drives the main looper and clicks.
        new Thread(() -> linked.set(AccountApi.getInstance().verifyKit("0A0B0C0D0E0F", RevisionType.REV3))).start();
        assertTrue(waitFor(() -> dialogMessage().startsWith("Would you like to link this kit"), 5000));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(waitFor(() -> linked.get() != null, 5000));
        assertTrue(linked.get());
        assertEquals("a@b.example", server.kits.get("0A0B0C0D0E0F").owner);
        // After linking, the server lists the logged-in email as the kit's owner, and
        // RegistrationAttempts records the kit locally.
        assertTrue(RegistrationAttempts.getInstance().isRegistered("0A0B0C0D0E0F"));

        // Another account's kit, and a disabled one.
        AccountServer.Kit other = new AccountServer.Kit();
        other.owner = "someone@else.example";
        server.kits.put("111111111111", other);
        // These refusals are called on the test thread without a prompt to answer; each still
        // leaves a dialog that names the kit.
        assertFalse(AccountApi.getInstance().verifyKit("111111111111", RevisionType.REV3));
        assertTrue(waitFor(() -> dialogMessage().contains("111111111111"), 3000));
        closeDialog();
        AccountServer.Kit disabled = new AccountServer.Kit();
        disabled.owner = "a@b.example";
        disabled.enabled = false;
        server.kits.put("222222222222", disabled);
        assertFalse(AccountApi.getInstance().verifyKit("222222222222", RevisionType.REV3));
        assertTrue(waitFor(() -> dialogMessage().startsWith("Kit disabled (222222222222)"), 3000));
        closeDialog();

        // Unlinking from the account page.
        activity.engine.deviceAddress = "0A0B0C0D0E0F";
        activity.engine.bluetoothMode = true;
        activity.showPage18();
        activity.pagerAdapter.accountFragment.updateViews();
        activity.findViewById(R.id.account_unlink).performClick();
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Confirming removes the kit both from the server and from RegistrationAttempts.
        assertTrue(waitFor(() -> !server.kits.containsKey("0A0B0C0D0E0F"), 5000));
        assertFalse(RegistrationAttempts.getInstance().isRegistered("0A0B0C0D0E0F"));
    }

    @Test
    public void theCountryIsStoredAtTheStart() {
        // AppHost waits for country_loc at start, and the country answer from the local server
        // yields US.
        assertEquals("US", DWMainActivity.getStringPref("country_loc", ""));
        assertTrue(activity.isUnitedStates());
    }
}
