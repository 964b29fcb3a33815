/*
 * Robolectric tests that drive the settings screen by clicking its views and then check what
 * follows: the intent it starts, the saved login, the user's preferences, the default locale or
 * the contacts held in the cloud. The helpers they use (register, logIn, open, openNext,
 * nextStarted, cloudContacts, prefs, app) come from KeeperTestCase.
 */
package keeper.app;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.widget.EditText;
import android.widget.TextView;

import java.util.List;
import java.util.Locale;

import keeper.app.library.DatabaseHandler;
import keeper.app.library.UserFunctions;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

public class SettingsTest extends KeeperTestCase {

	@Test
	public void logoutWithoutRememberedPasswordForgetsTheSavedLogin() throws Exception {

		String email = register();
		nextStarted(logIn(email, "secret1"));
		// A saved login row must exist before logout, so that the zero count at the end shows the
		// logout removed it.
		assertEquals(1, new DatabaseHandler(app).getLoginDetails(email).size());
		// The home screen is built first so that it can later be handed the intent that settings
		// sends back, as a home screen already running would receive it.
		ActivityController<ActivityHome> home = Robolectric.buildActivity(ActivityHome.class).setup();
		ActivitySettings settings = open(ActivitySettings.class);
		// This click leaves the password unremembered for the logout below, as the test's name and
		// the zero count at the end require.
		settings.findViewById(R.id.settings_texview_rememeber_password).performClick();
		settings.findViewById(R.id.settings_texview_logout).performClick();
		Intent back = nextStarted(settings);
		assertEquals(ActivityHome.class.getName(), back.getComponent().getClassName());
		assertFalse(new UserFunctions(app).isUserLoggedIn(app));
		assertEquals(0, new DatabaseHandler(app).getLoginDetails(email).size());
		// CLEAR_TOP hands the intent to the running home screen only when it is singleTop.
		assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, back.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// The manifest must declare the home screen singleTop, or a real device would make a new
		// home screen instead of delivering the intent to the running one.
		assertEquals(ActivityInfo.LAUNCH_SINGLE_TOP, app.getPackageManager().getActivityInfo(back.getComponent(), 0).launchMode);
		// Delivering the intent to the existing home screen should make it start the login screen,
		// because no user is logged in any more.
		home.newIntent(back);
		assertEquals(ActivityLogin.class.getName(), nextStarted(home.get()).getComponent().getClassName());
	}

	@Test
	public void mergeShowsContactsOfTheSameNameAsOne() throws Exception {

		register();
		addCloudContact("Ana", "+385 91 111");
		addCloudContact("Ana", "+385 92 222");
		// Two cloud contacts share the name "Ana" but have different phone numbers, so there are
		// two entries before merging.
		assertEquals(2, cloudContacts().size());
		open(ActivitySettings.class).findViewById(R.id.settings_texview_merge).performClick();
		List<JSONObject> merged = cloudContacts();
		assertEquals(1, merged.size());
		// The merged entry keeps both distinct phone numbers in its "plist" array.
		assertEquals(2, merged.get(0).getJSONArray("plist").length());
	}

	@Test
	public void chosenLanguageIsAppliedAndKept() throws Exception {

		// Choosing a language changes the JVM's default locale, so it is restored in the finally
		// block to keep other tests unaffected.
		Locale before = Locale.getDefault();
		try {
			ActivitySettings settings = open(ActivitySettings.class);
			settings.findViewById(R.id.settings_imageview_select_language).performClick();
			settings.findViewById(R.id.settings_imageview_refresh_language).performClick();
			assertEquals("fr", Locale.getDefault().getLanguage());
			// The second choice, index 1, is the French one and is kept in preferences.
			assertEquals(1, prefs.getInt("language_selected_index", 0));
			settings = openNext(settings, ActivitySettings.class);
			// A settings screen opened afterwards shows its title in French, which proves the
			// chosen language applies to new screens.
			assertEquals("Paramètres", ((TextView) settings.findViewById(R.id.settings_textview_title)).getText().toString());
		} finally {
			Locale.setDefault(before);
		}
	}

	@Test
	public void feedbackIsHandedToAnEmailApp() throws Exception {

		ActivitySettings settings = open(ActivitySettings.class);
		settings.findViewById(R.id.settings_texview_feedback).performClick();
		ActivitySendFeedback feedback = openNext(settings, ActivitySendFeedback.class);
		((EditText) feedback.findViewById(R.id.send_feedback_edittext)).setText("Works well");
		feedback.findViewById(R.id.send_feedback_button_send).performClick();
		Intent mail = nextStarted(feedback);
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		// The typed text travels as EXTRA_TEXT of an ACTION_SENDTO intent, which an email app
		// handles.
		assertEquals("Works well", mail.getStringExtra(Intent.EXTRA_TEXT));
	}
}
