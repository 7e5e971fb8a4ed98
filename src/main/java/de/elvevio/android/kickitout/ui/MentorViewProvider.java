/*
 * Fills a row in the mentor list. It shows the mentor team's emblem, loaded asynchronously by team
 * id, along with its name and country flag. Add-buddy and chat buttons are shown depending on
 * whether the mentor is already a cached buddy and whether it is the player's own team. One
 * AnimatedButtonListener handles the emblem and both buttons. The emblem's tag holds the mentor's
 * team id.
 */
package de.elvevio.android.kickitout.ui;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import de.elvevio.android.kickitout.R;
import de.elvevio.android.kickitout.game.BuddiesCache;
import de.elvevio.android.kickitout.model.Team;
import de.elvevio.android.kickitout.model.TeamBuddy;
import de.elvevio.android.kickitout.view.EmblemView;
import de.elvevio.android.tools.AnimatedButtonListener;
import de.elvevio.android.tools.GUITools;

public class MentorViewProvider extends ViewProvider {

	private final Team team;
	private final Team mentor;
	private final AnimatedButtonListener listener;
	
	public MentorViewProvider(Team team, Team mentor, AnimatedButtonListener listener) {
		this.team = team;
		this.mentor = mentor;
		this.listener = listener;
	}
	@Override
	public View createView(LayoutInflater vi) {
		View v = vi.inflate(R.layout.mentorlistrow, null);
		this.fillView(v);
		GUITools.scaleViewAndChildren(v);
		return v;
	}

	@Override
	public void fillView(View v) {
		GUITools.setTypefaceByTag(v);
		long id = mentor.getId();
		EmblemView emblem = (EmblemView) v.findViewById(R.id.emblem);
		emblem.setOnClickListener(listener);
		emblem.loadEmblemForTeamAsync(id);
		// The mentor id is stored under TAGKEY_TEAM so the shared listener can find which team's
		// emblem was tapped.
		emblem.setTag(R.id.TAGKEY_TEAM, id);

		
		((TextView) v.findViewById(R.id.team_name))
				.setText(mentor.getName());
		String cCode = mentor.get("countryCode");
		// The flag is set only when a countryCode exists; otherwise the image is cleared.
		if(cCode!=null) {
			((ImageView)v.findViewById(R.id.ImageViewFlag)).setImageDrawable(getDrawable(cCode));
		} else {
			((ImageView)v.findViewById(R.id.ImageViewFlag)).setImageDrawable(null);
		}
		
		ImageButton btnAdd = (ImageButton) v.findViewById(R.id.ButtonAddBuddy);
		ImageButton btnChat = (ImageButton) v.findViewById(R.id.ButtonChatBuddy);
		// Buddy status comes only from the cache, and the long id is cast to int for the lookup.
		TeamBuddy tb = BuddiesCache.getInstance().findBuddyByIdCached((int)id);
		boolean isBuddy = tb!=null;
		// Chat shows only for a buddy that is not the own team, and Add only for a team that is
		// neither a buddy nor the own team. If the mentor is the own team, both buttons are
		// hidden.
		btnChat.setVisibility(isBuddy&&id!=team.getId()?View.VISIBLE:View.GONE);
		btnAdd.setVisibility((id==team.getId()||isBuddy)?View.GONE:View.VISIBLE);
		btnAdd.setOnClickListener(listener);
		btnChat.setOnClickListener(listener);
		
		
	}
	




}
