/**
 * Keeps one looping background track at a volume from 0 to 5. start creates the first player, and
 * playTrack closes it and plays a new one for the chosen path. changeVolume clamps the level, then
 * restarts the current track or stops playback.
 */
final class SceneManager {
	SoundPlayer musicPlayer;

	private int trackCount = 0;
	int volume = 0;
	int currentTrack = 0;

	// 音乐路径
	private String[] trackPaths = {
		"/sys/city.mid",
		"/sys/main.mid",
		"/sys/battle.mid",
	};

	public final void start() {
		// playTrack ignores every index until this runs, since trackCount starts at 0.
		trackCount = trackPaths.length;
		musicPlayer = new SoundPlayer(trackPaths[0], true);
	}

	public final void playTrack(int index) {
		if (volume <= 0) return;
		
		if (index >= 0 && index < trackCount) {
			if (musicPlayer != null) {
                musicPlayer.close(); 
            }
            musicPlayer = null;

            currentTrack = index;
            musicPlayer = new SoundPlayer(trackPaths[index], true);

            if (musicPlayer != null) {
                musicPlayer.play();
                // Scales the 0..5 volume to 0..100 in steps of 20.
                musicPlayer.setVolume(volume * 20); // 音量同步
            }
		}
	}
	
	public final void stop() {
		if (musicPlayer != null) {
			musicPlayer.close();
		}
	}

	public final void changeVolume(int value) {
		volume += value;
		if (volume < 0) volume = 0;
		if (volume > 5) volume = 5;
		// 音量不为零时重新播放当前曲目，为零时关闭播放器
		if (volume > 0) {
			playTrack(currentTrack);
		} else if (volume == 0) {
			stop();
		} else {
			// 音量已限制在 0..5，此分支不会执行
			if(musicPlayer != null) {
				musicPlayer.setVolume(volume * 20);
			}
		}
	}
}
