package keeper.app;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.TextView;

/**
 * Lets the user pick a phone or e-mail type from R.array.types. The chosen label is written into
 * textview and its index (the stored type number) into textview's tag.
 */
public class DialogType extends DialogFragment {

	public TextView textview;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final String[] types = getResources().getStringArray(R.array.types);

		return new AlertDialog.Builder(getActivity())
				.setTitle(R.string.dialog_type_title)
				.setItems(types, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						textview.setText(types[which]);
						textview.setTag(which);
					}
				})
				.create();
	}
}
