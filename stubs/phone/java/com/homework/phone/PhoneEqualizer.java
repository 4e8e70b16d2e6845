/*
 * Stand-in for a phone's equalizer effect under Robolectric, which answers only the band count:
 * five bands with their frequency ranges, a level range of -1500..1500 mB, band levels that are
 * kept, and presets among which are "Normal" and "Flat"; using a preset sets its band levels.
 */
package com.homework.phone;

import android.media.audiofx.AudioEffect;
import android.media.audiofx.Equalizer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioEffect;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Optional;

@Implements(Equalizer.class)
public class PhoneEqualizer extends ShadowAudioEffect {

	/** The bands' edges in milliHertz: band i runs from EDGES[i] to EDGES[i + 1]. */
	private static final int[] EDGES = {30000, 120000, 460000, 1800000, 7000000, 20000000};
	private static final int[] CENTRES = {60000, 230000, 910000, 3600000, 14000000};
	private static final String[] PRESETS = {"Normal", "Classical", "Dance", "Flat"};
	private static final short[][] PRESET_LEVELS = {{300, 0, 0, 0, 300}, {500, 300, -200, 400, 400}, {600, 0, 200, 400, 100}, {0, 0, 0, 0, 0}};

	@Implementation
	protected int native_setParameter(int psize, byte[] param, int vsize, byte[] value) {
		if (AudioEffect.byteArrayToInt(param) == Equalizer.PARAM_CURRENT_PRESET)
			for (int band = 0; band < EDGES.length - 1; band++) {
				byte[] key = AudioEffect.concatArrays(AudioEffect.intToByteArray(Equalizer.PARAM_BAND_LEVEL), AudioEffect.intToByteArray(band));
				super.native_setParameter(key.length, key, 2, AudioEffect.shortToByteArray(PRESET_LEVELS[AudioEffect.byteArrayToShort(value)][band]));
			}
		return super.native_setParameter(psize, param, vsize, value);
	}

	@Override
	protected Optional<ByteBuffer> getDefaultParameter(ByteBuffer param) {
		ByteBuffer p = param.duplicate().order(ByteOrder.nativeOrder());
		int arg = p.limit() >= 8 ? p.getInt(4) : 0;
		ByteBuffer out = ByteBuffer.allocate(32).order(ByteOrder.nativeOrder());
		switch (p.getInt(0)) {
		case Equalizer.PARAM_NUM_BANDS: out.putShort((short) (EDGES.length - 1)); break;
		case Equalizer.PARAM_LEVEL_RANGE: out.putShort((short) -1500).putShort((short) 1500); break;
		case Equalizer.PARAM_BAND_LEVEL: out.putShort((short) 0); break;
		case Equalizer.PARAM_CENTER_FREQ: out.putInt(CENTRES[arg]); break;
		case Equalizer.PARAM_BAND_FREQ_RANGE: out.putInt(EDGES[arg]).putInt(EDGES[arg + 1]); break;
		case Equalizer.PARAM_GET_BAND:
			short band = 0;
			while (band < EDGES.length - 2 && arg >= EDGES[band + 1]) band++;
			out.putShort(band);
			break;
		case Equalizer.PARAM_GET_NUM_OF_PRESETS: out.putShort((short) PRESETS.length); break;
		case Equalizer.PARAM_GET_PRESET_NAME: out.put(PRESETS[arg].getBytes(StandardCharsets.ISO_8859_1)).put((byte) 0); break;
		default: return Optional.empty();
		}
		out.flip();
		return Optional.of(out.slice());
	}
}
