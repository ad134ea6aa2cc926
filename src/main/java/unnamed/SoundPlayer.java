/*
 * Wraps a single MMAPI Player that plays one sound from /sound/ at a time. play and playOnce
 * release the current player before loading a different name, and currentSound lets a repeated
 * request for the same name skip reloading. release frees the player and clears that name.
 */
package unnamed;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class SoundPlayer {

	private Player player;

	private String[] TYPE = { // 音乐文件格式
	"audio/x-tone-seq", "audio/midi", "audio/x-wav" };

	private String currentSound = ""; // 正在播放的音乐名

	public String lastSound = "";
	public boolean lastLooping;

	public final void loadSound(String soundName, boolean looping, int type) {
		try {
			InputStream audioStream;
			// If the resource is missing, no player is created, and the callers then skip
			// starting. A loop count of -1 repeats the sound indefinitely.
			if ((audioStream = getClass().getResourceAsStream("/sound/" + soundName)) != null) {
				this.player = Manager.createPlayer(audioStream, this.TYPE[type]);
				this.player.realize();

				if (looping)
					this.player.setLoopCount(-1);
			}
			System.gc();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public final void play(String soundName, boolean looping, int type) {
		// A request for the sound already held returns at once, even if that sound has stopped.
		if (this.currentSound.equals(soundName)) {
			return;
		} else {
			release();
			loadSound(soundName, looping, type);
			this.lastSound = soundName;
			this.lastLooping = looping;
			try {
				if (this.player != null) {
					this.player.realize();
					this.player.prefetch();
					this.player.start();
					// currentSound is updated only after start succeeds, so a failed load does not
					// mark the name as playing.
					this.currentSound = soundName;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return;
		}
	}

	public final void playOnce(String soundName, boolean synchronize) {
		if (!this.currentSound.equals(soundName)) {
			release();
			// Always loads as type index 2, audio/x-wav, without looping. A repeated name reuses
			// the existing player, which is stopped and started again.
			loadSound(soundName, false, 2);
		}
		this.lastSound = soundName;
		this.lastLooping = false;
		try {
			if (this.player != null) {
				this.player.stop();
				this.player.realize();
				this.player.prefetch();
				this.player.start();
				this.currentSound = soundName;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public final void release() {
		try {
			if (this.player != null) {
				this.player.stop();
				this.player.deallocate();
				this.player.close();
				this.player = null;
				// Clearing the name makes the next play or playOnce reload even the same sound.
				this.currentSound = "";
				System.gc();
			}
			return;
		} catch (Exception e) {
		}
	}
}
