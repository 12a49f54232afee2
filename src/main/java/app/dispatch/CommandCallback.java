/*
 * Single-method callback that receives an observer and a request and returns nothing.
 */
package app.dispatch;

import app.dispatch.w1_2;
import app.dispatch.w_2;

public abstract interface CommandCallback
  {
    public abstract void onCommand(w1_2 observer, w_2 request);
  }
