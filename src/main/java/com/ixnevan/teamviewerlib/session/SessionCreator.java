/*
 * Holds one replaceable factory that turns session properties and a controller into a Session2.
 * createSession returns null when no creator has been set, and SessionController treats that null
 * as a failure and closes.
 */
package com.ixnevan.teamviewerlib.session;

import com.ixnevan.teamviewerlib.session.properties.SessionProperties;

public class SessionCreator {
   private static Creator creator;

   public static Session2 createSession(SessionProperties properties, SessionController controller) {
      Creator current = creator;
      return current != null?current.create(properties, controller):null;
   }

   public static void setCreator(Creator newCreator) {
      creator = newCreator;
   }

   public interface Creator {
      Session2 create(SessionProperties properties, SessionController controller);
   }
}
