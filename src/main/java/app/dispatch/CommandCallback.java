/*
 * Single-method callback that receives an observer and a request and returns nothing.
 */
package app.dispatch;

import androidx.media3.common.Player;

public abstract interface CommandCallback
  {
    public abstract void onCommand(Player observer, Request request);
  }
