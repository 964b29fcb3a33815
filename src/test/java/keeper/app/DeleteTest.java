package keeper.app;

import android.view.View;
import android.widget.ListView;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class DeleteTest extends KeeperTestCase {

	/** Checks the given rows of the delete screen, deletes them and answers yes. */
	private List<JSONObject> deleteRows(int... rows) throws Exception {

		cloudContacts();
		ActivityDelete screen = open(ActivityDelete.class);
		ListView list = (ListView) screen.findViewById(R.id.delete_listview);
		for (int row : rows) {
			list.performItemClick(null, row, row);
		}
		screen.findViewById(R.id.delete_imageview_deletes).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_delete_contact_button_yes).performClick();
		waitUntilFinished(screen);
		return cloudContacts();
	}

	@Test
	public void deletingTheCheckedContactKeepsTheOthersInTheCloud() throws Exception {

		register();
		addCloudContact("Ana", "+385 91 111");
		addCloudContact("Boris", "+385 92 222");
		List<JSONObject> cloud = deleteRows(1);
		assertEquals(1, cloud.size());
		assertEquals("Boris", cloud.get(0).getString("name"));
		assertEquals("1", prefs.getString("contacts_number", ""));
	}

	@Test
	public void deletingEveryContactEmptiesTheCloud() throws Exception {

		register();
		addCloudContact("Ana", "+385 91 111");
		addCloudContact("Boris", "+385 92 222");
		cloudContacts();
		ActivityDelete screen = open(ActivityDelete.class);
		View delete = screen.findViewById(R.id.delete_imageview_deletes);
		assertTrue(screen.findViewById(R.id.delete_imageview_select_all).isShown());
		assertFalse(delete.isShown());
		((ListView) screen.findViewById(R.id.delete_listview)).performItemClick(null, 1, 1);
		assertTrue(delete.isShown());
		screen.findViewById(R.id.delete_imageview_select_all).performClick();
		delete.performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_delete_contact_button_yes).performClick();
		waitUntilFinished(screen);
		assertEquals(0, cloudContacts().size());
	}
}
