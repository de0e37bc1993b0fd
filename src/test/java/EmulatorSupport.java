/*
 * Gives the tests a working MicroEmulator, so the MIDlet can run, images can be drawn and record
 * stores opened. initFull wraps J2SE display, input and font parts in a context around a
 * NoUiDisplayComponent and passes it with its options to Common. setCurrentMidlet is called for a
 * MIDlet before that MIDlet loads images.
 */
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import javax.microedition.midlet.MIDlet;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/** Headless MicroEmulator for tests, set up once per JVM as org.microemu.app.Headless does. */
final class EmulatorSupport {
	/**
	 * Set only after initParams returns, so a failed setup leaves it false and the next call tries
	 * again.
	 */
	private static boolean done;

	/** Device of w x h pixels, in-memory RMS and the MIDlet bridge, with no window. */
	static synchronized void initFull(int w, int h) {
		// The check and the set both run under the class lock, so tests calling at once cannot set
		// up the emulator twice.
		if (done) {
			return;
		}
		EmulatorContext context = new EmulatorContext() {
			private final DisplayComponent displayComponent = new NoUiDisplayComponent();
			private final InputMethod inputMethod = new J2SEInputMethod();
			private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
			private final FontManager fontManager = new J2SEFontManager();
			public DisplayComponent getDisplayComponent() { return displayComponent; }
			public InputMethod getDeviceInputMethod() { return inputMethod; }
			public DeviceDisplay getDeviceDisplay() { return deviceDisplay; }
			public FontManager getDeviceFontManager() { return fontManager; }
			// Resources resolve as class resources of this test class, so they come from the test
			// classpath.
			public InputStream getResourceAsStream(String name) { return EmulatorSupport.class.getResourceAsStream(name); }
			public boolean platformRequest(String url) { return false; }
		};
		new Common(context).initParams(
				new ArrayList<String>(Arrays.asList("--rms", "memory", "--resizableDevice", "" + w, "" + h)),
				new DeviceEntry("Default device", null, DeviceImpl.DEFAULT_LOCATION, true, false), J2SEDevice.class);
		done = true;
	}

	/** Image.createImage(String) loads resources through the current MIDlet's class. */
	static void setCurrentMidlet(MIDlet midlet) {
		MIDletBridge.setCurrentMIDlet(midlet);
	}
}
