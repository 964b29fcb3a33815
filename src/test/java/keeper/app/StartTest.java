/*
 * Checks how the app starts: the launcher entry is the splash screen, and the splash forwards to
 * the language chooser, the login screen or the home screen depending on the saved preferences and
 * the local user table.
 */
package keeper.app;

import android.content.Intent;
import android.content.pm.ResolveInfo;

import keeper.app.library.DatabaseHandler;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class StartTest extends KeeperTestCase {

	@Test
	public void launcherIsTheSplash() {

		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
		ResolveInfo info = app.getPackageManager().resolveActivity(main, 0);
		assertEquals(ActivitySplash.class.getName(), info.activityInfo.name);
	}

	@Test
	public void splashLeadsOnAsTheSettingsAndLoginDecide() throws Exception {

		// With no language chosen yet, the splash opens the language chooser.
		assertEquals(ActivitySelectLanguage.class.getName(), nextStarted(open(ActivitySplash.class)).getComponent().getClassName());

		// commit() writes the preference synchronously, so the next splash reads it.
		prefs.edit().putBoolean("language_selected", true).commit();
		assertEquals(ActivityLogin.class.getName(), nextStarted(open(ActivitySplash.class)).getComponent().getClassName());

		// A stored user on top of the chosen language makes the splash skip the login screen.
		new DatabaseHandler(app).addUser("Name", "a@mail.example", "pw", "7", "", "1", "", "", "now");
		assertEquals(ActivityHome.class.getName(), nextStarted(open(ActivitySplash.class)).getComponent().getClassName());
	}
}
