/*
 * Lists purchasable packs and starts their purchase. Rows appear only once a payment manager is
 * set, and each row is filled by PackViewProvider with the owned extensions and the manager. A
 * row's buy callback runs startInAppPayment. That method first checks for listed packages on the
 * device, then asks the server for a payment key off the UI thread. Back on the UI thread, it
 * either warns or passes the pack to the payment manager and triggers an update.
 */
package de.elvevio.android.kickitout.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import de.elvevio.android.kickitout.BaseKickitoutActivity;
import de.elvevio.android.kickitout.BasePaymentManager;
import de.elvevio.android.kickitout.LoginTokenProvider;
import de.elvevio.android.kickitout.Settings;
import de.elvevio.android.kickitout.model.Extension;
import de.elvevio.android.kickitout.model.ExtensionInfo;
import de.elvevio.android.kickitout.ui.PackViewProvider;
import de.elvevio.android.kickitout.webservice.TeamCsvWebservice;
import de.elvevio.android.tools.DialogTools;
import de.elvevio.android.tools.GUITools;
import de.elvevio.android.transport.ConnectivityException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Purchasable packs, filled by PackViewProvider. The buy button asks the server for a payment key
 * and, when the purchase is allowed, hands the pack to the payment manager; as on the tablet's
 * GetPacksFragment. The context must be a BaseKickitoutActivity.
 */
public class PacksAdapter extends ArrayAdapter<ExtensionInfo> {

	private BaseKickitoutActivity activity;
	private final int layout;
	private List<ExtensionInfo> extensionInfos = new ArrayList<ExtensionInfo>();
	private List<Extension> owned = Collections.emptyList();
	private BasePaymentManager paymentManager;

	public PacksAdapter(Context context, int layout) {
		super(context, layout);
		this.activity = (BaseKickitoutActivity) context;
		this.layout = layout;
	}

	@Override
	public int getCount() {
		// Without a payment manager no price can be shown.
		return paymentManager == null ? 0 : extensionInfos.size();
	}

	@Override
	public ExtensionInfo getItem(int position) {
		return extensionInfos.get(position);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		if (v == null) {
			v = ((LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(layout, null);
			// Scaling runs only once, for a newly inflated row; recycled rows are refilled but not
			// scaled again.
			GUITools.scaleViewAndChildren(v);
		}
		final ExtensionInfo ei = getItem(position);
		new PackViewProvider(activity, ei, owned, b -> startInAppPayment(ei), null, paymentManager).fillView(v);
		return v;
	}

	private void startInAppPayment(final ExtensionInfo ei) {
		// If any listed package is installed, the purchase stops here with only a log entry and no
		// message to the user.
		for (String appPackage : Settings.FRAUD_APP_PACKAGE_NAMES) {
			if (activity.isPackageInstalled(appPackage)) {
				Log.w("KiO", "found installed fraud package " + appPackage);
				return;
			}
		}
		activity.executeInBackground(() -> {
			try {
				String pk = TeamCsvWebservice.getInstance().getPaymentKey(LoginTokenProvider.get(), ei.getId());
				activity.runOnUiThread(() -> {
					// An empty key, "error" (ignoring case and surrounding spaces) or "null"
					// (ignoring case only) means the server refused; anything else counts as
					// permission to buy.
					if (TextUtils.isEmpty(pk) || "error".equalsIgnoreCase(pk.trim()) || "null".equalsIgnoreCase(pk)) {
						DialogTools.showWarning(activity, "Sorry, you cannot purchase this currently. Maybe you already have the maximum or another payment is pending.");
					} else {
						// paymentManager is read when this runs on the UI thread, not when the
						// button was pressed.
						paymentManager.purchase(ei);
						activity.updateAsync();
					}
				});
			} catch (ConnectivityException e) {
				// This catch runs on the background thread, hence the handler-based warning.
				activity.showConnectivityWarningUsingHandler();
			}
		});
	}

	public void setExtensions(List<ExtensionInfo> extensionInfos, List<Extension> owned) {
		this.extensionInfos = extensionInfos == null ? new ArrayList<ExtensionInfo>() : extensionInfos;
		this.owned = owned == null ? Collections.<Extension>emptyList() : owned;
		notifyDataSetChanged();
	}

	public void setPaymentManager(BasePaymentManager paymentManager) {
		this.paymentManager = paymentManager;
		// Notifies because getCount depends on the manager: setting one makes the rows appear, and
		// clearing it hides them.
		notifyDataSetChanged();
	}
}
