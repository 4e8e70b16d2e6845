/*
 * Stand-in for a phone's bass boost effect under Robolectric, whose own has no strength: here the
 * strength is supported, starts at 0 and keeps what is set.
 */
package com.homework.phone;

import android.media.audiofx.AudioEffect;
import android.media.audiofx.BassBoost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioEffect;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Optional;

@Implements(BassBoost.class)
public class PhoneBassBoost extends ShadowAudioEffect {

	@Override
	protected Optional<ByteBuffer> getDefaultParameter(ByteBuffer param) {
		switch (param.duplicate().order(ByteOrder.nativeOrder()).getInt(0)) {
		case BassBoost.PARAM_STRENGTH_SUPPORTED: return Optional.of(ByteBuffer.wrap(AudioEffect.intToByteArray(1)));
		case BassBoost.PARAM_STRENGTH: return Optional.of(ByteBuffer.wrap(AudioEffect.shortToByteArray((short) 0)));
		default: return Optional.empty();
		}
	}
}
