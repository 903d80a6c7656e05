/*
 * Holds a service error code and an optional activity result code for a failed sign-in. Both are
 * public and mutable, and toString renders them by name through ResultCodeNames.
 */
package com.selvorix.mayhem.basegameutils;

public final class SignInFailureReason {
   public int serviceErrorCode = 0;
   /**
    * -100 marks "no activity result"; the one-argument constructor stores it.
    */
   public int activityResultCode = -100;

   public SignInFailureReason(int serviceErrorCode, int activityResultCode) {
      this.serviceErrorCode = serviceErrorCode;
      this.activityResultCode = activityResultCode;
   }

   public SignInFailureReason(int serviceErrorCode) {
      this(serviceErrorCode, -100);
   }

   public final String toString() {
      StringBuilder builder = new StringBuilder();
      builder.append("SignInFailureReason(").append("serviceErrorCode:").append(ResultCodeNames.serviceError(this.serviceErrorCode));
      String suffix;
      // For the sentinel, the text ends after the service error, giving
      // "SignInFailureReason(serviceErrorCode:NAME)"; otherwise ",activityResultCode:NAME)" is
      // appended.
      if (this.activityResultCode == -100) {
         suffix = ")";
      } else {
         suffix = "," + "activityResultCode:" + ResultCodeNames.activityResponse(this.activityResultCode) + ")";
      }

      builder.append(suffix);
      return builder.toString();
   }
}
