/*
 * Single-method callback that receives an observer, a request and a raw list of items.
 */
package app.dispatch;

import java.util.List;

import app.dispatch.w1_2;
import app.dispatch.w_2;

public abstract interface ListCallback
  {
    public abstract void onItems(w1_2 observer, w_2 request, List list);
  }
