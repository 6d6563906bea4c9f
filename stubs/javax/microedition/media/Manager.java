/*
 * Stand-in for the device's MMAPI Manager. MicroEmulator 2.0.4's players answer getControls()
 * with null, against the MMAPI contract, so the game could not keep a VolumeControl. This class,
 * compiled ahead of the emulator's jars on the class path, hands out SilentPlayer instead: it
 * keeps the contract (states, loop count, a VolumeControl among its controls) and plays nothing.
 */
package javax.microedition.media;

import java.io.InputStream;

public final class Manager {
	public static final String TONE_DEVICE_LOCATOR = "device://tone";

	public static String[] getSupportedContentTypes(String protocol) {
		return new String[] { "audio/midi", "audio/x-wav" };
	}

	public static String[] getSupportedProtocols(String contentType) {
		return new String[0];
	}

	public static Player createPlayer(String locator) throws MediaException {
		throw new MediaException(locator);
	}

	public static Player createPlayer(InputStream stream, String type) {
		return new SilentPlayer(type);
	}

	public static void playTone(int note, int duration, int volume) {
	}
}
