/*
 * Drives the account screens under Robolectric against the shared test server that KeeperTestCase
 * starts: registration, login with a right and a wrong password, the forgotten and change password
 * mails, the user search dropdown, the password eye button and the saved-login dropdown. Most
 * tests first call register(), which makes an account whose e-mail holds System.nanoTime(), so
 * accounts left by earlier tests on the same server do not clash. Replies come from background
 * requests, so the tests poll with waitFor until a toast, a started activity or an adapter count
 * shows the answer.
 */
package keeper.app;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.EditText;

import java.util.concurrent.Callable;

import keeper.app.library.AutoCompleteUserAdapter;
import keeper.app.library.UserFunctions;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AccountTest extends KeeperTestCase {

	@Test
	public void registeredUserLogsInOnlyWithTheRightPassword() throws Exception {

		String email = register();
		// register() returns once the home screen has been started, so by then the login table
		// holds a row for the new account.
		assertTrue(new UserFunctions(app).isUserLoggedIn(app));
		// The password typed at registration must not end up in the shared preferences.
		assertFalse(prefs.contains("password"));

		ActivityLogin wrong = logIn(email, "not-the-password");
		// The login request runs in the background, so the test polls until some toast appears
		// before it reads the toast's text.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return ShadowToast.getLatestToast() != null;
			}
		});
		assertEquals(app.getString(R.string.login_activity_incorect_email_password), ShadowToast.getTextOfLatestToast());
		// After a wrong password nothing is started, so the app stays on the login screen.
		assertEquals(null, shadowOf(wrong).getNextStartedActivity());

		Intent home = nextStarted(logIn(email, "secret1"));
		assertEquals(ActivityHome.class.getName(), home.getComponent().getClassName());
		// A successful login stores the e-mail in the preferences but still no password.
		assertEquals(email, prefs.getString("email", null));
		assertFalse(prefs.contains("password"));
	}

	@Test
	public void takenEmailIsRefused() throws Exception {

		final String email = register();
		ActivityRegister again = open(ActivityRegister.class);
		((EditText) again.findViewById(R.id.register_edittext_email)).setText(email);
		((EditText) again.findViewById(R.id.register_edittext_password)).setText("other1");
		again.findViewById(R.id.register_button_register).performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// String.valueOf turns the toast's CharSequence into a String, because
				// String.equals returns false for any other CharSequence, even one with the same
				// text; a missing toast gives "null", which also fails the check.
				return "You already have account. Back to Login.".equals(String.valueOf(ShadowToast.getTextOfLatestToast()));
			}
		});
	}

	@Test
	public void forgottenPasswordIsSentForAKnownEmailOnly() throws Exception {

		String email = register();
		// Two rounds with the same steps: first an address built from nanoTime that no account
		// uses, then the registered one.
		for (String address : new String[] {"nobody" + System.nanoTime() + "@mail.example", email}) {
			// Clearing the last toast makes waitFor wait for this round's answer and not the
			// previous round's.
			ShadowToast.reset();
			ActivityForgottenPassword forgotten = open(ActivityForgottenPassword.class);
			((EditText) forgotten.findViewById(R.id.forgotten_password_edittext_email)).setText(address);
			forgotten.findViewById(R.id.send_button_forget).performClick();
			waitFor(new Callable<Boolean>() {
				public Boolean call() {
					return ShadowToast.getLatestToast() != null;
				}
			});
			// address == email compares references, so it is true only in the second round, where
			// address is the very String returned by register(); the instruction toast must appear
			// for the known address and must not appear for the unknown one.
			assertEquals(address == email, app.getString(R.string.forgotten_password_activity_instruction).equals(ShadowToast.getTextOfLatestToast()));
			assertEquals(View.VISIBLE, forgotten.findViewById(R.id.send_button_forget).getVisibility());
		}

		// Offline, the send button stays to try again.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		ActivityForgottenPassword offline = open(ActivityForgottenPassword.class);
		((EditText) offline.findViewById(R.id.forgotten_password_edittext_email)).setText(email);
		offline.findViewById(R.id.send_button_forget).performClick();
		// The no-connection toast is read right after the click, with no waiting, so it is shown
		// before any request is made.
		assertEquals(app.getString(R.string.forgotten_password_no_internet_connection), ShadowToast.getTextOfLatestToast());
		assertEquals(View.VISIBLE, offline.findViewById(R.id.send_button_forget).getVisibility());
		assertEquals(View.VISIBLE, offline.findViewById(R.id.forgotp_btn_cancel).getVisibility());
	}

	@Test
	public void userSearchFillsTheDropdown() throws Exception {

		String email = register();
		final AutoCompleteUserAdapter adapter = new AutoCompleteUserAdapter(app, R.layout.autocomplete_dropdown_item_1line_2, android.R.id.text1);
		// The key is the first 12 characters, "user" plus the leading digits of the nanoTime,
		// which the new account's e-mail contains; the filter runs off the main thread, hence the
		// polling.
		adapter.getFilter().filter(email.substring(0, 12));
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return adapter.getCount() > 0;
			}
		});
		// The dropdown item's text is its e-mail, because User.toString returns the e-mail.
		assertEquals(email, adapter.getItem(0).toString());
	}

	@Test
	public void changePasswordMailsInstructionsToTheAccountsEmail() throws Exception {

		register();
		final ActivityChangePassword change = open(ActivityChangePassword.class);
		// Send is clicked without typing anything: the mail goes to the logged-in account's
		// address.
		change.findViewById(R.id.change_password_button_send).performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return ShadowToast.getLatestToast() != null;
			}
		});
		assertEquals("You will soon receive email with instructions for changing password", ShadowToast.getTextOfLatestToast());
		assertTrue(change.isFinishing());
	}

	@Test
	public void eyeButtonShowsAndHidesThePassword() {

		ActivityRegister register = open(ActivityRegister.class);
		EditText password = (EditText) register.findViewById(R.id.register_edittext_password);
		password.setText("secret1");
		register.findViewById(R.id.register_oko).performClick();
		// The first click switches the field to a visible-password input type and the second
		// switches it back to a hidden one.
		assertEquals(android.text.InputType.TYPE_CLASS_TEXT | android.text.InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD, password.getInputType());
		register.findViewById(R.id.register_oko).performClick();
		assertEquals(android.text.InputType.TYPE_CLASS_TEXT | android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD, password.getInputType());
	}

	@Test
	public void rememberedLoginFillsInThePassword() throws Exception {

		String email = register();
		// A successful login comes first, so that the login screen then has a saved login to
		// offer.
		nextStarted(logIn(email, "secret1"));
		ActivityLogin login = open(ActivityLogin.class);
		final android.widget.AutoCompleteTextView field = (android.widget.AutoCompleteTextView) login.findViewById(R.id.login_edittext_email);
		final android.widget.ListAdapter logins = field.getAdapter();
		((android.widget.Filterable) logins).getFilter().filter(email.substring(0, 6));
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return logins.getCount() > 0;
			}
		});
		// A ListView holding the adapter serves as the parent view given to the item-click
		// listener, as a real dropdown list would be.
		android.widget.ListView dropdown = new android.widget.ListView(login);
		dropdown.setAdapter(logins);
		// Sets the field to the item's text, the e-mail, as picking it from the dropdown would,
		// and then reports the click on position 0.
		field.setText(logins.getItem(0).toString());
		field.getOnItemClickListener().onItemClick(dropdown, null, 0, 0);
		assertEquals(email, field.getText().toString());
		// Picking the saved login fills in the password that was saved with it.
		assertEquals("secret1", ((EditText) login.findViewById(R.id.login_edittext_password)).getText().toString());
	}
}
