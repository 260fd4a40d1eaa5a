/*
 * Session data holding a name that starts out empty.
 */
package com.ixnevan.teamviewerlib.session;

public class SessionInfo extends SessionBase {
   public String name;

   public SessionInfo() {
      this.name = "";
   }
}
