/*
 * Two static helpers that encode a type id with a facing into one int and step a facing to its
 * next value.
 */
package com.selvorix.mayhem.level;

public final class BitUtil {
   /**
    * Returns 0 for typeId -1; otherwise typeId * 3 plus a remapped facing (2 becomes 0, 3 becomes
    * 2, 0 and 1 stay), so facings 0 and 2 pack the same. For example, typeId 4 with facing 3 gives
    * 12 + 2 = 14.
    */
   public static int packState(byte typeId, int facing) {
      int result = 0;
      if (typeId != -1) {
         int base = typeId * 3;
         if (facing == 2) {
            facing = 0;
         } else if (facing == 3) {
            facing = 2;
         }

         result = base + facing;
      }

      return result;
   }

   /**
    * Type 5 toggles between facings 1 and 3: 1 gives 3 and any other facing gives 1. Every other
    * type cycles 0, 1, 2, 3, 0, so facing 3 gives 0.
    */
   public static int nextFacing(int facing, int typeId) {
      int next = 1;
      if (typeId == 5) {
         if (facing == 1) {
            next = 3;
         }
      } else {
         next = (facing + 1) % 4;
      }

      return next;
   }
}
