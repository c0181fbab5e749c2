/*
 * Reads half a second of microphone audio on a worker thread, decodes its framed bytes and reports
 * them to the registered listeners. onConnected is called when every stop cell is quiet;
 * onFailedSignal is called when one is loud or a read fails; record never calls onSuccess. The
 * copy-on-write list and the volatile flag let other threads add listeners or call release while
 * the worker runs.
 */
package com.torridor.ilucir.interfaces;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

// Checks that the analyzer answers through the audio input. Its reply is framed in cells of CELL
// samples: a cell is 1 when its mean absolute sample is above THRESHOLD, else 0. The line idles
// quiet; each byte is a loud start cell, eight data cells least significant bit first and a quiet
// stop cell.
public class AudioController {

	public interface OnResultListener {
		void onConnected(List<Integer> decodedValue);

		void onSuccess(List<Integer> decodedValue);

		void onFailedSignal(List<Integer> value);
	}

	private static final int SAMPLE_RATE = 44100;
	public static final int CELL = 100;
	private static final int THRESHOLD = 2000;

	private final List<OnResultListener> listeners = new CopyOnWriteArrayList<>();
	private volatile boolean released;

	public AudioController(Context context) {
	}

	public void addResultListener(OnResultListener listener) {
		listeners.add(listener);
	}

	public void removeResultListener(OnResultListener listener) {
		listeners.remove(listener);
	}

	// Records about half a second on a worker thread and hands the decoded bytes to the listeners.
	public void checkConnection() {
		new Thread(this::record).start();
	}

	// Stops a check in progress; its recorder is freed and its result dropped.
	public void release() {
		released = true;
	}

	private void record() {
		// 22050 samples is half a second at 44100 Hz; the buffer size is in bytes, two per sample.
		short[] samples = new short[SAMPLE_RATE / 2];
		AudioRecord recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
				AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, samples.length * 2);
		boolean read = recorder.getState() == AudioRecord.STATE_INITIALIZED;
		int count = 0;
		if (read) {
			recorder.startRecording();
			while (read && count < samples.length && !released) {
				int got = recorder.read(samples, count, samples.length - count);
				// A negative got is an error code: read turns false, so the loop ends and decode
				// is skipped.
				read = got >= 0;
				count += got;
			}
			recorder.stop();
		}
		recorder.release();
		List<Integer> values = new ArrayList<>();
		boolean decoded = read && decode(samples, count, values);
		for (OnResultListener listener : listeners) {
			// Checked per listener, so a release during delivery stops the remaining calls.
			if (released) {
				return;
			} else if (decoded) {
				listener.onConnected(values);
			} else {
				listener.onFailedSignal(values);
			}
		}
	}

	// Adds each framed byte to values; false when a stop cell is loud.
	private static boolean decode(short[] samples, int count, List<Integer> values) {
		int i = 0;
		// Only whole 1000-sample frames are decoded; a byte that starts later is left out.
		while (i + 10 * CELL <= count) {
			// The idle line is quiet: a byte starts at the first loud sample.
			if (Math.abs(samples[i]) <= THRESHOLD) {
				i++;
				continue;
			}
			int value = 0;
			for (int bit = 0; bit < 8; bit++) {
				// Bit b is cell b+1 after the start; 0x5a makes cells 2, 4, 5 and 7 loud.
				if (loud(samples, i + (bit + 1) * CELL)) {
					value |= 1 << bit;
				}
			}
			if (loud(samples, i + 9 * CELL)) {
				return false;
			}
			values.add(value);
			i += 10 * CELL;
		}
		return true;
	}

	private static boolean loud(short[] samples, int from) {
		long sum = 0;
		for (int i = from; i < from + CELL; i++) {
			sum += Math.abs(samples[i]);
		}
		// Integer mean: a cell summing 200100 gives 2001 and is loud, while one summing 200000
		// gives 2000 and is not.
		return sum / CELL > THRESHOLD;
	}
}
