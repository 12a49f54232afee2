/*
 * Draws four navigation icons as strokes on a 24-unit grid scaled to the bounds and hands every
 * other icon type to an IconDrawable. Focus or selection switches the stroke colour. State, alpha
 * and colour filter changes go to both drawables so they stay in step.
 */
package tv.clear.player;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/** Outline icon for TV, Shows, Recordings and Sports; other types are drawn by the fallback drawable. */
public final class NavIconDrawable extends Drawable {public final Paint paint=new Paint(1);public final Path path=new Path();public final IconType section;public final IconDrawable fallback;public int alpha=255;public NavIconDrawable(IconType t){section=t;fallback=new IconDrawable(t);}
	/**
	 * Bounds of 48 by 48 pixels scale the grid by 2, so the 1.25 stroke draws 2.5 pixels wide.
	 * Alpha is set after setColor because setColor also replaces alpha. Style is reset to STROKE
	 * on every draw because the TV and Recordings icons switch it to FILL. save with
	 * restoreToCount keeps the translate and scale off the caller's canvas.
	 */
	@Override public void draw(Canvas canvas){if(section!=IconType.TV&&section!=IconType.SHOWS&&section!=IconType.RECORDINGS&&section!=IconType.SPORTS){fallback.setBounds(getBounds());fallback.draw(canvas);return;}Rect b=getBounds();int save=canvas.save();canvas.translate(b.left,b.top);canvas.scale(b.width()/24f,b.height()/24f);boolean active=false;for(int s:getState())if(s==android.R.attr.state_focused||s==android.R.attr.state_selected)active=true;paint.setColor(active?0xff89cc9f:0xffffffff);paint.setAlpha(alpha);paint.setStyle(Paint.Style.STROKE);paint.setStrokeWidth(1.25f);paint.setStrokeCap(Paint.Cap.ROUND);paint.setStrokeJoin(Paint.Join.ROUND);path.reset();switch(section){case TV:canvas.drawRoundRect(3,7,21,21,1.5f,1.5f,paint);canvas.drawLine(8,3,12,7,paint);canvas.drawLine(16,3,12,7,paint);paint.setStyle(Paint.Style.FILL);canvas.drawCircle(18.2f,9.7f,.65f,paint);break;case SHOWS:canvas.drawRoundRect(3,4,21,17,1,1,paint);canvas.drawLine(12,17,12,21,paint);canvas.drawLine(8,21,16,21,paint);break;case RECORDINGS:canvas.drawCircle(12,12,9.2f,paint);paint.setStyle(Paint.Style.FILL);canvas.drawCircle(12,12,3.3f,paint);break;case SPORTS:canvas.drawCircle(12,12,9.2f,paint);path.moveTo(7.1f,4.3f);path.cubicTo(12.5f,8f,12.5f,16f,7.1f,19.7f);path.moveTo(16.9f,4.3f);path.cubicTo(11.5f,8f,11.5f,16f,16.9f,19.7f);canvas.drawPath(path,paint);canvas.drawLine(3,12,21,12,paint);break;}canvas.restoreToCount(save);}
	/**
	 * onStateChange always returns true, so every state change redraws; the focus colour depends
	 * on this.
	 */
	@Override public boolean onStateChange(int[] state){fallback.setState(state);invalidateSelf();return true;}@Override public boolean isStateful(){return true;}@Override public void setAlpha(int value){alpha=value;paint.setAlpha(value);fallback.setAlpha(value);invalidateSelf();}@Override public void setColorFilter(ColorFilter filter){paint.setColorFilter(filter);fallback.setColorFilter(filter);invalidateSelf();}@Override public int getOpacity(){return android.graphics.PixelFormat.TRANSLUCENT;}}
