/*
 * Pairs an action with a label supplier so the label text is produced when asked for; the String
 * constructor wraps a fixed label in LabelSupplier.
 */
package tv.clear.player;

import java.util.function.Supplier;

public final class ActionItem {
  public final Runnable action;
  public final Supplier<String> label;

  public ActionItem(String label, Runnable action) {
    this(new LabelSupplier(1, label), action);
  }

  public ActionItem(Supplier<String> label, Runnable action) {
    this.label = label;
    this.action = action;
  }
}
