/*
 * Static front for one shared SpeechHelper, which is created on the first speak call and released
 * by shutdown; shutdown also clears ready until enable sets it again. speak returns false when the
 * engine throws, and isPlaying and stopSpeaking return false when there is no engine.
 */
package com.prisanex.textreader;

class TtsController {
	private static SpeechHelper engine = null;
	static boolean ready = true;

	public static boolean speak(String text, ReaderActivity activity) {
		if (engine == null)
			engine = new SpeechHelper(activity);
		boolean success = false;
		try {
			engine.speak(text);
			success = true;
		} catch (Exception err) {
		}
		return success;
	}

	public static void enable() {
		ready = true;
	}

	public static void shutdown() {
		if (engine != null)
			engine.shutdown();
		engine = null;
		ready = false;
	}

	public static boolean isPlaying() {
		return engine != null && engine.isSpeaking();
	}

	public static boolean stopSpeaking() {
		return engine != null && engine.stopSpeaking();
	}
}
