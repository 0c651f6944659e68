// Stand-in for the Nokia UI API's tone player, a device that no registry serves. It plays
// nothing; getState says playing from play until stop or release.
package com.nokia.mid.sound;

/**
 * Makes no sound, unlike Nokia's; its state only follows play, stop and release.
 */
public class Sound {
	public static final int SOUND_PLAYING = 0;
	public static final int SOUND_STOPPED = 1;
	public static final int FORMAT_TONE = 1;

	private int state = SOUND_STOPPED;

	public Sound(byte[] data, int type) {
		init(data, type);
	}

	public void init(byte[] data, int type) {
		state = SOUND_STOPPED;
	}

	public void play(int loop) {
		state = SOUND_PLAYING;
	}

	public void stop() {
		state = SOUND_STOPPED;
	}

	public void release() {
		state = SOUND_STOPPED;
	}

	public int getState() {
		return state;
	}
}
