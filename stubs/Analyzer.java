/*
 * Samples depend only on the read position, and isBlocking is ignored: every request is filled
 * whole.
 */
package stubs;

import com.torridor.ilucir.interfaces.AudioController;

import org.robolectric.shadows.ShadowAudioRecord;

// Stand-in for the analyzer, a device that is not rebuilt here. Plugged into the audio input with
// ShadowAudioRecord.setSource, it answers its bytes once in AudioController's framing after a
// little silence, then stays silent. Bit 8 of a value, when set, makes its stop cell loud.
public class Analyzer implements ShadowAudioRecord.AudioRecordSource {

	private static final int SILENCE = 1050;

	private final int[] bytes;
	private int position;

	public Analyzer(int... bytes) {
		this.bytes = bytes;
	}

	@Override
	public synchronized int readInShortArray(short[] audioData, int offsetInShorts, int sizeInShorts,
			boolean isBlocking) {
		for (int i = 0; i < sizeInShorts; i++, position++) {
			int cell = Math.floorDiv(position - SILENCE, AudioController.CELL);
			boolean loud = cell >= 0 && cell / 10 < bytes.length && ((bytes[cell / 10] << 1 | 1) >> cell % 10 & 1) == 1;
			audioData[offsetInShorts + i] = (short) (loud ? (position % 10 < 5 ? 8000 : -8000) : 0);
		}
		return sizeInShorts;
	}
}
