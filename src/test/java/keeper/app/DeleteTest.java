/*
 * Exercises the delete screen: checking rows, select-all while a search hides rows, a deletion
 * refused by the server and a confirmed deletion. The helpers share one flow: click the delete
 * icon, answer yes in the dialog, then either wait for the screen to finish or wait for the error
 * toast. The server's data is read back through cloudContacts().
 */
package keeper.app;

import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class DeleteTest extends KeeperTestCase {

	/** The delete screen over the account's cloud contacts. */
	private ActivityDelete openDeleteScreen() throws Exception {

		// Loads the account's contacts into the shared ActivityPhonebook.list before the screen is
		// opened.
		cloudContacts();
		return open(ActivityDelete.class);
	}

	/** Deletes the rows checked on the delete screen, answers yes and returns the cloud contacts left. */
	private List<JSONObject> deleteChecked(ActivityDelete screen) throws Exception {

		screen.findViewById(R.id.delete_imageview_deletes).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_delete_contact_button_yes).performClick();
		waitUntilFinished(screen);
		return cloudContacts();
	}

	/** Deletes the checked rows while the server knows no such account: an error, and the screen keeps its rows. */
	private void deleteRefused(ActivityDelete screen) throws Exception {

		String uid = prefs.getString("uid", "");
		// "0" makes the request name an account the server does not know; the real uid is put back
		// at the end, so that a later deleteChecked succeeds.
		prefs.edit().putString("uid", "0").commit();
		// Clearing the last toast makes the wait below stop only on this deletion's answer.
		ShadowToast.reset();
		screen.findViewById(R.id.delete_imageview_deletes).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_delete_contact_button_yes).performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return ShadowToast.getLatestToast() != null;
			}
		});
		assertEquals("Error", ShadowToast.getTextOfLatestToast());
		assertFalse(screen.isFinishing());
		// The refused deletion leaves both contacts in the shared list.
		assertEquals(2, ActivityPhonebook.list.size());
		prefs.edit().putString("uid", uid).commit();
	}

	@Test
	public void deletingTheCheckedContactKeepsTheOthersInTheCloud() throws Exception {

		register();
		addCloudContact("Ana", "+385 91 111");
		addCloudContact("Boris", "+385 92 222");
		ActivityDelete screen = openDeleteScreen();
		final ListView list = (ListView) screen.findViewById(R.id.delete_listview);
		// Position 1 is the first contact, since row 0 is its heading.
		list.performItemClick(null, 1, 1);
		// Select-all on and off while the search hides the checked contact leaves it checked and counted.
		((EditText) screen.findViewById(R.id.delete_edittext_search)).setText("bor");
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return list.getAdapter().getCount() == 2;
			}
		});
		screen.findViewById(R.id.delete_imageview_select_all).performClick();
		screen.findViewById(R.id.delete_imageview_select_all).performClick();
		// Select-all on and then off touches only the rows that the search shows, so the contact
		// checked earlier stays checked and the counter reads "1".
		assertEquals("1", ((TextView) screen.findViewById(R.id.delete_ImageViewText)).getText().toString());
		deleteRefused(screen);
		List<JSONObject> cloud = deleteChecked(screen);
		assertEquals(1, cloud.size());
		assertEquals("Boris", cloud.get(0).getString("name"));
		// After the deletion, the stored contact count drops from 2 to 1.
		assertEquals("1", prefs.getString("contacts_number", ""));
	}

	@Test
	public void deletingEveryContactEmptiesTheCloud() throws Exception {

		register();
		addCloudContact("Ana", "+385 91 111");
		addCloudContact("Boris", "+385 92 222");
		ActivityDelete screen = openDeleteScreen();
		View delete = screen.findViewById(R.id.delete_imageview_deletes);
		assertTrue(screen.findViewById(R.id.delete_imageview_select_all).isShown());
		// The delete icon stays hidden until a row is checked; select-all, shown from the start,
		// then checks the rest.
		assertFalse(delete.isShown());
		((ListView) screen.findViewById(R.id.delete_listview)).performItemClick(null, 1, 1);
		assertTrue(delete.isShown());
		screen.findViewById(R.id.delete_imageview_select_all).performClick();
		deleteRefused(screen);
		assertEquals(0, deleteChecked(screen).size());
	}
}
