/*
 * Shows purchasable packs in a list backed by PacksAdapter, along with a locale-dependent banner,
 * the count of ICU inventory entries and any pack-purchase rewards. update() loads the extension
 * data, ICU count and specials and hands the extension ids to the payment manager; updateUI() then
 * fills the adapter and wires the payment manager to it. The activity registers as the payment
 * manager's listener so payment info changes redraw the list, and a PACK_PURCHASED notification
 * triggers a fresh update.
 */
package de.elvevio.android.kickitout;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import de.elvevio.android.kickitout.adapter.PacksAdapter;
import de.elvevio.android.kickitout.game.CachedInventory;
import de.elvevio.android.kickitout.game.EventType;
import de.elvevio.android.kickitout.model.Extension;
import de.elvevio.android.kickitout.model.Message;
import de.elvevio.android.kickitout.model.Special;
import de.elvevio.android.kickitout.model.TeamInfo;
import de.elvevio.android.transport.ImageDownloader;

import java.util.ArrayList;
import java.util.List;

public class GetPacksActivity extends BaseKickitoutActivity implements
		de.elvevio.android.kickitout.BasePaymentManager.OnUpdatePaymentInfoListener {
	private List<Extension> yourExtensions;
	private PacksAdapter adapter;
	private Handler h = new Handler();
	/**
	 * Count of inventory entries of type "ICU", substituted for $c in the info text.
	 */
	private int icu;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.getpacks);
		adapter = new PacksAdapter(this, R.layout.getpacks_row);
		final ListView list = (ListView) findViewById(R.id.ListView);
		list.setAdapter(adapter);
		vanishView(R.id.infobox_mainnews);
		showView(R.id.progressBar1);

		// The extensions info text stays visible only when isGoogle() is true.
		if (!isGoogle())
			vanishView(R.id.TextViewExtensionsInfo);

	}

	@Override
	protected void onNotificationMessage(final Message m) {
		if (m.what == EventType.PACK_PURCHASED) {
			// A purchase reloads extensions and inventory; the message is also passed on to the
			// base handler.
			updateAsync();
		}
		super.onNotificationMessage(m);
	}

	@Override
	public void onUpdatePaymentInfo() {
		Log.d("KiO", "update payment info");
		// Only redraws the rows from the adapter's current data; nothing is reloaded.
		adapter.notifyDataSetChanged();

	}

	@Override
	protected void update() {
		extensionInfos = getExtensionInfos();
		yourExtensions = getYourExtensions();
		icu = CachedInventory.getInstance().countInventoryEntityByType("ICU");

		// The payment manager receives the available ids before prepare() is called.
		paymentManager.setAvailableExtensionsIds(extensionInfos);
		paymentManager.prepare();

		// Rebuilt on each update, keeping only specials whose type is PACK_PURCHASE_REWARD,
		// compared case-insensitively.
		teamInfos = new ArrayList<>();
		final List<Special> specials = loadSpecials();
		if (!specials.isEmpty()) {
			for (final Special s : specials) {
				if (s.getType().equalsIgnoreCase("PACK_PURCHASE_REWARD")) {
					teamInfos.add(new TeamInfo(s, "", s.getPriority()));
				}
			}
		}
		super.update();
	}

	@Override
	protected void updateUI() {
		Log.d("KiO", "update UI");

		final ImageView banner = (ImageView) findViewById(R.id.banner);
		// A country of de picks the German banner, any other the English one. If getDrawable
		// returns null the banner is hidden; once the listener reports a download, updateAsync
		// runs and this method can show it.
		final Drawable d = getDrawable(
				("de".equalsIgnoreCase(getResources().getConfiguration().locale
						.getCountry().toLowerCase()) ? "packspecial_de"
						: "packspecial_en"),
				new ImageDownloader.ImageLoaderListener() {
					@Override
					public void onImageDownloaded(final String name) {
						Log.d("KiO", "onImageDownloaded");
						updateAsync();
					}
				});
		if (d != null) {
			banner.setImageDrawable(d);
			banner.setVisibility(View.VISIBLE);
		} else {
			Log.d("KiO", "no banner");
			banner.setVisibility(View.GONE);

		}
		vanishView(R.id.progressBar1);

		adapter.setExtensions(extensionInfos, yourExtensions);
		adapter.setPaymentManager(paymentManager);
		Log.d("KiO", "extension count " + extensionInfos.size());
		paymentManager.setOnUpdatePaymentInfoListener(this);

		((TextView) findViewById(R.id.getruby))
				.setText(getString(R.string.icu_info).replace("$c", Integer.toString(icu)));
		bindActivity(findViewById(R.id.getFreeICU), PromotionActivity.class);

		// The news box is shown only when at least one reward special was found.
		if (!teamInfos.isEmpty()) {
			updateTeamInfos();
			showView(R.id.infobox_mainnews);
		} else {
			vanishView(R.id.infobox_mainnews);
		}
		super.updateUI();
	}

}
