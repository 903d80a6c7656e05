/*
 * Keeps a fixed pool of ten numeric popups and draws each active one as a row of digit sprites
 * loaded when the manager is built.
 */
package com.selvorix.mayhem.level;

import com.selvorix.mayhem.render.Asset;
import com.selvorix.mayhem.render.SpriteBatch;

public final class PopupManager {
    Popup[] popups = new Popup[10];
    PopupLabel[] labels;
    public Asset[] digitImages;

    public PopupManager() {
        int i;
        for (i = 0; i < 10; ++i) {
            this.popups[i] = new Popup(this);
            this.popups[i].state = 0;
            this.popups[i].ticks = 0;
        }

        this.labels = new PopupLabel[50];
        this.digitImages = new Asset[10];

        for (i = 0; i < 10; ++i) {
            this.digitImages[i] = Scene.loadSprite("digits/digit" + i);
        }

    }

    public final void draw(int x, int y, int maxX, int maxY, SpriteBatch spriteBatch) {
        for (int i = 0; i < 10; ++i) {
            if (this.popups[i].ticks > 0 && this.popups[i].state >= 0) {
                // Centers the text on the popup's x: each digit is 4 pixels wide, so "250" starts
                // 6 pixels left.
                int posX = this.popups[i].x + x - this.popups[i].text.length() * 4 / 2;
                int posY = y + this.popups[i].y;

                for (int j = 0; j < this.popups[i].text.length(); ++j) {
                    if (posX >= 0 && posX < maxX + 1 && posY > -2 && posY < maxY + 2) {
                        // Maps each character to an image by subtracting '0', so the text must
                        // hold only the digits 0 to 9.
                        spriteBatch.draw(this.digitImages[this.popups[i].text.charAt(j) - 48], posX, posY, 3);
                    }

                    posX += 4;
                }
            }
        }

    }
}
