import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Background music: a media player made from a resource of the suite. Any media error leaves the
 * player as it is, and the game goes on without sound.
 */
public final class MusicPlayer {
	Player player;

	public MusicPlayer(String resource, String type) {
		try {
			InputStream stream = getClass().getResourceAsStream(resource);
			player = Manager.createPlayer(stream, type);
			player.realize();
		} catch (Exception ex) {
		}
	}

	/**
	 * Loops the music the given number of times; 0 repeats it until stop.
	 */
	final void play(int loops) {
		try {
			player.setLoopCount(loops == 0 ? -1 : loops);
			player.start();
		} catch (Exception ex) {
		}
	}

	final void stop() {
		try {
			player.stop();
		} catch (Exception ex) {
		}
	}
}
