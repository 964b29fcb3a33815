package keeper.app;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * A progress dialog with a horizontal bar, showing the given message; the task sets the title,
 * maximum and progress as it goes.
 */
public class DialogProgressHorizontal extends ProgressDialog {

	public DialogProgressHorizontal(Context context, String message) {
		super(context);
		setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		setMessage(message);
	}
}
