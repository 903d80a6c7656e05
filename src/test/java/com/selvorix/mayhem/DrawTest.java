/*
 * Checks what each screen actually drew. It matches the GL texture names of the last frame, as
 * recorded by GlStandIn, to the font texture and to the file names of loaded textures. The tests
 * walk through the menu pages and then a level's intro, play, score popup, end board and next
 * intro. They wait between steps so the GL thread draws a frame.
 */
package com.selvorix.mayhem;

import static org.junit.Assert.assertTrue;

import com.selvorix.mayhem.device.GlStandIn;
import com.selvorix.mayhem.engine.SpriteBatch;
import com.selvorix.mayhem.engine.TextureInfo;
import com.selvorix.mayhem.engine.TextureManager;

import org.junit.Test;

import java.util.HashSet;
import java.util.Set;

/**
 * Every screen is queued on the game thread and drawn on the GL thread.
 */
public class DrawTest extends DeviceTest {
    /** The textures drawn in the last frame, by file name; "text" for the font texture. */
    private Set<String> drawn() {
        Set<String> names = new HashSet<>();
        // Each name is checked against the font id and against every loaded texture's first GL id,
        // so one name can add more than one entry.
        for (int name : GlStandIn.lastFrame) {
            if (name == SpriteBatch.textRenderer.textureId) {
                names.add("text");
            }
            for (TextureInfo texture : TextureManager.textures) {
                // Empty slots and textures not yet loaded are skipped.
                if (texture != null && texture.loaded && texture.glTextureIds[0] == name) {
                    names.add(texture.fileName);
                }
            }
        }
        return names;
    }

    private boolean drawnLike(String prefix) {
        for (String name : drawn()) {
            if (name.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void menuPagesAreDrawnOverTheSelfPlayingBoard() {
        device.waitMs(100);
        assertTrue(drawn().containsAll(Set.of("menu/main0", "menu/main1", "menu/main2", "menu/main3")));
        // The board behind the menu plays on its own, so its tileset is drawn under the pages.
        assertTrue(drawnLike("tileset"));
        tap(menu.mainItems[2]);
        assertTrue(drawn().containsAll(Set.of("menu/option0", "menu/option8", "menu/option9")));
        // This options item leads back to the main menu, whose second item then opens the play
        // page.
        tap(menu.optionItems[4]);
        tap(menu.mainItems[1]);
        assertTrue(drawn().containsAll(Set.of("menu/play1", "menu/play3", "menu/play4")));
        tap(menu.playItems[1]);
        assertTrue(drawn().containsAll(Set.of("menu/diff0", "menu/diff1", "menu/diff2")));
    }

    @Test
    public void aLevelIsDrawnWithItsHudPopupsAndBoards() {
        startRun(0);
        device.waitMs(34);
        assertTrue(drawn().contains("text"));
        playFromIntro();
        device.waitMs(34);
        assertTrue(drawn().containsAll(Set.of("player0", "icon0", "icon1", "icon2", "blackbk", "dpad0", "btnAB0", "text")));
        assertTrue(drawnLike("tileset0/"));
        // A score popup of 50 is drawn from the digit textures 5 and 0.
        game.player.addScore(50, game.player.pixelX + 8, game.player.pixelY + 8);
        device.waitMs(34);
        assertTrue(drawn().containsAll(Set.of("digits/digit5", "digits/digit0")));
        game.onLevelCleared();
        waitUntil(() -> game.stateTimer == 0, 8000);
        device.waitMs(34);
        assertTrue(drawn().containsAll(Set.of("text", "menu/score0", "menu/score1")));
        tap(game.sprites[0]);
        behindCheck();
        device.waitMs(34);
        assertTrue(game.state == 2 && drawn().contains("text"));
    }
}
