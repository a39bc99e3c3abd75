/*
 * Switches the face AR view between a mask, a sticker and glasses through static UlsFaceAR and
 * UlsGlassesTryOn calls. A non-empty mask turns glasses off, and loading glasses turns the mask
 * off and clears the animation at index 0, so the last choice decides what shows.
 */
package com.bellatro.meets.uitls;

import com.beltelor.UlsFaceAR;
import com.beltelor.glassestryon.TrackerFragment;
import com.beltelor.renderer.UlsGlassesTryOn;

public class ULseeUtils {

	private final String TAG = getClass().getSimpleName();

	/**
	 * The mask is set even when maskPack is null or empty; only a non-empty value switches the
	 * mask on and the glasses off.
	 */
	public static void chooseMask(String maskPack) {
		UlsFaceAR.setMask(maskPack);
		if (maskPack != null && !"".equals(maskPack)) {
			UlsFaceAR.showMask(true);
			UlsFaceAR.showGlasses(false);
		}
	}

	public void chooseSticker(int itemPosition, String sticker, int locationPoint, boolean headflag, float imgscale, UlsFaceAR.AnimCenterType anchor) {
		if (sticker != null && !"".equals(sticker)) {
			UlsFaceAR.insertAnimationObjectAtIndex(itemPosition, sticker, locationPoint, headflag, imgscale, anchor);
		} else {
			UlsFaceAR.cleanAnimationObjectAtIndex(0);
			LogUtils.e(TAG, "sticker is null or empty");
		}

	}

	public void chooseGlasses(TrackerFragment tf, String leg, String lens, String frame) {

		// All three paths and tf are checked before any display state changes, so a rejected call
		// leaves the current mask or sticker on screen.
		if (leg == null || "".equals(leg) ||tf==null) {
			throw new RuntimeException("glassesLeg is null or empty");
		}
		if (lens == null || "".equals(lens)) {
			throw new RuntimeException("glassesLens is null or empty");
		}
		if (frame == null || "".equals(frame)) {
			throw new RuntimeException("glassseFrame is null or empty");
		}
		
        UlsFaceAR.showMask(false);
		UlsFaceAR.cleanAnimationObjectAtIndex(0);
		UlsFaceAR.showGlasses(true);
		tf.glassesList.add(0, leg);
		tf.glassesList.add(1, lens);
		tf.glassesList.add(2, frame);
		UlsGlassesTryOn.loadGlassesFile(leg, lens,frame);
	}

}
