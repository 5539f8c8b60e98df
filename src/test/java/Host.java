import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.TextBox;

import org.microemu.DisplayAccess;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.impl.DeviceDisplayImpl;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.impl.Rectangle;
import org.microemu.device.j2se.J2SEDevice;

/**
 * Runs WMidletKim in MicroEmulator's Headless host, presses its keys through the display as a
 * player's keys arrive, and reads the game's state from the MIDlet's own class loader.
 */
final class Host {
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;

	Object midlet, canvas;
	Class<?> game;
	DisplayAccess display;

	/**
	 * Starts the game on the default phone with a canvas of 176 x height pixels (176 x 176 as
	 * the phone has it). rms is "memory" or "file" (the file store lives under user.home, set by
	 * the pom).
	 */
	static Host start(int height, String rms) throws Exception {
		Field context = Headless.class.getDeclaredField("context");
		context.setAccessible(true);
		DeviceImpl phone = DeviceImpl.create((EmulatorContext) context.get(new Headless()), Host.class.getClassLoader(), "org/microemu/device/default/device.xml", J2SEDevice.class);
		((DeviceDisplayImpl) phone.getDeviceDisplay()).setDisplayPaintable(new Rectangle(0, 22, 176, height));
		DeviceFactory.setDevice(phone);
		Headless.main(new String[] {"--rms", rms, "WMidletKim"});
		Host h = new Host();
		h.midlet = MIDletBridge.getCurrentMIDlet();
		h.game = h.midlet.getClass().getClassLoader().loadClass("GameLevelCanvas");
		h.canvas = h.midlet.getClass().getField("gamek").get(h.midlet);
		h.display = MIDletBridge.getMIDletAccess().getDisplayAccess();
		return h;
	}

	/** Starts the game and skips its intro with a key, as a player does. */
	static Host menu(int height, String rms) throws Exception {
		Host h = start(height, rms);
		h.waitFor("stage", -5);
		h.key('7');
		h.waitFor("stage", 0);
		return h;
	}

	/** Ends the game loop and the MIDlet, so that the next start is a fresh one. */
	void stop() throws Exception {
		set("stopped", true);
		if (MIDletBridge.getCurrentMIDlet() == midlet) {
			sync();
			MIDletBridge.getMIDletAccess().destroyApp(true);
		}
	}

	Object get(String field) throws Exception {
		return game.getField(field).get(null);
	}

	int i(String field) throws Exception {
		return ((Integer) get(field)).intValue();
	}

	Object at(String field, int index) throws Exception {
		return Array.get(get(field), index);
	}

	void set(String field, Object value) throws Exception {
		game.getField(field).set(null, value);
	}

	/** Calls a method of the running canvas by name, on the event thread. */
	Object call(final String name, final Object... args) throws Exception {
		final Object[] result = new Object[2];
		display.getDisplay().callSerially(new Runnable() {
			public void run() {
				try {
					for (Method m : game.getMethods()) {
						if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
							result[0] = m.invoke(canvas, args);
						}
					}
				} catch (Exception e) {
					result[1] = e;
				}
			}
		});
		sync();
		if (result[1] != null) {
			throw (Exception) result[1];
		}
		return result[0];
	}

	/** Waits until every event queued so far, keys included, has been handled. */
	void sync() throws Exception {
		final CountDownLatch done = new CountDownLatch(1);
		display.getDisplay().callSerially(new Runnable() {
			public void run() {
				done.countDown();
			}
		});
		if (!done.await(10, TimeUnit.SECONDS)) {
			throw new AssertionError("the event thread does not answer");
		}
	}

	void key(int code) throws Exception {
		press(code);
		sync();
	}

	/** A key press with no wait, for the one that ends the MIDlet. */
	void press(int code) {
		display.keyPressed(code);
		display.keyReleased(code);
	}

	void keys(int... codes) throws Exception {
		for (int code : codes) {
			key(code);
		}
	}

	/** Holds a key down for a while, as the scrolling expects. */
	void hold(int code, int millis) throws Exception {
		display.keyPressed(code);
		sync();
		Thread.sleep(millis);
		display.keyReleased(code);
		sync();
	}

	/** Polls for up to 15 s until done holds, then lets the queued events run. */
	void until(String what, Callable<Boolean> done) throws Exception {
		long end = System.currentTimeMillis() + 15000;
		while (!done.call()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError(what);
			}
			Thread.sleep(20);
		}
		sync();
	}

	void waitFor(final String field, final Object value) throws Exception {
		until(field + " is not " + value, () -> value.equals(get(field)));
	}

	/** Chooses the name box's OK command with the given text, as the soft key does. */
	void enterName(String name) throws Exception {
		TextBox box = (TextBox) midlet.getClass().getField("TBJmeno").get(midlet);
		box.setString(name);
		display.commandAction((Command) midlet.getClass().getField("CJmenoOk").get(midlet), box);
		sync();
	}

	void waitForNameBox() throws Exception {
		Object box = midlet.getClass().getField("TBJmeno").get(midlet);
		until("the name box is not shown", () -> display.getCurrent() == box);
	}
}
