/*
 * Plain record of one board tile's type, coordinates and flags.
 */
package com.selvorix.mayhem.level;

public final class Tile {
   final GameBoard owner;
   int tileType;
   byte rowA;
   byte rowB;
   int tileX;
   int tileY;
   int tileFlags;

   public Tile(GameBoard board) {
      this.owner = board;
   }
}
