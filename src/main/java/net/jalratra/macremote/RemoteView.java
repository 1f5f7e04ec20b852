/*
 * Draws the client's framebuffer bitmap scaled to fit the view, zoomable by pinch, and turns
 * touches and soft-keyboard input into pointer and key events sent through client. onTouchEvent
 * first feeds the scale and gesture detectors, then maps each view point to framebuffer pixels
 * with toFramebuffer, which rebuilds the same matrix onDraw uses through computeMatrix. Zoom,
 * matrix and lastScale are shared between drawing and touch handling, and every framebuffer size
 * read is made under client.fbLock. A pending rightClickNextTap is spent by the next click or
 * drag, and the listener is told each time.
 */
package net.jalratra.macremote;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

/**
 * VIEW CUSTOM: menampilkan framebuffer + menerima sentuhan lewat DUA mode:
 *   MODE_DIRECT  : sentuh langsung (ketuk = klik di tempat jari berada, geser
 *                  melewati ambang = seret). Pinch untuk zoom, long-press = klik kanan.
 *   MODE_TRACKPAD: jari menggeser kursor secara relatif; ketukan singkat = klik di
 *                  posisi kursor, tahan lalu geser = seret. Pinch untuk zoom.
 * Jika rightClickNextTap aktif, klik/seret berikutnya memakai tombol kanan lalu flag dilepas.
 * Mask tombol pointer: 0 = lepas, 1 = tombol kiri, 4 = tombol kanan.
 */
public class RemoteView extends View {

    public static final int MODE_DIRECT = 0;
    public static final int MODE_TRACKPAD = 1;

    /**
     * Called from consumeRightClickFlag each time the flag is cleared.
     */
    public interface ExtraListener { void onRightClickConsumed(); }

    /**
     * May be null; every input path checks it and then sends nothing.
     */
    public VncClient client;
    public ExtraListener listener;

    /** "Klik kanan berikutnya". */
    public boolean rightClickNextTap = false;
    /** Mode sentuh saat ini (langsung atau trackpad). */
    public int touchMode = MODE_DIRECT;

    private final Matrix matrix = new Matrix();
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);

    // Transformasi view: skala dasar (fit) dikalikan zoom pengguna + geser.
    private float baseScale = 0f, userScale = 1f, panX = 0f, panY = 0f;
    /**
     * While true, computeMatrix rebuilds the matrix; pinch zoom and resetView set it.
     */
    private boolean layoutDirty = true;
    /**
     * Last framebuffer point mapped in onTouchEvent; -1 until the first touch, which cancelGesture
     * clamps to 0.
     */
    private int lastFbX = -1, lastFbY = -1;

    private ScaleGestureDetector scaleDetector;
    private GestureDetector gestureDetector;

    // ---- status sentuh (dipakai onTouchEvent) ----
    private boolean fingerDown = false;
    private boolean dragging = false;        // tombol sedang ditahan (seret)
    private boolean longPressFired = false;  // direct mode: long-press sudah klik kanan
    /**
     * Chosen once when a direct-mode drag starts (1 or 4) and reused for every move, so the held
     * button stays the same after the right-click flag is cleared.
     */
    private int dragMask = 1;
    private long downTimeMs = 0;
    private float downViewX, downViewY;      // koordinat layar saat jari turun (ambang)
    private float lastViewX, lastViewY;      // posisi jari frame sebelumnya
    private int downFbX, downFbY;            // koordinat rangka-gambar saat jari turun
    private float cursorX = -1, cursorY = -1; // posisi kursor trackpad (rangka-gambar)
    /**
     * Divisor for trackpad finger deltas: at scale 0.5 a 10 px finger move becomes 10 / 0.5 * 1.35
     * = 27 framebuffer pixels.
     */
    private float lastScale = 1f;            // skala zoom rangka-gambar-ke-layar (arah kursor)

    public RemoteView(Context ctx) { super(ctx); init(ctx); }
    public RemoteView(Context ctx, AttributeSet a) { super(ctx, a); init(ctx); }

    private void init(Context ctx) {
        // Focus is needed so the view can take the soft keyboard through onCreateInputConnection.
        setFocusable(true);
        setFocusableInTouchMode(true);

        scaleDetector = new ScaleGestureDetector(ctx,
                new ScaleGestureDetector.SimpleOnScaleGestureListener() {
                    @Override
                    public boolean onScale(ScaleGestureDetector d) {
                        // Zoom stays within 0.5 to 6: userScale 5 with factor 1.5 gives 7.5,
                        // clamped to 6.
                        userScale = Math.max(0.5f, Math.min(6f, userScale * d.getScaleFactor()));
                        layoutDirty = true;
                        invalidate();
                        return true;
                    }
                });

        gestureDetector = new GestureDetector(ctx,
                new GestureDetector.SimpleOnGestureListener() {
                    @Override
                    public void onLongPress(MotionEvent e) {
                        // Direct mode long-press: tahan-untuk-klik-kanan.
                        if (touchMode != MODE_DIRECT || client == null || dragging) return;
                        int[] f = toFramebuffer(e.getX(), e.getY());
                        if (f == null) return;
                        // Press and release of the right button at the held point; longPressFired
                        // then makes ACTION_UP skip its normal tap click.
                        client.sendPointer(4, f[0], f[1]);
                        client.sendPointer(0, f[0], f[1]);
                        longPressFired = true;
                    }
                });
    }

    private void computeMatrix() {
        if (client == null || client.framebuffer == null) return;
        int fw, fh;
        synchronized (client.fbLock) {
            fw = client.framebuffer.getWidth();
            fh = client.framebuffer.getHeight();
        }
        int vw = getWidth(), vh = getHeight();
        // Before layout the size is 0 and the fit scale would be 0, giving a matrix that cannot be
        // inverted.
        if (vw == 0 || vh == 0) return;
        // Otherwise the existing matrix is reused unchanged.
        if (baseScale == 0f || layoutDirty) {
            // Fit scale example: view 1080x1920 and framebuffer 1920x1080 give min(0.5625, 1.778)
            // = 0.5625.
            float fit = Math.min((float) vw / fw, (float) vh / fh);
            float scale = fit * userScale;
            lastScale = scale;
            // Centres the image: with the numbers above dx = (1080 - 1080) / 2 = 0 and dy = (1920
            // - 607.5) / 2 = 656.25, before pan.
            float dx = (vw - fw * scale) / 2f + panX;
            float dy = (vh - fh * scale) / 2f + panY;
            // Keeps at least 120 view pixels of the image on screen at each edge.
            float minX = -fw * scale + 120, maxX = vw - 120;
            float minY = -fh * scale + 120, maxY = vh - 120;
            dx = Math.max(minX, Math.min(maxX, dx));
            dy = Math.max(minY, Math.min(maxY, dy));
            matrix.reset();
            matrix.postScale(scale, scale);
            matrix.postTranslate(dx, dy);
            // Clearing the flag means later calls skip the rebuild until the next pinch or reset.
            if (layoutDirty) { baseScale = fit; layoutDirty = false; }
        }
    }

    /** Ubah koordinat layar (view) jadi koordinat rangka-gambar. Dibulatkan. */
    private int[] toFramebuffer(float vx, float vy) {
        if (client == null || client.framebuffer == null) return null;
        // Rebuilt first so touches map through the same transform the last draw used after a zoom.
        computeMatrix();
        Matrix inv = new Matrix();
        // A non-invertible matrix drops the touch.
        if (!matrix.invert(inv)) return null;
        float[] xy = {vx, vy};
        inv.mapPoints(xy);
        int fw, fh;
        synchronized (client.fbLock) {
            fw = client.framebuffer.getWidth();
            fh = client.framebuffer.getHeight();
        }
        // Rounded, then clamped to the edge pixels, so a touch on the background beside the image
        // hits the nearest edge: x -3.4 becomes 0.
        int x = Math.max(0, Math.min(fw - 1, Math.round(xy[0])));
        int y = Math.max(0, Math.min(fh - 1, Math.round(xy[1])));
        return new int[]{x, y};
    }

    @Override
    protected void onDraw(Canvas canvas) {
        try {
            super.onDraw(canvas);
            // Fills the area outside the scaled image before drawing.
            canvas.drawColor(0xFF05080E);
            if (client == null || client.framebuffer == null) return;
            computeMatrix();
            synchronized (client.fbLock) {
                // Re-checked after taking the lock because the field may have changed since the
                // check above.
                if (client.framebuffer != null) {
                    canvas.drawBitmap(client.framebuffer, matrix, paint);
                }
            }
        } catch (Exception ignore) {
            // Kesalahan saat menggambar diabaikan; frame berikutnya menggambar ulang.
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int ow, int oh) {
        super.onSizeChanged(w, h, ow, oh);
        // Ukuran view berubah (mis. layar berputar atau keyboard muncul): kembalikan
        // tampilan ke skala-agar-muat, termasuk mereset zoom dan geser pengguna.
        if (ow != 0 && (w != ow || h != oh)) {
            resetView();
        }
    }

    private void consumeRightClickFlag() {
        if (rightClickNextTap) {
            rightClickNextTap = false;
            if (listener != null) listener.onRightClickConsumed();
        }
    }

    /** Pastikan kursor trackpad sudah ada posisinya (di tengah layar saat pertama dipakai). */
    private void ensureCursor() {
        // A negative cursorX means unset; it stays unset while there is no framebuffer.
        if (cursorX < 0) {
            if (client != null && client.framebuffer != null) {
                synchronized (client.fbLock) {
                    cursorX = client.framebuffer.getWidth() / 2f;
                    cursorY = client.framebuffer.getHeight() / 2f;
                }
            }
        }
    }

    private void clampCursor() {
        if (client == null || client.framebuffer == null) return;
        synchronized (client.fbLock) {
            cursorX = Math.max(0, Math.min(client.framebuffer.getWidth() - 1, cursorX));
            cursorY = Math.max(0, Math.min(client.framebuffer.getHeight() - 1, cursorY));
        }
    }

    /** Gerakan terganggu (mis. jari kedua pinch zoom). Lepaskan tombol kalau sedang ditahan. */
    private void cancelGesture() {
        // Releases only a held button where the drag is: at the last mapped point in direct mode
        // (the max turns an initial -1 into 0), at the cursor in trackpad mode.
        if (dragging && client != null) {
            if (touchMode == MODE_DIRECT) client.sendPointer(0, Math.max(lastFbX, 0), Math.max(lastFbY, 0));
            else client.sendPointer(0, Math.round(cursorX), Math.round(cursorY));
        }
        fingerDown = false;
        dragging = false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        // Both detectors see every event, including ones returned early below, so pinch and
        // long-press tracking keep working.
        scaleDetector.onTouchEvent(e);
        gestureDetector.onTouchEvent(e);
        if (client == null) return true;

        // Selama pinch zoom atau ada lebih dari satu jari, batalkan gerakan pointer.
        if (scaleDetector.isInProgress() || e.getPointerCount() > 1) {
            cancelGesture();
            return true;
        }
        // Jari yang tersisa setelah gerakan dibatalkan diabaikan sampai sentuhan baru.
        if (!fingerDown && e.getActionMasked() != MotionEvent.ACTION_DOWN) return true;

        int[] fb = toFramebuffer(e.getX(), e.getY());
        if (fb == null) return true;
        // Kept for cancelGesture, which has no event coordinates of its own.
        lastFbX = fb[0]; lastFbY = fb[1];

        switch (e.getActionMasked()) {

            case MotionEvent.ACTION_DOWN: {
                fingerDown = true;
                dragging = false;
                longPressFired = false;
                // Start time for the tap and hold-to-drag thresholds below.
                downTimeMs = System.currentTimeMillis();
                lastViewX = downViewX = e.getX();
                lastViewY = downViewY = e.getY();
                downFbX = fb[0]; downFbY = fb[1];
                if (touchMode == MODE_DIRECT) {
                    // Gerak langsung: posisi kursor = tempat jari kena layar.
                    client.sendPointer(0, downFbX, downFbY);
                } else {
                    ensureCursor();
                }
                break;
            }

            case MotionEvent.ACTION_MOVE: {
                // Manhattan distance from the down point in view pixels, not from the previous
                // frame.
                float moved = Math.abs(e.getX() - downViewX) + Math.abs(e.getY() - downViewY);
                if (touchMode == MODE_DIRECT) {
                    // Kursor mengikuti jari; geser melewati ambang = seret.
                    if (!dragging && moved > 24f) {
                        dragging = true;
                        dragMask = rightClickNextTap ? 4 : 1;
                        consumeRightClickFlag();      // klik-kanan-berikutnya = seret-kanan
                        // The press goes to the down point so the drag starts where the finger
                        // landed; the send below then moves to the current point.
                        client.sendPointer(dragMask, downFbX, downFbY);   // tekan saat seret mulai
                    }
                    int mask = dragging ? dragMask : 0;
                    client.sendPointer(mask, fb[0], fb[1]);   // seret terus ikuti jari
                } else {
                    // Trackpad: gerak kursor relatif dengan gain 1.35.
                    float dx = (e.getX() - lastViewX) / Math.max(lastScale, 0.01f) * 1.35f;
                    float dy = (e.getY() - lastViewY) / Math.max(lastScale, 0.01f) * 1.35f;
                    ensureCursor();
                    // Hold-to-drag needs more than 350 ms since touch-down and more than 12 px of
                    // movement; quicker moves only move the cursor. Trackpad drags always use the
                    // left button.
                    if (!dragging && System.currentTimeMillis() - downTimeMs > 350 && moved > 12f) {
                        dragging = true;
                        client.sendPointer(1,
                                Math.round(cursorX), Math.round(cursorY));   // tahan-untuk-seret
                    }
                    // The cursor is kept as floats so small deltas accumulate; it is rounded only
                    // when sent.
                    cursorX += dx; cursorY += dy;
                    clampCursor();
                    client.sendPointer(dragging ? 1 : 0,
                            Math.round(cursorX), Math.round(cursorY));
                }
                lastViewX = e.getX();
                lastViewY = e.getY();
                break;
            }

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {
                // ACTION_CANCEL is treated like ACTION_UP, so a cancelled touch can still end a
                // drag or click.
                long held = System.currentTimeMillis() - downTimeMs;
                float moved = Math.abs(e.getX() - downViewX) + Math.abs(e.getY() - downViewY);
                if (touchMode == MODE_DIRECT) {
                    // Klik langsung di posisi jari yang diangkat.
                    if (dragging) {
                        // Seret selesai: lepas tombol di tempat jari diangkat.
                        client.sendPointer(0, fb[0], fb[1]);
                    } else if (!longPressFired && held < 600) {
                        // Ketukan singkat (dan belum dianggap klik-kanan oleh long-press).
                        int b = rightClickNextTap ? 4 : 1;
                        client.sendPointer(b, fb[0], fb[1]);
                        client.sendPointer(0, fb[0], fb[1]);
                        consumeRightClickFlag();
                    }
                } else {
                    if (dragging) {
                        // Seret selesai: lepas tombol mouse di posisi kursor.
                        client.sendPointer(0, Math.round(cursorX), Math.round(cursorY));
                    } else if (held < 300 && moved < 24f) {
                        // Ketukan singkat di tempat = satu klik di posisi kursor.
                        int b = rightClickNextTap ? 4 : 1;
                        client.sendPointer(b, Math.round(cursorX), Math.round(cursorY));
                        client.sendPointer(0, Math.round(cursorX), Math.round(cursorY));
                        consumeRightClickFlag();
                    }
                }
                // longPressFired is left set until the next ACTION_DOWN.
                fingerDown = dragging = false;
                break;
            }
        }
        return true;
    }

    /** Reset zoom/geser kembali ke tampilan pas layar. */
    public void resetView() {
        // Zero baseScale and layoutDirty make the next computeMatrix rebuild at fit scale.
        userScale = 1f; panX = 0f; panY = 0f; baseScale = 0f; layoutDirty = true;
        invalidate();
    }

    /**
     * Reporting a text editor lets the soft keyboard attach to this view.
     */
    @Override public boolean onCheckIsTextEditor() { return true; }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        outAttrs.inputType = InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
                | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;
        // No extract UI keeps the IME from opening its fullscreen editor, for example in
        // landscape.
        outAttrs.imeOptions = EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_ACTION_NONE;
        return new BaseInputConnection(this, false) {
            @Override public boolean commitText(CharSequence text, int newCursorPos) {
                if (client != null) {
                    // Each character is sent as its own key tap with its char value; a newline is
                    // sent as a separate fixed key code.
                    for (int i = 0; i < text.length(); i++) {
                        char c = text.charAt(i);
                        if (c == '\n') client.sendKeyTap(0xff0d);
                        else client.sendKeyTap(c);
                    }
                }
                return true;
            }
            @Override public boolean deleteSurroundingText(int before, int after) {
                if (client != null)
                    for (int i = 0; i < before; i++) client.sendKeyTap(0xff08);
                return true;
            }
            @Override public boolean sendKeyEvent(KeyEvent event) {
                // Only key-down events are sent: a non-zero KeyMap code wins, then the Unicode
                // character, else default handling.
                if (client != null && event.getAction() == KeyEvent.ACTION_DOWN) {
                    int ks = KeyMap.fromKeyEvent(event);
                    if (ks != 0) { client.sendKeyTap(ks); return true; }
                    int uc = event.getUnicodeChar();
                    if (uc > 0) { client.sendKeyTap(uc); return true; }
                }
                return super.sendKeyEvent(event);
            }
        };
    }
}
