/*
 * Binds a list of Player objects to rows inflated from the scoutlistrow layout, filling name, age,
 * position, team, quality, foot, player class, face and flag for each row. The list passed in is
 * held as is and read by getCount, getPlayer and getView; setPlayers swaps it and triggers a
 * redraw. The context must be a BaseKickitoutActivity, because the constructor casts it and
 * getView uses it for strings, specialist lookup and dialogs. Rows whose team name is "ANONYMOUS"
 * get no click handling; every other row gets the one listener set through setListener.
 */
package de.elvevio.android.kickitout.adapter;

import android.content.Context;
import android.os.Handler;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import de.elvevio.android.kickitout.BaseKickitoutActivity;
import de.elvevio.android.kickitout.R;
import de.elvevio.android.kickitout.model.Player;
import de.elvevio.android.kickitout.view.QualityView;
import de.elvevio.android.tools.DialogTools;
import de.elvevio.android.tools.FaceBitmapProducer;
import de.elvevio.android.tools.GUITools;

import java.util.List;

public class PlayerSearchListAdapter extends ArrayAdapter<Player> {

	private List<Player> mPlayers;
	private BaseKickitoutActivity activity;
	private View.OnClickListener listener;
	/**
	 * Created when the adapter is built and handed to FaceBitmapProducer for its asynchronous face
	 * filling.
	 */
	private Handler handler = new Handler();

	public PlayerSearchListAdapter(Context context, int textViewResourceId, List<Player> players) {
		super(context, textViewResourceId, players);
		this.mPlayers=players;
		// Throws ClassCastException if the context is not a BaseKickitoutActivity.
		this.activity = (BaseKickitoutActivity)context;
	}

	@Override
	public int getCount() {
		return mPlayers.size();
	}

	public Player getPlayer(int i) {
		return mPlayers.get(i);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// This placeholder is always replaced below, either by a freshly inflated row or by the
		// recycled one.
		View v = new View(activity);
		if (convertView == null) {
			LayoutInflater li = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = li.inflate(R.layout.scoutlistrow, null);
			// Scaling is done once, when a row is inflated; the typeface below is applied on every
			// bind.
			GUITools.scaleViewAndChildren(v);
		} else {
			v = convertView;
		}
		GUITools.setTypefaceByTag(v);

		final Player p = mPlayers.get(position);
		if (p != null) {
			TextView header = (TextView) v.findViewById(R.id.playerheader);
			if(header!=null){
				// set presentation of player name
				String n = "";
				String firstname = p.get("firstname");
				// Example: name "Doe", firstname "John", age 30 gives "Doe, J. (30)"; a null or
				// empty firstname gives "Doe. (30)".
				if(firstname!=null && firstname.length()>0)
					n = p.get("name")+", "+firstname.substring(0,1)+". ("+p.get("age")+")";
				else
					n = p.get("name")+". ("+p.get("age")+")";
				String playerSpecialist=activity.getPlayerSpecialist(p);
				// The specialist is shown as its first three characters inside a highlight font
				// tag, which Html.fromHtml then parses, so a non-empty specialist needs at least
				// three characters.
				header.setText(Html.fromHtml(TextUtils.isEmpty(playerSpecialist)?n:n+" "+GUITools.addFontTagHighlight(playerSpecialist.substring(0, 3))));

				// The key is built from the lower-cased position, e.g. "GOAL" looks up
				// "shortPos_goal".
				String pos = activity.getString("shortPos_"+p.getPlayerPosition().toLowerCase());
				// The literal text "null" counts as a missing team, so nothing is appended to the
				// position.
				if(p.get("teamName")!=null && !"null".equals(p.get("teamName"))){
					pos+=", ";
					// An "ANONYMOUS" team shows the exclusive-offer text in a red font tag instead
					// of a team name.
					pos+="ANONYMOUS".equals(p.get("teamName"))?GUITools.addFontTagRed(activity.getString(R.string.exclusive_offer)):p.get("teamName");
				}
				TextView addinfo=(TextView) v.findViewById(R.id.playeraddinfo);
				addinfo.setText(Html.fromHtml(pos));

				
			}

			// quality
			QualityView qv=(QualityView) v.findViewById(R.id.qualityDetail);
			qv.setQuality(p.getQuality());

			GUITools.fillImageViewWithFeet(((ImageView) v.findViewById(R.id.feet)),p.getFoot());

			ImageView playerClass=((ImageView) v.findViewById(R.id.playerclass));
			if(playerClass!=null){
				// When isKng is true the class icon is hidden; otherwise a drawable named
				// "player_" plus the class is looked up by name, and getIdentifier gives 0 if none
				// exists.
				if (activity.isKng()) {
					playerClass.setVisibility(View.GONE);
				} else {
					String playerClassName = "player_" + p.getPlayerClass();
					int resId = activity.getResources().getIdentifier(playerClassName, "drawable", "de.elvevio.android.kickitout");
					playerClass.setImageResource(resId);
					// The listener captures this row's player and is replaced each time the row is
					// rebound.
					playerClass.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							DialogTools.showPlayerClassInfoDialog(activity, p.getPlayerClass(),
									activity.getString("playerclass_" + p.getPlayerClass()));
						}
					});
				}
			}

			// set face
			String shirtColor = p.get("color1");
			String numberColor = p.get("color2");
			ImageView face = (ImageView)v.findViewById(R.id.face);
			face.setTag(R.id.TAGKEY_PLAYER, p.getId());
			// For "GOAL" the shirt and number colours are passed in the opposite order to other
			// positions.
			if ("GOAL".equals(p.getPlayerPosition())) {

				FaceBitmapProducer.fillFaceAsyncMini(getContext(), face, handler, p.getId(), p.getFace(), numberColor, shirtColor);
			} else {
				FaceBitmapProducer.fillFaceAsyncMini(getContext(), face, handler, p.getId(), p.getFace(), shirtColor, numberColor);
			}

			String countryCodeResourceName = p.get("countryCode");
			int resId = parent.getResources().getIdentifier(countryCodeResourceName, "drawable", "de.elvevio.android.kickitout");
			// getIdentifier returns 0 for an unknown country code, and then the flag is cleared.
			if (resId > 0) {
				ImageView countryFlag = (ImageView)v.findViewById(R.id.flag);
				countryFlag.setImageResource(resId);
				// The flag's maximum height follows the header's height at the moment of binding.
				countryFlag.setMaxHeight(header.getHeight());
				countryFlag.setPadding(8,3,3,3);
			} else {
				((ImageView)v.findViewById(R.id.flag)).setImageDrawable(null);
			}

			// Both the player id and the Player object are stored on the row, so code handling the
			// row can read the player back from the view.
			v.setTag(R.id.TAGKEY_PLAYER,p.getId());
			v.setTag(R.id.TAGKEY_PLAYER_DETAIL,p);

			// Anonymous rows clear the listener and clickability explicitly, because a recycled
			// row may still carry the listener from the player shown in it before.
			if(!"ANONYMOUS".equals(p.get("teamName"))){
				v.setOnClickListener(listener);
			} else {
				v.setOnClickListener(null);
				v.setClickable(false);
			}

		}
		return v;
	}

	public void setListener(View.OnClickListener listener) {
		this.listener = listener;
	}

	/**
	 * Replaces the list that getCount and getView read, then tells the list view to redraw.
	 */
	public void setPlayers(List<Player> players) {
		this.mPlayers=players;
		notifyDataSetChanged();
	}
}
