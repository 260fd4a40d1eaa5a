/*
 * Lists the connection milestones and errors that SessionController reports through
 * SessionManager.reportConnectionState, for example ACTION_START_SESSION_CONTROLLER at
 * construction, an authentication success or error after login, and
 * ACTION_CLOSE_SESSION_CONTROLLER on close. The constants implement ReferenceValue.Reference so
 * they can be used where that type is expected.
 */
package com.ixnevan.teamviewerlib.session;

import com.ixnevan.teamviewerlib.event.ReferenceValue;

public class SessionEvents {
   public static enum Event implements ReferenceValue.Reference {
      UNDEFINED,
      ERROR_CONNECT_PENDING,
      ERROR_INVALID_INPUT,
      ACTION_CONNECT_ABORT,
      ACTION_CONNECT_MASTER,
      ERROR_MASTER_RESPONSE,
      ACTION_START_SESSION_CONTROLLER,
      ERROR_ROUTER_RESULT,
      SUCCESS_NEGOTIATE_VERSION,
      ERROR_NEGOTIATE_VERSION,
      ERROR_UNSUPPORTED_CONNECTION_TYPE,
      ERROR_LICENSE_MISSING,
      SUCCESS_INFO_BEFORE_AUTH,
      SUCCESS_AUTHENTICATION,
      /**
       * Reported for any failed authentication result other than a denial.
       */
      ERROR_AUTHENTICATION,
      ERROR_AUTHENTICATION_DENIED,
      ACTION_SESSION_STARTED,
      SUCCESS_RECEIVED_DISPLAY_DATA,
      ACTION_START_MEETING,
      ACTION_SESSION_ACTIVITY_STARTED,
      ACTION_SESSION_ACTIVITY_CLOSED,
      ACTION_FILETRANSFER_SESSION_STARTED,
      ACTION_FILETRANSFER_CONNECTION_ESTABLISHED,
      ACTION_SESSION_ENDED,
      ACTION_CLOSE_SESSION_CONTROLLER,
      ERROR_CONNECT_TIMEOUT,
      ERROR_LOADING_NATIVE_LIBRARY,
      ACTION_SESSION_TIMEDOUT
   }
}
