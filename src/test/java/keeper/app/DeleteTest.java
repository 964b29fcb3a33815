package keeper.app;

import android.widget.ListView;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;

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
		assertEquals(0, deleteRows(1, 3).size());
	}
}
