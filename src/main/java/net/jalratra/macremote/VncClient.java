/*
 * Implements a VNC (RFB 3.8) client for Android that connects either over a new TCP socket or over
 * streams handed in by the caller. It negotiates security, optionally answering the DES challenge.
 * It then forces a 32-bit B,G,R,x true-colour format and decodes Raw, CopyRect, Hextile and ZRLE
 * rectangles into a shared ARGB Bitmap guarded by fbLock. One reader thread started by start()
 * runs the handshake and then the message loop, asking for the next incremental update after each
 * decoded frame. After the handshake a writer thread drains queued pointer and key messages,
 * keeping only the latest pointer move while the button mask is unchanged. All writes after setup
 * are serialized by writeLock, and stop() ends the reader by closing the stream it blocks on.
 */
package net.jalratra.macremote;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Arrays;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.zip.Inflater;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * The fields fbWidth, fbHeight, in and the ZRLE buffers are touched only by the vnc-client reader
 * thread, apart from the resize done under fbLock; framebuffer and the input methods are shared
 * with other threads.
 */
public class VncClient {

    /**
     * onConnected, onFrameUpdated, onServerCutText and onDisconnected are called from the
     * vnc-client reader thread; onDiag may also run on the watchdog thread or on whatever thread
     * calls requestFullUpdate.
     */
    public interface Listener {
        void onConnected(String name, int width, int height);
        void onFrameUpdated();
        void onDisconnected(String reason);
        void onServerCutText(String text);
        /** Diagnostik status. Bawaan tidak melakukan apa-apa. */
        default void onDiag(String message) {}
    }

    private final String host;
    private final int port;
    private final String password;
    private final Listener listener;

    private Socket socket;
    /**
     * When non-null, runLoop uses these streams instead of opening a socket, and stop() closes
     * presetIn so a blocked read returns.
     */
    private InputStream presetIn;          // arus yang sudah tersambung
    private OutputStream presetOut;
    private DataInputStream in;
    private OutputStream out;
    private Thread thread;
    /**
     * Set true by start() and cleared by stop() or fail(); the reader, writer and watchdog threads
     * all poll it, and the input methods drop events while it is false.
     */
    private volatile boolean running = false;

    private int fbWidth;
    private int fbHeight;
    /**
     * Replaced by resizeFramebuffer, so code on other threads must hold fbLock and read this
     * reference inside the lock.
     */
    public Bitmap framebuffer;
    public final Object fbLock = new Object();

    /**
     * Counts completed FramebufferUpdate messages; it is incremented only on the reader thread,
     * and the watchdog reads it to see whether any frame has arrived.
     */
    public volatile int framesReceived = 0;
    private volatile long bytesReceived = 0;

    /** Pakai arus yang sudah terhubung, tanpa membuka socket. */
    VncClient(InputStream in, OutputStream out, String password, Listener listener) {
        // When in is non-null, runLoop takes the preset-stream branch, so host and port are not
        // consulted.
        this.host = "";
        this.port = 0;
        this.presetIn = in;
        this.presetOut = out;
        // A null password becomes empty so the handshake's length test and vncDesResponse need no
        // null checks.
        this.password = password == null ? "" : password;
        this.listener = listener;
    }

    // Akses tulis diserialkan ({@code writeLock}) karena thread penulis dan
    // permintaan pembaruan dari pembaca menulis ke arus yang sama.
    private final Object writeLock = new Object();

    /** Gerak kursor terakhir yang belum terkirim; gerakan beruntun digabung. */
    private final AtomicReference<byte[]> pendingMove = new AtomicReference<>();
    /**
     * Starting at -1 means the first pointer event with a byte-sized mask never equals it, so that
     * event goes through the queue rather than being coalesced.
     */
    private volatile int lastMask = -1;

    public VncClient(String host, int port, String password, Listener listener) {
        this.host = host;
        this.port = port;
        this.password = password == null ? "" : password;
        this.listener = listener;
    }

    private void diag(String s) {
        // Listener exceptions are swallowed so a diagnostic callback cannot break the reader loop.
        try { listener.onDiag(s); } catch (Exception ignored) {}
    }

    /** Tulis satu pesan utuh tanpa byte yang saling selip; galat diabaikan. */
    private void writeRaw(byte[] b) {
        // Holding writeLock across write and flush keeps each message contiguous, even when the
        // reader thread's update requests and the writer thread's input overlap; write errors are
        // left for the reader's next failed read to report.
        try {
            synchronized (writeLock) {
                out.write(b);
                out.flush();
            }
        } catch (Exception ignored) {}
    }

    /** Antrian pesan input (klik, tombol) yang dikirim thread penulis. */
    private final LinkedBlockingQueue<byte[]> eventQueue = new LinkedBlockingQueue<>();
    private Thread writerThread;

    /** Lepas penulisan soket dari thread pemanggil: input tinggal masuk antrian;
     *  thread penulis menggabungkan deretan gerak (hanya posisi akhir yang dikirim). */
    private void startWriter() {
        writerThread = new Thread(() -> {
            try {
                while (running) {
                    // Queued clicks and keys always go first; only after the queue has been empty
                    // for 8 ms is the latest pending move sent, and the timeout also lets the loop
                    // re-check running.
                    byte[] ev = eventQueue.poll(8, TimeUnit.MILLISECONDS);
                    if (ev != null) {
                        writeRaw(ev); // klik/tekan tidak pernah dibuang
                        continue;
                    }
                    // getAndSet takes and clears the move in one step, so a position stored by
                    // sendPointer between a read and a clear is not lost.
                    byte[] move = pendingMove.getAndSet(null);
                    if (move != null) writeRaw(move); // satu posisi kursor: digabung
                }
            } catch (InterruptedException ignored) { /* stop() */ }
        }, "vnc-writer");
        // As a daemon, the writer thread does not keep the process alive after stop.
        writerThread.setDaemon(true);
        writerThread.start();
    }

    public void start() {
        // running is set before the thread starts so the loop condition and the input methods
        // already see true.
        running = true;
        thread = new Thread(this::runLoop, "vnc-client");
        thread.start();
    }

    public void stop() {
        // The reader thread is not interrupted; it is stopped by closing the socket or presetIn,
        // which makes its blocking read throw, and the catch in runLoop then sees running false
        // and does not report again.
        running = false;
        if (writerThread != null) writerThread.interrupt();
        try { if (socket != null) socket.close(); } catch (IOException ignored) {}
        try { if (presetIn != null) presetIn.close(); } catch (IOException ignored) {}
    }

    /**
     * Checking and clearing running first means onDisconnected fires at most once per fail path,
     * while stop still releases the streams either way.
     */
    private void fail(String reason) {
        if (running) {
            running = false;
            listener.onDisconnected(reason);
        }
        stop();
    }

    private void runLoop() {
        try {
            if (presetIn != null) {
                in = new DataInputStream(presetIn);
                out = presetOut;
            } else {
                socket = new Socket();
                // The receive buffer is set before connect so it can affect the window negotiated
                // for the connection; connect then waits at most 15 seconds.
                socket.setReceiveBufferSize(512 * 1024);
                socket.connect(new InetSocketAddress(host, port), 15000);
                // Disabling Nagle sends the small pointer and key messages at once instead of
                // batching them.
                socket.setTcpNoDelay(true);
                in = new DataInputStream(socket.getInputStream());
                out = socket.getOutputStream();
            }

            // The handshake reads and writes the streams directly, so the writer thread starts
            // only afterwards, and the first request is non-incremental to get the whole screen.
            handshake();
            startWriter(); // handshake masih baca/tulis langsung; antrian aktif setelah siap
            requestUpdate(false);

            while (running) {
                // RFB server message types are 0 FramebufferUpdate, 1 SetColourMapEntries, 2 Bell
                // and 3 ServerCutText; for any other type the message length is unknown, so the
                // stream cannot be followed and the connection is failed.
                int msgType = in.readUnsignedByte();
                switch (msgType) {
                    case 0 -> readFramebufferUpdate();
                    case 1 -> readColourMap();
                    case 3 -> readServerCutText();
                    case 2 -> { /* bel */ }
                    default -> { fail("Pesan server tidak dikenal: " + msgType); return; }
                }
            }
        } catch (Exception e) {
            // An exception after stop() is expected from the closed stream and is not reported;
            // while running it becomes a disconnect with the exception text.
            if (running) fail("Koneksi putus: " + e.getMessage());
        } finally {
            // Releases the native zlib state; the inflater is still null if the handshake failed
            // before ServerInit.
            if (zrleInflater != null) zrleInflater.end();
        }
    }

    // --------------------------------------------------------------
    // Jabat tangan RFB
    // --------------------------------------------------------------

    private static final int ENC_COPYRECT      = 1;
    /**
     * A rectangle with this encoding carries no pixel data; its w and h are the new desktop size.
     */
    private static final int ENC_DESKTOP_SIZE  = -223;  // pseudo-encoding: ukuran desktop berubah
    private static final int ENC_ZRLE          = 16;
    private static final int ENC_HEXTILE       = 5;
    private static final int ENC_RAW           = 0;

    /**
     * One Inflater serves every ZRLE rectangle of the connection and is never reset, because RFB
     * sends all ZRLE data as a single continuous zlib stream.
     */
    private Inflater zrleInflater;
    /**
     * Reused across rectangles and grown in decodeZrle as needed; it holds the inflated bytes of
     * the current rectangle only.
     */
    private byte[] zrleOut;
    /** Jumlah byte hasil inflate yang valid di {@code zrleOut}. */
    private int zrleOutLen;

    private void handshake() throws Exception {
        // RFB version handshake
        byte[] version = new byte[12];
        // The server's 12-byte version string is read and ignored; the client always answers with
        // version 3.8.
        in.readFully(version);
        writeAscii("RFB 003.008\n");

        // Security negotiation
        int nSec = in.readUnsignedByte();
        // A count of zero means the server refuses the connection and sends a length-prefixed
        // reason; the length is capped at 4096 so bad data cannot force a huge allocation.
        if (nSec == 0) {
            int reasonLen = in.readInt();
            if (reasonLen < 0 || reasonLen > 4096) throw new IOException("Server menolak");
            byte[] reason = new byte[reasonLen];
            in.readFully(reason);
            throw new IOException("Server menolak: " + new String(reason, "UTF-8"));
        }
        byte[] secTypes = new byte[nSec];
        in.readFully(secTypes);

        // 2 = autentikasi VNC, 1 = None. Pakai VNC bila kata sandi diberikan,
        // selain itu None, lalu VNC sebagai pilihan terakhir.
        boolean vnc = false, none = false;
        for (byte b : secTypes) { if (b == 2) vnc = true; if (b == 1) none = true; }
        // Example: offered {1,2} with a password gives 2, offered {1,2} without one gives 1, and
        // offered {2} alone gives 2 even without a password; any list without 1 or 2 gives -1 and
        // throws.
        int chosen = (vnc && password.length() > 0) ? 2
                : none ? 1
                : vnc  ? 2
                : -1;
        if (chosen < 0) {
            throw new IOException("Mac hanya menawarkan autentikasi Apple. Aktifkan kata sandi VNC di Setelan Berbagi Layar Mac.");
        }
        diag("keamanan: tipe " + chosen + " dari " + nSec + " tawaran");
        // write(int) sends only the low byte, which is the one-byte security type.
        out.write(chosen);
        out.flush();

        if (chosen == 2) {
            // VNC authentication sends a 16-byte challenge and expects it back encrypted, also 16
            // bytes.
            byte[] challenge = new byte[16];
            in.readFully(challenge);
            byte[] resp = vncDesResponse(challenge, password);
            out.write(resp);
            out.flush();
        }

        // A non-zero SecurityResult in 3.8 is followed by a reason string; failures while reading
        // it are ignored so the authentication error is still thrown.
        int result = in.readInt();
        if (result != 0) {
            String reason = "";
            try {
                int rl = in.readInt();
                if (rl > 0 && rl < 4096) {
                    byte[] rb = new byte[rl]; in.readFully(rb);
                    reason = ": " + new String(rb, "UTF-8");
                }
            } catch (Exception ignored) {}
            throw new IOException("Autentikasi gagal" + reason);
        }

        // ClientInit (shared = 1)
        out.write(1);
        out.flush();

        // ServerInit
        fbWidth = in.readUnsignedShort();
        fbHeight = in.readUnsignedShort();
        // The server's native 16-byte pixel format is read only to skip it, since SetPixelFormat
        // below replaces it.
        byte[] pixelFmt = new byte[16];
        in.readFully(pixelFmt);
        int nameLen = in.readInt();
        // The name length is bounded before allocating so a bad value cannot trigger a huge array.
        if (nameLen < 0 || nameLen > 1_000_000) throw new IOException("Nama desktop tidak wajar");
        byte[] nameBytes = new byte[nameLen];
        in.readFully(nameBytes);
        String name = new String(nameBytes, "UTF-8");

        synchronized (fbLock) {
            // Created under fbLock because other threads may already be reading framebuffer.
            framebuffer = Bitmap.createBitmap(fbWidth, fbHeight, Bitmap.Config.ARGB_8888);
        }
        zrleInflater = new Inflater();
        zrleOut = new byte[64 * 1024];

        // Paksa format piksel 32bpp little-endian TrueColor (B,G,R,x) agar decoder simpel.
        byte[] setPixelFmt = new byte[20];
        setPixelFmt[0] = 0; // msg type setPixelFormat
        // 3 byte padding
        setPixelFmt[4] = 32;  // bits per pixel
        setPixelFmt[5] = 24;  // depth
        setPixelFmt[6] = 0;   // big-endian-flag (0 = little)
        setPixelFmt[7] = 1;   // true-colour-flag
        // red/green/blue-max 16-bit = 255
        setPixelFmt[8] = 0; setPixelFmt[9] = (byte)0xFF;
        setPixelFmt[10] = 0; setPixelFmt[11] = (byte)0xFF;
        setPixelFmt[12] = 0; setPixelFmt[13] = (byte)0xFF;
        setPixelFmt[14] = 16; setPixelFmt[15] = 8; // red shift, green shift
        setPixelFmt[16] = 0; // blue shift
        // Not flushed here; the flush after SetEncodings sends both messages together.
        synchronized (writeLock) { out.write(setPixelFmt); }

        // SetEncodings: HEXTILE, ZRLE, COPYRECT, DESKTOP_SIZE (perubahan resolusi), RAW
        int[] encodings = { ENC_HEXTILE, ENC_ZRLE, ENC_COPYRECT, ENC_DESKTOP_SIZE, ENC_RAW };
        // SetEncodings is type 2, one padding byte, a 16-bit count and one big-endian 32-bit
        // signed value per encoding, in preference order; for example -223 goes out as FF FF FF 21
        // in two's complement.
        byte[] setEnc = new byte[4 + 4 * encodings.length];
        setEnc[0] = 2; // msg type
        setEnc[2] = 0; setEnc[3] = (byte) encodings.length;
        for (int i = 0; i < encodings.length; i++) {
            int o = 4 + i * 4;
            setEnc[o]     = (byte) (encodings[i] >> 24);
            setEnc[o + 1] = (byte) (encodings[i] >> 16);
            setEnc[o + 2] = (byte) (encodings[i] >> 8);
            setEnc[o + 3] = (byte) encodings[i];
        }
        synchronized (writeLock) { out.write(setEnc); out.flush(); }
        diag("tersambung ke '" + name + "' " + fbWidth + "x" + fbHeight);

        listener.onConnected(name, fbWidth, fbHeight);

        // Penjaga: bila belum ada bingkai setelah 3 detik, lalu 5 detik lagi,
        // minta ulang bingkai penuh.
        new Thread(() -> {
            try {
                Thread.sleep(3000);
                if (running && framesReceived == 0) {
                    requestFullUpdate();
                    Thread.sleep(5000);
                    if (running && framesReceived == 0) requestFullUpdate();
                }
            } catch (InterruptedException ignored) {}
        }, "vnc-watchdog").start();

    }

    private void writeAscii(String s) throws IOException {
        // Unsynchronized, because it is used only during the handshake, before the writer thread
        // exists.
        out.write(s.getBytes("US-ASCII"));
        out.flush();
    }

    private void requestUpdate(boolean incremental) throws IOException {
        // FramebufferUpdateRequest is type 3, the incremental flag, x and y (left at zero by array
        // initialization) and w and h, all 16-bit big-endian; for example a width of 1440 (0x05A0)
        // gives bytes 05 A0.
        byte[] msg = new byte[10];
        msg[0] = 3;
        msg[1] = (byte) (incremental ? 1 : 0);
        // x=0 y=0 w hi/l h hi/l
        msg[6] = (byte)(fbWidth >> 8);  msg[7] = (byte)(fbWidth);
        // Using the current fbWidth and fbHeight means that after a DesktopSize change the request
        // covers the new size.
        msg[8] = (byte)(fbHeight >> 8); msg[9] = (byte)(fbHeight);
        synchronized (writeLock) { out.write(msg); out.flush(); }
    }

    // --------------------------------------------------------------
    // Input
    // --------------------------------------------------------------

    /** Kirim PointerEvent lewat antrian; gerak dengan tombol yang sama digabung. */
    public void sendPointer(int button, int x, int y) {
        // Events are dropped before start() and after stop().
        if (!running) return;
        byte[] msg = new byte[6];
        msg[0] = 5;
        // The PointerEvent layout is type 5, the button mask byte, and x and y as 16-bit
        // big-endian values.
        msg[1] = (byte) button;
        msg[2] = (byte) (x >> 8);
        msg[3] = (byte) x;
        msg[4] = (byte) (y >> 8);
        msg[5] = (byte) y;
        // Example drag: pressing with mask 1 queues an event; further moves with mask 1 only
        // overwrite pendingMove; releasing with mask 0 clears the stale move and queues the
        // release, so no old-mask position can be sent after it.
        if (button == lastMask) {
            pendingMove.set(msg); // tombol tidak berubah: cukup posisi terakhir
        } else {
            pendingMove.set(null); // buang gerak tertunda
            lastMask = button;
            eventQueue.offer(msg); // tak pernah dibatalkan
        }
    }

    /** Kirim KeyEvent. {@code keysym} nilai keysym X11,
     *   {@code down} = tekan. */
    public void sendKey(int keysym, boolean down) {
        if (!running) return;
        byte[] msg = new byte[8];
        // The KeyEvent layout is type 4, the down flag, 2 padding bytes and the 4-byte keysym,
        // big-endian.
        msg[0] = 4;
        msg[1] = (byte) (down ? 1 : 0);
        // 2 byte padding
        msg[4] = (byte) (keysym >> 24);
        msg[5] = (byte) (keysym >> 16);
        msg[6] = (byte) (keysym >> 8);
        msg[7] = (byte) keysym;
        eventQueue.offer(msg); // urutan tekan/lepas tetap terjaga
    }

    /** Tekan + lepas sekaligus. */
    public void sendKeyTap(int keysym) { sendKey(keysym, true); sendKey(keysym, false); }

    // --------------------------------------------------------------
    // Framebuffer update
    // --------------------------------------------------------------

    private void readColourMap() throws IOException {
        // Colour map entries are meaningless in the true-colour format set by the handshake, but
        // all n*6 bytes must still be read to keep the stream aligned.
        in.readUnsignedByte(); // padding
        in.readUnsignedShort(); // first colour
        int n = in.readUnsignedShort();
        byte[] data = new byte[n * 6];
        in.readFully(data);
    }

    private void readServerCutText() throws IOException {
        byte[] pad = new byte[3];
        in.readFully(pad);
        int len = in.readInt();
        // The length is capped at 1,000,000 bytes before allocating; the text is decoded as UTF-8.
        if (len < 0 || len > 1_000_000) throw new IOException("ServerCutText tidak wajar");
        byte[] data = new byte[len];
        in.readFully(data);
        try {
            // Listener errors are swallowed so clipboard handling cannot drop the connection.
            listener.onServerCutText(new String(data, "UTF-8"));
        } catch (Exception ignored) {}
    }

    // Diagnostik perf: waktu decode tiap frame
    private long frameMsTotal = 0;

    /**
     * Decodes every rectangle in order and then asks for the next incremental update, so at most
     * one request is outstanding and the server sends the next update only after this one is
     * drawn.
     */
    private void readFramebufferUpdate() throws Exception {
        long t0 = System.nanoTime();
        in.readUnsignedByte(); // padding
        int nRects = in.readUnsignedShort();
        StringBuilder rectLog = new StringBuilder();
        for (int i = 0; i < nRects; i++) {
            int x = in.readUnsignedShort();
            int y = in.readUnsignedShort();
            int w = in.readUnsignedShort();
            int h = in.readUnsignedShort();
            int enc = in.readInt();
            // Records the encodings of the first rectangles, about 60 characters' worth, for the
            // periodic diagnostic line.
            if (rectLog.length() < 60) { if (rectLog.length() > 0) rectLog.append(','); rectLog.append(enc); }
            // DesktopSize is exempt because its w and h are the new size, not a region; the sums
            // cannot overflow since each value is at most 65535.
            if (enc != ENC_DESKTOP_SIZE && (x + w > fbWidth || y + h > fbHeight)) {
                throw new IOException("Rect di luar framebuffer");
            }
            switch (enc) {
                case ENC_ZRLE         -> decodeZrle(x, y, w, h);
                case ENC_HEXTILE      -> decodeHextile(x, y, w, h);
                case ENC_COPYRECT     -> decodeCopyRect(x, y, w, h);
                case ENC_RAW          -> decodeRaw(x, y, w, h);
                case ENC_DESKTOP_SIZE -> resizeFramebuffer(w, h);
                default -> throw new IOException("Encoding tidak didukung: " + enc);
            }
        }
        framesReceived++;
        // Milliseconds are truncated per frame, so frames that decode in under 1 ms add 0 to the
        // total.
        frameMsTotal += (System.nanoTime() - t0) / 1_000_000L;
        // Logs the first frame and every 30th; for example, 90 frames totalling 450 ms report an
        // average of 5 ms.
        if (framesReceived == 1 || framesReceived % 30 == 0) {
            diag("bingkai #" + framesReceived + ": " + nRects + " rect ["
                    + rectLog + "] rata2 " + (frameMsTotal / framesReceived) + "ms");
        }
        listener.onFrameUpdated();
        // Skipping the request after stop avoids writing to a closed stream.
        if (running) requestUpdate(true); // minta pembaruan inkremental berikutnya
    }

    /** Minta ulang seluruh bingkai (non-inkremental). */
    public void requestFullUpdate() {
        // May be called from any thread; requestUpdate writes under writeLock, so its bytes do not
        // interleave with the writer thread's.
        if (!running) return;
        try { requestUpdate(false); diag("minta bingkai penuh lagi"); } catch (IOException ignored) {}
    }

    private void resizeFramebuffer(int w, int h) {
        synchronized (fbLock) {
            // Size and bitmap change together under the lock, so a reader holding fbLock never
            // sees a size that does not match framebuffer; the old contents are discarded.
            fbWidth = w; fbHeight = h;
            framebuffer = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        }
    }

    private int readPixel32() throws IOException {
        int b = in.readUnsignedByte();
        int g = in.readUnsignedByte();
        int r = in.readUnsignedByte();
        in.readUnsignedByte(); // x
        // Alpha is forced to 255 because the padding byte carries no alpha.
        return (255 << 24) | (r << 16) | (g << 8) | b;
    }

    private void decodeRaw(int x, int y, int w, int h) throws IOException {
        // One row is decoded and stored at a time, holding fbLock only per row so other threads
        // can draw between rows.
        int[] pixels = new int[w];
        byte[] row = new byte[w * 4];
        for (int j = 0; j < h; j++) {
            in.readFully(row);
            for (int i = 0; i < w; i++) {
                int b = row[i * 4] & 0xFF;
                int g = row[i * 4 + 1] & 0xFF;
                int r = row[i * 4 + 2] & 0xFF;
                pixels[i] = (255 << 24) | (r << 16) | (g << 8) | b;
            }
            synchronized (fbLock) { framebuffer.setPixels(pixels, 0, w, x, y + j, w, 1); }
        }
    }

    /** COPYRECT: salin area framebuffer dari posisi sumber ke posisi tujuan. */
    private void decodeCopyRect(int x, int y, int w, int h) throws IOException {
        // The body of a CopyRect is only the source position; the caller has already checked the
        // destination bounds.
        int srcX = in.readUnsignedShort();
        int srcY = in.readUnsignedShort();
        if (srcX + w > fbWidth || srcY + h > fbHeight) {
            throw new IOException("Sumber COPYRECT di luar framebuffer");
        }
        synchronized (fbLock) {
            // Copying into a temporary bitmap first means overlapping source and destination areas
            // are read before any pixel is overwritten.
            Bitmap part = Bitmap.createBitmap(
                    framebuffer, srcX, srcY, w, h);
            new Canvas(framebuffer).drawBitmap(part, x, y, null);
            part.recycle();
        }
    }

    /** Hextile: tile 16x16 dengan subencoding raw, warna latar, warna depan, dan subrect. */
    private void decodeHextile(int x, int y, int w, int h) throws IOException {
        // bg and fg carry over from tile to tile within the rectangle, as Hextile tiles without
        // the specified flags reuse the previous colours; both start as opaque black.
        int bg = 0xFF000000, fg = 0xFF000000;
        Paint paint = new Paint();
        // Tiles are 16x16 in row-major order and edge tiles shrink; for example w=40 gives tile
        // widths 16, 16 and 8.
        for (int ty = 0; ty < h; ty += 16) {
            int th = Math.min(16, h - ty);
            for (int tx = 0; tx < w; tx += 16) {
                int tw = Math.min(16, w - tx);
                // Subencoding bits: 1 raw, 2 background specified, 4 foreground specified, 8 any
                // subrects, 16 subrects coloured.
                int sub = in.readUnsignedByte();
                // A raw tile ignores the other bits and carries tw*4 bytes per row in the forced
                // pixel format.
                if ((sub & 1) != 0) { // raw tile
                    int[] line = new int[tw];
                    byte[] raw = new byte[tw * 4];
                    for (int j = 0; j < th; j++) {
                        in.readFully(raw);
                        for (int i = 0; i < tw; i++) {
                            int b = raw[i*4] & 0xFF, g = raw[i*4+1] & 0xFF, r = raw[i*4+2] & 0xFF;
                            line[i] = (255 << 24) | (r << 16) | (g << 8) | b;
                        }
                        synchronized (fbLock) {
                            framebuffer.setPixels(line, 0, tw, x + tx, y + ty + j, tw, 1);
                        }
                    }
                    continue;
                }
                if ((sub & 2) != 0) bg = readPixel32();
                if ((sub & 4) != 0) fg = readPixel32();
                // Subrect dibaca di luar lock; latar lalu subrect digambar di dalam lock.
                int nsub = 0; int[] subrects = null;
                if ((sub & 8) != 0) {
                    nsub = in.readUnsignedByte();
                    boolean colored = (sub & 16) != 0;
                    // Each subrect packs 5 ints: colour, x, y, width and height; the nibbles hold
                    // width-1 and height-1, so a wh byte of 0x3F gives width 4 and height 16.
                    subrects = new int[nsub * 5];
                    for (int s = 0; s < nsub; s++) {
                        int c = colored ? readPixel32() : fg;
                        int xy = in.readUnsignedByte(), wh = in.readUnsignedByte();
                        subrects[s*5] = c; subrects[s*5+1] = (xy >> 4) & 0xF; subrects[s*5+2] = xy & 0xF;
                        subrects[s*5+3] = ((wh >> 4) & 0xF) + 1; subrects[s*5+4] = (wh & 0xF) + 1;
                    }
                }
                synchronized (fbLock) {
                    Canvas cv = new Canvas(framebuffer);
                    // The whole tile is first filled with the background, then the subrects are
                    // painted over it in order, reusing one Paint.
                    paint.setColor(bg); paint.setStyle(Paint.Style.FILL);
                    cv.drawRect(x+tx, y+ty, x+tx+tw, y+ty+th, paint);
                    if (subrects != null) for (int s = 0; s < nsub; s++) {
                        paint.setColor(subrects[s*5]);
                        int sx = x+tx+subrects[s*5+1], sy = y+ty+subrects[s*5+2];
                        cv.drawRect(sx, sy, sx+subrects[s*5+3], sy+subrects[s*5+4], paint);
                    }
                }
            }
        }
    }

    /** Baca CPIXEL 24-bit (B,G,R) → ARGB. */
    private static int readCPixel(byte[] d, int o) {
        // A CPIXEL is 3 bytes here because the forced format is 32 bpp with depth 24 and colour
        // maxima of 255, so ZRLE drops the unused fourth byte.
        int b = d[o] & 0xFF, g = d[o+1] & 0xFF, r = d[o+2] & 0xFF;
        return (255 << 24) | (r << 16) | (g << 8) | b;
    }

    /**
     * ZRLE: inflate seluruh data rect, lalu decode per tile 64x64.
     */
    private void decodeZrle(int x, int y, int w, int h) throws Exception {
        // clen is the compressed byte count for this rectangle; it is read in chunks of at most 64
        // KiB and fed to the shared inflater.
        int clen = in.readInt();
        if (clen < 0) throw new IOException("Panjang ZRLE tidak wajar");
        // Batas atas data tile: header + palet per tile, paling banyak 4 byte per piksel.
        long tiles = (long) ((w + 63) / 64) * ((h + 63) / 64);
        long maxOut = Math.min(tiles * (1 + 127 * 3) + 4L * w * h, Integer.MAX_VALUE - 8);
        // A clen of 0 gives an empty buffer, and the read loop below is skipped.
        byte[] cbuf = new byte[Math.min(clen, 64 * 1024)];
        // The output count restarts for each rectangle while the inflater keeps its stream state.
        zrleOutLen = 0;
        int stall = 0;
        int left = clen;
        while (left > 0) {
            int chunk = Math.min(left, cbuf.length);
            in.readFully(cbuf, 0, chunk);
            left -= chunk;
            zrleInflater.setInput(cbuf, 0, chunk);
            while (zrleInflater.getRemaining() > 0) {
                // When the output is full it is doubled but capped at maxOut, so 64 KiB grows to
                // 128 KiB; once already at the cap, more output throws.
                if (zrleOutLen == zrleOut.length) {
                    if (zrleOutLen >= maxOut) throw new IOException("Data ZRLE melebihi ukuran rect");
                    byte[] bigger = new byte[(int) Math.min(zrleOut.length * 2L, maxOut)];
                    System.arraycopy(zrleOut, 0, bigger, 0, zrleOutLen);
                    zrleOut = bigger;
                }
                int n = zrleInflater.inflate(zrleOut, zrleOutLen, zrleOut.length - zrleOutLen);
                // With input still remaining, more than 3 zero-byte inflate results in a row (the
                // 4th) throws instead of looping forever.
                if (n == 0) {
                    if (++stall > 3) throw new IOException("Aliran ZRLE macet");
                } else {
                    zrleOutLen += n;
                    stall = 0;
                }
            }
        }
        // A one-element array lets the tile decoders advance a shared read position.
        int[] pos = { 0 };
        int[] tile = new int[64 * 64]; // reusable tile buffer
        for (int ty = 0; ty < h; ty += 64) {
            int th = Math.min(64, h - ty);
            for (int tx = 0; tx < w; tx += 64) {
                int tw = Math.min(64, w - tx);
                decodeZrleTile(x + tx, y + ty, tw, th, pos, tile);
            }
        }
    }

    private int zrleByte(int[] pos) throws IOException {
        // Stops a tile from reading past the bytes actually inflated for this rectangle.
        if (pos[0] >= zrleOutLen) {
            throw new IOException("Data ZRLE habis di tengah tile");
        }
        return zrleOut[pos[0]++] & 0xFF;
    }

    private void decodeZrleTile(int x, int y, int w, int h, int[] pos, int[] tile) throws IOException {
        int sub = zrleByte(pos);
        // tile is filled row-major with stride w, the width of this tile rather than the
        // rectangle.
        int count = w * h;

        if (sub == 0) { // raw tile: satu CPIXEL per piksel
            int p = pos[0];
            // All count*3 bytes are checked up front so the loop below needs no per-byte check.
            if (p + count * 3 > zrleOutLen) {
                throw new IOException("Data ZRLE habis di tengah tile");
            }
            for (int i = 0; i < count; i++) {
                int b = zrleOut[p] & 0xFF, g = zrleOut[p+1] & 0xFF, r = zrleOut[p+2] & 0xFF;
                tile[i] = (255 << 24) | (r << 16) | (g << 8) | b;
                p += 3;
            }
            pos[0] = p;
        } else if (sub == 1) { // solid
            int c = readCPixel(zrleOut, pos[0]);
            pos[0] += 3;
            Arrays.fill(tile, 0, count, c);
        } else if (sub == 128) { // plain RLE: panjang run berlanjut selama byte 255
            int i = 0;
            while (i < count) {
                int c = readCPixel(zrleOut, pos[0]);
                pos[0] += 3;
                int run = 1, b;
                do { b = zrleByte(pos); run += b; } while (b == 255);
                for (int r = 0; r < run && i < count; r++) tile[i++] = c;
            }
        } else if (sub >= 130) { // palette RLE
            int psize = sub - 128;
            int[] pal = new int[Math.max(psize, 1)];
            for (int i = 0; i < psize; i++) { pal[i] = readCPixel(zrleOut, pos[0]); pos[0] += 3; }
            int i = 0;
            while (i < count) {
                int b = zrleByte(pos);
                if ((b & 0x80) != 0) {
                    int c = pal[b & 0x7F], run = 1, rb;
                    do { rb = zrleByte(pos); run += rb; } while (rb == 255);
                    for (int r = 0; r < run && i < count; r++) tile[i++] = c;
                } else {
                    tile[i++] = pal[b];
                }
            }
        } else {
            // Palette dengan indeks 1/2/4 bit per scanline.
            int psize = sub; // 2..16
            int[] pal = new int[psize];
            for (int i = 0; i < psize; i++) { pal[i] = readCPixel(zrleOut, pos[0]); pos[0] += 3; }
            // Two colours use 1 bit per pixel, three or four use 2, and more use 4; indices are
            // read from the most significant bits first.
            int bpp = psize <= 2 ? 1 : psize <= 4 ? 2 : 4;
            int mask = (1 << bpp) - 1;
            for (int j = 0; j < h; j++) {
                // Resetting bits for each row starts every row on a byte boundary; for example w=5
                // at 2 bits uses 10 bits, so 2 bytes per row.
                int bits = 0, cur = 0;
                for (int i = 0; i < w; i++) {
                    if (bits == 0) { cur = zrleByte(pos); bits = 8; }
                    bits -= bpp;
                    tile[j * w + i] = pal[(cur >> bits) & mask];
                }
            }
        }

        // The finished tile is stored in one call so readers never see half a tile.
        synchronized (fbLock) {
            framebuffer.setPixels(tile, 0, w, x, y, w, h);
        }
    }

    // --------------------------------------------------------------
    // Autentikasi VNC (DES dengan kunci dibalik bitnya).
    // --------------------------------------------------------------

    private static byte reverseBits(byte b) {
        int v = b & 0xFF;
        int r = 0;
        for (int i = 0; i < 8; i++) {
            r = (r << 1) | (v & 1);
            v >>= 1;
        }
        return (byte) r;
    }

    /**
     * The key is the first 8 password bytes, zero-padded when shorter, each bit-reversed as VNC
     * authentication requires; characters outside ASCII encode as '?', and the 16-byte challenge
     * is encrypted as two independent ECB blocks.
     */
    private static byte[] vncDesResponse(byte[] challenge, String password) throws Exception {
        byte[] key = new byte[8];
        byte[] pw = password.getBytes("US-ASCII");
        for (int i = 0; i < 8; i++) {
            byte b = (i < pw.length) ? pw[i] : 0;
            key[i] = reverseBits(b);
        }
        Cipher c = Cipher.getInstance("DES/ECB/NoPadding");
        c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "DES"));
        return c.doFinal(challenge);
    }
}
