/*
 * Drives MainActivity under Robolectric against FakeMac, a scripted RFB 3.8 server on a loopback
 * port, and in one test against a real Xvnc process. Each test clicks the activity's buttons and
 * plays the server side byte by byte on the test thread. It then checks the status line, the
 * client's framebuffer pixels or the messages the app wrote back. Work the client posts to the UI
 * thread only runs when the main looper is idled, which waitFor does on every poll. tearDown
 * destroys the activity, which disconnects, and closes the server socket so the next test can bind
 * again.
 */
package net.jalratra.macremote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.zip.Deflater;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The app's jobs through MainActivity, against a scripted RFB server on loopback. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Colours as 0xRRGGBB; px() sends them little-endian with a pad byte, and pixel() masks off
     * alpha so they compare directly.
     */
    static final int RED = 0xFF0000, GREEN = 0x00FF00, BLUE = 0x0000FF, WHITE = 0xFFFFFF;

    ActivityController<MainActivity> controller;
    MainActivity activity;
    RemoteView remote;
    /**
     * Created by the first startConnect and reused by later ones in the same test, so repeated
     * connects reach the same listening socket.
     */
    FakeMac mac;

    @Before
    public void setUp() {
        // setup() runs create, start and resume, so the views and listeners from onCreate exist
        // before any test step.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        remote = activity.findViewById(R.id.remote);
    }

    @After
    public void tearDown() throws IOException {
        controller.destroy();
        // mac stays null in tests that never open a server; closing the socket frees its port.
        if (mac != null) mac.server.close();
    }

    /** Scripted server: the test thread writes what the Mac would send and reads what the app sends. */
    static class FakeMac {
        final ServerSocket server;
        DataInputStream in;
        DataOutputStream out;
        /**
         * Last pointer button mask seen; next() reports only changes. It starts at 0, meaning no
         * button held.
         */
        int lastMask = 0;
        /**
         * A single Deflater for the whole connection, because ZRLE data forms one zlib stream per
         * connection; each rect continues it with SYNC_FLUSH instead of starting a new stream.
         */
        final Deflater deflater = new Deflater();

        FakeMac(int port) throws IOException {
            server = new ServerSocket();
            // Lets a fixed port such as 5900 be bound again soon after an earlier test closed it.
            server.setReuseAddress(true);
            server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        }

        void accept(int... securityTypes) throws IOException {
            Socket s = server.accept();
            // The read timeout makes a test fail with an exception instead of hanging when the app
            // sends less than expected.
            s.setSoTimeout(6000);
            in = new DataInputStream(s.getInputStream());
            out = new DataOutputStream(s.getOutputStream());
            // Sends the 12-byte version and reads the client's 12-byte reply unchecked. Then comes
            // the security list: a count byte and one byte per type. With no types the count is 0,
            // which RFB treats as failure followed by a reason the caller writes.
            out.writeBytes("RFB 003.008\n");
            in.readFully(new byte[12]);
            out.write(securityTypes.length);
            for (int t : securityTypes) out.write(t);
        }

        /** Security None, ServerInit 64x48 "Mac Uji", then SetPixelFormat, SetEncodings and the first request. */
        void handshake() throws IOException {
            accept(1);
            // The client must choose type 1 (None); the server answers SecurityResult 0, success.
            assertEquals(1, in.readByte());
            out.writeInt(0);
            assertEquals(1, in.readByte()); // ClientInit shared
            // ServerInit: width 64, height 48, 16 bytes of pixel format left zero, then name
            // length 7 and the name.
            out.writeShort(64); out.writeShort(48); out.write(new byte[16]);
            out.writeInt(7); out.writeBytes("Mac Uji");
            // Skips 20 bytes of SetPixelFormat, 24 of SetEncodings (4-byte header plus five
            // encodings) and the 10-byte first update request, without checking them.
            in.readFully(new byte[20 + 24 + 10]);
        }

        /** Next pointer press/release or key event; update requests and plain moves are skipped. */
        String next() throws IOException {
            while (true) {
                int type = in.readUnsignedByte();
                // Type 3 is FramebufferUpdateRequest; its remaining 9 bytes are skipped.
                if (type == 3) { in.readFully(new byte[9]); continue; }
                if (type == 4) {
                    // KeyEvent: down flag, two padding bytes, then the 4-byte keysym; a Return
                    // press reads as "key+ff0d".
                    boolean down = in.readByte() == 1;
                    in.readShort();
                    return (down ? "key+" : "key-") + Integer.toHexString(in.readInt());
                }
                // Any other type byte is read as a PointerEvent (mask, x, y), so next() only suits
                // streams of these three kinds. Plain moves keep the mask and are skipped; a press
                // of button 1 at (32,24) gives "1@32,24".
                int mask = in.readUnsignedByte(), x = in.readUnsignedShort(), y = in.readUnsignedShort();
                if (mask != lastMask) { lastMask = mask; return mask + "@" + x + "," + y; }
            }
        }

        /**
         * FramebufferUpdate header: type 0, a padding byte, then the rectangle count.
         */
        void update(int rects) throws IOException { out.write(new byte[] {0, 0}); out.writeShort(rects); }

        /**
         * Rectangle header, with the encoding as signed 32 bits: 0 Raw, 1 CopyRect, 5 Hextile, 16
         * ZRLE, and -223 DesktopSize in the tests below.
         */
        void rect(int x, int y, int w, int h, int enc) throws IOException {
            out.writeShort(x); out.writeShort(y); out.writeShort(w); out.writeShort(h); out.writeInt(enc);
        }

        /**
         * Sent blue, green, red, pad; RED 0xFF0000 goes out as 00 00 FF 00.
         */
        void px(int rgb) throws IOException { out.write(new byte[] {(byte) rgb, (byte) (rgb >> 8), (byte) (rgb >> 16), 0}); }

        /** One 4x1 ZRLE rect at row y; tile holds the subencoding byte and its data. */
        void zrle(int y, int... tile) throws IOException {
            // 1024 output bytes cover the few dozen input bytes used here; n is the compressed
            // length that ZRLE writes before the data.
            byte[] raw = new byte[tile.length], z = new byte[1024];
            for (int i = 0; i < tile.length; i++) raw[i] = (byte) tile[i];
            deflater.setInput(raw);
            int n = deflater.deflate(z, 0, z.length, Deflater.SYNC_FLUSH);
            rect(0, y, 4, 1, 16);
            out.writeInt(n);
            out.write(z, 0, n);
        }
    }

    /**
     * Builds ZRLE's three-byte compressed pixels, low byte first; GREEN becomes 00 FF 00 and BLUE
     * 00 00 FF.
     */
    static int[] cpix(int... rgbs) {
        int[] b = new int[rgbs.length * 3];
        for (int i = 0; i < rgbs.length; i++) {
            b[i * 3] = rgbs[i] & 0xFF; b[i * 3 + 1] = (rgbs[i] >> 8) & 0xFF; b[i * 3 + 2] = rgbs[i] >> 16;
        }
        return b;
    }

    /**
     * Concatenates the subencoding byte, palette and data into one ZRLE tile.
     */
    static int[] join(int[]... parts) { return Arrays.stream(parts).flatMapToInt(Arrays::stream).toArray(); }

    void set(int id, String text) { ((EditText) activity.findViewById(id)).setText(text); }

    void click(int id) { activity.findViewById(id).performClick(); }

    String status() { return ((TextView) activity.findViewById(R.id.status)).getText().toString(); }

    void waitFor(BooleanSupplier ok) throws InterruptedException {
        // Polls every 20 ms for up to 8 seconds, idling the main looper each round so work the
        // client posted runs before the check.
        for (long end = System.currentTimeMillis() + 8000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (ok.getAsBoolean()) return;
        }
        throw new AssertionError("waktu habis; status: " + status());
    }

    void startConnect(int port) throws IOException {
        if (mac == null) mac = new FakeMac(port);
        set(R.id.host, "127.0.0.1");
        set(R.id.port, port == 5900 ? "" : "" + mac.server.getLocalPort());
        click(R.id.connect);
    }

    void connect() throws Exception {
        startConnect(0);
        mac.handshake();
        // The connected status only appears once onConnected's post has run on the UI thread.
        waitFor(() -> status().startsWith("Tersambung"));
    }

    void frame() throws Exception {
        // Waits for the count to pass its value at the call, so a frame counted earlier does not
        // satisfy it.
        int before = remote.client.framesReceived;
        waitFor(() -> remote.client.framesReceived > before);
    }

    int pixel(int x, int y) { return remote.client.framebuffer.getPixel(x, y) & 0xFFFFFF; }

    void touch(int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // A single-pointer event whose down time equals its event time; twoFingers builds the
        // two-pointer ones.
        remote.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    void tap(float x, float y) {
        touch(MotionEvent.ACTION_DOWN, x, y);
        touch(MotionEvent.ACTION_UP, x, y);
    }

    /** Fills the 64x48 screen with one colour (Hextile background tiles) and lays the view out. */
    void fill(int rgb) throws Exception {
        mac.update(1);
        mac.rect(0, 0, 64, 48, 5);
        // 64x48 in 16x16 tiles is 4 by 3, 12 tiles; each is subencoding 2, background specified,
        // plus one pixel that colours the whole tile.
        for (int t = 0; t < 12; t++) { mac.out.write(2); mac.px(rgb); }
        frame();
        // At 640x600 the fit scale is 10, min(640/64, 600/48); the 640x480 image sits centred with
        // 60 px bands above and below.
        remote.layout(0, 0, 640, 600);
    }

    /**
     * ACTION_POINTER_DOWN with pointer index 1 in the index bits: the second finger going down.
     */
    static final int SECOND_DOWN = MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);

    /** Two fingers at (x0, 300) and (x1, 300). */
    void twoFingers(long down, int action, float x0, float x1) {
        MotionEvent.PointerProperties[] ids = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        ids[1].id = 1;
        MotionEvent.PointerCoords[] at = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        at[0].x = x0; at[1].x = x1; at[0].y = at[1].y = 300;
        // Two pointers, no meta or button state, precision 1, device 0, no edge flags, source 0,
        // flags 0.
        remote.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, 2, ids, at,
                0, 0, 1, 1, 0, 0, 0, 0));
    }

    /** Two fingers spread from 300 to 4000 px around the view's centre, then one is lifted at once. */
    void pinch() {
        long down = SystemClock.uptimeMillis();
        touch(MotionEvent.ACTION_DOWN, 170, 300);
        for (float span : new float[] {300, 400, 4000}) {
            // The span grows from 300 to 4000 px, over 13 times, around x = 320, which pushes the
            // zoom past its cap so the next tap shows the capped scale.
            twoFingers(down, span == 300 ? SECOND_DOWN : MotionEvent.ACTION_MOVE, 320 - span / 2, 320 + span / 2);
        }
        // Lifting the last finger ends the gesture; the checks after pinch() show it sends no
        // click.
        touch(MotionEvent.ACTION_UP, 320, 300); // jari sisa pinch: bukan ketukan
    }

    @Test
    public void connectNeedsHostAndDefaultsToPort5900() throws Exception {
        // With no host the status asks for one and no client is created.
        click(R.id.connect);
        assertEquals("Isi host Mac dulu", status());
        assertEquals(null, remote.client);

        // Fixed at 5900 so that the empty port field falls back to that port.
        startConnect(5900);
        mac.handshake();
        waitFor(() -> status().equals("Tersambung: Mac Uji (64×48)"));
    }

    /** Against Debian's Xvnc, the real VNC server that stands in for the Mac's Screen Sharing. */
    @Test
    public void passwordConnectsToXvncAndTheScreenArrives() throws Exception {
        File passwordFile = File.createTempFile("vncpw", "");
        Process pw = new ProcessBuilder("vncpasswd", "-f").redirectOutput(passwordFile).start();
        try (OutputStream in = pw.getOutputStream()) { in.write("rahasia1\n".getBytes()); }
        pw.waitFor();
        int port;
        // A free port is found by binding 0 and closing; the display number 40 + port % 50 ties
        // the display to that port.
        try (ServerSocket free = new ServerSocket(0)) { port = free.getLocalPort(); }
        Process xvnc = new ProcessBuilder("Xvnc", ":" + (40 + port % 50), "-rfbport", "" + port, "-localhost",
                "-SecurityTypes", "VncAuth,None", "-PasswordFile", passwordFile.getPath(),
                "-geometry", "640x400", "-retro").redirectErrorStream(true)
                .redirectOutput(new File("target/xvnc.log")).start();
        try {
            // Waits up to about ten seconds for Xvnc to accept connections.
            for (int i = 0; i < 100; i++) {
                try (Socket s = new Socket(InetAddress.getLoopbackAddress(), port)) { break; }
                catch (IOException notYet) { Thread.sleep(100); }
            }
            set(R.id.host, "127.0.0.1");
            set(R.id.port, "" + port);
            set(R.id.password, "rahasia1");
            click(R.id.connect);
            waitFor(() -> remote.client.framesReceived > 0);
            assertTrue(status(), status().startsWith("Tersambung: ") && status().endsWith("(640×400)"));
            Set<Integer> colours = new HashSet<>();
            for (int x = 0; x < 640; x++) colours.add(pixel(x, 200));
            // -retro draws a patterned background, so a row with more than one colour shows that
            // real pixels arrived.
            assertTrue("pola latar -retro", colours.size() > 1);

            set(R.id.password, "salah");
            // A second connect with a wrong password replaces the first client; its status must
            // report the authentication failure.
            click(R.id.connect);
            waitFor(() -> status().startsWith("Terputus: Koneksi putus: Autentikasi gagal"));
        } finally {
            // Stops Xvnc and removes the password file even when an assertion fails.
            xvnc.destroy();
            passwordFile.delete();
        }
    }

    @Test
    public void decodesEachEncodingAndKeepsAskingForUpdates() throws Exception {
        connect();
        // Eight rectangles in one update: Raw, CopyRect, Hextile and five one-row ZRLE rects.
        mac.update(8);
        mac.rect(0, 0, 2, 1, 0); mac.px(RED); mac.px(GREEN);                         // Raw
        // Copies the 2x1 written just before at (0,0) to (10,0), so it depends on the Raw rect
        // coming first.
        mac.rect(10, 0, 2, 1, 1); mac.out.writeShort(0); mac.out.writeShort(0);     // CopyRect dari (0,0)
        mac.rect(0, 16, 32, 16, 5);                                                  // Hextile, 2 tile
        // Flags background 2, foreground 4 and any-subrects 8: BLUE background, WHITE foreground,
        // one subrect whose bytes 0x11 and 0x11 mean x 1, y 1, width 2, height 2, so (1..2,
        // 17..18) turn white.
        mac.out.write(2 | 4 | 8); mac.px(BLUE); mac.px(WHITE); mac.out.write(new byte[] {1, 0x11, 0x11});
        // Tile 2 has flags 0, so it is filled with the background kept from tile 1, and (16,16)
        // reads BLUE.
        mac.out.write(0);                                                            // tile 2: latar sama
        // Subencoding 0: four raw compressed pixels in order.
        mac.zrle(32, join(new int[] {0}, cpix(RED, GREEN, BLUE, WHITE)));            // raw
        // Subencoding 128, plain RLE: RED with length byte 2 is a run of 3, GREEN with 0 a run of
        // 1, giving RED RED RED GREEN.
        mac.zrle(33, join(new int[] {128}, cpix(RED), new int[] {2}, cpix(GREEN), new int[] {0})); // plain RLE
        int[] gray = new int[16];
        for (int i = 0; i < 16; i++) gray[i] = i * 0x111111;
        // Sixteen greys at 4 bits per pixel: 0xF0 gives indexes 15 and 0, 0x1E gives 1 and 14, so
        // WHITE, 0, 0x111111, 0xEEEEEE.
        mac.zrle(34, join(new int[] {16}, cpix(gray), new int[] {0xF0, 0x1E}));      // palet 16, 4 bit
        // Subencoding 130 is palette RLE with 2 colours: 0x81 is index 1 with the run bit set, and
        // length byte 2 makes 3 WHITE; the lone index 0 is one BLUE.
        mac.zrle(35, join(new int[] {130}, cpix(BLUE, WHITE), new int[] {0x81, 2, 0})); // palet RLE
        // Subencoding 1: the whole rect in one colour.
        mac.zrle(36, join(new int[] {1}, cpix(GREEN)));                              // solid
        frame();

        assertEquals(RED, pixel(0, 0)); assertEquals(GREEN, pixel(1, 0));
        assertEquals(RED, pixel(10, 0)); assertEquals(GREEN, pixel(11, 0));
        assertEquals(BLUE, pixel(0, 16)); assertEquals(WHITE, pixel(1, 17)); assertEquals(WHITE, pixel(2, 18));
        assertEquals(BLUE, pixel(3, 16)); assertEquals(BLUE, pixel(16, 16));
        int[][] rows = {{RED, GREEN, BLUE, WHITE}, {RED, RED, RED, GREEN},
                {WHITE, 0, 0x111111, 0xEEEEEE}, {WHITE, WHITE, WHITE, BLUE}, {GREEN, GREEN, GREEN, GREEN}};
        for (int y = 0; y < rows.length; y++)
            for (int x = 0; x < 4; x++) assertEquals("ZRLE " + x + "," + (32 + y), rows[y][x], pixel(x, 32 + y));

        // After the update the client asks again, and byte 1 set to 1 marks the request
        // incremental.
        byte[] request = new byte[10];
        mac.in.readFully(request);
        assertEquals(3, request[0]);
        assertEquals("inkremental", 1, request[1]);

        mac.update(1);
        // DesktopSize carries the new size 80x60 in the rect header with no pixel data after it.
        mac.rect(0, 0, 80, 60, -223);                                                 // DesktopSize
        frame();
        assertEquals(80, remote.client.framebuffer.getWidth());
        mac.in.readFully(request);
        // The next request covers the new size: width in bytes 6-7, height in 8-9, whose low bytes
        // are 80 and 60.
        assertEquals(80, request[7]);
        assertEquals(60, request[9]);
    }

    @Test
    public void watchdogAsksForAFullFrameWhenNoneCame() throws Exception {
        // No update is sent after the handshake, so the next request read must be non-incremental,
        // asking for a whole frame.
        connect();
        byte[] request = new byte[10];
        mac.in.readFully(request);
        assertEquals(3, request[0]);
        assertEquals("penuh", 0, request[1]);
    }

    @Test
    public void drawsToFitAndZoomStaysWithinSixAndResets() throws Exception {
        connect();
        fill(0x336699);
        Bitmap shot = Bitmap.createBitmap(640, 600, Bitmap.Config.ARGB_8888);
        remote.draw(new Canvas(shot));
        // The centre shows the screen colour; y = 5 lies in the band above the fitted image, which
        // draws as a dark background.
        assertEquals(0xFF336699, shot.getPixel(320, 300));
        assertEquals(0xFF05080E, shot.getPixel(320, 5));

        pinch(); // skala pas 10 (view 640x600, layar 64x48) kali zoom 6 paling besar
        // Scale 10 times zoom 6 is 60 around the centre; 120 px right of centre is 2 screen px, so
        // x = 32 + 2 = 34, and y 300 maps to the middle row 24.
        tap(320 + 120, 300);
        assertEquals("1@34,24", mac.next());
        assertEquals("0@34,24", mac.next());

        // Fit drops the zoom: 120 px at scale 10 is 12 screen px, so x = 44.
        click(R.id.fit);
        tap(320 + 120, 300);
        assertEquals("1@44,24", mac.next());
        // Consumes the release of that tap.
        mac.next();

        pinch(); // lalu ukuran view berubah
        // At 320x300 fit is 5 and 60 px right of centre is again 12 screen px; the expected 44
        // shows the zoom did not survive the size change.
        remote.layout(0, 0, 320, 300);
        tap(160 + 60, 150);
        assertEquals("1@44,24", mac.next());
    }

    @Test
    public void directTouchTapsDragsAndLongPressesRight() throws Exception {
        connect();
        fill(WHITE);
        // Direct mode maps the finger: x 320 / 10 = 32, y (300 - 60) / 10 = 24.
        tap(320, 300);
        assertEquals("1@32,24", mac.next());
        assertEquals("0@32,24", mac.next());

        // A drag sends the press at the start and the release at the end, 400 / 10 = 40; next()
        // skips the moves between.
        touch(MotionEvent.ACTION_DOWN, 320, 300);
        touch(MotionEvent.ACTION_MOVE, 400, 300);
        touch(MotionEvent.ACTION_UP, 400, 300);
        assertEquals("1@32,24", mac.next());
        assertEquals("0@40,24", mac.next());

        touch(MotionEvent.ACTION_DOWN, 100, 100);
        // A second on the main looper's clock lets the long press fire: button mask 4 at (100 /
        // 10, (100 - 60) / 10) = (10, 4).
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        touch(MotionEvent.ACTION_UP, 100, 100);
        assertEquals("4@10,4", mac.next());
        assertEquals("0@10,4", mac.next());
    }

    @Test
    public void trackpadMovesCursorTapsAndHoldsToDrag() throws Exception {
        connect();
        fill(WHITE);
        ((CheckBox) activity.findViewById(R.id.trackpad)).setChecked(true);
        tap(100, 100);
        assertEquals("1@32,24", mac.next()); // di kursor, bukan di jari
        assertEquals("0@32,24", mac.next());

        touch(MotionEvent.ACTION_DOWN, 100, 100);
        // Holding before moving turns the gesture into a drag; 100 px at scale 10 with gain 1.35
        // is 13.5 screen px, reported as 46.
        Thread.sleep(400);
        touch(MotionEvent.ACTION_MOVE, 200, 100);
        touch(MotionEvent.ACTION_UP, 200, 100);
        assertEquals("1@32,24", mac.next());
        assertEquals("0@46,24", mac.next()); // 100 px / 10 * 1.35

        touch(MotionEvent.ACTION_DOWN, 100, 300);
        Thread.sleep(400);
        touch(MotionEvent.ACTION_MOVE, 200, 300);
        // The drag starts where the cursor stopped (46), and the second finger's press ends it
        // with a release at the cursor.
        twoFingers(SystemClock.uptimeMillis(), SECOND_DOWN, 200, 300); // jari kedua: lepas di kursor
        assertEquals("1@46,24", mac.next());
        assertEquals("0@59,24", mac.next());
    }

    @Test
    public void rightClickNextIsSpentByOneClick() throws Exception {
        connect();
        fill(WHITE);
        CheckBox right = activity.findViewById(R.id.right_click);
        right.setChecked(true);
        tap(320, 300);
        // The toggle turns the tap into button mask 4, after which the view clears the box, so the
        // following tap is a left click.
        assertEquals("4@32,24", mac.next());
        assertEquals("0@32,24", mac.next());
        assertFalse(right.isChecked());
        tap(320, 300);
        assertEquals("1@32,24", mac.next());
    }

    @Test
    public void keyboardSendsTextEnterDeleteAndSpecialKeys() throws Exception {
        connect();
        click(R.id.keyboard);
        assertTrue(remote.isFocused());
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        assertTrue(shadowOf(imm).isSoftInputVisible());

        InputConnection ic = remote.onCreateInputConnection(new EditorInfo());
        // Each character becomes a press and release: 'a' as keysym 0x61, the newline as Return
        // 0xff0d; deleting one character before the cursor sends BackSpace, and DPAD_LEFT maps
        // through KeyMap to 0xff51.
        ic.commitText("a\n", 1);
        ic.deleteSurroundingText(1, 0);
        ic.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT));
        String sent = "";
        for (int i = 0; i < 8; i++) sent += mac.next() + " ";
        assertEquals("key+61 key-61 key+ff0d key-ff0d key+ff08 key-ff08 key+ff51 key-ff51 ", sent);
    }

    @Test
    public void serverCutTextLandsOnTheClipboard() throws Exception {
        connect();
        // ServerCutText: type 3, three padding bytes, length 13, then the text bytes.
        mac.out.write(new byte[] {3, 0, 0, 0});
        mac.out.writeInt(13);
        mac.out.writeBytes("halo dari Mac");
        ClipboardManager clip = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        waitFor(clip::hasPrimaryClip);
        assertEquals("halo dari Mac", clip.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void errorsAreShownToTheUser() throws Exception {
        startConnect(0);
        // An empty security list followed by a reason string; the client must show the reason.
        mac.accept();
        mac.out.writeInt(14);
        mac.out.writeBytes("terlalu banyak");
        waitFor(() -> status().endsWith("Server menolak: terlalu banyak"));

        startConnect(0);
        // Offers only types 30 and 35, neither None nor VNC authentication, and the status must
        // say so.
        mac.accept(30, 35);
        waitFor(() -> status().contains("hanya menawarkan autentikasi Apple"));

        startConnect(0);
        // VNC authentication (type 2): reads the chosen type, sends a 16-byte challenge, reads the
        // 16-byte response, then answers SecurityResult 1, failure, with a reason string.
        mac.accept(2);
        mac.in.readByte();
        mac.out.write(new byte[16]);
        mac.in.readFully(new byte[16]);
        mac.out.writeInt(1);
        mac.out.writeInt(5);
        mac.out.writeBytes("salah");
        waitFor(() -> status().endsWith("Autentikasi gagal: salah"));

        connect();
        // An unknown message type ends the connection and the status names the number.
        mac.out.write(99);
        waitFor(() -> status().equals("Terputus: Pesan server tidak dikenal: 99"));

        connect();
        // Closing the stream closes the socket, so the client sees the connection drop.
        mac.in.close();
        waitFor(() -> status().startsWith("Terputus: Koneksi putus"));
    }

    @Test
    public void disconnectClosesTheConnection() throws Exception {
        connect();
        // The idle status is set at once, and the server then reads end of stream, -1, showing the
        // socket was closed.
        click(R.id.disconnect);
        assertEquals("Tidak tersambung", status());
        assertEquals(-1, mac.in.read());
    }

    @Test
    public void wakeSendsTheMagicPacketAndReportsABadMac() throws Exception {
        // Points wol.broadcast at loopback; the test then expects two copies of the packet on UDP
        // port 9.
        System.setProperty("wol.broadcast", "127.0.0.1");
        try (DatagramSocket port9 = new DatagramSocket(9, InetAddress.getLoopbackAddress())) {
            port9.setSoTimeout(5000);
            set(R.id.mac, "00:11:22:AA:bb:55");
            set(R.id.host, "127.0.0.1");
            click(R.id.wake);
            for (int copy = 0; copy < 2; copy++) { // broadcast, lalu host
                DatagramPacket p = new DatagramPacket(new byte[200], 200);
                port9.receive(p);
                assertEquals(102, p.getLength());
                byte[] want = new byte[102];
                // A magic packet is six 0xFF bytes then the MAC 16 times, 6 + 96 = 102 bytes;
                // mixed-case hex in the field gives the same bytes.
                Arrays.fill(want, 0, 6, (byte) 0xFF);
                for (int i = 6; i < 102; i += 6)
                    System.arraycopy(new byte[] {0, 0x11, 0x22, (byte) 0xAA, (byte) 0xBB, 0x55}, 0, want, i, 6);
                assertTrue(Arrays.equals(want, Arrays.copyOf(p.getData(), 102)));
            }
            waitFor(() -> status().equals("Magic packet terkirim"));
        } finally {
            System.clearProperty("wol.broadcast");
        }
        set(R.id.mac, "00:11:22");
        click(R.id.wake);
        waitFor(() -> status().equals("Wake-on-LAN gagal: Alamat MAC tidak valid"));
    }
}
