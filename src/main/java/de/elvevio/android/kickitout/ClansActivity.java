/*
 * Shows clan lists in a ViewPager, with one list page per entry of Settings.CLAN_LIST_TYPES,
 * together with a panel for the player's own clan (myClan). update() refreshes ClansHolder and,
 * when a clan is set, fetches that clan's inventory and posts updateClanInventory to the UI
 * thread. updateUI() fills the panel with the founder or member label, the clan image, the chat
 * button, a management button for founders and any active clan challenge. Tapping a list row opens
 * the details of the clan stored in that row's tag.
 */
package de.elvevio.android.kickitout;

import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.PagerTabStrip;
import androidx.viewpager.widget.ViewPager;

import de.elvevio.android.kickitout.adapter.ClansAdapter;
import de.elvevio.android.kickitout.game.ClansHolder;
import de.elvevio.android.kickitout.game.EventType;
import de.elvevio.android.kickitout.game.GameState;
import de.elvevio.android.kickitout.model.Clan;
import de.elvevio.android.kickitout.model.InventoryEntity;
import de.elvevio.android.kickitout.model.Message;
import de.elvevio.android.kickitout.ui.InventoryEntityViewProvider;
import de.elvevio.android.kickitout.webservice.TeamCsvWebservice;
import de.elvevio.android.tools.DialogTools;
import de.elvevio.android.transport.ConnectivityException;
import de.elvevio.android.transport.ImageDownloader;

import java.util.List;

public class ClansActivity extends BaseKickitoutActivity
{
	private ClansPagerAdapter pagerAdapter;
	private ViewPager pager;
	private List<InventoryEntity> clanInventory;
	/**
	 * Shared click action for the clan image and the abbreviation; it reads myClan when it runs,
	 * not when it is created.
	 */
	private Runnable showMyClanDetailsRunnable = () -> DialogTools.showClanDetailsDialog(ClansActivity.this, myClan);

	/**
	 * Builds each page on demand as a new ListView with its own ClansAdapter set to that page's
	 * list type; no page state is saved or restored.
	 */
	private class ClansPagerAdapter extends PagerAdapter
	{

		@Override
		public int getCount()
		{
			return Settings.CLAN_LIST_TYPES.length;
		}

		@Override
		public void startUpdate(View container)
		{
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position)
		{
			ListView lv = new ListView(ClansActivity.this);
			lv.setCacheColorHint(0x0);
			lv.setSelector(getResources().getDrawable(R.drawable.list_selector_background));
			lv.setDivider(null);
			// Row clicks from every page go to the activity, which reads the clan from the row's
			// TAGKEY_CLAN tag in onListItemClick.
			lv.setOnItemClickListener(ClansActivity.this);
			final ClansAdapter clansAdapter = new ClansAdapter(ClansActivity.this, 0, R.layout.include_clanrow);
			lv.setAdapter(clansAdapter);
			clansAdapter.setMode(Settings.CLAN_LIST_TYPES[position]);
			showView(R.id.ProgressBar);

			container.addView(lv, 0);
			return lv;
		}

		@Override
		public void destroyItem(View container, int position, Object object)
		{
			((ViewPager)container).removeView((View)object);
		}

		@Override
		public void finishUpdate(View container)
		{
		}

		@Override
		public boolean isViewFromObject(View view, Object object)
		{
			// instantiateItem returns the ListView itself as the page key, so an identity
			// comparison is enough.
			return view == object;
		}

		@Override
		public void restoreState(Parcelable state, ClassLoader loader)
		{
		}

		@Override
		public Parcelable saveState()
		{
			return null;
		}

		@Override
		public CharSequence getPageTitle(int position)
		{
			// The title string is looked up by name from the lowercased type; for example, a type
			// "Top" gives the key clanlisttype_top.
			String key = "clanlisttype_" + Settings.CLAN_LIST_TYPES[position].toLowerCase();
			return getString(key);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.clans);

		pagerAdapter = new ClansPagerAdapter();

		pager = findViewById(R.id.pager);
		pager.setAdapter(pagerAdapter);

		PagerTabStrip tabs = findViewById(R.id.pagerTabStrip);
		tabs.setTabIndicatorColorResource(R.color.kio_highlight);
	}

	@Override
	protected void onListItemClick(ListView listView, View aView, int position, long id)
	{
		// Rows without a clan tag are ignored.
		Object obj = aView.getTag(R.id.TAGKEY_CLAN);
		if (obj != null)
		{
			DialogTools.showClanDetailsDialog(this, (Clan)obj);
		}
	}

	@Override
	protected void onNotificationMessage(Message msg)
	{
		EventType type = msg.what;
		if (type == EventType.RELOAD_TEAM)
			updateAsync();
		else if (type == EventType.NEW_CHAT_MESSAGE)
		{
			updateClanChatMessageInfo();
		}

		super.onNotificationMessage(msg);
	}

	@Override
	protected void update()
	{
		super.update();

		// A ConnectivityException from either call is swallowed, which leaves the previous
		// clanInventory in place.
		try
		{
			ClansHolder.getInstance().update();

			if (myClan != null)
			{
				// The inventory is fetched for the clan abbreviation with the login token, and the
				// panel refresh is posted with runOnUiThread so the views are touched on the UI
				// thread.
				clanInventory = TeamCsvWebservice.getInstance().getInventory(LoginTokenProvider.get(), myClan.getAbbreviation());
				runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						updateClanInventory();
					}
				});
			}
		}
		catch (ConnectivityException ignored)
		{
		}

	}

	@Override
	protected void updateUI()
	{
		// The management button is hidden first and shown again below only when this team founded
		// the clan.
		vanishView(R.id.clanManagement);
		final ImageView iv = findViewById(R.id.clan_image);

		if (myClan != null)
		{
			// For clan ABC a founder sees the clan_founder text followed by " - ABC", and a member
			// sees the clan_member_of text followed by " ABC".
			fillTextView(R.id.clan_abbr, (myClan.getFounder() == team.getId() ? getString(R.string.clan_founder) + " - " : getString(R.string.clan_member_of) + " ") + myClan.getAbbreviation());

			vanishView(R.id.no_clan_info);
			showView(R.id.challengeContainer);

			if (!TextUtils.isEmpty(myClan.getImage()))
			{
				// The image name is used without its .png suffix; the listener later sets the
				// downloaded image on the UI thread.
				iv.setImageDrawable(getDrawable(myClan.getImage().replace(".png", ""), new ImageDownloader.ImageLoaderListener()
				{
					@Override
					public void onImageDownloaded(String fileName)
					{
						runOnUiThread(() -> iv.setImageDrawable(ImageDownloader.getDownloadedImage(ClansActivity.this.getResources(), fileName)));
					}
				}));
			}

			showView(R.id.clanChat);

			if (myClan.getFounder() == team.getId())
			{
				showView(R.id.clanManagement);
				bindAnimatedButton(R.id.clanManagement, () -> {
					// The application's language is passed.
					showUrl(URLSettings.CLAN_MANAGEMENT_URL + LoginTokenProvider.get() + "&lang=" + KickItOutApplication.getInstance().getLanguage());
				});
			}

			bindAnimatedButton(R.id.clanChat, () -> {
				// The unread flag is cleared before the icon is refreshed, so the button shows the
				// normal chat image before the chat opens.
				GameState.getInstance().clearNewChatMessageNotification(myClan.getAbbreviation());
				updateClanChatMessageInfo();
				DialogTools.showChatDialog(ClansActivity.this, myClan.getAbbreviation(), myClan.getAbbreviation(), true, false, false);
			});

			bindClick(findViewById(R.id.clan_image), showMyClanDetailsRunnable);
			bindClick(findViewById(R.id.clan_abbr), showMyClanDetailsRunnable);

			showView(R.id.clanChat);
			updateClanChatMessageInfo();

			updateClanInventory();
		}
		else
		{
			vanishView(R.id.clan_abbr);
			showView(R.id.no_clan_info);
			iv.setImageResource(R.drawable.clans);
			vanishView(R.id.clanChat);
			vanishView(R.id.challengeContainer);
			vanishView(R.id.clanChat);
		}

		super.updateUI();

	}

	private void updateClanChatMessageInfo()
	{
		if (myClan != null)
		{
			ImageButton iBtn = findViewById(R.id.clanChat);

			int imgId = R.drawable.btn_buddy_chat;
			// Unread clan messages switch the button to the new-message icon and play the pump
			// animation; otherwise the normal icon is set, which also replaces an earlier
			// new-message icon.
			if (gameState.isNewChatMessage(myClan.getAbbreviation()))
			{
				iBtn.startAnimation(AnimationUtils.loadAnimation(ClansActivity.this, R.anim.pump_size));
				imgId = R.drawable.btn_buddy_chat_new;
			}
			iBtn.setImageResource(imgId);
		}
	}

	private void updateClanInventory()
	{
		if (myClan != null && clanInventory != null)
		{
			InventoryEntity clanChallengeEntry = null;

			for (InventoryEntity entity : clanInventory)
			{
				// Takes the first Clan Challenge entry (case-insensitive) whose validity, in epoch
				// milliseconds, is still in the future; expired entries are skipped.
				if ("Clan Challenge".equalsIgnoreCase(entity.getPhysicalEntityType()))
				{
					if (entity.getValidity() > System.currentTimeMillis())
					{
						clanChallengeEntry = entity;
						break;
					}
				}
			}

			ViewGroup challengeEntryContainer = findViewById(R.id.challengeContainer);
			// Cleared on every call so repeated refreshes do not stack challenge rows; with no
			// active challenge the container stays empty.
			challengeEntryContainer.removeAllViews();

			if (clanChallengeEntry != null)
			{
				InventoryEntityViewProvider provider = new InventoryEntityViewProvider(this, clanChallengeEntry, R.layout.inventoryrow, 0, 0L, null);
				View view = provider.createView(getLayoutInflater());
				challengeEntryContainer.addView(view);

				int stars = clanChallengeEntry.getInt("opt2");
				// $t is half the stars by integer division; for example, opt2 = 5 gives $s = 5 and
				// $t = 2.
				final String info = getString(R.string.clan_challenge_info).replace("$s", "" + stars).replace("$t", "" + stars / 2);

				view.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View view)
					{
						DialogTools.showDialog(ClansActivity.this, info, R.drawable.clan_challenge, null);
					}
				});

			}
		}
	}
}
