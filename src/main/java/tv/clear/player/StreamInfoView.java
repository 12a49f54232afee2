/*
 * Shows three badges in a right-aligned row: resolution class, frame rate and audio layout. The
 * constructor fills them with dashes, and updateInfo recomputes the three texts from the track
 * formats, changes only the badges whose text differs and sets a combined content description.
 */
package tv.clear.player;

import android.graphics.Color;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.ComponentActivity;

import androidx.media3.common.Format;

import java.util.Locale;

public final class StreamInfoView extends LinearLayout
{
	public final TextView[] badges = new TextView[3];

	public StreamInfoView(ComponentActivity activity)
	{
		super(activity);
		setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
		for(int i = 0; i < badges.length; i++)
		{
			TextView badge = AppUtils.createLabel(activity, "—", 10, Color.WHITE);
			badge.setGravity(Gravity.CENTER);
			badge.setPadding(AppUtils.dpToPx(activity, 7), AppUtils.dpToPx(activity, 4), AppUtils.dpToPx(activity, 7), AppUtils.dpToPx(activity, 4));
			badge.setBackground(AppUtils.createRoundedBackground(0x6619252C, 5, activity));
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			lp.leftMargin = AppUtils.dpToPx(activity, 5);
			addView(badge, lp);
			badges[i] = badge;
		}
	}

	public void updateInfo(Format video, Format audio, float fallbackFps)
	{
		String quality = "—";
		// height is compared against thresholds: 2160 or more gives UHD, 1080 gives FHD, 720
		// gives HD and any other positive value gives SD, while null or zero keeps the dash.
		if(video != null && video.height > 0)
		{
			if(video.height >= 2160) quality = "UHD";
			else if(video.height >= 1080) quality = "FHD";
			else if(video.height >= 720) quality = "HD";
			else quality = "SD";
		}
		// The video's frameRate is used when positive, otherwise fallbackFps; 29.97 prints as
		// "30 FPS", and Locale.ROOT keeps the digits the same on every device locale.
		float fps = (video != null && video.frameRate > 0) ? video.frameRate : fallbackFps;
		String fpsText = fps > 0 ? String.format(Locale.ROOT, "%.0f FPS", Float.valueOf(fps)) : "FPS —";
		String audioText = "AUDIO —";
		if(audio != null && audio.channelCount > 0)
		{
			if(audio.channelCount == 2) audioText = "STEREO";
			else if(audio.channelCount == 1) audioText = "MONO";
			else audioText = audio.channelCount + " CH";
		}
		String[] values = new String[]{quality, fpsText, audioText};
		for(int i = 0; i < badges.length; i++)
		{
			// setText is called only when the text changed, so repeated updates with the same
			// values do nothing.
			if(!TextUtils.equals(badges[i].getText(), values[i])) badges[i].setText(values[i]);
		}
		setContentDescription(quality + ", " + fpsText + ", " + audioText);
	}
}
