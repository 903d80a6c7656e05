// Device stand-in: the runner that starts the game on the device stand-in and plays an input
// script to it, one line at a time:
//   tap X Y | down X Y | move X Y | up X Y   touches, in screen pixels
//   key NAME | keydown NAME | keyup NAME     keys, by KeyEvent name without KEYCODE_ (DPAD_LEFT, BACK, X)
//   wait MS                                  the clock moves on by MS
// Lines starting with # are skipped. Android's log is printed. Run it with
//   mvn -q test -Dtest=DeviceRun -Dinput=FILE
package com.selvorix.mayhem.device;

import android.view.KeyEvent;
import android.view.MotionEvent;

import com.selvorix.mayhem.level.Scene;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DeviceRun {
    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        List<String> lines = Files.readAllLines(Paths.get(System.getProperty("input")));
        Device device = new Device();
        System.out.println("started: " + status(device));
        for (String line : lines) {
            String[] word = line.trim().split("\\s+");
            if (word[0].isEmpty() || word[0].startsWith("#")) {
                continue;
            }
            switch (word[0]) {
            case "tap":
                device.tap(Float.parseFloat(word[1]), Float.parseFloat(word[2]));
                break;
            case "down":
            case "move":
            case "up":
                int action = word[0].equals("down") ? MotionEvent.ACTION_DOWN
                        : word[0].equals("move") ? MotionEvent.ACTION_MOVE : MotionEvent.ACTION_UP;
                device.touch(action, Float.parseFloat(word[1]), Float.parseFloat(word[2]));
                break;
            case "key":
                device.key(KeyEvent.keyCodeFromString("KEYCODE_" + word[1]));
                break;
            case "keydown":
                device.keyDown(KeyEvent.keyCodeFromString("KEYCODE_" + word[1]));
                break;
            case "keyup":
                device.keyUp(KeyEvent.keyCodeFromString("KEYCODE_" + word[1]));
                break;
            // The wait rounds up to whole 17 ms steps: wait 20 moves the clock 34 ms, where a
            // phone's clock moves exactly 20.
            case "wait":
                device.waitMs(Long.parseLong(word[1]));
                break;
            default:
                throw new IllegalArgumentException("unknown input line: " + line);
            }
            System.out.println(line.trim() + " -> " + status(device));
        }
        device.finish();
        System.out.println("finished");
    }

    /** What the screen shows: the scene's state, the menu page and the play screen's state. */
    private static String status(Device device) {
        Scene scene = device.activity.menuController;
        return "scene " + Scene.currentState() + (Scene.instance == null ? " (stopped)" : "")
                + ", menu page " + scene.assets.state + ", play state " + scene.assets.gameData.state
                + ", level " + scene.assets.gameData.rng.getValue();
    }
}
