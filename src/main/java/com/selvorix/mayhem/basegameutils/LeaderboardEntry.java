package com.selvorix.mayhem.basegameutils;

/**
 * One row of a loaded leaderboard page, as drawn on the level-end boards.
 */
public final class LeaderboardEntry {
   public final String rank;
   public final String score;
   /**
    * Unlike rank and score, name is not final, so it can be replaced after construction.
    */
   public String name;

   public LeaderboardEntry(String rank, String score, String name) {
      this.rank = rank;
      this.score = score;
      this.name = name;
   }
}
