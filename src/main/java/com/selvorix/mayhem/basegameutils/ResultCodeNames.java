/*
 * Turns activity result codes and service error codes into their constant names for log lines; a
 * code without a case comes back as its decimal digits, so 7 gives "7".
 */
package com.selvorix.mayhem.basegameutils;

/**
 * Readable names of the codes that appear in the sign-in log lines.
 */
final class ResultCodeNames {
   static String activityResponse(int code) {
      switch (code) {
      case -1:
         return "RESULT_OK";
      case 0:
         return "RESULT_CANCELED";
      case 10001:
         return "RESULT_RECONNECT_REQUIRED";
      default:
         return String.valueOf(code);
      }
   }

   static String serviceError(int code) {
      switch (code) {
      case 0:
         return "SUCCESS";
      case 4:
         return "SIGN_IN_REQUIRED";
      case 10:
         return "DEVELOPER_ERROR";
      default:
         return String.valueOf(code);
      }
   }
}
