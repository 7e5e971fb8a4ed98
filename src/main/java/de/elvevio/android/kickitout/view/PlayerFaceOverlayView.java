/*
 * Draws up to three labels over a player's face and scales them all to the view height. Each
 * drawing setter stores its value and redraws. The player and position on the field are also kept
 * for callers such as the drag and drop code, and onDraw draws nothing while no player is set.
 */
package de.elvevio.android.kickitout.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;

import de.elvevio.android.kickitout.BaseKickitoutActivity;
import de.elvevio.android.kickitout.R;
import de.elvevio.android.kickitout.model.Player;
import de.elvevio.android.kickitout.model.Vector2;

/**
 * Transparent view over a player's face tile. It remembers the player and his place on the field
 * (for drag and drop in the squad setup) and draws his name, his match Q and his specialist
 * abbreviation on top of the face.
 */
public class PlayerFaceOverlayView extends android.view.View {

	private final Paint paint = new Paint();
	private final Paint shadePaint = new Paint();
	private Player player;
	private Vector2 positionOnField;
	/**
	 * The match Q is drawn only when showInfo or showName is true.
	 */
	private int matchQ = 0;
	private boolean showInfo = false;
	private boolean showName = false;
	private boolean drawSpecialistAbbr = false;

	public PlayerFaceOverlayView(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setAntiAlias(true);
		shadePaint.setColor(getResources().getColor(R.color.black_trans2));
	}

	public Player getPlayer() {
		return player;
	}

	public void setPlayer(Player player) {
		this.player = player;
		invalidate();
	}

	public Vector2 getPositionOnField() {
		return positionOnField;
	}

	/**
	 * There is no invalidate here because the position on the field is never drawn.
	 */
	public void setPositionOnField(Vector2 positionOnField) {
		this.positionOnField = positionOnField;
	}

	public void setMatchQ(int matchQ) {
		this.matchQ = matchQ;
		invalidate();
	}

	public void setShowInfo(boolean showInfo) {
		this.showInfo = showInfo;
		invalidate();
	}

	public void setShowName(boolean showName) {
		this.showName = showName;
		invalidate();
	}

	public void setDrawSpecialistAbbr(boolean drawSpecialistAbbr) {
		this.drawSpecialistAbbr = drawSpecialistAbbr;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (player == null)
			return;
		float w = getWidth();
		float h = getHeight();
		// For a view height of 120 px, the text size is 20 and both top labels sit on a baseline
		// 22 px from the top.
		float textSize = h / 6;
		paint.setTextSize(textSize);

		if (showInfo || showName) {
			// match Q in the top left corner
			paint.setTextAlign(Paint.Align.LEFT);
			paint.setColor(getResources().getColor(R.color.kio_highlight));
			canvas.drawText(Integer.toString(matchQ), textSize / 3, textSize * 1.1f, paint);
		}
		// The abbreviation comes from the hosting activity. With any other context, it is skipped.
		if (drawSpecialistAbbr && getContext() instanceof BaseKickitoutActivity) {
			String abbr = ((BaseKickitoutActivity) getContext()).getPlayerSpecialistAbbreviated(player);
			if (abbr != null && abbr.length() > 0) {
				paint.setTextAlign(Paint.Align.RIGHT);
				paint.setColor(getResources().getColor(R.color.kio_orange));
				canvas.drawText(abbr, w - textSize / 3, textSize * 1.1f, paint);
			}
		}
		if (showName && player.getName() != null) {
			// For h 120 and text size 20, the shaded strip runs from 92 to 120 and the name's
			// baseline sits at 112.
			canvas.drawRect(0, h - textSize * 1.4f, w, h, shadePaint);
			paint.setTextAlign(Paint.Align.CENTER);
			paint.setColor(getResources().getColor(R.color.kio_text));
			canvas.drawText(player.getName(), w / 2, h - textSize * 0.4f, paint);
		}
	}
}
