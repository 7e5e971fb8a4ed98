/*
 * Registers a new team, stores its login token and reloads the team, then asks a bare
 * BaseKickitoutActivity why three made-up transfer offers would be locked. The offers sit exactly
 * at, or one above, the team's strength and cash limits.
 */
package de.elvevio.android.kickitout;

import static org.junit.Assert.assertEquals;

import de.elvevio.android.kickitout.Settings.BuyPlayerLockReason;
import de.elvevio.android.kickitout.game.MyTeamHolder;
import de.elvevio.android.kickitout.model.Player;
import de.elvevio.android.kickitout.model.Team;
import de.elvevio.android.kickitout.webservice.ServerTestBase;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Why the transfer list locks a player's buy button, for a newly registered team.
 */
@RunWith(RobolectricTestRunner.class)
public class BuyPlayerLockReasonTest extends ServerTestBase {

	/**
	 * Builds a Player from a string map, with a fixed id and the same fee in both transferFee and
	 * currentTransferFee, so the cash check sees one amount whichever field it reads.
	 */
	private static Player offered(int quality, long fee) {
		Map<String, String> values = new HashMap<String, String>();
		values.put("id", "99999");
		values.put("quality", Integer.toString(quality));
		values.put("transferFee", Long.toString(fee));
		values.put("currentTransferFee", Long.toString(fee));
		return new Player(values);
	}

	@Test
	public void aNewTeamIsLockedOutOfStrongAndDearPlayersOnly() throws Exception {
		LoginTokenProvider.saveLoginToken(register("Lock Testers"));
		// Expiring the holder before getTeam ties the team that is read to the token just saved.
		MyTeamHolder.getInstance().expire();
		Team team = MyTeamHolder.getInstance().getTeam();
		BaseKickitoutActivity activity = Robolectric.buildActivity(BaseKickitoutActivity.class).create().get();

		// Worked bounds: quality equal to allowed with a fee equal to the cash gives no reason, so
		// both limits are inclusive. Allowed + 1 with a fee of 1 gives LEVEL only, and allowed + 1
		// with cash + 1 gives LEVEL and CASH together.
		int allowed = team.calcMaxPurchasablePlayerStrength();
		assertEquals(EnumSet.noneOf(BuyPlayerLockReason.class),
				activity.findBuyPlayerLockReasons(offered(allowed, team.getCash())));
		assertEquals(EnumSet.of(BuyPlayerLockReason.LEVEL),
				activity.findBuyPlayerLockReasons(offered(allowed + 1, 1)));
		assertEquals(EnumSet.of(BuyPlayerLockReason.LEVEL, BuyPlayerLockReason.CASH),
				activity.findBuyPlayerLockReasons(offered(allowed + 1, team.getCash() + 1)));
	}
}
