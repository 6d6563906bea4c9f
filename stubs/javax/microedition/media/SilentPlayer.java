/*
 * Stand-in for a device media player, handed out by the Manager stand-in: it moves through the
 * MMAPI player states and is its own VolumeControl, but plays nothing.
 */
package javax.microedition.media;

import javax.microedition.media.control.VolumeControl;

final class SilentPlayer implements Player, VolumeControl {
	private final String type;
	private int state = UNREALIZED;
	private int level = 100;
	private boolean muted;

	SilentPlayer(String type) {
		this.type = type;
	}

	public void realize() {
		if (state == UNREALIZED) state = REALIZED;
	}

	public void prefetch() {
		realize();
		if (state == REALIZED) state = PREFETCHED;
	}

	/**
	 * From CLOSED this still ends in STARTED, unlike MMAPI, which throws IllegalStateException
	 * when start is called on a closed player.
	 */
	public void start() {
		prefetch();
		state = STARTED;
	}

	public void stop() {
		if (state == STARTED) state = PREFETCHED;
	}

	public void deallocate() {
		if (state == PREFETCHED) state = REALIZED;
	}

	public void close() {
		state = CLOSED;
	}

	public long setMediaTime(long now) {
		return 0;
	}

	public long getMediaTime() {
		return 0;
	}

	public int getState() {
		return state;
	}

	public long getDuration() {
		return 0;
	}

	public String getContentType() {
		return type;
	}

	public void setLoopCount(int count) {
	}

	public void addPlayerListener(PlayerListener listener) {
	}

	public void removePlayerListener(PlayerListener listener) {
	}

	public Control[] getControls() {
		return new Control[] { this };
	}

	public Control getControl(String name) {
		return name.endsWith("VolumeControl") ? this : null;
	}

	public void setMute(boolean mute) {
		muted = mute;
	}

	public boolean isMuted() {
		return muted;
	}

	public int setLevel(int value) {
		level = value < 0 ? 0 : value > 100 ? 100 : value;
		return level;
	}

	public int getLevel() {
		return level;
	}
}
