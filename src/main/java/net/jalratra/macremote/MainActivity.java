/*
 * The app's one screen: fields for the Mac, the buttons and toggles, a status line and the
 * RemoteView. It owns the VncClient, hands it to the view, and shows what the client reports; the
 * client's callbacks come from its own thread and are moved onto the UI thread.
 */
package net.jalratra.macremote;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.os.Bundle;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

/** Layar utama: sambung ke Mac, tampilkan layarnya, dan Wake-on-LAN. */
public class MainActivity extends Activity implements VncClient.Listener, RemoteView.ExtraListener {

    /**
     * Read afresh on every Connect and Wake click; the activity keeps no other copy of the
     * connection settings.
     */
    private EditText host, port, password, mac;
    private CheckBox trackpad, rightClick;
    private TextView status;
    private RemoteView remoteView;
    /**
     * The one live connection, null when idle; connect() replaces it, disconnect() stops it, and
     * remoteView.client points at the same object so touches and keys reach it.
     */
    private VncClient client;

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        setContentView(R.layout.activity_main);
        host = findViewById(R.id.host);
        port = findViewById(R.id.port);
        password = findViewById(R.id.password);
        mac = findViewById(R.id.mac);
        trackpad = findViewById(R.id.trackpad);
        rightClick = findViewById(R.id.right_click);
        status = findViewById(R.id.status);
        remoteView = findViewById(R.id.remote);
        // The view calls back through onRightClickConsumed, so the right-click box can be cleared
        // after one use.
        remoteView.listener = this;

        findViewById(R.id.connect).setOnClickListener(v -> connect());
        findViewById(R.id.disconnect).setOnClickListener(v -> disconnect());
        findViewById(R.id.wake).setOnClickListener(v -> wake());
        findViewById(R.id.keyboard).setOnClickListener(v -> showKeyboard());
        findViewById(R.id.fit).setOnClickListener(v -> remoteView.resetView());
        // The toggles write straight into the view's fields, so the new mode applies to the next
        // touch without reconnecting.
        trackpad.setOnCheckedChangeListener((b, on) ->
                remoteView.touchMode = on ? RemoteView.MODE_TRACKPAD : RemoteView.MODE_DIRECT);
        rightClick.setOnCheckedChangeListener((b, on) -> remoteView.rightClickNextTap = on);
    }

    private void connect() {
        String h = host.getText().toString().trim();
        if (h.isEmpty()) { status.setText(R.string.need_host); return; }
        String p = port.getText().toString().trim();
        int portNo = p.isEmpty() ? 5900 : Integer.parseInt(p); // kosong = port bawaan VNC
        // Stops any earlier client first, so at most one connection runs; the idle status it sets
        // is overwritten just below.
        disconnect();
        client = new VncClient(h, portNo, password.getText().toString(), this);
        remoteView.client = client;
        status.setText(getString(R.string.status_connecting, h, portNo));
        // The client is started only after the view holds it and the status shows connecting, so
        // its first callback finds both in place.
        client.start();
    }

    private void disconnect() {
        if (client != null) { client.stop(); client = null; }
        status.setText(R.string.status_idle);
    }

    /** Kirim magic packet di luar thread UI; hasil atau galat tampil di status. */
    private void wake() {
        // The fields are read here on the UI thread; the worker thread only uses these copies.
        String m = mac.getText().toString(), h = host.getText().toString();
        new Thread(() -> {
            String msg;
            try {
                WakeOnLan.send(m, h);
                msg = getString(R.string.wake_sent);
            } catch (Exception e) {
                msg = getString(R.string.wake_failed, e.getMessage());
            }
            // msg is assigned in two branches and so is not effectively final; this copy is what
            // the lambda can capture.
            String shown = msg;
            runOnUiThread(() -> status.setText(shown));
        }, "wol").start();
    }

    private void showKeyboard() {
        // Focus comes first so the soft keyboard attaches to the remote view and its input
        // connection.
        remoteView.requestFocus();
        ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).showSoftInput(remoteView, 0);
    }

    @Override
    protected void onDestroy() {
        // Stops the connection before the activity goes away.
        disconnect();
        super.onDestroy();
    }

    // ---- VncClient.Listener (dipanggil dari thread klien) ----

    @Override
    public void onConnected(String name, int width, int height) {
        // Called on the client's thread; views may only be touched on the UI thread, hence the
        // post. resetView refits the view to the newly reported screen.
        runOnUiThread(() -> {
            status.setText(getString(R.string.status_connected, name, width, height));
            remoteView.resetView();
        });
    }

    @Override
    public void onFrameUpdated() { remoteView.postInvalidate(); }

    @Override
    public void onDisconnected(String reason) {
        runOnUiThread(() -> status.setText(getString(R.string.status_disconnected, reason)));
    }

    @Override
    public void onServerCutText(String text) {
        // The text replaces the device clipboard's primary clip, posted to the UI thread like the
        // other callbacks.
        runOnUiThread(() -> ((ClipboardManager) getSystemService(CLIPBOARD_SERVICE))
                .setPrimaryClip(ClipData.newPlainText(getString(R.string.clip_label), text)));
    }

    // ---- RemoteView.ExtraListener ----

    @Override
    public void onRightClickConsumed() { rightClick.setChecked(false); }
}
