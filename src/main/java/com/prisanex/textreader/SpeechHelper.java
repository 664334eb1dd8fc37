package com.prisanex.textreader;

import android.os.Message;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;

import java.util.HashMap;

/**
 * Wraps a TextToSpeech engine. Text passed in before the engine is ready is kept and spoken from
 * onInit, and completion of the latest utterance posts a message with arg1 10 to the controller's
 * handler.
 */
class SpeechHelper implements TextToSpeech.OnInitListener,
        TextToSpeech.OnUtteranceCompletedListener {

    private final ReaderActivity activity;
    private TextToSpeech tts;
    private String text;
    private String utteranceId;
    private boolean ready;

    /**
     * Creates instance of the <code>SpeechHelper</code> class.
     *
     * @param activity The <code>ReaderActivity</code> instance object.
     */
    public SpeechHelper(ReaderActivity activity) {
        text = null;
        this.activity = activity;
        ready = false;
        tts = new TextToSpeech(activity, this);
    }

    /**
     * Speaks a specified text. If the engine is not ready yet, the text is
     * kept and spoken once the engine has been initialized.
     *
     * @param text The text to be spoke.
     */
    public void speak(String text) {
        // The text is stored even when the engine is not ready, so that onInit can speak it later.
        this.text = text;
        if (tts != null && ready) {
            // A fresh id per call lets onUtteranceCompleted recognise only the most recent
            // utterance.
            utteranceId = activity.getString(R.string.aa) + SystemClock.currentThreadTimeMillis();
            HashMap<String, String> params = new HashMap<String, String>();
            params.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, utteranceId);
            // QUEUE_FLUSH drops whatever is playing or queued, so only this text is spoken.
            tts.speak(text, TextToSpeech.QUEUE_FLUSH, params);
        }
    }

    /**
     * Checks whether the text speaking is active.
     *
     * @return The boolean value showing the text speaking is active.
     */
    public boolean isSpeaking() {
        boolean r = false;
        if (tts != null) {
            try {
                r = tts.isSpeaking();
            } catch (Throwable e) {
                // Do nothing in this case.
            }
        }
        return r;
    }

    /**
     * Stops speaking.
     *
     * @return The boolean value showing that an utterance was being spoken
     *         when the speaking was stopped.
     */
    public boolean stopSpeaking() {
        boolean r = false;
        if (tts != null) {
            // This is true only when speech is running and the current utterance has not already
            // been stopped.
            if (isSpeaking() && utteranceId.length() > 0) {
                r = true;
            }
            // Clearing the id means the stopped utterance's completion callback no longer matches,
            // so no completion message is sent.
            utteranceId = "";
            try {
                tts.stop();
            } catch (Throwable e) {
                // Do nothing in this case.
            }
        }
        return r;
    }

    /**
     * Shuts down the speech engine.
     */
    public void shutdown() {
        if (tts != null) {
            try {
                tts.shutdown();
            } catch (Throwable e) {
                // Do nothing in this case.
            }
            // With tts set to null every other method does nothing, and a second shutdown is
            // harmless.
            tts = null;
            text = null;
            ready = false;
        }
    }

    // TextToSpeech.OnInitListener events processing.
    @Override
    public void onInit(int status) {
        if (status == TextToSpeech.SUCCESS) {
            // tts is null when shutdown ran before initialization finished.
            if (tts != null) {
                tts.setOnUtteranceCompletedListener(this);
                ready = true;
            }
            try {
                if (text != null) {
                    speak(text);
                }
            } catch (Exception e) {
                // Do nothing in this case.
            }
        } else {
            // A failed initialization releases the engine, so later speak calls do nothing.
            shutdown();
        }
    }

    // TextToSpeech.OnUtteranceCompletedListener events processing.
    @Override
    public void onUtteranceCompleted(String id) {
        // Ids from flushed or stopped utterances are ignored. The message hands the event over to
        // the handler's thread.
        if (utteranceId.compareTo(id) == 0) {
            // Send message to the looper which informs that the speaking
            // process has completed.
            Message msg = new Message();
            msg.arg1 = 10;
            activity.state.handler.sendMessage(msg);
        }
    }
}
