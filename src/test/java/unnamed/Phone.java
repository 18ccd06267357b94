package unnamed;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.jar.Attributes;
import java.util.jar.JarFile;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.RecordStoreManager;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;

/**
 * The built MIDlet suite started in MicroEmulator's headless 240x320 phone, each start in a class loader of
 * its own. The test drives the canvas's game loop one tick at a time, on a clock of its own, and presses keys
 * through the canvas's key handling; it reads the game's state and the canvas's frame.
 */
final class Phone {
	/**
	 * Negative codes are the phone's special keys. Digit, '*' and '#' keys go by their character
	 * codes.
	 */
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7,
			CLEAR = -8;
	/**
	 * The system property suite.jar overrides the jar's path.
	 */
	static final File JAR = new File(System.getProperty("suite.jar", "target/unnamed-1.0.0.jar"));

	private final Common emulator;
	/** The last URL the game asked the phone to open. */
	String requestedUrl;
	private final MIDlet midlet;
	private final Object canvas;
	private long now;

	private Phone(RecordStoreManager store, String... properties) throws Exception {
		String suite = JAR.getPath();
		if (properties.length > 0) {
			suite = writeJad(properties).getPath();
		}
		// This is the headless launcher's own context. The proxy forwards every call to it except
		// platformRequest.
		final EmulatorContext context = (EmulatorContext) read(new Headless(), "context");
		// the phone records the URLs the game asks it to open instead of opening them
		emulator = new Common((EmulatorContext) Proxy.newProxyInstance(EmulatorContext.class.getClassLoader(),
				new Class<?>[] { EmulatorContext.class }, (proxy, method, args) -> {
					if (method.getName().equals("platformRequest")) {
						requestedUrl = (String) args[0];
						// The URL is only recorded, and the call answers false.
						return Boolean.FALSE;
					}
					return method.invoke(context, args);
				}));
		// With --rms memory the record stores live in memory, so a start without a store has
		// nothing saved. restart hands over the old store to keep what was saved.
		emulator.initParams(new java.util.ArrayList<String>(java.util.Arrays.asList("--rms", "memory",
				"--resizableDevice", "240", "320", suite)),
				new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
				J2SEDevice.class);
		if (store != null) {
			emulator.setRecordStoreManager(store);
		}
		emulator.initMIDlet(true);
		MIDlet started = null;
		Object current = null;
		// Polls every 25 ms, at most 200 times (5 s), until the game's SDKCanvas is the current
		// screen.
		for (int i = 0; i < 200 && (current == null || !current.getClass().getName().equals("com.ea.sdk.SDKCanvas")); i++) {
			Thread.sleep(25);
			started = MIDletBridge.getCurrentMIDlet();
			current = started == null ? null : Display.getDisplay(started).getCurrent();
		}
		midlet = started;
		canvas = current;
		// the test takes over the loop, once it runs: one tick at a time, on its own clock
		for (int i = 0; i < 200 && !((Boolean) read(canvas, "running")).booleanValue(); i++) {
			Thread.sleep(25);
		}
		// Clearing running stops the canvas's own loop. The 250 ms sleep gives its thread time to
		// see the flag before the test's ticks begin.
		write(canvas, "running", Boolean.FALSE);
		Thread.sleep(250);
		// From here on the ticks run on this clock, not the wall clock.
		now = System.currentTimeMillis();
	}

	/** Starts the game as a new user would: nothing saved. */
	static Phone start() throws Exception {
		return new Phone(null);
	}

	/** Starts the game from a jad beside the jar that adds these properties (name, value, ...). */
	static Phone startWithJad(String... properties) throws Exception {
		return new Phone(null, properties);
	}

	/** Closes the game and starts it again on the same phone, with what it saved. */
	Phone restart() throws Exception {
		// destroyApp(true) ends the game unconditionally. The new start then reuses this phone's
		// record store.
		invoke(midlet, "destroyApp", new Class<?>[] { boolean.class }, Boolean.TRUE);
		return new Phone(emulator.getRecordStoreManager());
	}

	/** Runs n ticks of the game loop. */
	Phone tick(int n) throws Exception {
		for (int i = 0; i < n; i++) {
			// 1000 / 12 is 83 in integer arithmetic, so 12 ticks advance 996 ms, not a full
			// second.
			now += 1000 / 12;
			invoke(canvas, "tick", new Class<?>[] { long.class }, Long.valueOf(now));
		}
		return this;
	}

	Phone press(int keyCode) throws Exception {
		invoke(canvas, "keyPressed", new Class<?>[] { int.class }, Integer.valueOf(keyCode));
		return this;
	}

	Phone release(int keyCode) throws Exception {
		invoke(canvas, "keyReleased", new Class<?>[] { int.class }, Integer.valueOf(keyCode));
		return this;
	}

	/** Presses and releases a key, a tick apart, and lets the game take it. */
	Phone tap(int keyCode) throws Exception {
		// Each tap takes three ticks: one with the key held, two after the release.
		return press(keyCode).tick(1).release(keyCode).tick(2);
	}

	/** Types keys one after the other: digits and '*', '#' as characters. */
	Phone type(String keys) throws Exception {
		for (int i = 0; i < keys.length(); i++) {
			// The char widens to its code, so '5' is key code 53.
			tap(keys.charAt(i));
		}
		return this;
	}

	/** Starts the game and answers the sound prompt "no", then waits for the main menu. */
	static Phone toMainMenu() throws Exception {
		return start().passIntro();
	}

	Phone passIntro() throws Exception {
		// Waits up to 400 ticks for gameState 4, the main menu, then runs two more.
		tick(30).tap(RIGHT_SOFT);
		for (int i = 0; i < 400 && intOf("GameEngine", "gameState") != 4; i++) {
			tick(1);
		}
		return tick(2);
	}

	/** A static field of a game class (package unnamed unless qualified). */
	Object get(String className, String field) throws Exception {
		Field f = gameClass(className).getDeclaredField(field);
		f.setAccessible(true);
		return f.get(null);
	}

	int intOf(String className, String field) throws Exception {
		return ((Number) get(className, field)).intValue();
	}

	boolean is(String className, String field) throws Exception {
		return ((Boolean) get(className, field)).booleanValue();
	}

	/** Calls a static method of a game class. */
	Object call(String className, String method, Class<?>[] types, Object... args) throws Exception {
		Method m = gameClass(className).getDeclaredMethod(method, types);
		m.setAccessible(true);
		return m.invoke(null, args);
	}

	/** The text of a string id in the current language. */
	String text(int id) throws Exception {
		return String.valueOf(call("com.ea.sdk.Text", "get", new Class<?>[] { int.class, gameClass("com.ea.sdk.TextBuffer") },
				Integer.valueOf(id), null));
	}

	/** The menu on top of the menu stack. */
	int menu() throws Exception {
		// menuStack and menuCursor are both indexed by menuDepth, the top of the stack.
		return ((int[]) get("GameEngine", "menuStack"))[intOf("GameEngine", "menuDepth")];
	}

	int cursor() throws Exception {
		return ((int[]) get("GameEngine", "menuCursor"))[intOf("GameEngine", "menuDepth")];
	}

	/** The item under the cursor of the current menu. */
	int item() throws Exception {
		return ((short[][]) get("GameEngine", "menuItems"))[menu()][cursor()];
	}

	/** Moves the menu cursor down to an item and selects it with fire. */
	Phone choose(int item) throws Exception {
		// Moves down only, at most 12 times. Throws if the item is still not under the cursor.
		for (int i = 0; i < 12 && item() != item; i++) {
			tap(DOWN);
		}
		if (item() != item) {
			throw new AssertionError("item " + item + " not offered in menu " + menu());
		}
		return tap(FIRE);
	}

	/** The ARGB pixels of the canvas's frame. */
	int[] frame() throws Exception {
		Image image = (Image) read(canvas, "frame");
		// Assumes a 240x320 frame image. The pixels are row-major, at index y * 240 + x.
		int[] rgb = new int[240 * 320];
		image.getRGB(rgb, 0, 240, 0, 0, 240, 320);
		return rgb;
	}

	/** True once the MIDlet has ended and the phone has gone back to its launcher. */
	boolean destroyed() {
		// An identity check: any other MIDlet, or none, counts as ended.
		return MIDletBridge.getCurrentMIDlet() != midlet;
	}

	Class<?> gameClass(String name) throws ClassNotFoundException {
		// Names without a dot are taken from package unnamed. Loading through this start's MIDlet
		// class loader reads the statics of this start, not those of an earlier one.
		return Class.forName(name.indexOf('.') < 0 ? "unnamed." + name : name, true,
				midlet.getClass().getClassLoader());
	}

	private static File writeJad(String... properties) throws Exception {
		// Writes test.jad beside the jar. Every start with properties overwrites it.
		File jad = new File(JAR.getParentFile(), "test.jad");
		Attributes manifest = new JarFile(JAR).getManifest().getMainAttributes();
		FileWriter out = new FileWriter(jad);
		for (Object key : manifest.keySet()) {
			// Copies only the manifest's MIDlet- and MicroEdition- attributes.
			if (key.toString().startsWith("MIDlet-") || key.toString().startsWith("MicroEdition-")) {
				out.write(key + ": " + manifest.get(key) + "\n");
			}
		}
		out.write("MIDlet-Jar-URL: " + JAR.getName() + "\nMIDlet-Jar-Size: " + JAR.length() + "\n");
		// Properties go in name, value pairs. An odd count throws ArrayIndexOutOfBoundsException
		// on the last name.
		for (int i = 0; i < properties.length; i += 2) {
			out.write(properties[i] + ": " + properties[i + 1] + "\n");
		}
		out.close();
		return jad;
	}

	/** A field of an object, declared in its class or a superclass. */
	static Object read(Object target, String field) throws Exception {
		Field f = field(target.getClass(), field);
		f.setAccessible(true);
		return f.get(target);
	}

	static void write(Object target, String field, Object value) throws Exception {
		Field f = field(target.getClass(), field);
		f.setAccessible(true);
		f.set(target, value);
	}

	private static Field field(Class<?> type, String name) throws NoSuchFieldException {
		// The nearest declaration wins, so a field redeclared in a subclass hides the superclass's
		// field.
		for (Class<?> c = type; c != null; c = c.getSuperclass()) {
			try {
				return c.getDeclaredField(name);
			} catch (NoSuchFieldException e) {
				// look in the superclass
			}
		}
		throw new NoSuchFieldException(name);
	}

	static Object invoke(Object target, String method, Class<?>[] types, Object... args) throws Exception {
		// Parameter types must match the declaration exactly. The nearest class that declares the
		// method wins.
		for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
			try {
				Method m = c.getDeclaredMethod(method, types);
				m.setAccessible(true);
				return m.invoke(target, args);
			} catch (NoSuchMethodException e) {
				// look in the superclass
			}
		}
		throw new NoSuchMethodException(method);
	}
}
