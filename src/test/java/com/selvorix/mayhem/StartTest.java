package com.selvorix.mayhem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import com.selvorix.mayhem.device.GlStandIn;
import com.selvorix.mayhem.engine.GameContext;
import com.selvorix.mayhem.engine.SpriteBatch;
import com.selvorix.mayhem.engine.TextureManager;
import com.selvorix.mayhem.level.Scene;

import org.junit.Test;

/**
 * The start on the device stand-in: the renderer is driven, textures and font load, input
 * arrives.
 */
public class StartTest extends DeviceTest {
    @Test
    public void rendererStartsTheGameAndLoadsTexturesWithTheirSizes() {
        assertTrue(GameContext.running);
        // The screen is 288 units wide whatever the pixel size.
        assertEquals(288, GameContext.screenWidth);
        // fixed display size of the title, own size of a digit
        assertEquals(192, TextureManager.textures[TextureManager.menuMainTextures[0]].width);
        assertEquals(48, TextureManager.textures[TextureManager.menuMainTextures[0]].height);
        assertTrue(TextureManager.textures[TextureManager.digitTextures[3]].loaded);
        assertEquals(4, TextureManager.textures[TextureManager.digitTextures[3]].width);
        // the font atlas of 96 cells
        assertTrue(SpriteBatch.textRenderer.textureSize > 0);
        // Index 95 is the last of the 96 cells, which start at ' '.
        assertTrue(SpriteBatch.textRenderer.charRegions[95] != null);
        // Widths are indexed from the space: 'W' - ' ' is 87 - 32 = 55.
        assertTrue(SpriteBatch.textRenderer.charWidths['W' - ' '] > 0);
    }

    @Test
    public void inputReachesTheActivity() {
        tap(menu.mainItems[2]);
        assertEquals(2, menu.state);
        startRun(0);
        playFromIntro();
        device.key(KeyEvent.KEYCODE_BACK);
        assertEquals(6, menu.state);
        // Back opens the pause page while the scene keeps running.
        assertEquals(Scene.STATE_RUNNING, Scene.currentState());
    }
}
