package de.elvevio.android.kickitout.game;

import android.text.TextUtils;

import de.elvevio.android.kickitout.model.InventoryEntity;
import de.elvevio.android.kickitout.model.Stadium;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.function.Predicate;

/**
 * Queries and sums over a team's inventory list. Types are the "pet" values (physical entity
 * types); a subtype given as "" matches entities without subtype.
 */
public class Inventory {

	private static final Random rnd = new Random();

	protected List<InventoryEntity> inventory;

	public List<InventoryEntity> getInventory() {
		return inventory == null ? Collections.<InventoryEntity>emptyList() : inventory;
	}

	/**
	 * Iterates over a copy, since the cached list may be replaced or changed by another thread.
	 */
	private List<InventoryEntity> entities() {
		List<InventoryEntity> list = getInventory();
		if (list == null)
			return Collections.emptyList();
		synchronized (list) {
			return new ArrayList<>(list);
		}
	}

	private static boolean sameSubtype(InventoryEntity ie, String subtype) {
		String s = ie.getSubtype() == null ? "" : ie.getSubtype();
		return s.equals(subtype == null ? "" : subtype);
	}

	public InventoryEntity findInventoryEntityByType(String type) {
		for (InventoryEntity ie : entities()) {
			if (type.equals(ie.getPhysicalEntityType()))
				return ie;
		}
		return null;
	}

	public InventoryEntity findInventoryEntityByType(String type, String subtype) {
		for (InventoryEntity ie : entities()) {
			if (type.equals(ie.getPhysicalEntityType()) && sameSubtype(ie, subtype))
				return ie;
		}
		return null;
	}

	/**
	 * Sums the counts of all entities of the type, e.g. the ICU balance.
	 */
	public int countInventoryEntityByType(String type) {
		int count = 0;
		for (InventoryEntity ie : entities()) {
			if (type.equals(ie.getPhysicalEntityType()))
				count += ie.getCount();
		}
		return count;
	}

	public InventoryEntity getInventoryEntityById(int id) {
		for (InventoryEntity ie : entities()) {
			if (ie.getId() == id)
				return ie;
		}
		return null;
	}

	public InventoryEntity findById(Integer id) {
		return id == null ? null : getInventoryEntityById(id);
	}

	public boolean contains(int id) {
		return getInventoryEntityById(id) != null;
	}

	/**
	 * The building site whose name (e.g. "stadium_3") starts with the type, compared in lower
	 * case with blanks as underscores.
	 */
	public InventoryEntity findBuildingSiteFor(String type) {
		String prefix = type.toLowerCase().replace(' ', '_');
		for (InventoryEntity ie : entities()) {
			if ("Building Site".equals(ie.getPhysicalEntityType()) && ie.getName() != null
					&& ie.getName().toLowerCase().replace(' ', '_').startsWith(prefix))
				return ie;
		}
		return null;
	}

	public Stadium findStadium() {
		InventoryEntity ie = findInventoryEntityByType("Stadium");
		return ie == null ? null : new Stadium(ie.getMapCopy());
	}

	public InventoryEntity findStadiumBuildingSite() {
		return findBuildingSiteFor("stadium");
	}

	/**
	 * Unusable seats of the stadium: its "buildingtime" field, shown as such on the stadium page.
	 */
	public int findStadiumDecaySeats() {
		Stadium s = findStadium();
		return s == null ? 0 : s.getInt("buildingtime");
	}

	/**
	 * Unusable standing places of the stadium: its "workers" field.
	 */
	public int findStadiumDecayStands() {
		Stadium s = findStadium();
		return s == null ? 0 : s.getInt("workers");
	}

	public InventoryEntity findRandomMascot() {
		List<InventoryEntity> mascots = new ArrayList<>();
		for (InventoryEntity ie : entities()) {
			if ("Mascot".equals(ie.getPhysicalEntityType()))
				mascots.add(ie);
		}
		return mascots.isEmpty() ? null : mascots.get(rnd.nextInt(mascots.size()));
	}

	/**
	 * Spinner index of the seat price, as saved by saveTicketPrices.
	 */
	public int getTicketPriceSeat() {
		Stadium s = findStadium();
		return s == null ? 0 : s.getPriceSeats();
	}

	public int getTicketPriceStand() {
		Stadium s = findStadium();
		return s == null ? 0 : s.getPriceStances();
	}

	public boolean hasScout() {
		return findInventoryEntityByType("Scout") != null;
	}

	public boolean hasArchivist() {
		return findInventoryEntityByType("Archivist") != null;
	}

	public boolean hasCoach() {
		return findInventoryEntityByType("Coach") != null;
	}

	public boolean hasAssistantCoach() {
		return findInventoryEntityByType("Assistant Coach") != null;
	}

	public boolean hasActivePullover() {
		return findInventoryEntityByType("Coach Pullover activated") != null;
	}

	/**
	 * Training needs a training field or a training center.
	 */
	public boolean hasTrainingRequirements() {
		return findInventoryEntityByType("Training Field") != null
				|| findInventoryEntityByType("Training Center") != null;
	}

	public boolean hasDebt() {
		return findInventoryEntityByType("Debt") != null;
	}

	/**
	 * A "Tournament Access Pass" whose name is the tournament's name.
	 */
	public boolean hasTournamentPass(String tournamentName) {
		for (InventoryEntity ie : entities()) {
			if ("Tournament Access Pass".equals(ie.getPhysicalEntityType())
					&& tournamentName != null && tournamentName.equalsIgnoreCase(ie.getName()))
				return true;
		}
		return false;
	}

	/**
	 * A "League License" for the league name ("*" = all leagues) and division (opt3); a group in
	 * opt4 other than "0" must match the league's group.
	 */
	public boolean hasLeagueLicense(int level, String name, String group) {
		for (InventoryEntity ie : entities()) {
			if (!"League License".equals(ie.getPhysicalEntityType()))
				continue;
			boolean nameFits = "*".equals(ie.getName()) || (name != null && name.equalsIgnoreCase(ie.getName()));
			boolean levelFits = ie.getOpt3() == level;
			String licenseGroup = ie.get("opt4");
			boolean groupFits = TextUtils.isEmpty(licenseGroup) || "0".equals(licenseGroup)
					|| licenseGroup.equals(group);
			if (nameFits && levelFits && groupFits)
				return true;
		}
		return false;
	}

	public long calcTotalUpkeep() {
		return calcUpkeep(ie -> true);
	}

	public long calcUpkeep(Predicate<InventoryEntity> filter) {
		long sum = 0;
		for (InventoryEntity ie : entities()) {
			if (filter.test(ie))
				sum += ie.getUpkeep();
		}
		return sum;
	}

	/**
	 * Salaries of the player contracts (opt2).
	 */
	public long calcTotalSalary() {
		long sum = 0;
		for (InventoryEntity ie : entities()) {
			if ("Player Contract".equals(ie.getPhysicalEntityType()))
				sum += ie.getOpt2();
		}
		return sum;
	}

	/**
	 * Income of the running campaigns (opt1).
	 */
	public long calcTotalCampaignIncome() {
		long sum = 0;
		for (InventoryEntity ie : entities()) {
			if ("Campaign".equals(ie.getPhysicalEntityType()))
				sum += ie.getOpt1();
		}
		return sum;
	}

	/**
	 * Q bonus of the mascots (opt1 each) for superstitious players.
	 */
	public int calcMascotBonus() {
		int sum = 0;
		for (InventoryEntity ie : entities()) {
			if ("Mascot".equals(ie.getPhysicalEntityType()))
				sum += (int) ie.getOpt1();
		}
		return sum;
	}
}
