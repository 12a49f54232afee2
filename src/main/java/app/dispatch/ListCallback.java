/*
 * Single-method callback that receives an observer, a request and a raw list of items.
 */
package app.dispatch;

import java.util.List;

import androidx.media3.common.Player;

public abstract interface ListCallback
  {
    public abstract void onItems(Player observer, Request request, List list);
  }
