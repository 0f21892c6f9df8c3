import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Display;

import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

/**
 * Starts a MIDlet in MicroEmulator without a window, in this JVM, and reaches its classes through
 * the MIDlet's class loader (the one that rewrites their resource look-ups). Surefire gives every
 * test class a JVM of its own, so each class may start one MIDlet.
 */
public class MidletHarness {

	public static MIDlet midlet;

	public static void start(String midletClass) throws Exception {
		org.microemu.app.Headless.main(new String[] { "--device", "org/microemu/device/large/device.xml", "--rms", "memory", midletClass });
		for (int i = 0; i < 100 && (midlet = MIDletBridge.getCurrentMIDlet()) == null; i++)
			Thread.sleep(50);
	}

	public static Class<?> type(String name) throws ClassNotFoundException {
		return midlet.getClass().getClassLoader().loadClass(name);
	}

	private static Field field(Class<?> c, String name) throws NoSuchFieldException {
		for (; c != null; c = c.getSuperclass())
			for (Field f : c.getDeclaredFields())
				if (f.getName().equals(name)) {
					f.setAccessible(true);
					return f;
				}
		throw new NoSuchFieldException(name);
	}

	/** Static field when target is a class name, else instance field of target. */
	public static Object get(Object target, String name) throws Exception {
		if (target instanceof String)
			return field(type((String) target), name).get(null);
		return field(target.getClass(), name).get(target);
	}

	public static void set(Object target, String name, Object value) throws Exception {
		if (target instanceof String)
			field(type((String) target), name).set(null, value);
		else
			field(target.getClass(), name).set(target, value);
	}

	/** Calls the method of that name and argument count: static when target is a class name. */
	public static Object call(Object target, String name, Object... args) throws Exception {
		boolean isStatic = target instanceof String;
		for (Class<?> c = isStatic ? type((String) target) : target.getClass(); c != null; c = c.getSuperclass())
			for (Method m : c.getDeclaredMethods())
				if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
					m.setAccessible(true);
					return m.invoke(isStatic ? null : target, args);
				}
		throw new NoSuchMethodException(name);
	}

	public static DisplayAccess display() {
		return MIDletBridge.getMIDletAccess().getDisplayAccess();
	}

	/** Presses and releases a key on the current screen, as the device does, and waits till it is handled. */
	public static void key(int code) throws Exception {
		display().keyPressed(code);
		Thread.sleep(120);
		display().keyReleased(code);
		settle();
	}

	/** Waits until the emulator has handled every event sent so far. */
	public static void settle() throws Exception {
		CountDownLatch done = new CountDownLatch(1);
		Display.getDisplay(midlet).callSerially(done::countDown);
		if (!done.await(5, TimeUnit.SECONDS))
			throw new IllegalStateException("events not handled");
	}

	/** Taps the screen at x, y and waits till it is handled. */
	public static void tap(int x, int y) throws Exception {
		display().pointerPressed(x, y);
		display().pointerReleased(x, y);
		settle();
	}

	/** Holds the game's loop (its hidden flag), paints one frame of the canvas and returns the strings drawn in it. */
	public static java.util.List<String> shown(Object canvas) throws Exception {
		Object hidden = get(canvas, "hidden");
		set(canvas, "hidden", true);
		Thread.sleep(150);
		TextGraphics g = new TextGraphics();
		call(canvas, "paint", g);
		set(canvas, "hidden", hidden);
		return g.text;
	}

	/** Paints the current screen into an image, what a player would see. */
	public static Image screen() {
		Image image = Image.createImage(240, 320);
		display().paint(image.getGraphics());
		return image;
	}

	public interface Condition {
		boolean holds() throws Exception;
	}

	/** Waits up to ms milliseconds for the condition; returns whether it came to hold. */
	public static boolean waitFor(Condition c, long ms) throws Exception {
		long end = System.currentTimeMillis() + ms;
		while (!c.holds()) {
			if (System.currentTimeMillis() > end)
				return false;
			Thread.sleep(50);
		}
		return true;
	}
}
