/*
 * Builds and fills one row of a clan ranking. createView inflates include_clanrow, scales it and
 * fills it. fillView writes the abbreviation, name and description, plus a "my clan" note when the
 * row's abbreviation matches the activity's clan. It adds the foundation date and a tappable
 * homepage, then the score column and medal, both chosen by mode and place. It loads the clan
 * image, which may be downloaded later, and finally tags the row with the clan under TAGKEY_CLAN.
 * The activity supplies strings, locale, URL opening and UI-thread posting.
 */
package de.elvevio.android.kickitout.ui;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import de.elvevio.android.kickitout.BaseKickitoutActivity;
import de.elvevio.android.kickitout.R;
import de.elvevio.android.kickitout.model.Clan;
import de.elvevio.android.tools.GUITools;
import de.elvevio.android.transport.ImageDownloader;

import java.util.Date;

public class ClanViewProvider extends ViewProvider {

	private final Clan clan;
	private final BaseKickitoutActivity activity;
	private final String mode;
	private final int place;

	/**
	 * Indexed by place minus one: place 1 gets platinum, 2 gold, 3 silver.
	 */
	private final int[] CLAN_TROPHY_RESIDS = new int[] { R.drawable.clan_championship_medal_platinum,
			R.drawable.clan_championship_medal_gold, R.drawable.clan_championship_medal_silver };

	public ClanViewProvider(BaseKickitoutActivity activity, Clan clan, String mode, int place) {
		this.clan = clan;
		this.activity = activity;
		this.mode = mode;
		this.place = place;
	}

	@Override
	public View createView(LayoutInflater inflater) {
		View view = inflater.inflate(R.layout.include_clanrow, null);
		GUITools.scaleViewAndChildren(view);
		fillView(view);
		return view;
	}

	@Override
	public void fillView(View view) {

		GUITools.setTypefaceByTag(view);

		fillTextView(view.findViewById(R.id.clan_abbr), clan.getAbbreviation());
		fillTextView(view.findViewById(R.id.clan_name), clan.getName());
		fillTextView(view.findViewById(R.id.clan_descr), clan.getDescription());

		// my clan info
		if (activity.getMyClan() != null && clan.getAbbreviation() != null
				&& clan.getAbbreviation().equals(activity.getMyClan().getAbbreviation())) {
			if (activity.getMyClan().isActive()) {
				// The literal "$s" in the string is replaced with the team's clan score; this is a
				// text replace, not String.format.
				fillTextView(view.findViewById(R.id.clan_my),
						activity.getString(R.string.clan_my_info).replace("$s", Integer.toString(activity.getTeam().getClanScore())));
			} else {
				fillTextView(view.findViewById(R.id.clan_my), activity.getString(R.string.clan_inactive_info));
			}
		} else {
			fillTextView(view.findViewById(R.id.clan_my), "");
		}

		// foundation info
		fillTextView(view.findViewById(R.id.clan_foundation_date), GUITools.formatDate(new Date(clan.getFoundation()), activity.getResources()
				.getConfiguration().locale));

		// homepage info
		View clanHomePage = view.findViewById(R.id.clan_homepage);

		// The homepage text and link are set only when the view exists and a homepage is given;
		// otherwise the view is left as it was.
		if (clanHomePage != null && !TextUtils.isEmpty(clan.getHomepage())) {
			fillTextView(clanHomePage, clan.getHomepage());
			clanHomePage.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					activity.showUrl(clan.getHomepage());
				}
			});
		}

		// trophy
		ImageView trophy = (ImageView) view.findViewById(R.id.clan_trophy);
		if (trophy != null) {
			// The medal is cleared first because only some modes and places set one again;
			// resource 0 removes the image.
			trophy.setImageResource(0);
		}

		// Mode chooses the column. "lastseason" shows previous-season prestige, "lastseason11" the
		// previous score with medals, and the champions modes the season number. A null mode or
		// one ending in "11" shows score with medals; any other mode shows prestige. The first
		// three tests ignore case, the last do not. Place 2 in "league11" shows score with
		// CLAN_TROPHY_RESIDS[1], gold.
		if ("lastseason".equalsIgnoreCase(mode)) {
			fillTextView(view.findViewById(R.id.clan_prestige), Integer.toString(clan.getPrestigePreviousSeason()));
		} else if ("lastseason11".equalsIgnoreCase(mode)) {
			fillTextView(view.findViewById(R.id.clan_prestige), Integer.toString(clan.getScorePrevious()));
			if (place <= 3 && place > 0) {
				// add medal 1st, 2nd, 3rd place
				trophy.setImageResource(CLAN_TROPHY_RESIDS[place - 1]);
			}
		} else if ("clanchampions".equalsIgnoreCase(mode) || "clanchampions11".equalsIgnoreCase(mode) || "clan_master_cup".equalsIgnoreCase(mode)) {
			fillTextView(view.findViewById(R.id.clan_prestige), Integer.toString(clan.getSeason()));
		} else {
			if (mode == null || mode.endsWith("11")) {
				fillTextView(view.findViewById(R.id.clan_prestige), Integer.toString(clan.getScore()));
				if (trophy != null) {

					// In "newcomer11" only first place gets a medal, the beginner one.
					if ("newcomer11".equals(mode)) {
						if (place == 1) {
							trophy.setImageResource(R.drawable.clan_championship_medal_beginner); // just
																									// one
																									// gets
																									// a
																									// trophy
						}
					} else {
						if (place <= 3 && place > 0) {
							// add medal 1st, 2nd, 3rd place
							trophy.setImageResource(CLAN_TROPHY_RESIDS[place - 1]);
						}
					}
				}
			} else {
				fillTextView(view.findViewById(R.id.clan_prestige), Integer.toString(clan.getPrestige()));
			}
		}

		// clan image
		final ImageView image = (ImageView) view.findViewById(R.id.clan_image);
		if (!TextUtils.isEmpty(clan.getImage())) {
			// The resource name is the image file name without ".png". The download callback posts
			// the drawable swap to the UI thread through the activity.
			image.setImageDrawable(getDrawable(clan.getImage().replace(".png", ""), new ImageDownloader.ImageLoaderListener() {
				@Override
				public void onImageDownloaded(final String localFile) {
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							image.setImageDrawable(ImageDownloader.getDownloadedImage(activity.getResources(), localFile));
						}
					});
				}
			}));
		}

		view.setTag(R.id.TAGKEY_CLAN, clan);
	}

}
