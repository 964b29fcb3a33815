package keeper.app;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * A spinning progress dialog showing the given message while a task runs.
 */
public class DialogProgress extends ProgressDialog {

	public DialogProgress(Context context, String message) {
		super(context);
		setIndeterminate(true);
		setMessage(message);
	}
}
