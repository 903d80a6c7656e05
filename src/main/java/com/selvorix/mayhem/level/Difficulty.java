package com.selvorix.mayhem.level;

/**
 * speedLevel, stepSize and gridMove are static, so every instance and setHard/setEasy share them.
 */
public final class Difficulty {
   public static int speedLevel = 1;
   public static int stepSize = 6;
   public static boolean gridMove = true;
   public int cooldown;

   public Difficulty() {
      this.cooldown = 0;
   }

   public static void setHard() {
      speedLevel = 4;
      stepSize = 4;
   }

   public static void setEasy() {
      speedLevel = 2;
      stepSize = 6;
   }

   /**
    * Returns true only when the cooldown is 0; it then becomes 16 with gridMove, otherwise 1.
    */
   public final boolean tickCooldown() {
      boolean started = true;
      boolean result;
      if(this.cooldown == 0) {
         if(gridMove) {
            result = started;
            this.cooldown = 16;
            return result;
         }

         this.cooldown = 1;
      } else {
         result = false;
         return result;
      }

      result = started;
      return result;
   }
}
