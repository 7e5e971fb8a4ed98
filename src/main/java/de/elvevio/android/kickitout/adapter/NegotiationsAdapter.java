/*
 * Shows one row per contract offer, inflated fresh from the layout on each getView call. A row is
 * either the no-offers note or the salary line. The salary row also shows the player's face in the
 * team colours when the player is cached and the own team is loaded. Tapping an offer row forwards
 * it to whatever accept listener is set at that moment. setOffers replaces the list and refreshes.
 */
package de.elvevio.android.kickitout.adapter;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import de.elvevio.android.kickitout.BaseKickitoutActivity;
import de.elvevio.android.kickitout.R;
import de.elvevio.android.kickitout.game.MyPlayersHolder;
import de.elvevio.android.kickitout.model.NegotiationOffer;
import de.elvevio.android.kickitout.model.Player;
import de.elvevio.android.tools.AnimatedButtonListener;
import de.elvevio.android.tools.FaceBitmapProducer;
import de.elvevio.android.tools.GUITools;

import java.util.ArrayList;
import java.util.List;

/**
 * The contract offers of a player's negotiation: the player's face and the offered salary and
 * contract length. Tapping an offer accepts it; NegotiationOffer.NO_OFFERS shows as a plain note.
 * The context must be a BaseKickitoutActivity.
 */
public class NegotiationsAdapter extends ArrayAdapter<NegotiationOffer> {

	public interface OnNegotiationAcceptedClickListener {
		void onAccepted(NegotiationOffer offer);
	}

	private BaseKickitoutActivity activity;
	private final int layout;
	/**
	 * Created with the adapter, so it is bound to the constructing thread's looper; it is handed
	 * to the face loader for the asynchronous drawing.
	 */
	private final Handler handler = new Handler();
	private List<NegotiationOffer> offers = new ArrayList<NegotiationOffer>();
	private OnNegotiationAcceptedClickListener onNegotiationAcceptedClickListener;

	public NegotiationsAdapter(Context context, int layout) {
		super(context, layout);
		this.activity = (BaseKickitoutActivity) context;
		this.layout = layout;
	}

	@Override
	public int getCount() {
		return offers.size();
	}

	@Override
	public NegotiationOffer getItem(int position) {
		return offers.get(position);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = ((LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(layout, null);
		GUITools.setTypefaceByTag(v);
		final NegotiationOffer offer = getItem(position);
		TextView text = (TextView) v.findViewById(R.id.text);
		// Compared by identity: only the shared NO_OFFERS instance counts, and its row gets no
		// click listener.
		if (offer == NegotiationOffer.NO_OFFERS) {
			text.setText(activity.getString("negotiation_no_offers"));
			return v;
		}
		// Reads e.g. "Salary: <formatted salary> / <contract length>"; the length is shown as
		// stored, without formatting.
		text.setText(activity.getString(R.string.salary) + ": " + GUITools.formatPrice(offer.getInt("salary")) + " / "
				+ offer.get("contractLength"));
		Player p = MyPlayersHolder.getInstance().findCachedPlayer(offer.getPlayerId());
		// Without a cached player or a loaded team, the face view is left as inflated.
		if (p != null && activity.getTeam() != null) {
			FaceBitmapProducer.fillFaceAsyncMini(activity, (ImageView) v.findViewById(R.id.face), handler, p.getId(),
					p.getFace(), activity.getTeam().get("color1"), activity.getTeam().get("color2"));
		}
		v.setOnClickListener(new AnimatedButtonListener(activity, clicked -> {
			// The listener field is read at tap time, so a listener set after the rows were drawn
			// still receives the offer.
			if (onNegotiationAcceptedClickListener != null) {
				onNegotiationAcceptedClickListener.onAccepted(offer);
			}
		}));
		return v;
	}

	public void setOffers(List<NegotiationOffer> offers) {
		this.offers = offers == null ? new ArrayList<NegotiationOffer>() : offers;
		notifyDataSetChanged();
	}

	public void setOnNegotiationAcceptedClickListener(OnNegotiationAcceptedClickListener listener) {
		this.onNegotiationAcceptedClickListener = listener;
	}
}
