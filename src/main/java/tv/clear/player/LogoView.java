/*
 * Draws the wordmark bitmap itself, scaled to fit inside a 4dp inset and centred, showing the
 * whole image when expanded and only its left part otherwise. setExpanded switches the mode,
 * updates the text and content description, and requests a redraw; onDraw never calls the
 * superclass, so TextView itself never paints the text.
 */
package tv.clear.player;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.widget.TextView;

import androidx.activity.ComponentActivity;

import tv.viewgo.player.R;

public final class LogoView extends TextView {
	public final Bitmap logo = BitmapFactory.decodeResource(this.getResources(), R.drawable.viewgo_wordmark);
	/**
	 * Flags 3 turn on antialiasing and bitmap filtering.
	 */
	public final Paint paint = new Paint(3);
	public final Rect srcRect = new Rect();
	public final RectF dstRect = new RectF();
	public boolean expanded;

	public LogoView(ComponentActivity activity) {
		super(activity);
		this.setFocusable(false);
		this.setImportantForAccessibility(1);
		this.setExpanded(false);
	}

	public void setExpanded(boolean expanded) {
		this.expanded = expanded;
		this.setText(expanded ? "ViewGo" : "");
		this.setContentDescription(expanded ? "ViewGo" : "ViewGo compact logo");
		this.invalidate();
	}

	@Override
	public final void onDraw(Canvas canvas) {
		Bitmap bitmap = this.logo;
		// decodeResource gives null when the resource can't be decoded, and then nothing is drawn.
		if (bitmap == null) {
			return;
		}

		// The compact logo shows only the left part of the wordmark.
		int lw = expanded ? bitmap.getWidth() : Math.round((float)bitmap.getWidth()*0.245f);
		srcRect.set(0, 0, lw, bitmap.getHeight());
		final float padding = (float) this.getResources().getDisplayMetrics().density * 4.0F;
		final float widthRatio = Math.max(0.0F, (float)this.getWidth() - padding * 2.0F) / (float)srcRect.width();
		final float heightRatio = Math.max(0.0F, (float)this.getHeight() - padding * 2.0F) / (float)srcRect.height();
		// The smaller ratio keeps the aspect. Example: a 200 x 48 view at density 2 has an 8-pixel
		// inset, and a 400 x 100 bitmap gives min(184 / 400, 32 / 100) = 0.32, so the image is 128
		// x 32 at left 36, top 8.
		final float scale = Math.min(widthRatio, heightRatio);
		final float width = (float)srcRect.width() * scale;
		final float height = (float)srcRect.height() * scale;
		final float left = ((float)this.getWidth() - width) / 2.0F;
		final float top = ((float)this.getHeight() - height) / 2.0F;
		final float right = ((float)this.getWidth() + width) / 2.0F;
		final float bottom = ((float)this.getHeight() + height) / 2.0F;
		dstRect.set(left, top, right, bottom);
		canvas.drawBitmap(bitmap, srcRect, dstRect, paint);
	}
}
