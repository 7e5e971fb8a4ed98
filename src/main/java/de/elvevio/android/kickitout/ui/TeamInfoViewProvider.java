/*
 * Binds one news tile in a paged news strip, choosing its picture and text from the runtime type
 * of the wrapped object: a player, inventory item, drawable id, special, news entry, match,
 * achievement, tournament, weekday, team or scenario. createView only inflates and scales the
 * layout, and fillView then wires the arrows, swipe detector and click handlers before filling the
 * content. Paging is not done here: the arrows and horizontal swipes only report an increment of
 * -1 or +1 to the NewsClickedListener. Taps and clicks hand the wrapped object and opt back to
 * that same listener.
 */
package de.elvevio.android.kickitout.ui;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import de.elvevio.android.kickitout.BaseKickitoutActivity;
import de.elvevio.android.kickitout.R;
import de.elvevio.android.kickitout.model.Achievement;
import de.elvevio.android.kickitout.model.InventoryEntity;
import de.elvevio.android.kickitout.model.KioNews;
import de.elvevio.android.kickitout.model.Match;
import de.elvevio.android.kickitout.model.Player;
import de.elvevio.android.kickitout.model.Scenario;
import de.elvevio.android.kickitout.model.Special;
import de.elvevio.android.kickitout.model.Team;
import de.elvevio.android.kickitout.model.Tournament;
import de.elvevio.android.kickitout.view.ArrowDrawable;
import de.elvevio.android.tools.AnimatedClickListener;
import de.elvevio.android.tools.GUITools;
import de.elvevio.android.tools.InventoryItemVisualizer;
import de.elvevio.android.tools.SwipeDetector;
import de.elvevio.android.tools.Weekday;
import de.elvevio.android.transport.ImageDownloader;

import java.util.Locale;

public class TeamInfoViewProvider extends ViewProvider {

	/**
	 * Counted in characters of the built HTML string, font tags included, so the visible text is
	 * shorter than 150.
	 */
	private static final int KIONEWS_MAXLEN = 150;

	/**
	 * Type-tested in fillView to pick the picture and text, and passed back unchanged to
	 * onNewsClicked together with opt.
	 */
	private Object object;
	private String content;
	private final long opt;
	private BaseKickitoutActivity activity;
	/**
	 * True when a next item exists: it shows the east arrow and enables right-to-left swipes, both
	 * reporting +1.
	 */
	private final boolean maySwipeLeft;
	/**
	 * True when a previous item exists: it shows the west arrow and enables left-to-right swipes,
	 * both reporting -1.
	 */
	private final boolean maySwipeRight;

	public TeamInfoViewProvider(Object object, String text, long opt,NewsClickedListener listener, BaseKickitoutActivity activity, boolean maySwipeLeft, boolean maySwipeRight) {
		this.object = object;
		this.content = text;
		this.opt = opt;
		this.listener = listener;
		this.activity = activity;
		this.maySwipeLeft = maySwipeLeft;
		this.maySwipeRight = maySwipeRight;

	}

	/**
	 * Receives taps on the tile and requests to move to a neighbouring item in the strip.
	 */
	public static interface NewsClickedListener {
		void onNewsClicked(Object obj, long opt);

		/**
		 * Called with -1 for the previous item or +1 for the next one.
		 */
		void onSwitchedNews(int increment);
	}

	private NewsClickedListener listener;

	/**
	 * Inflates and scales only; the content appears once fillView is called on the returned view.
	 */
	@Override
	public View createView(final LayoutInflater inflater) {
		View v = inflater.inflate(R.layout.include_mainnews, null);
		GUITools.scaleViewAndChildren(v);
		return v;

	}

	@Override
	public void fillView(View v) {

		// The west arrow is gated by maySwipeRight and the east arrow by maySwipeLeft, so each
		// arrow matches the swipe that moves the same way.
		ImageView iv = ((ImageView) v.findViewById(R.id.left));
		iv.setVisibility(maySwipeRight ? View.VISIBLE : View.GONE);
		iv.setImageDrawable(new ArrowDrawable('W'));
		iv.setOnClickListener(new AnimatedClickListener(activity, R.anim.buttonpress, new Runnable() {
			@Override
			public void run() {
				listener.onSwitchedNews(-1);
			}
		}));
		iv = ((ImageView) v.findViewById(R.id.right));
		iv.setVisibility(maySwipeLeft ? View.VISIBLE : View.GONE);
		iv.setImageDrawable(new ArrowDrawable('E'));
		iv.setOnClickListener(new AnimatedClickListener(activity, R.anim.buttonpress, new Runnable() {
			@Override
			public void run() {
				listener.onSwitchedNews(1);
			}
		}));

		final ImageView imageview = (ImageView) v.findViewById(R.id.image);
		TextView textview = (TextView) v.findViewById(R.id.text);
		final ViewGroup container = (ViewGroup) v.findViewById(R.id.container_news);

		GUITools.setTypefaceRegular(textview, activity.getAssets());

		// The picture and the container report clicks the same way; the picture starts visible and
		// the container hidden, and only the Match branch swaps them.
		imageview.setOnClickListener(onClickListener);
		container.setOnClickListener(onClickListener);
		imageview.setVisibility(View.VISIBLE);
		container.setVisibility(View.GONE);

		// Vertical swipes are ignored, and a tap reports the same as a click.
		SwipeDetector swipeDetector = new SwipeDetector(new SwipeDetector.SwipeInterface() {
			@Override
			public void top2bottom(View v) {
			}

			@Override
			public void right2left(View v) {
				if(maySwipeLeft) {
					listener.onSwitchedNews(1);
				}
			}

			@Override
			public void left2right(View v) {
				if(maySwipeRight) {
					listener.onSwitchedNews(-1);
				}
			}

			@Override
			public void bottom2top(View v) {
			}

			@Override
			public void tap(View v) {
				if (listener != null)
					listener.onNewsClicked(object, opt);

			}
		});
		// The detector sits on both the text and the inner layout, so a swipe that starts on
		// either one pages the strip.
		textview.setOnTouchListener(swipeDetector);
		v.findViewById(R.id.mainnews_inner).setOnTouchListener(swipeDetector);

		// These are separate ifs, not else-if, so an object is tested against every type in turn;
		// the Match branch may return early and skip the remaining checks.
		if (object instanceof Player) {
			Player p = (Player) object;
			activity.fillImageViewWithPlayerFaceAsync(imageview, p);
			textview.setText(p.getFirstname() + " "
					+ p.getName()+"("+p.getAge()+")" + " - " + content);
		}

		if (object instanceof InventoryEntity) {
			InventoryEntity item = (InventoryEntity) object;
			imageview.setImageResource(new InventoryItemVisualizer(activity, item)
					.getDrawableResId());

			textview.setText(content);
		}

		if (object instanceof Integer) {
			// An Integer is taken as a drawable resource id.
			imageview.setImageResource((int) object);
			textview.setText(content);
		}

		if (object instanceof Special) {
			Special special = (Special) object;
			// The name is built from the lowercased type and opt, e.g. type "XP" with opt 2 gives
			// "special_xp_2"; the generic "special" bitmap is used when that lookup returns null.
			BitmapDrawable drawable = activity.getBitmapDrawable("special_"+ special.getType().toLowerCase(Locale.ENGLISH) + "_" + special.getOpt());

			imageview
					.setImageDrawable(drawable != null ? drawable : activity
							.getBitmapDrawable("special"));

			// Empty when the special is not currently active, so an inactive special that is not
			// upcoming shows only its description.
			String runningSince = special.isCurrentlyActive() ? GUITools
					.addFontTagHighlight(getString(R.string.running_for)
							+ " "
							+ GUITools.formatTimespan(activity,
									special.getRemainingSeconds())) : "";

			// an upcoming special shows its start, otherwise the running time
			String startingIn = special.isUpcoming() ? GUITools
					.addFontTagRed(getString(R.string.start)
							+ ": "
							+ GUITools.formatTimespan(activity,
									special.getRemainingSeconds())) : runningSince;

			textview.setText(Html.fromHtml(startingIn + "<br/>"
					+ special.getDescription()));

		}

		if (object instanceof KioNews) {
			KioNews news = (KioNews) object;

			imageview.setImageResource(R.drawable.kionews);
			String title = news.getTitle();

			String html = GUITools.addFontTagHighlight(title) + "<br/>"
					+ news.getExcerpt();
			// Longer strings are cut to the first 150 characters with "..." appended, giving at
			// most 153 characters before HTML parsing.
			if (html.length() > KIONEWS_MAXLEN) {
				html = html.substring(0, KIONEWS_MAXLEN) + "...";
			}
			textview.setText(Html.fromHtml(html));
		}
		if (object instanceof Match) {
			Match match = (Match) object;
			// A played match returns here, leaving the text unset and the picture visible.
			if (match == null || match.isPlayed())
				return;
			textview.setText(Html.fromHtml(content));
			container.setVisibility(View.VISIBLE);
			imageview.setVisibility(View.GONE);

			// Clearing first keeps a repeated fill from stacking several countdown views in the
			// container.
			container.removeAllViews();
			View v2 = activity.getLayoutInflater().inflate(
					R.layout.include_match_countdown, null);
			v2.setVisibility(View.VISIBLE);
			container.addView(v2);
		}

		if (object instanceof Achievement) {
			Achievement achievement = (Achievement) object;
			if (achievement != null) {
				// The picture shows the level after the current status: no or unknown status gives
				// silver, silver gives gold, and gold gives platinum.
				String lvl = "silver";
				if ("silver".equals(achievement.get("status"))) {
					lvl = "gold";
				} else if ("gold".equals(achievement.get("status"))) {
					lvl = "platinum";
				}
				// For example, id "First_Win" with status "silver" looks up
				// "achievement_first_win_gold".
				Drawable drawable = getDrawable("achievement_"
						+ achievement.get("id").toLowerCase(Locale.ENGLISH)
						+ "_"
						+ lvl);

				imageview.setImageDrawable(drawable);

				textview.setText(content);
			}
		}

		if (object instanceof Tournament) {
			Tournament tournament = (Tournament) object;
			// Falls back to the generic tournament menu icon when no trophy drawable is found for
			// the name.
			Drawable trophyDrawable = getTrophyDrawable(tournament
					.getTrophyName());

			if (trophyDrawable != null) {
				imageview
						.setImageDrawable(trophyDrawable);
			} else {
				imageview.setImageResource(R.drawable.menuicon_play_tournament);
			}

			textview.setText(content);
		}

		if (object instanceof Weekday) {
			// The drawable name uses the first three characters of the constant's name,
			// lowercased, after "calendar_".
			imageview
					.setImageDrawable(getDrawable("calendar_"
							+ ((Weekday) object).name().substring(0, 3)
									.toLowerCase(Locale.ENGLISH)));

			textview.setText(content);
		}

		if(object instanceof Team){
			Team team = (Team)object;
			// Only an image already returned by getDownloadedImage is used; on null the picture is
			// left as it was.
			ImageDownloader downloader = new ImageDownloader(activity, team.getId(), null);
			BitmapDrawable bitmapDrawable = downloader.getDownloadedImage();
			if(bitmapDrawable!=null) {
				imageview.setImageBitmap(bitmapDrawable.getBitmap());
			}
			textview.setText(content);
		}

		if(object instanceof Scenario){
			// The scenario id is appended directly to "bg_scenario_".
			imageview
					.setImageDrawable(getDrawable("bg_scenario_" + ((Scenario) object).getId()));

			textview.setText(content);
		}

	}

	/**
	 * Shared by the picture and the container, and it does nothing when no listener was given.
	 */
	private View.OnClickListener onClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (listener != null)
				listener.onNewsClicked(object, opt);
		}
	};

}
