/*
 * Runs a game loop on its own thread over a full-screen canvas and turns platform callbacks into
 * numbered system events for a subclass. The first showNotify, or a paint that comes before it,
 * starts the thread. run sends event 0, then each tick clamps the elapsed time, calls update,
 * repaints and advances the sound player, and sleeps for the rest of tickRate. update, render and
 * the system events all run while holding one lock, so none of them sees game state half-changed
 * by another. hideNotify suspends updates; a later showNotify sends event 2 and lets two more
 * ticks pass before event 5 ends the suspension. Static helpers read big-endian values from
 * readBuffer at readPos and keep byte arrays in record stores.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public abstract class BaseScreen extends Canvas implements Runnable {
	public static BaseScreen instance;
	public static byte[] readBuffer;
	public static int readPos;
	public MIDlet midlet;
	public int canvasWidth, canvasHeight, viewX, viewY, viewWidth, viewHeight;
	public int frameMillis;
	public boolean keysReady;
	public boolean soundOverride, overrideSound, soundEnabled;
	public SoundPlayer soundPlayer;
	private final Object lock = new Object();
	/**
	 * held shows which keys are physically down now, and pending records any press since the last
	 * beginFrame. beginFrame copies them into down and latched, which the game reads, so a key
	 * pressed and released between two frames still counts as pressed for one frame. Slot 0 means
	 * unmapped and is never written.
	 */
	private final boolean[] held = new boolean[42], pending = new boolean[42], latched = new boolean[42], down = new boolean[42];
	private Thread loop;
	private volatile boolean running, shown;
	private boolean ready, suspended, exiting, exitFromLoop;
	/**
	 * resumeFrames counts the loop ticks left before a resumed screen updates again; tickRate is
	 * the target frame period in milliseconds.
	 */
	private int resumeFrames, tickRate = 70;

	public BaseScreen(MIDlet m) {
		midlet = m;
		instance = this;
		setFullScreenMode(true);
		canvasWidth = viewWidth = getWidth();
		canvasHeight = viewHeight = getHeight();
		EventQueue.resetRegion();
		EventQueue.applyOffset();
	}

	public abstract void update();

	public abstract void render(Graphics g);

	// 0 init, 1 interrupt, 2 resume, 3 exit, 4 size changed, 5 resume audio
	public void handleSystemEvent(int code) {
		updateSoundState();
	}

	public void run() {
		synchronized (lock) {
			handleSystemEvent(0);
			// paint draws nothing until ready is set, and ready is set only after event 0 has
			// returned.
			ready = keysReady = true;
		}
		long last = System.currentTimeMillis();
		while (running) {
			long now = System.currentTimeMillis();
			int d = (int) (now - last);
			last = now;
			// A 400 ms stall gives frameMillis 250, and a clock that jumps backwards gives 0, so
			// one frame never advances the game by a huge or negative step.
			frameMillis = d < 0 ? 0 : d > 250 ? 250 : d;
			synchronized (lock) {
				// The counter is set to 2 by showNotify, so the suspension ends and event 5 fires
				// on the second tick after the resume.
				if (resumeFrames > 0 && --resumeFrames == 0) {
					suspended = false;
					handleSystemEvent(5);
				}
				if (shown && !suspended)
					update();
			}
			// quit can clear running during update; this check skips the repaint and sound step of
			// that last tick.
			if (!running)
				break;
			repaint();
			serviceRepaints();
			if (soundPlayer != null && soundPlayer.hasMoreElements())
				soundPlayer.nextElement();
			// With tickRate 70 and a frame that took 50 ms, the loop sleeps 20 ms; a frame longer
			// than 70 ms still sleeps 1 ms, so the thread always yields.
			delay(Math.max(1, tickRate - (int) (System.currentTimeMillis() - now)));
		}
		// When quit ran on the loop thread, notifyDestroyed is held back until the loop has
		// unwound.
		if (exitFromLoop)
			midlet.notifyDestroyed();
	}

	protected void paint(Graphics g) {
		if (loop == null)
			showNotify();
		if (ready)
			synchronized (lock) {
				render(g);
			}
	}

	public void showNotify() {
		shown = true;
		if (loop == null) {
			running = true;
			loop = new Thread(this);
			loop.start();
		}
		synchronized (lock) {
			// Only a suspended screen with no resume already counting gets event 2, so repeated
			// showNotify calls do not restart the count.
			if (suspended && resumeFrames == 0) {
				handleSystemEvent(2);
				resumeFrames = 2;
			}
		}
		updateSoundState();
	}

	public void hideNotify() {
		shown = false;
		// Sound stops at once and outside the lock, even before init or during exit.
		if (soundPlayer != null)
			soundPlayer.stopAll();
		synchronized (lock) {
			// Event 1 fires once per interruption, and also when a resume was still counting down,
			// which is then cancelled; it never fires before init or once quit has started.
			if (ready && !exiting && (!suspended || resumeFrames > 0)) {
				suspended = true;
				resumeFrames = 0;
				handleSystemEvent(1);
			}
		}
		updateSoundState();
	}

	protected void sizeChanged(int w, int h) {
		canvasWidth = viewWidth = w;
		canvasHeight = viewHeight = h;
		EventQueue.applyOffset();
		synchronized (lock) {
			if (ready)
				handleSystemEvent(4);
		}
	}

	public void quit(int code) {
		// A second quit, for example from event 3 itself, returns here and does nothing.
		if (exiting)
			return;
		exiting = true;
		running = false;
		synchronized (lock) {
			if (ready)
				handleSystemEvent(3);
		}
		if (soundPlayer != null)
			soundPlayer.stop();
		// A quit called from update runs on the loop thread, so it only sets a flag and run calls
		// notifyDestroyed after the loop ends.
		if (Thread.currentThread() == loop)
			exitFromLoop = true;
		else
			midlet.notifyDestroyed();
	}

	public void handleAction(int code) {
		if (code == 3)
			quit(3);
	}

	public void openUrl(String url) {
		try {
			// A true result means the MIDlet has to exit before the platform handles the request,
			// so the game quits.
			if (midlet.platformRequest(url))
				quit(3);
		} catch (Exception e) {
		}
	}

	public void updateSoundState() {
		soundEnabled = shown && !suspended;
	}

	public void runSerially(Runnable r) {
		Display.getDisplay(midlet).callSerially(r);
	}

	public int screenWidth() {
		return getWidth();
	}

	public int screenHeight() {
		return getHeight();
	}

	public void setTickRate(int ms) {
		tickRate = ms;
	}

	// Keys: 1..12 game actions, 3 '#', 4 clear, 16..25 digits, 26 '*', 27/29 soft keys, 30..33 raw arrows, 34 select.
	protected void keyPressed(int code) {
		setKey(code, true);
	}

	protected void keyRepeated(int code) {
		setKey(code, true);
	}

	protected void keyReleased(int code) {
		setKey(code, false);
	}

	private void setKey(int code, boolean down) {
		int k = 0, pair = 0;
		// KEY_NUM0 is 48, so the digits 0 to 9 map to slots 16 to 25.
		if (code >= KEY_NUM0 && code <= KEY_NUM9)
			k = code - 32;
		else
			switch (code) {
			case KEY_POUND: k = 3; break;
			case KEY_STAR: k = 26; break;
			case -8: k = 4; break;
			// Both codes map to slot 27.
			case -6: case -21: k = 27; break;
			case -7: case -22: k = 29; break;
			case -5: case -20: case 10: k = 34; break;
			// A raw arrow sets its own slot and also the slot of the matching Canvas game action,
			// so it reads as held under either number.
			case -1: k = 30; pair = UP; break;
			case -2: k = 31; pair = DOWN; break;
			case -3: k = 32; pair = LEFT; break;
			case -4: k = 33; pair = RIGHT; break;
			default:
				// Any other negative code falls back to getGameAction; if that throws, k stays 0
				// and the key is ignored. Unmapped positive codes are ignored too.
				if (code < 0)
					try {
						k = getGameAction(code);
					} catch (Exception e) {
					}
			}
		synchronized (held) {
			// The second pass writes the paired game-action slot; a pair of 0 is skipped by the k
			// > 0 test.
			for (int i = 0; i < 2; i++, k = pair)
				if (k > 0 && k < 42) {
					held[k] = down;
					// A release never clears pending, so a tap shorter than one frame is still
					// seen at the next beginFrame.
					if (down)
						pending[k] = true;
				}
		}
	}

	/**
	 * Call this once per frame before reading keys, and endFrame after. In between, isKeyPressed
	 * is true for each key pressed since the previous beginFrame.
	 */
	public void beginFrame() {
		synchronized (held) {
			for (int i = 0; i < 42; i++) {
				latched[i] = pending[i];
				down[i] = held[i];
				pending[i] = false;
			}
		}
	}

	public void endFrame() {
		synchronized (held) {
			for (int i = 0; i < 42; i++)
				latched[i] = false;
		}
	}

	public boolean isKeyPressed(byte k) {
		return latched[k];
	}

	public boolean isKeyDown(byte k) {
		// This is also true for a key that was pressed this frame but already released.
		return down[k] || latched[k];
	}

	protected void pointerPressed(int x, int y) {
		EventQueue.postEvent((byte) 0, x, y, (byte) 1, System.currentTimeMillis());
	}

	protected void pointerDragged(int x, int y) {
		EventQueue.postEvent((byte) 0, x, y, (byte) 2, System.currentTimeMillis());
	}

	protected void pointerReleased(int x, int y) {
		EventQueue.postEvent((byte) 0, x, y, (byte) 3, System.currentTimeMillis());
	}

	public static int parseInt(String s, int def) {
		try {
			return Integer.parseInt(s.trim());
		} catch (Exception e) {
			return def;
		}
	}

	public static void delay(int ms) {
		try {
			Thread.sleep(ms);
		} catch (Exception e) {
		}
	}

	public static void drawImage(Graphics g, Image img, int x, int y, int anchor) {
		if (img != null)
			g.drawImage(img, x, y, anchor);
	}

	public static void drawBackground(Graphics g, Image img, int x, int y, int anchor) {
		drawImage(g, img, x, y, anchor);
	}

	public static void getPixels(Image img, int[] rgb, int off, int scan, int x, int y, int w, int h) {
		img.getRGB(rgb, off, scan, x, y, w, h);
	}

	public static void drawPixels(Graphics g, int[] rgb, int off, int scan, int x, int y, int w, int h, boolean alpha) {
		g.drawRGB(rgb, off, scan, x, y, w, h, alpha);
	}

	// Storage: one record store per key, record 1 holds the bytes.
	public static byte[] loadBytes(int key) {
		try {
			// Each key has its own store named "bw" plus the key. Opening does not create the
			// store, so a missing store, like any other failure, returns null.
			RecordStore rs = RecordStore.openRecordStore("bw" + key, false);
			try {
				return rs.getRecord(1);
			} finally {
				rs.closeRecordStore();
			}
		} catch (Exception e) {
			return null;
		}
	}

	public static void saveData(int key, byte[] data) {
		try {
			RecordStore rs = RecordStore.openRecordStore("bw" + key, true);
			try {
				// The first save adds a record, which gets id 1 in a new store; later saves
				// overwrite record 1.
				if (rs.getNumRecords() == 0)
					rs.addRecord(data, 0, data.length);
				else
					rs.setRecord(1, data, 0, data.length);
			} finally {
				rs.closeRecordStore();
			}
		} catch (Exception e) {
		}
	}

	public static void deleteData(int key) {
		try {
			RecordStore.deleteRecordStore("bw" + key);
		} catch (Exception e) {
		}
	}

	public static int readInt() {
		int v = 0;
		for (int i = 0; i < 4; i++)
			v = v << 8 | readBuffer[readPos++] & 255;
		return v;
	}

	public static String readString() {
		// The two-byte length prefix of the UTF record is read first, so readPos can move past the
		// record even when decoding fails and "" is returned.
		int n = (readBuffer[readPos] & 255) << 8 | readBuffer[readPos + 1] & 255;
		try {
			return new DataInputStream(new ByteArrayInputStream(readBuffer, readPos, n + 2)).readUTF();
		} catch (Exception e) {
			return "";
		} finally {
			// readPos moves past the prefix and the body in every case.
			readPos += n + 2;
		}
	}
}
