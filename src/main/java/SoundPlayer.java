/*
 * Wraps one MMAPI Player for a resource file. The constructor picks MIDI or WAV by the path's
 * ending, then realizes and prefetches the player so that start has little setup left. It also
 * keeps the player's VolumeControl. Failures are printed and leave player null, which close and
 * play check for.
 */
import javax.microedition.media.Control;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class SoundPlayer {
	private Player player;
	private VolumeControl volumeControl;
	private boolean looping = true;

	SoundPlayer(String path, boolean isLoop) {
		looping = isLoop;
		try {
			if (path.endsWith("mid")) {
				player = Manager.createPlayer(getClass().getResourceAsStream(path), "audio/midi");
			} else {
				player = Manager.createPlayer(getClass().getResourceAsStream(path), "audio/x-wav");
			}

			if (player != null) {
				player.realize();
				player.prefetch();
				// A looping player repeats without end (-1).
				if (looping) {
					player.setLoopCount(-1);
				} else {
					player.setLoopCount(1);
				}
			}
		} catch (Exception e) {
			System.out.println(e);
			player = null;
		}
		if (player != null) {
			// If several controls are VolumeControl, the last one found is kept.
			Control[] cs = player.getControls();
			for (int i = 0; i < cs.length; i++) {
				if (cs[i] instanceof VolumeControl) {
					volumeControl = (VolumeControl)cs[i];
				}
			}
		}
	}

	public final void close() {
		if (player != null) {
			player.close();
		}
	}

	public final void play() {
		if(looping == false) {
			if(player != null && player.getState() == Player.PREFETCHED) {
				try {
					player.setMediaTime(-1L);
				} catch(MediaException err){
					System.out.println(err);
				}
			}
		}
		if (player != null) {
			try {
				player.start();

				// The control is looked up again after start, replacing the one found in the
				// constructor.
				Control[] cs = player.getControls();
				for (int i = 0; i < cs.length; i++) {
					if (cs[i] instanceof VolumeControl) {
						volumeControl = (VolumeControl)cs[i];
					}
				}
			} catch (MediaException e) {
				System.out.println(e);
			}
		}
	}

	public final int setVolume(int volume) {
		// The level uses VolumeControl's 0 to 100 scale, and the return value is the level
		// actually set.
		return volumeControl.setLevel(volume);
	}
}
