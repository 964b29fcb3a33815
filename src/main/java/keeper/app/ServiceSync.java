package keeper.app;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.IBinder;
import android.provider.ContactsContract;
import android.util.Log;

import keeper.app.library.GlobalData;
import keeper.app.library.UserFunctions;

/**
 * Started every half day by the alarm that ActivitySettings sets. While a user is logged in it
 * runs the export that the settings choose, as ActivityHome.export() does, then stops itself. A
 * service has no window for the tasks' progress dialog and toast, so only their background work
 * (doInBackground) runs here, on a thread of its own.
 */
public class ServiceSync extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {

        SharedPreferences prefs = getSharedPreferences("keeper.app.preferences", Context.MODE_PRIVATE);

        if (!new UserFunctions(getApplicationContext()).isUserLoggedIn(getApplicationContext())) {
            stopSelf(startId);
            return START_NOT_STICKY;
        }

        final boolean export_all = prefs.getBoolean("export_all", false);
        final TaskExportAll task_all = new TaskExportAll(this);
        final TaskExportOneByOne task_one_by_one = new TaskExportOneByOne(this);

        new Thread(new Runnable() {
            @Override
            public void run() {

                // The tasks read the contacts from ActivityHome's cursor, which is null when the
                // alarm started the app without the home screen; then the service queries the
                // same contacts itself and closes them afterwards.
                Cursor own = null;
                try {
                    if (ActivityHome.cursor == null) {
                        own = getContentResolver().query(ContactsContract.Contacts.CONTENT_URI,
                                new String[]{ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME},
                                null,
                                null,
                                ContactsContract.Contacts._ID + " ASC");
                        ActivityHome.cursor = own;
                    }

                    if (export_all) {
                        task_all.doInBackground();
                    } else {
                        task_one_by_one.doInBackground();
                    }
                    GlobalData.getFromCloud = 1;

                } catch (Exception e) {
                    Log.e("ServiceSync", e.toString());
                }

                if (own != null) {
                    if (ActivityHome.cursor == own) {
                        ActivityHome.cursor = null;
                    }
                    own.close();
                }
                stopSelf(startId);
            }
        }).start();

        return START_NOT_STICKY;
    }
}
