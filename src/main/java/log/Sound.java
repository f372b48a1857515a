/*
 * Plays one looping MIDI track at a time and reports whether a given track is still going.
 */
package log;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

// 背景音乐：每条音轨是 /res/music<N>.mid，循环播放。
public final class Sound {
	private Player player;
	private byte track;

	/**
	 * Stops the current track and loops the given one. Where the phone has no audio line the
	 * failure is printed and the game goes on.
	 */
	public final void play(byte track) {
		stop();
		this.track = track;
		try {
			player = Manager.createPlayer(getClass().getResourceAsStream("/res/music" + track + ".mid"), "audio/midi");
			// A loop count of -1 repeats the track until the player is closed.
			player.setLoopCount(-1);
			player.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public final void stop() {
		if (player != null) {
			player.close();
			player = null;
		}
		// Resetting track makes isPlaying false for every track once the music is stopped.
		track = 0;
	}

	public final boolean isPlaying(byte track) {
		return player != null && this.track == track && player.getState() == Player.STARTED;
	}
}
