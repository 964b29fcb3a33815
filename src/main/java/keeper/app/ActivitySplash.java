package keeper.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import keeper.app.library.UserFunctions;

/**
 * The launcher. Loads the Roboto typefaces that the other screens use and goes on at once: to the
 * language choice when no language has been chosen yet, else to the login when no user is logged
 * in, else to the home screen.
 */
public class ActivitySplash extends Activity {

	public static Typeface roboto, roboto_thin, roboto_light, roboto_bold, roboto_condensed;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		roboto = Typeface.createFromAsset(getAssets(), "Roboto-Regular.ttf");
		roboto_thin = Typeface.createFromAsset(getAssets(), "Roboto-Thin.ttf");
		roboto_light = Typeface.createFromAsset(getAssets(), "Roboto-Light.ttf");
		roboto_bold = Typeface.createFromAsset(getAssets(), "Roboto-Bold.ttf");
		roboto_condensed = Typeface.createFromAsset(getAssets(), "Roboto-Condensed.ttf");

		SharedPreferences prefs = getSharedPreferences("keeper.app.preferences", Context.MODE_PRIVATE);
		UserFunctions userFunctions = new UserFunctions(getApplicationContext());

		Intent intent;
		if (!prefs.getBoolean("language_selected", false)) {
			intent = new Intent(ActivitySplash.this, ActivitySelectLanguage.class);
		} else if (!userFunctions.isUserLoggedIn(getApplicationContext())) {
			intent = new Intent(ActivitySplash.this, ActivityLogin.class);
		} else {
			intent = new Intent(ActivitySplash.this, ActivityHome.class);
		}
		startActivity(intent);
		finish();
	}

	/**
	 * Sets the typeface on the view when it shows text and, for a ViewGroup, on all its children.
	 */
	public static void applyFonts(View view, Typeface typeface) {

		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				applyFonts(group.getChildAt(i), typeface);
			}
		} else if (view instanceof TextView) {
			((TextView) view).setTypeface(typeface);
		}
	}
}
