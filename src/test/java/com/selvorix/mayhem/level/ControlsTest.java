/*
 * Plays a level through the activity's touch dispatch and checks that each kind of touch reaches
 * play. A press right of the pad's centre walks the player right, and a tap on the action side
 * adds a bomb. With swipe control on, a drag sets a flame tile. When a cut-off gesture is followed
 * by a new one, the pad gives up its pointer.
 */
package com.selvorix.mayhem.level;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;

import com.selvorix.mayhem.DeviceTest;
import com.selvorix.mayhem.Input;

import org.junit.Test;

/**
 * In a level, the on-screen pad, the action side of the screen and swipes reach the player.
 */
public class ControlsTest extends DeviceTest {
    @Test
    public void padButtonsAndSwipesPlayALevel() {
        startRun(0);
        playFromIntro();
        // Game units times this factor give screen pixels, so the action touches below land on the
        // same game spot at any display size.
        float unit = device.pixelsPerUnit();
        int x = game.player.pixelX;
        DPad pad = device.activity.joystick;
        device.touch(MotionEvent.ACTION_DOWN, pad.centerX + 70, pad.centerY);
        device.waitMs(300);
        device.touch(MotionEvent.ACTION_UP, pad.centerX + 70, pad.centerY);
        assertTrue(game.player.pixelX > x);
        int bombs = game.level.activeBombs;
        tapAt(200, 100);
        device.waitMs(34);
        assertEquals(bombs + 1, game.level.activeBombs);
        Input.swipeControl = true;
        device.touch(MotionEvent.ACTION_DOWN, 200 * unit, 100 * unit);
        device.touch(MotionEvent.ACTION_MOVE, 230 * unit, 100 * unit);
        assertNotEquals(-1, game.level.flameTileX);
        device.touch(MotionEvent.ACTION_UP, 230 * unit, 100 * unit);
    }

    @Test
    public void aNewGestureAfterAnInterruptedOneLeavesThePadItsPointer() {
        startRun(0);
        playFromIntro();
        DPad pad = device.activity.joystick;
        float right = pad.centerX + 900;
        // a first finger on the action side, a second on the pad, and the gesture cut off
        device.touch(MotionEvent.ACTION_DOWN, right, pad.centerY);
        MotionEvent.PointerProperties[] ids = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        MotionEvent.PointerCoords[] at = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        ids[1].id = 1;
        at[0].x = right;
        at[1].x = pad.centerX;
        at[0].y = at[1].y = pad.centerY;
        // The pointer index sits above ACTION_POINTER_INDEX_SHIFT, so this event is the second
        // finger, index 1 with id 1, going down on the pad.
        int secondDown = MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
        device.activity.dispatchTouchEvent(MotionEvent.obtain(0, 0, secondDown, 2, ids, at, 0, 0, 1, 1, 0, 0, 0, 0));
        assertEquals(1, pad.pointerId);
        // A fresh ACTION_DOWN starts a new gesture although the old one was never lifted; once the
        // new one ends, pointerId must be back to -1.
        device.touch(MotionEvent.ACTION_DOWN, right, pad.centerY);
        device.touch(MotionEvent.ACTION_MOVE, right + 10, pad.centerY);
        device.touch(MotionEvent.ACTION_UP, right + 10, pad.centerY);
        assertEquals(-1, pad.pointerId);
    }
}
