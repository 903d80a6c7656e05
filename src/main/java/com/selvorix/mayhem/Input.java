/*
 * Holds touch and key state and turns d-pad directions into key events for the game data:
 * updateDirection keeps at most one of four direction slots pressed, compares it with the previous
 * call and sends key-down or key-up codes from keyCodes. Static fields hold control settings such
 * as swipe mode and speed.
 */
package com.selvorix.mayhem;

public final class Input {
	
    public float dragX;
    public float dragY;
    public boolean enabled = false;
    public boolean moved = false;
    boolean pending = false;
    public boolean[] pressed = new boolean[8];
    public float startX;
    public float startY;
    public boolean touching;
    public float touchX;
    public float touchY;
    public boolean[] wasPressed = new boolean[8];
    
    /**
     * Key codes per direction slot; updateDirection reads only the first four.
     */
    public static final int[] keyCodes = {1, 6, 2, 5, 8, 55, 69, 0};
    
	public static boolean swipeControl = false;
	public static int buttonSplitInset = 29;
	public static int deadZone = 3;
	public static int currentSpeed = 0;
	public static int slowSpeed = 0;
	
    public static void setSpeed(int spd) {
        currentSpeed = spd;
        // slowSpeed is a third of currentSpeed, truncated: speed 10 gives 3.
        slowSpeed = (int) (((float) currentSpeed) * 0.33f);
    }

	public Input() {
	}

	public final void updateDirection(int hDir, int vDir) {
        for (int i = 0; i < 4; i++) {
            this.wasPressed[i] = this.pressed[i];
            this.pressed[i] = false;
        }
        if (!(hDir == 0 && vDir == 0)) {
            int absH = Math.abs(hDir);
            int absV = Math.abs(vDir);
            int idx = 0;
            if (hDir > 0) {
                idx = 3;
            } else {
                idx = 2;
            }
            // The dominant axis wins and a tie goes horizontal: (2, -2) presses slot 3, (1, -3)
            // presses slot 1.
            if (absV > absH) {
                if (vDir > 0) {
                    idx = 0;
                } else {
                    idx = 1;
                }
            }
            this.pressed[idx + 0] = true;
        }
        // Only changes since the previous call raise events, so repeating the same direction sends
        // nothing.
        for (int i2 = 0; i2 < 4; i2++) {
            if (this.pressed[i2] && !this.wasPressed[i2]) {
            	MainActivity.instance.menuController.assets.gameData.onKeyDown(keyCodes[i2]);
            } else if (!this.pressed[i2] && this.wasPressed[i2]) {
            	MainActivity.instance.menuController.assets.gameData.onKeyUp(keyCodes[i2]);
            }
        }
    }

    // Cheap approximation of the angle in radians, measured from the positive y axis
    public static float computeAngle(float x, float y) {
        float angle;
        float abs = Math.abs(x);
        if (y >= 0.0f) {
            angle = 0.7853982f - (0.7853982f * ((y - abs) / (y + abs)));
        } else {
            angle = 2.3561945f - (0.7853982f * ((y + abs) / (abs - y)));
        }
        return x < 0.0f ? -angle : angle;
    }
}
