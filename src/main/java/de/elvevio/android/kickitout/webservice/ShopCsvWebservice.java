package de.elvevio.android.kickitout.webservice;

import de.elvevio.android.kickitout.model.Extension;
import de.elvevio.android.kickitout.model.ExtensionInfo;
import de.elvevio.android.kickitout.model.ShopItem;

import java.util.List;

/**
 * Client of the shop calls: shop items and extension packs.
 */
public class ShopCsvWebservice extends BaseCsvWebservice {
	private static final ShopCsvWebservice INSTANCE = new ShopCsvWebservice();

	public static ShopCsvWebservice getInstance() {
		return INSTANCE;
	}

	public List<ShopItem> getShop(String loginToken, String language) {
		return list("getShop", ShopItem.KEYS, ShopItem::new, TOKEN, loginToken, "language", language);
	}

	/** >0 on success (the new inventory entity's id), <=0 when refused */
	public int buyShopItem(String loginToken, int shopItemId) {
		return number("buyShopItem", TOKEN, loginToken, "shopItemId", shopItemId);
	}

	/** the packs on offer */
	public List<ExtensionInfo> getExtensionInfos(String loginToken) {
		return list("getExtensionInfos", ExtensionInfo.KEYS, ExtensionInfo::new, TOKEN, loginToken);
	}

	/** the packs the team owns */
	public List<Extension> getExtensions(String loginToken) {
		return list("getExtensions", Extension.KEYS, Extension::new, TOKEN, loginToken);
	}

	/**
	 * Hands a completed store purchase (its token, the extension ids and the store's name) to the
	 * server, which credits the pack once per purchase token.
	 */
	public boolean finishPayment(String loginToken, String purchaseToken, String extensions, String shopName) {
		return ok("finishPayment", TOKEN, loginToken, "purchaseToken", purchaseToken, "extensions", extensions,
				"shop", shopName);
	}
}
