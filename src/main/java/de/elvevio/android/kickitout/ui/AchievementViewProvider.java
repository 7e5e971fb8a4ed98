/*
 * Fills an existing achievement row; createView always throws, so the caller must inflate the
 * layout and pass it to fillView. The first line shows the description, followed by the localized
 * class name of the current status when there is one. The second line names the next tier's
 * threshold and the counter, but only for a complete entry with a positive counter. The image is
 * chosen from the id and status; with no status the description turns dark instead.
 */
package de.elvevio.android.kickitout.ui;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import de.elvevio.android.kickitout.R;
import de.elvevio.android.kickitout.model.Achievement;
import de.elvevio.android.tools.GUITools;

import java.util.Locale;

public class AchievementViewProvider extends ViewProvider {

	
	private Achievement achievement;
	private boolean complete;
	
	public AchievementViewProvider(Achievement a, boolean complete) {
		achievement = a;
		this.complete = complete;
	}
	
	@Override
	public View createView(LayoutInflater inflater) {
		throw new IllegalStateException("this class cannot create a view");
	}

	
	@Override
	public void fillView(View v) {
		
		GUITools.setTypefaceByTag(v);
		
		
		TextView description1 = (TextView)v.findViewById(R.id.description1);
		String descr = achievement.get("description");
		// The suffix comes from the string resource named "playerclass_" plus the status, so
		// status "gold" reads "playerclass_gold".
		description1.setText(!TextUtils.isEmpty(achievement.get("status"))?
				descr + " - " + getString("playerclass_" + achievement.get("status")): 
					descr);
		
		TextView description2 = (TextView)v.findViewById(R.id.description2);
		// Both values are parsed from strings, so a non-numeric value throws NumberFormatException
		// here.
		long nextStatus = Long.valueOf(achievement.getNext());
		long counter = Long.valueOf(achievement.getCounter());
		
		if (counter>0 && complete) {
			String nextText;
			// The tier chain runs from no or unknown status to silver, silver to gold, and gold to
			// platinum. Platinum has no next tier, so only the parenthesised counter is shown.
			if ("silver".equals(achievement.get("status"))) {
				nextText = getString(R.string.playerclass_gold)+" "+getString(R.string.requires)+" "+GUITools.formatPrice(nextStatus);
			} else 
				if ("gold".equals(achievement.get("status"))) {
					nextText = getString(R.string.playerclass_platinum)+" "+getString(R.string.requires)+" "+GUITools.formatPrice(nextStatus);
				} else 
					if ("platinum".equals(achievement.get("status"))) {
						nextText = "";
					} else {
						nextText = getString(R.string.playerclass_silver)+" "+getString(R.string.requires)+" "+GUITools.formatPrice(nextStatus);
					}
			// Otherwise description2 is not set by this method.
			description2.setText(nextText+" ("+GUITools.formatPrice(counter)+")");
		}
		
		
		String status = achievement.get("status");
		
		if (!TextUtils.isEmpty(status)) {
			ImageView image = (ImageView)v.findViewById(R.id.image);
			// The id is lowercased with Locale.ENGLISH so device locale case rules cannot change
			// the resource name; id "Goals" with status "gold" gives "achievement_goals_gold".
			image.setImageDrawable(getDrawable("achievement_"+achievement.get("id").toLowerCase(Locale.ENGLISH)+"_"+status));
		} else {
			description1.setTextColor(v.getContext().getResources().getColor(R.color.kio_text_dark));
		}
	}
}
