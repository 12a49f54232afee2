/*
 * Connects voice search to a SearchDialog. A SpeechRecognizer is created only when the device
 * supports recognition, and its callbacks are passed to the dialog as status text. The first
 * result is put into the query box and the filter is applied. close sets closed, which makes later
 * results and errors be ignored, and cancels and destroys the recognizer.
 */
package tv.clear.player;

import android.os.Bundle;
import android.speech.RecognitionListener;
import android.speech.SpeechRecognizer;

import java.util.ArrayList;

public final class VoiceSearchListener implements RecognitionListener, AutoCloseable
{
	public final StatusDialog callback;
	/**
	 * Stays null when recognition is unavailable; close checks for that.
	 */
	public SpeechRecognizer recognizer;
	public boolean closed;
	public boolean listening;

	public VoiceSearchListener(MainActivity activity, StatusDialog callback)
	{
		this.callback = callback;
		if(SpeechRecognizer.isRecognitionAvailable(activity))
		{
			recognizer = SpeechRecognizer.createSpeechRecognizer(activity);
			recognizer.setRecognitionListener(this);
		}
	}

	@Override
	public void close()
	{
		closed = true;
		listening = false;
		if(recognizer != null)
		{
			recognizer.cancel();
			recognizer.destroy();
			recognizer = null;
		}
	}

	@Override
	public void onResults(Bundle results)
	{
		if(closed) return;
		listening = false;
		ArrayList<String> spoken = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
		// Listening mode is cleared before the result is checked, so every path below leaves it.
		callback.setListening("", false);
		if(spoken == null || spoken.isEmpty())
		{
			// An empty result list is reported the same way as a no-match error.
			onError(SpeechRecognizer.ERROR_NO_MATCH);
			return;
		}
		String text = spoken.get(0);
		// A blank best guess moves focus back to the voice button and leaves the query unchanged.
		if(text == null || text.trim().isEmpty())
		{
			callback.voiceButton.requestFocus();
			return;
		}
		text = text.trim();
		// The query keeps at most the first 80 characters of the trimmed text, so a 100-character
		// transcript keeps characters 0 to 79.
		callback.queryInput.setText(text.substring(0, Math.min(80, text.length())));
		callback.applyFilter(true);
	}

	@Override
	public void onError(int error)
	{
		if(closed) return;
		listening = false;
		// No-match and speech timeout share one message, both network errors share another, and
		// unknown codes get the generic one.
		String message = switch(error)
		{
			case SpeechRecognizer.ERROR_AUDIO -> "Microphone unavailable. Check your remote or use the keyboard.";
			case SpeechRecognizer.ERROR_NO_MATCH, SpeechRecognizer.ERROR_SPEECH_TIMEOUT -> "Didn't catch that. Try again or use the keyboard.";
			case SpeechRecognizer.ERROR_NETWORK, SpeechRecognizer.ERROR_NETWORK_TIMEOUT -> "Voice search couldn't connect. Try again.";
			case SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS -> "Microphone access is needed for voice search.";
			default -> "Voice search couldn't start. Try again or use the keyboard.";
		};
		callback.setListening(message, false);
		callback.voiceButton.requestFocus();
	}

	@Override
	public void onReadyForSpeech(Bundle params)
	{
		callback.setListening("Listening… Say a channel, group or playlist", true);
	}

	@Override
	public void onPartialResults(Bundle partial)
	{
		// Partial transcripts are shown as live status text while listening mode stays on.
		ArrayList<String> spoken = partial.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
		if(spoken == null || spoken.isEmpty()) return;
		String text = spoken.get(0);
		callback.setListening(text, true);
	}

	@Override
	public void onEndOfSpeech()
	{
		callback.setListening("Finding your channel…", true);
	}

	@Override public void onBeginningOfSpeech()
	{
	}

	@Override public void onRmsChanged(float rmsdB)
	{
	}

	@Override public void onBufferReceived(byte[] buffer)
	{
	}

	@Override public void onEvent(int eventType, Bundle params)
	{
	}
}
