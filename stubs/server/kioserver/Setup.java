package kioserver;

import de.elvevio.android.kickitout.Settings;

/**
 * Part of the stand-in for the game's server (see {@link KioServer}): the world it starts with.
 * Computer teams (which fill tournaments and leagues, sell players and wait in a lounge), free
 * players on the transfer list, one open clan, and the catalogues: shop, packs, coach actions,
 * lounges, league definitions, the open tournaments, a running special and a promotion code.
 */
final class Setup {
	private Setup() {
	}

	static void populate(World w) {
		w.leagueDefinitions.add(new Row().set("id", "europe").set("name", "Euro League")
				.set("countries", "de,at,ch,gb,fr,it,es,nl,pl,tr").set("lowestDivision", 3));
		w.leagueDefinitions.add(new Row().set("id", "world").set("name", "World League")
				.set("countries", String.join(",", Settings.COUNTRIES)).set("lowestDivision", 2));
		for (int i = 0; i < 8; i++) {
			Row t = w.createTeam("FC " + w.name(3), Settings.COLORS[i], Settings.COLORS[(i + 5) % Settings.COLORS.length],
					Settings.COUNTRIES[i % Settings.COUNTRIES.length], true, 2_000_000, 40 + 4 * i);
			t.set("prestige", 60 * i).set("matches", 10 * i);
			for (Row p : World.limit(w.squad(t.i("id")), 13, 2))
				p.set("currentTransferFee", p.l("transferFee"));
		}
		for (int i = 0; i < 10; i++) {
			Row p = w.createPlayer(null, Settings.PLAYER_POSITIONS[i % 6], 35 + 4 * i);
			p.set("currentTransferFee", p.l("transferFee") / 2);
			if (i % 4 == 3)
				p.set("currentTransferFee", -Math.max(1, p.i("q") / 10));
		}
		Row founder = w.teams.values().iterator().next();
		w.clans.put("KIO", new Row().set("abbreviation", "KIO").set("name", "Kick it Old").set("description", "Open for all")
				.set("image", "clan_kio.png").set("homepage", "").set("founder", founder.i("id")).set("foundation", w.now())
				.set("season", 1).set("active", true).set("open", true));
		founder.set("clan", "KIO");

		String[][] shop = { // name, pet, category, price, ICU price, upkeep, building hours
				{ "Scout", "Scout", "personell", "20000", "0", "300", "0" },
				{ "Assistant Coach", "Assistant Coach", "personell", "30000", "0", "400", "0" },
				{ "Archivist", "Archivist", "personell", "15000", "0", "100", "0" },
				{ "Training Center", "Training Center", "infrastructure", "150000", "0", "1500", "24" },
				{ "Restaurant", "Restaurant", "infrastructure", "80000", "0", "800", "12" },
				{ "Parking Deck", "Parking Deck", "stadium", "60000", "0", "300", "12" },
				{ "Energy Drink", "Energydrink", "other", "0", "2", "0", "0" },
				{ "Boost", "Boost", "other", "5000", "0", "0", "0" },
				{ "Motivator", "Motivator", "other", "8000", "0", "0", "0" },
				{ "Crystal Ball", "Crystal Ball", "other", "0", "5", "0", "0" },
				{ "Coach Action Point", "Coach Action Point", "other", "2500", "0", "0", "0" },
				{ "Rename", "Rename", "other", "0", "3", "0", "0" },
				{ "Rename Stadium", "Rename Stadium", "other", "0", "3", "0", "0" },
				{ "Relocation", "Relocation", "other", "0", "3", "0", "0" },
				{ "Kit Design", "Kit Design", "other", "0", "2", "0", "0" },
				{ "Secretary", "Secretary", "personell", "25000", "0", "200", "0" },
				{ "Specialist Eraser", "Specialist Eraser", "other", "0", "3", "0", "0" },
				{ "Specialist Training", "Specialist Training", "other", "0", "5", "0", "0" },
				{ "Magic Shoes", "Magic Shoes", "other", "0", "3", "0", "0" } };
		for (int i = 0; i < shop.length; i++)
			w.shop.add(new Row().set("id", i + 1).set("name", shop[i][0]).set("pet", shop[i][1])
					.set("description", shop[i][0]).set("category", shop[i][2]).set("image", shop[i][1].toLowerCase().replace(' ', '_')).set("price", shop[i][3])
					.set("priceICU", shop[i][4]).set("upkeep", shop[i][5]).set("buildingTimeHours", shop[i][6]));
		w.extensionInfos.add(new Row().set("id", "101").set("name", "30 ICU").set("icu", 30)
				.set("description", "30 ICU").set("maxOwn", 0).set("maxPerMonth", 5));
		w.extensionInfos.add(new Row().set("id", "102").set("name", "Premium").set("icu", 100)
				.set("description", "Premium team").set("maxOwn", 1).set("maxPerMonth", 1));
		String[][] actions = { { "motivate", "1", "0", "", "Motivate - the team fights harder" },
				{ "offensive", "1", "0", "", "Offensive - the team attacks" },
				{ "pressing", "2", "5", "offensive", "Pressing - the team wins the ball early" },
				{ "defensive", "1", "0", "", "Defensive - the team holds the lead" } };
		for (String[] a : actions) // the description as the client shows it: "Name - what it does"
			w.coachActions.add(new Row().set("id", a[0]).set("description", a[4]).set("cost", a[1])
					.set("costPlanned", Integer.parseInt(a[1]) + 1).set("requiresXp", a[2]).set("requiresCA", a[3]));
		w.lounges.add(new Row().set("id", 1).set("name", "open").set("clanPolicy", "NONE").set("botType", "")
				.set("minPrestige", 0).set("maxPrestige", 1_000_000).set("minQ", 0).set("maxQ", 100));
		w.lounges.add(new Row().set("id", 2).set("name", "training").set("clanPolicy", "NONE").set("botType", "AI")
				.set("minPrestige", 0).set("maxPrestige", 1_000_000).set("minQ", 0).set("maxQ", 100));
		w.lounges.add(new Row().set("id", 3).set("name", "clan").set("clanPolicy", "CLAN").set("botType", "")
				.set("minPrestige", 0).set("maxPrestige", 1_000_000).set("minQ", 0).set("maxQ", 100));
		Competitions.openTournament(w, "Weekly Cup", "weeklycup", 4, 10_000, 40_000, false);
		Competitions.openTournament(w, "Universe Cup", "UC", 8, 50_000, 400_000, false);
		Competitions.openTournament(w, "Galaxy Cup", "GC", 4, 0, 20_000, true);
		w.specials.add(new Row().set("id", 1).set("type", "SHOPITEM_DISCOUNT_PERCENT").set("opt", 10)
				.set("description", "10% off in the shop").set("priority", 5).set("start", w.now())
				.set("end", w.now() + 7 * World.DAY));
		w.campaigns.add(new Row().set("id", "newsletter4kio").set("description", "Subscribe to the newsletter")
				.set("url", "https://newsletter.game-server.example/"));
		w.promocodes.put("KIOSTART", 10);
	}
}
