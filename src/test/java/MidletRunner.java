import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.midlet.MIDlet;

import org.junit.internal.runners.statements.Fail;
import org.junit.runners.BlockJUnit4ClassRunner;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.junit.runners.model.Statement;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.classloader.MIDletClassLoader;
import org.microemu.app.util.MIDletResourceLoader;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.log.Logger;
import org.microemu.util.MemoryRecordStoreManager;

/**
 * Runs each test method in MicroEmulator, as the game runs on the device: a window-less emulator
 * with a 240x320 screen, and for every test a new MIDlet class loader over target/classes and
 * target/test-classes (so the game's resource reads work, and statics start fresh) and a new
 * in-memory record store. The test class itself is loaded by that class loader, so its code uses
 * the game's classes directly.
 */
public class MidletRunner extends BlockJUnit4ClassRunner {
	private static Common emulator;
	/** The URLs the MIDlet asked the device to open (platformRequest) in the current test. */
	public static final List<String> platformRequests = new ArrayList<String>();

	public MidletRunner(Class<?> testClass) throws InitializationError {
		super(testClass);
	}

	protected Statement methodBlock(FrameworkMethod method) {
		try {
			Class<?> reloaded = newClassLoader().loadClass(getTestClass().getName());
			return new Runner(reloaded).block(new FrameworkMethod(reloaded.getMethod(method.getName())));
		} catch (Throwable e) {
			return new Fail(e);
		}
	}

	private static final class Runner extends BlockJUnit4ClassRunner {
		Runner(Class<?> testClass) throws InitializationError {
			super(testClass);
		}

		Statement block(FrameworkMethod method) {
			return methodBlock(method);
		}
	}

	private static synchronized ClassLoader newClassLoader() throws Exception {
		File testClasses = new File(MidletRunner.class.getProtectionDomain().getCodeSource().getLocation().toURI());
		if (emulator == null) {
			System.setProperty("java.awt.headless", "true");
			Logger.setLocationEnabled(false);
			Field f = Headless.class.getDeclaredField("context");
			f.setAccessible(true);
			final EmulatorContext context = (EmulatorContext) f.get(new Headless());
			emulator = new Common((EmulatorContext) Proxy.newProxyInstance(MidletRunner.class.getClassLoader(),
					new Class<?>[] { EmulatorContext.class }, new InvocationHandler() {
						public Object invoke(Object proxy, Method m, Object[] args) throws Throwable {
							if (m.getName().equals("platformRequest")) {
								platformRequests.add((String) args[0]);
								return Boolean.FALSE;
							}
							return m.invoke(context, args);
						}
					}));
			emulator.initParams(new ArrayList<String>(Arrays.asList("--device", "org/microemu/device/resizable/device.xml",
					"--resizableDevice", "240", "320")),
					new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true), J2SEDevice.class);
		}
		platformRequests.clear();
		emulator.setRecordStoreManager(new MemoryRecordStoreManager());
		// Only what target/classes and target/test-classes hold is the MIDlet's (and rewritten);
		// the rest (JUnit, the emulator, this runner) is shared from the class path.
		MIDletClassLoader loader = new MIDletClassLoader(MidletRunner.class.getClassLoader()) {
			public boolean classLoadByParent(String name) {
				return super.classLoadByParent(name) || name.startsWith("MidletRunner")
						|| findResource(getClassResourceName(name)) == null;
			}
		};
		loader.addURL(new File(testClasses.getParentFile(), "classes").toURI().toURL());
		loader.addURL(testClasses.toURI().toURL());
		MIDletResourceLoader.classLoader = loader;
		return loader;
	}

	/** Starts a MIDlet as the emulator does (the previous test's MIDlet is destroyed first). */
	public static MIDlet startMidlet(Class<?> midletClass) throws Exception {
		Method start = Common.class.getDeclaredMethod("startMidlet", Class.class, org.microemu.MIDletAccess.class);
		start.setAccessible(true);
		MIDletContext context = (MIDletContext) start.invoke(emulator, midletClass, MIDletBridge.getMIDletAccess());
		if (context == null) {
			throw new IllegalStateException("MIDlet did not start: " + midletClass);
		}
		return context.getMIDlet();
	}
}
