/*
 * Builds the list row for one friendly-match lounge. It shows the lounge name and image, then its
 * prestige and quality limits, each value flagged by comparing it with the team's own value. Next
 * it shows either waiting counts and times for offers from other teams, or cost, reward and an
 * info text when the lounge has a bot type. Last it shows or hides the Home, Away and Home-or-Away
 * buttons. All three depend on allowed(), which checks squad size, cash and clan membership before
 * GameState has the final say. fillView attaches whatever listener is stored, so setListener must
 * come before createView or fillView.
 */
package de.elvevio.android.kickitout.ui;

import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import de.elvevio.android.kickitout.R;
import de.elvevio.android.kickitout.game.GameState;
import de.elvevio.android.kickitout.game.MyPlayersHolder;
import de.elvevio.android.kickitout.model.FriendlyLounge;
import de.elvevio.android.tools.GUITools;

import java.util.Locale;

public class FriendlyLoungeViewProvider extends ViewProvider {

	private int layoutId;
	private View.OnClickListener listener;
	private final int teamQ;
	private final long teamCash;
	private final int teamDay;
	private final int teamId;
	private final boolean isInClan;
	private int prestige;
	private FriendlyLounge lounge;

	public FriendlyLoungeViewProvider(FriendlyLounge lounge,  int layoutId, int prestige, int teamQ, long teamCash, int teamDay, int teamId, boolean isInClan) {
		this.lounge = lounge;
		this.layoutId = layoutId;
		this.prestige = prestige;
		this.teamQ = teamQ;
		this.teamCash = teamCash;
		this.teamDay = teamDay;
		this.teamId = teamId;
		this.isInClan = isInClan;
	}
	
	/**
	 * Rejects the lounge unless exactly 11 players are set up, the lounge cost is at most
	 * teamCash, and the clan policy is "NONE" (any case) or the team is in a clan; only then is
	 * GameState asked. For example, cost 5000 with teamCash 4000 returns false without consulting
	 * GameState.
	 */
	private boolean allowed(FriendlyLounge lounge) {
		if(MyPlayersHolder.getInstance().countSetupPlayers() != 11) {
			return false;
		}
		if(lounge.getInt("cost") > teamCash) {
			return false;
		}
		if(!"NONE".equalsIgnoreCase(lounge.get("clanPolicy")) && !isInClan) {
			return false;
		}
		return GameState.getInstance().isFriendlyLoungeAllowed(lounge,prestige, teamQ);
	}
	
	@Override
	public View createView(LayoutInflater vi) {
		View v = vi.inflate(layoutId, null);
		this.fillView(v);
		return v;
	}

	@Override
	public void fillView(View v) {
		((TextView) v.findViewById(R.id.loungename))
				.setText(getString("lounge_" + lounge.get("name")));
		((ImageView) v.findViewById(R.id.image))
				.setImageDrawable(getDrawable("lounge_"
						+ lounge.get("name").toLowerCase(Locale.ENGLISH)));

		int minPrestige = lounge.getInt("minPrestige");
		int maxPrestige = lounge.getInt("maxPrestige");
		TextView tvInfo = (TextView) v.findViewById(R.id.loungeinfo1);
		String s = "";
		// A minimum prestige of 0 leaves out the minimum part entirely; the flag passed is true
		// when the team's prestige is below the minimum.
		if(minPrestige!=0)
			s+=getString(R.string.minPrestige)
					+ ": "
					+ GUITools.addFontTagRedOrGreen(Integer.toString(minPrestige), prestige < minPrestige);
		// The separating space is always added, so with both limits hidden the text is a single
		// space.
		s+=" ";
		// Any maximum above 99999 counts as no upper limit and is not shown; for example, 100000
		// is hidden and 99999 is displayed.
		if(maxPrestige<=99999)
			s+=getString(R.string.maxPrestige)
					+ ": "
					+ GUITools.addFontTagRedOrGreen(Integer.toString(maxPrestige), prestige > maxPrestige);
		tvInfo.setText(Html.fromHtml(s));

		int minQ = lounge.getInt("minQ");
		int maxQ = lounge.getInt("maxQ");
		tvInfo = (TextView) v.findViewById(R.id.loungeinfo2);
		 s = "";
		// A minimum quality of 1 or less is not shown, and a maximum above 100 is treated as no
		// limit, mirroring the prestige rules above.
		if(minQ>1)
			s+=getString(R.string.minQ)
					+ ": "
					+ GUITools.addFontTagRedOrGreen(Integer.toString(minQ), teamQ < minQ);
		s+=" ";
		if(maxQ<=100)
			s+=getString(R.string.maxQ)
					+ ": "
					+ GUITools.addFontTagRedOrGreen(Integer.toString(maxQ), teamQ > maxQ);
		tvInfo.setText(Html.fromHtml(s));

		tvInfo = (TextView) v.findViewById(R.id.loungeinfo3);
		
		// An empty or null botType selects the layout for offers from other teams, showing the
		// waiting offer counts and the wait times in seconds for home and away.
		if (TextUtils.isEmpty(lounge.get("botType"))) {
			tvInfo.setText(Html.fromHtml(getString(R.string.waiting)
					+ ": "
					+ getString(R.string.home)
					+ " "
					+ GUITools.addFontTagHighlight(lounge.get("offerCountHome"))
					+ " "
					+ getString(R.string.away)
					+ " "
					+ GUITools.addFontTagHighlight(lounge.get("offerCountAway"))));

			tvInfo = (TextView) v.findViewById(R.id.loungeinfo4);
			tvInfo.setText(Html.fromHtml(getString(R.string.waitingtime)
					+ ": "
					+ getString(R.string.home)
					+ " "
					+ GUITools.addFontTagHighlight(lounge.get("waitTimeHome")
							+ "s")
					+ " "
					+ getString(R.string.away)
					+ " "
					+ GUITools.addFontTagHighlight(lounge.get("waitTimeAway")
							+ "s")));
		} else {
			// With a bot type set, both info lines are cleared first, so a reused view keeps no
			// text from a lounge of the other kind.
			tvInfo = (TextView) v.findViewById(R.id.loungeinfo3);
			tvInfo.setText("");
			if (lounge.getInt("cost") > 0) {
				
				tvInfo.setText(Html.fromHtml(getString(R.string.cost)+": "+GUITools.addFontTagRed(GUITools.formatPrice(lounge
						.getInt("cost")))));
			}
			// This writes to the same view as the cost, so when both cost and reward are positive
			// only the reward text remains.
			if (lounge.getInt("reward") > 0) {
				tvInfo.setText(Html.fromHtml(getString(R.string.reward)+": "+GUITools.addFontTagRedOrGreen(GUITools.formatPrice(lounge
						.getInt("reward")),false)));
			}
			tvInfo = (TextView) v.findViewById(R.id.loungeinfo4);
			tvInfo.setText("");
			if (!TextUtils.isEmpty(lounge.get("botType"))) {
				
				// The resource key uses the bot type lowercased with the English locale, so the
				// key does not depend on the device's language.
				String key = "lounge_bottype_info_"+lounge.get("botType").toLowerCase(Locale.ENGLISH);
				
				String str = getString(key);
				tvInfo.setText(str);
			}
		}

		// Each button carries the lounge as its tag, so one shared listener can tell which lounge
		// was clicked. The Away button is hidden for home-only lounges.
		v.findViewById(R.id.ButtonAway).setEnabled(true);
		v.findViewById(R.id.ButtonAway).setTag(lounge);
		v.findViewById(R.id.ButtonAway).setOnClickListener(listener);
		// INVISIBLE rather than GONE keeps the button's space, so rows line up whatever the lounge
		// allows.
		v.findViewById(R.id.ButtonAway).setVisibility((allowed(lounge)&&!lounge.getBoolean("onlyHome")) ? View.VISIBLE : View.INVISIBLE);


		v.findViewById(R.id.ButtonHome).setEnabled(true);
		v.findViewById(R.id.ButtonHome).setTag(lounge);
		v.findViewById(R.id.ButtonHome).setOnClickListener(listener);
		// The Home button is hidden for away-only lounges.
		v.findViewById(R.id.ButtonHome).setVisibility((allowed(lounge)&&!lounge.getBoolean("onlyAway")) ? View.VISIBLE : View.INVISIBLE);
		
		v.findViewById(R.id.ButtonHomeOrAway).setEnabled(true);
		v.findViewById(R.id.ButtonHomeOrAway).setTag(lounge);
		v.findViewById(R.id.ButtonHomeOrAway).setOnClickListener(listener);
		// The Home-or-Away button appears only when neither the onlyHome nor the onlyAway flag is
		// set.
		v.findViewById(R.id.ButtonHomeOrAway).setVisibility((allowed(lounge)&&!(lounge.getBoolean("onlyAway")||lounge.getBoolean("onlyHome"))) ? View.VISIBLE : View.INVISIBLE);
		
		GUITools.setTypefaceByTag(v);
	}

	public void setListener(View.OnClickListener listener) {
		this.listener = listener;
	}
	
}
