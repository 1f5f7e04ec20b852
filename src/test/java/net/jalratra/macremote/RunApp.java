/*
 * The README's start command, not a test (surefire runs it only when named with -Dtest=RunApp):
 * MainActivity under Robolectric, fields filled from -Dhost -Dport -Dpassword -Dmac, then the
 * Connect button (or Wake with -Daction=wake) is clicked. The main looper runs until the first
 * frame, a result or -Dseconds; the window goes to target/screen.png and the status is printed.
 */
package net.jalratra.macremote;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h600dp")
public class RunApp {

    @Test
    public void run() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        for (String field : new String[] {"host", "port", "password", "mac"}) {
            int id = activity.getResources().getIdentifier(field, "id", activity.getPackageName());
            ((EditText) activity.findViewById(id)).setText(System.getProperty(field, ""));
        }
        boolean wake = "wake".equals(System.getProperty("action"));
        activity.findViewById(wake ? R.id.wake : R.id.connect).performClick();

        TextView status = activity.findViewById(R.id.status);
        RemoteView remote = activity.findViewById(R.id.remote);
        String started = status.getText().toString();
        String lost = activity.getString(R.string.status_disconnected, "");
        long end = System.currentTimeMillis() + 1000L * Integer.getInteger("seconds", 10);
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            String now = status.getText().toString();
            if (wake ? !now.equals(started)
                    : now.startsWith(lost) || (remote.client != null && remote.client.framesReceived > 0)) break;
            Thread.sleep(100);
        }
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();

        View root = activity.getWindow().getDecorView();
        Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        try (FileOutputStream png = new FileOutputStream("target/screen.png")) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, png);
        }
        System.out.println("Status: " + status.getText());
        activity.finish();
    }
}
