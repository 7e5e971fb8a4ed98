/*
 * Lazily created shared cache of the shop item list, fetched for the current login token and app
 * language. The stadium helpers scan the cached list in order, either for the first available item
 * whose image name starts with "stadium" or for an exact stadium image chosen from the current
 * stadium index.
 */
package de.elvevio.android.kickitout.game;

import de.elvevio.android.kickitout.KickItOutApplication;
import de.elvevio.android.kickitout.LoginTokenProvider;
import de.elvevio.android.kickitout.model.ShopItem;
import de.elvevio.android.kickitout.webservice.ShopCsvWebservice;

import java.util.List;

public class ShopHolder extends CacheableObjectHolder<List<ShopItem>> {

	protected static ShopHolder instance;
	
	public static ShopHolder getInstance() {
		if (instance==null)
			instance = new ShopHolder();
		return instance;
	}

	@Override
	protected List<ShopItem> fetchObject() {
		return ShopCsvWebservice.getInstance().
		getShop(LoginTokenProvider.get(),
				KickItOutApplication.getInstance().getLanguage());
	}

	/**
	 * True when getNextAvailableStadium would return an item.
	 */
	public boolean canExpandStadium() {
		for (ShopItem item : getCached())
			if (item.isAvailable() && item.getImage().startsWith("stadium"))
				return true;
		return false;
	}

	public ShopItem getNextAvailableStadium() {
		for (ShopItem item : getCached())
			if (item.isAvailable() && item.getImage().startsWith("stadium"))
				return item;
		return null;
	}

	/**
	 * Maps the current stadium index to the next stadium's image name. For example "2" gives
	 * stadium_3. Any value other than "0" to "4", null included, gives stadium_0. Returns null
	 * when nothing is cached or no image matches exactly.
	 */
	public ShopItem getNextStadium(String index) {
        String wantedImage = "stadium_0";
        if ("0".equalsIgnoreCase(index)) wantedImage = "stadium_1";
        if ("1".equalsIgnoreCase(index)) wantedImage = "stadium_2";
        if ("2".equalsIgnoreCase(index)) wantedImage = "stadium_3";
        if ("3".equalsIgnoreCase(index)) wantedImage = "stadium_4";
        if ("4".equalsIgnoreCase(index)) wantedImage = "stadium_5";
        if (getCached()==null) return null;
        for (ShopItem item : getCached()) {
			if (item.getImage().equals(wantedImage))
				return item;
        }
        return null;
	}

}
