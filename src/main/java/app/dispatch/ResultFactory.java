/*
 * Single-method factory that returns an object for a session, a request and an int code.
 */
package app.dispatch;

import app.dispatch.g0_2;
import app.dispatch.w_2;

public abstract interface ResultFactory
  {
    public abstract Object provide(g0_2 session, w_2 request, int code);
  }
