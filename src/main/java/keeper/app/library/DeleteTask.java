/*
 * Deletes every contact on the device. It runs in the background while a progress dialog is shown.
 * It walks the contacts provider row by row and deletes each contact through its lookup URI. A
 * failure on one contact is logged and the loop continues with the next. The dialog opens in
 * onPreExecute and is dismissed in onPostExecute, both on the UI thread.
 */
package keeper.app.library;

import android.app.ProgressDialog;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.ContactsContract;
import android.util.Log;

public class DeleteTask extends AsyncTask<Void, Void, Void> {

    ProgressDialog pd;
    Context context;

    DeleteTask(Context passedContext) {

        context = passedContext;
    }

    @Override
    protected void onPreExecute() {

        // Indeterminate and not cancelable, so the user waits until onPostExecute dismisses it.
        pd = ProgressDialog.show(context, "", "Deleting from Phone...", true, false);
        super.onPreExecute();
    }

    @Override
    protected Void doInBackground(Void... params) {

        String lookupKey;

        Cursor cur = context.getContentResolver().query(ContactsContract.Contacts.CONTENT_URI, null, null, null, null);

        while(cur.moveToNext()) {

            try {

                // The lookup key identifies the contact as a whole, so deleting its URI removes
                // all of that contact's raw entries.
                lookupKey = cur.getString(cur.getColumnIndex(ContactsContract.Contacts.LOOKUP_KEY));

                Uri uri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_LOOKUP_URI, lookupKey);

                Log.d("The uri is: ", "Uri: " + uri.toString());
                context.getContentResolver().delete(uri, null, null);

            } catch(Exception e) {

                Log.d("Exception: ", e.toString());
            }
        }

        // Closed after the loop so every row has been visited before the cursor is released.
        cur.close();

        return null;
    }

    @Override
    protected void onPostExecute(Void result) {

        pd.dismiss();
        super.onPostExecute(result);
    }
}
