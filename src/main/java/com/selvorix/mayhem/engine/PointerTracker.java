/*
 * Tracks up to three touch pointers in parallel id and coordinate arrays, storing each coordinate
 * multiplied by scale, and holds shared input-mode flags. An id of -1 marks a free slot:
 * trackPointer adds or updates, releasePointer frees, and the first* queries scan the slots in
 * index order.
 */
package com.selvorix.mayhem.engine;

public final class PointerTracker {
	/**
	 * Slots start out holding id 0, not -1; only clearPointers, reset or releasePointer write the
	 * free marker.
	 */
	public static final int[] pointerIds = new int[3];
	public static final float[] pointerX = new float[3];
	public static final float[] pointerY = new float[3];
	public static float scale = 1.0F;

	public static boolean touchActive = false;
	public static boolean dpadActive = false;
	public static boolean buttonActive = false;
	public static boolean menuActive = false;
	public static boolean touchHeld = false;

	public static void trackPointer(int pointerId, float x, float y) {
		float sx = x * PointerTracker.scale;
		float sy = y * PointerTracker.scale;
		// Stays 0 when no slot is free, so slot 0 is overwritten. When several slots are free the
		// highest index wins: ids {5,-1,-1} plus id 9 stores into slot 2.
		int freeSlot = 0;
		for (int i = 0; i < 3; i++) {
			if (pointerIds[i] == pointerId) {
				pointerX[i] = sx;
				pointerY[i] = sy;
				return;
			}
			if (pointerIds[i] == -1) {
				freeSlot = i;
				continue;
			}
		}

		pointerIds[freeSlot] = pointerId;
		pointerX[freeSlot] = sx;
		pointerY[freeSlot] = sy;
	}

	public static void releasePointer(int pointerId) {
		for (int i = 0; i < 3; i++) {
			if (pointerIds[i] == pointerId) {
				pointerIds[i] = -1;
			}
		}
	}

	public static void clearPointers() {
		for (int i = 0; i < 3; i++) {
			pointerIds[i] = -1;
		}
	}

	public static boolean hasPointers() {
		for (int i = 0; i < 3; i++) {
			if (pointerIds[i] != -1) {
				return true;
			}
		}
		return false;
	}

	public static float firstPointerX() {
		for (int i = 0; i < 3; i++) {
			if (pointerIds[i] != -1) {
				return pointerX[i];
			}
		}
		return -1.0F;
	}

	public static float firstPointerY() {
		for (int i = 0; i < 3; i++) {
			if (pointerIds[i] != -1) {
				return pointerY[i];
			}
		}
		return -1.0F;
	}

	public static float firstPointerXAbove(int xTh) {
		for (int i = 0; i < 3; i++) {
			if (pointerIds[i] != -1 && pointerX[i] > xTh) {
				return pointerX[i];
			}
		}
		return -1.0F;
	}

	/**
	 * Filters on the x coordinate but returns the y of the same slot, so together with
	 * firstPointerXAbove it gives one pointer's position.
	 */
	public static float firstPointerYAbove(int xTh) {
		for (int i = 0; i < 3; i++) {
			if (pointerIds[i] != -1 && pointerX[i] > xTh) {
				return pointerY[i];
			}
		}
		return -1.0F;
	}

	public static void reset() {
		clearPointers();
		touchActive = false;
		dpadActive = false;
		buttonActive = false;
		menuActive = false;
		touchHeld = false;
	}
}
