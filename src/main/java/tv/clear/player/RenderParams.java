/*
 * Mutable bundle of a Programme with its position, tag, label and hint text.
 */
package tv.clear.player;

public final class RenderParams {
    public Programme renderer;
    public float x;
    public float y;
    public String tag;
    public String label;
    public String hint;
}
