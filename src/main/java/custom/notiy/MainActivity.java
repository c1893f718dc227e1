/*
 * Shows the main layout, then starts the background notification fetch, which returns immediately,
 * and hands this activity to the updater.
 */
package custom.notiy;

import android.app.Activity;
import android.os.Bundle;

import rc.telegram.data.Updater;

public class MainActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        MyNotification.fetchAndShowNotification(this);
        Updater.Updater(this);
    }
}
