package unnamed;

import Engine.Midlet;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;
import javax.microedition.midlet.MIDlet;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test support: starts Engine.Midlet once per JVM in MicroEmulator's Headless mode (240x320 device,
 * in-memory RMS, the test's own class loader, properties from game.jad) and sends it key presses.
 */
public final class EmulatorRunner {
	private static Thread thread;

	private EmulatorRunner() {
	}

	/** Starts the MIDlet (first call only), then waits up to 30 s until ready holds. */
	public static synchronized void start(BooleanSupplier ready) {
		if (thread == null) {
			thread = new Thread(() -> Headless.main(new String[] {"--device", "org/microemu/device/large/device.xml",
					"--rms", "memory", "--appclassloader", "system", "--logCallLocation", "false",
					"Engine.Midlet", "--propertiesjad", "game.jad"}), "emulator");
			thread.setDaemon(true);
			thread.start();
			waitFor(ready, 30000);
			// lets the screen that just became ready finish its start before keys arrive
			pause(1000);
		}
		waitFor(ready, 30000);
	}

	/** Waits until the condition holds; fails the test after millis. */
	public static void waitFor(BooleanSupplier condition, long millis) {
		long end = System.currentTimeMillis() + millis;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("condition not met within " + millis + " ms");
			}
			pause(20);
		}
	}

	/**
	 * Presses and releases a key: a Canvas game action (UP, FIRE, ...), or a key code as the device
	 * reports it (-6/-7 soft keys, '0'..'9', '*'), through the emulator's event queue.
	 */
	public static void press(int key) {
		int keyCode = key > 0 && key < 16 ? Midlet.game.getKeyCode(key) : key;
		MIDlet midlet = MIDletBridge.getCurrentMIDlet();
		DisplayAccess display = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
		display.keyPressed(keyCode);
		// Held over a few game ticks, as a finger does: a release clears the keys the screens read.
		pause(200);
		display.keyReleased(keyCode);
	}

	/** Reads a private field, for state the game shows nowhere else. */
	public static Object field(Class<?> type, Object owner, String name) {
		try {
			Field field = type.getDeclaredField(name);
			field.setAccessible(true);
			return field.get(owner);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	public static void pause(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
	}
}
