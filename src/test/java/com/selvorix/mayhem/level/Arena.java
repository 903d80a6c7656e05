package com.selvorix.mayhem.level;

/** Set-up shared by the level tests: a board without enemies and the player on one tile. */
final class Arena {
    private Arena() {
    }

    /** Takes every enemy off the board and puts the player on tile (x, y). */
    static void standAlone(GameBoard board, PlayerState player, int x, int y) {
        for (Sprite enemy : board.enemies.sprites) {
            // Type 0 marks an empty slot; layout() and enemiesOfType() skip such sprites.
            enemy.type = 0;
        }
        // Tiles are 16 pixels; pixel, tile and grid positions are all set so none of them is left
        // on the old tile.
        player.pixelX = x * 16;
        player.pixelY = y * 16;
        player.tileX = player.gridX = x;
        player.tileY = player.gridY = y;
    }
}
