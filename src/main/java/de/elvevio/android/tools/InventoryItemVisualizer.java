/*
 * Turns one inventory entity into display text and images for a name view, an image view, a
 * description view, an action view and a position spinner, and sorts entity types into
 * comma-separated inventory category tags. Resource names come from the entity's physical type and
 * subtype, lowercased with spaces turned into underscores. Each lookup tries type_subtype first,
 * then the type alone, and falls back to a question-marked type name or the empty drawable.
 * fillWithInventoryEntity starts from these generic lookups, then lets type-specific branches
 * overwrite name, text, image and visibility, and writes the name view last. Activity and entity
 * come from the two-argument constructor; with the no-argument constructor only
 * acceptsPhysicalEntityType works, since it reads neither field.
 */
package de.elvevio.android.tools;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import de.elvevio.android.kickitout.BaseKickitoutActivity;
import de.elvevio.android.kickitout.R;
import de.elvevio.android.kickitout.Settings;
import de.elvevio.android.kickitout.adapter.PlayerPositionViewAdapter;
import de.elvevio.android.kickitout.game.CachedInventory;
import de.elvevio.android.kickitout.game.ChallengesHolder;
import de.elvevio.android.kickitout.game.GameState;
import de.elvevio.android.kickitout.game.MyPlayersHolder;
import de.elvevio.android.kickitout.game.TournamentState;
import de.elvevio.android.kickitout.model.InventoryEntity;
import de.elvevio.android.kickitout.model.Player;
import de.elvevio.android.kickitout.model.Stadium;
import de.elvevio.android.kickitout.ui.ViewProvider;
import de.elvevio.android.kickitout.view.FBSpinner;
import de.elvevio.android.transport.ImageDownloader;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * helper class to render inventory items
 */
public class InventoryItemVisualizer implements InventoryFilter {
    /**
     * Types whose action view is shown by default. It holds the same set reference as Settings, so
     * a change made through one is seen through the other.
     */
    public final static Set<String> ACTIVATABLE_TYPES = Settings.ACTIVATABLE_TYPES;
    /**
     * Used for every resource lookup, background task and UI-thread post; null after the
     * no-argument constructor.
     */
    private BaseKickitoutActivity activity;
    /**
     * Entity being rendered; its string map entries such as pet, subtype, name and opt1 to opt4
     * select and fill every branch below.
     */
    private InventoryEntity ie;

    public InventoryItemVisualizer() {
    }

    public InventoryItemVisualizer(BaseKickitoutActivity activity, InventoryEntity ie) {
        this.activity = activity;
        this.ie = ie;
    }

    /**
     * Returns 0 when no drawable of that name exists in the app package, which callers treat as
     * not found.
     */
    private int getDrawableResId(String name) {
        return activity.getResources().getIdentifier(name, "drawable", "de.elvevio.android.kickitout");
    }

    /**
     * Returns 0 when no string of that name exists; callers test id > 0.
     */
    private int getStringResId(String name) {
        return activity.getResources().getIdentifier(name, "string", "de.elvevio.android.kickitout");
    }

    /**
     * Wraps the pet value in a new entity with no subtype entry, so getName's resource lookup can
     * run without a full inventory record.
     */
    public static String getName(BaseKickitoutActivity a, String pet) {
        Map<String, String> data = new HashMap<>();
        data.put("pet", pet);
        return new InventoryItemVisualizer(a, new InventoryEntity(data)).getName();
    }

    /**
     * Like the two-argument form, but the subtype makes getName try the type_subtype key first.
     */
    public static String getName(BaseKickitoutActivity a, String pet, String subtype) {
        Map<String, String> data = new HashMap<>();
        data.put("pet", pet);
        data.put("subtype", subtype);
        return new InventoryItemVisualizer(a, new InventoryEntity(data)).getName();
    }

    @Override
    public boolean acceptsPhysicalEntityType(String entityType, String subtype, String tag) {


        // TextUtils.split returns an empty array for an empty string, so an empty tag list skips
        // the loop and yields false.
        String[] typeTags = TextUtils.split(tag, ",");

        for (String typeTag : typeTags) {
            if ("personell".equals(typeTag) && Arrays.asList(GUITools.INVENTORY_CATEGORY_PERSONELL).contains(entityType))
                return true;

            if ("stadium".equals(typeTag) && Arrays.asList(GUITools.INVENTORY_CATEGORY_STADIUM).contains(entityType))
                return true;

            if ("fans".equals(typeTag) && Arrays.asList(GUITools.INVENTORY_CATEGORY_FANS).contains(entityType))
                return true;

            if ("infrastructure".equals(typeTag) && Arrays.asList(GUITools.INVENTORY_CATEGORY_INFRASTRUCTURE).contains(entityType))
                return true;

            if ("trophies".equals(typeTag) && Arrays.asList(GUITools.INVENTORY_CATEGORY_TROPHIES).contains(entityType))
                return true;

            if ("paperwork".equals(typeTag) && Arrays.asList(GUITools.INVENTORY_CATEGORY_PAPERWORK).contains(entityType))
                return true;

            if ("boosts".equals(typeTag) && Arrays.asList(GUITools.INVENTORY_CATEGORY_BOOSTS).contains(entityType))
                return true;

            if ("rare".equals(typeTag) && Arrays.asList(GUITools.INVENTORY_CATEGORY_RARE).contains(entityType))
                return true;

            // The rare array can also list type_subtype pairs, so a type counts as rare for one
            // subtype only. Example: type X with subtype Y matches when "X_Y" is listed.
            if ("rare".equals(typeTag) && Arrays.asList(GUITools.INVENTORY_CATEGORY_RARE).contains(entityType + "_" + subtype))
                return true;

            if ("other".equals(typeTag) && Arrays.asList(GUITools.INVENTORY_CATEGORY_OTHER).contains(entityType))
                return true;

            if ("sponsoring".equals(typeTag) && Arrays.asList(GUITools.INVENTORY_CATEGORY_SPONSORING).contains(entityType))
                return true;

            if ("contracts".equals(typeTag) && Arrays.asList(GUITools.INVENTORY_CATEGORY_CONTRACTS).contains(entityType))
                return true;

            if ("helper".equals(typeTag) && Arrays.asList(GUITools.INVENTORY_CATEGORY_HELPER).contains(entityType))
                return true;

            // "infra" and "infrastructure" are separate tags backed by separate arrays.
            if ("infra".equals(typeTag) && Arrays.asList(GUITools.INVENTORY_CATEGORY_INFRA).contains(entityType))
                return true;

        }
        return false;
    }


    /**
     * Views are filled from generic lookups first, then from type-specific branches, and tvName is
     * written once at the end. Most views may be null, but ivImg is dereferenced directly for ICU,
     * Rookie Contract, Campaign, Stadium and Player Contract items, and in the bundled image path,
     * so callers must pass one there.
     */
    public void fillWithInventoryEntity(TextView tvName, final ImageView ivImg, TextView tvDescr,
                                        View tvAppliedCount, FBSpinner spinner, boolean animateNewItem) {

        // The spinner starts hidden; only the Rookie Contract branch shows it again.
        if (spinner != null) {
            spinner.setVisibility(View.GONE);
        }

        // Sets the default action-view visibility. Later branches (Collectible, Debt, Team Event,
        // Sponsor Event, Tournament Ticket) may override it.
        if (tvAppliedCount != null) {
            if (ACTIVATABLE_TYPES.contains(ie.get("pet"))) {
                tvAppliedCount.setVisibility(View.VISIBLE);
            } else {
                tvAppliedCount.setVisibility(View.GONE);
            }
        }

        // getDrawableResId falls back to R.drawable.empty and never returns 0. A real id loads the
        // bundled bitmap; the empty id means no bundled image exists, so a remote image is tried
        // instead.
        int imgResId = getDrawableResId();
        if (imgResId != 0 && imgResId != R.drawable.empty) {
            activity.loadBitmapAsync(imgResId, ivImg);
        } else if (imgResId == R.drawable.empty) {
            // Builds the same key as the drawable lookup. Example: type "Rock Concert" with
            // subtype "Big" gives rock_concert_big.
            String physType = ie.getPhysicalEntityType().toLowerCase().replace(' ', '_');
            if (!TextUtils.isEmpty(ie.getSubtype())) {
                physType += "_" + ie.getSubtype().toLowerCase().replace(' ', '_');
            }
            if (!TextUtils.isEmpty(physType)) {
                final String physType2 = physType;
                // The lookup runs off the UI thread. Views may only be touched on the UI thread,
                // so both the returned drawable and the image built from the callback's downloaded
                // path are posted there. Whichever arrives later replaces the earlier image.
                activity.executeInBackground(() -> {
                    Drawable d = ViewProvider.getDrawable(physType2, path -> {
                        activity.runOnUiThread(() -> ivImg.setImageDrawable(ImageDownloader.getDownloadedImage(activity.getResources(), path)));
                    });
                    if (d != null) {
                        activity.runOnUiThread(() -> ivImg.setImageDrawable(d));
                    }
                });
            }
        }


        // Starts from the generic resource name. The branches below may replace it, and whatever
        // remains is written to tvName at the end.
        String name = getName();
        if (name == null) {
            name = ie.get("name");
            name = GUITools.getLocalizedMessageSubject(activity, name);
            Log.i("iv", name);
        }


        // Generic description first. Later branches overwrite it with setText, so the last
        // matching write wins.
        if (tvDescr != null) {
            String descr = getDescription(animateNewItem);
            tvDescr.setText(descr);
        }

        // These four types put opt1 into both the $d and $b placeholders of the generic
        // description. Example: opt1 "5" shows 5 wherever either placeholder occurs.
        if ("Enlightenment".equals(ie.getPhysicalEntityType())
                || "Rock Concert".equals(ie.getPhysicalEntityType())
                || "Concentrated Feed".equals(ie.getPhysicalEntityType())
                || "FriendlyTour".equals(ie.getPhysicalEntityType())) {
            if (tvDescr != null) {
                tvDescr.setText(getDescription(animateNewItem).replace("$d", ie.get("opt1")).replace("$b", ie.get("opt1")));
            }
        }
        // Boost names carry the numeric opt1 in place of $d.
        if ("Boost".equals(ie.getPhysicalEntityType())) {
            name = name.replace("$d", Long.toString(ie.getOpt1()));
        }

        if ("Office".equals(ie.getPhysicalEntityType())) {
            // $a becomes 30 minus opt3, floored at 0. Example: opt3 12 gives 18; opt3 40 gives 0.
            int distance = 30 - ie.getInt("opt3");
            if (distance < 0)
                distance = 0;
            if (tvDescr != null) {
                tvDescr.setText(getDescription(animateNewItem).replace("$a", Integer.toString(distance)));
            }
        }

        if ("Collectible".equals(ie.getPhysicalEntityType())) {
            if (tvAppliedCount != null) {
                // The action view shows only when the count is at least 11. Example: count 10
                // hides it.
                boolean hasAllCollectibles = ie.getCount() >= 11;
                tvAppliedCount.setVisibility(hasAllCollectibles ? View.VISIBLE : View.GONE);
            }
        }


        // In this chain only the first matching branch runs. Most branches test the raw pet value;
        // a few test the physical type instead.
        if ("Coach Pullover".equals(ie.get("pet"))) {
            if (tvDescr != null) {
                String colorName = ie.get("opt1");
                String descr = getDescription(animateNewItem).replace("$t", colorName);
                tvDescr.setText(descr);
            }
        } else if ("Tactics".equals(ie.get("pet"))) {
            // Tactics shows the stored name as is, with a fixed coach image instead of the
            // resource lookups.
            name = ie.get("name");
            if (ivImg != null) {
                ivImg.setImageResource(R.drawable.coach);
            }
        } else if ("Coach Pullover activated".equals(ie.get("pet"))) {
            if (tvDescr != null) {
                // opt4 is read as epoch milliseconds and formatted for the device locale; a
                // non-numeric opt4 throws NumberFormatException.
                String descr = getDescription(animateNewItem).replace("$t",
                        GUITools.formatDateTime(new Date(Long.parseLong(ie.get("opt4"))), activity.getResources().getConfiguration().locale));
                tvDescr.setText(descr);
            }
        } else if (Arrays.asList(GUITools.INVENTORY_CATEGORY_TROPHIES).contains(ie.get("pet"))) {
            if ("Cup".equals(ie.getPhysicalEntityType())) {

                String cupName = ie.getSubtype();
                // Cup names map to cup_<subtype> string keys, with the entity name as default.
                // Example: subtype "World Cup" looks up cup_world_cup.
                String key = cupName.replace(" ", "_").toLowerCase();
                name = activity.getStringDef("cup_" + key, ie.getName());

                String subtitle;
                if (tvDescr != null) {
                    // opt2 made only of digits is formatted as dates; any other text is shown
                    // verbatim.
                    if (TextUtils.isDigitsOnly(ie.get("opt2"))) {
                        subtitle = GUITools.formatDates(ie.get("opt2"), activity.getResources().getConfiguration().locale);
                    } else {
                        subtitle = ie.get("opt2");
                    }
                    tvDescr.setText(subtitle);
                }
            } else {
                name = ie.getName();
                String subtitle = GUITools.formatDates(ie.get("opt2"), activity.getResources().getConfiguration().locale);
                // Without a description view, the formatted dates are appended to the name so they
                // stay visible.
                if (tvDescr == null) {
                    name += " " + subtitle;
                } else {
                    tvDescr.setText(subtitle);
                }

            }
        } else if ("Tournament Access Pass".equals(ie.get("pet"))) {
            String validity;
            // opt2 is an epoch-millisecond expiry, and 0 means no validity text. Example: opt2 "0"
            // and opt1 "Spring" give just "Spring".
            long dur = Long.parseLong(ie.get("opt2"));
            String subject = ie.get("opt1");
            if (dur != 0) {
                Date date = new Date(dur);
                String formattedDate = GUITools.formatDateTime(date, activity.getResources().getConfiguration().locale);
                validity = subject + " - " + activity.getString(R.string.validity) + ": " + formattedDate;
            } else {
                validity = subject;
            }
            // Without a description view, the validity text is folded into the name instead.
            if (tvDescr != null) {
                tvDescr.setText(validity);
            } else {
                name = activity.getString(R.string.tournament_access_pass) + " " + validity;
            }
        } else if ("Training Camp".equals(ie.get("pet"))) {
            // $q in the name becomes opt1, or "?" when opt1 is 0. Example: opt1 "3" puts 3 into
            // the training camp name.
            int amount = Integer.parseInt(ie.get("opt1"));
            name = activity.getResources().getString(R.string.training_camp).replace("$q",
                    amount == 0 ? "?" : Integer.toString(amount));

            if (tvDescr != null) {
                String descr = "";
                if (CachedInventory.getInstance().hasCoach()) {
                    int halfAmount = amount / 2;
                }
                descr += activity.getResources().getString(R.string.training_camp_descr);
                tvDescr.setText(descr);
            }
        } else if ("Energydrink".equals(ie.get("pet"))) {
            int amount = Integer.parseInt(ie.get("opt1"));
            // Recomputes the generic name and description with showUpkeep false, then fills both
            // $b and $d with opt1.
            name = getName();

            String descr = getDescription(false);
            descr = descr.replace("$b", Integer.toString(amount)).replace("$d", Integer.toString(amount));

            if (tvDescr != null) {
                tvDescr.setText(descr);
            }
        } else if ("Surprise Pack".equals(ie.get("pet"))) {
            int amount = Integer.parseInt(ie.get("opt1"));
            // The description is built even when tvDescr is null, so opt1 must parse as an int
            // either way.
            String descr = activity.getResources().getString(R.string.surprise_pack_descr).replace("$b", Integer.toString(amount));
            if (tvDescr != null) {
                tvDescr.setText(descr);
            }
        } else if ("Sponsor Contract".equals(ie.get("pet"))) {
            // A profit of 0 shows "?" in both name and description; other values go through
            // GUITools.formatPrice.
            int profit = Integer.parseInt(ie.get("opt1"));
            name = activity.getResources().getString(R.string.sponsor_contract).replace("$d", profit == 0 ? "?" : GUITools.formatPrice(profit));
            if (tvDescr != null) {
                String descr = activity.getResources().getString(R.string.sponsor_contract_descr).replace("$d",
                        profit == 0 ? "?" : GUITools.formatPrice(profit));
                tvDescr.setText(descr);
            }
        } else if ("Debt".equals(ie.getPhysicalEntityType())) {
            long profit = Integer.parseInt(ie.get("opt1"));
            name = activity.getResources().getString(R.string.debt) + " (K$ " + GUITools.formatPrice(profit) + ")";
            if (tvDescr != null) {
                tvDescr.setText(activity.getResources().getString(R.string.debt_descr).replace("$d", GUITools.formatPrice(profit)));
            }
            if (tvAppliedCount != null) {
                // Shows the action view only when cash is strictly greater than the debt;
                // otherwise the earlier visibility stays. Example: cash 100 with debt 100 leaves
                // it unchanged.
                if (activity.getTeam().getCash() > profit) {
                    tvAppliedCount.setVisibility(View.VISIBLE);
                }
            }
        } else if ("Kit Design".equals(ie.get("pet"))) {
            name = activity.getResources().getString(R.string.kitdesign);
            if (tvDescr != null) {
                String descr = activity.getResources().getString(R.string.kitdesign_descr);
                tvDescr.setText(descr);
            }
        } else if ("ICU".equals(ie.get("pet"))) {
            name = activity.getResources().getString(R.string.icu);
            // This branch calls ivImg directly, so ICU items need a non-null image view.
            ivImg.setImageResource(R.drawable.icu);
        } else if ("League License".equals(ie.get("pet"))) {

            name = activity.getResources().getString(R.string.leaguelicense);

            String validityName = activity.getResources().getString(R.string.validity);
            String countryName = activity.getResources().getString(R.string.allLeagues);
            String leagueName = ie.getName();
            // "*" is the wildcard league name and is shown as the all-leagues string.
            if ("*".equals(leagueName)) {
                leagueName = countryName;
            }

            String group = ie.get("opt4");
            // A group other than null or "0" appends the division from opt3 to the league label.
            // That label is used only when there is no description view.
            if (group != null && !"0".equals(group)) {
                leagueName += " · " + activity.getResources().getString(R.string.division) + " " + ie.get("opt3");
            }

            // Shows the opt2 expiry date, then the league or all-leagues text, then the division
            // from opt3. The group part appears only when the group is non-empty and not "0".
            // Example: opt3 "2" with opt4 "0" ends with the division string and 2, with no group
            // part.
            String descr = validityName + ": " + GUITools.formatDateTime(new Date(Long.parseLong(ie.get("opt2"))), activity.getResources().getConfiguration().locale) +
                    " · " + ("*".equals(ie.getName()) ? countryName : ie.getName()) + " · " + activity.getResources().getString(R.string.division) + " " + ie.get("opt3") + (TextUtils.isEmpty(group) || "0".equals(group) ? "" :
                    ", " + activity.getResources().getString(R.string.group) + " " + group);

            if (tvDescr != null) {
                tvDescr.setText(descr);
            } else {
                name += ": " + leagueName;
            }
        } else if ("Rookie Contract".equals(ie.get("pet"))) {

            // no rookie contracts can be accepted while max player limit is reached!
            if (tvAppliedCount != null) {
                // setEnabled keeps the action view visible but inactive, rather than hiding it.
                tvAppliedCount.setEnabled(MyPlayersHolder.getInstance().canHaveAnotherPlayer());
            }

            // opt1 "1" and "2" pick the two premium contract names and images. Any other value
            // keeps the generic name and the image loaded earlier.
            if ("1".equals(ie.get("opt1"))) {
                name = activity.getResources().getString(R.string.topplayercontract);
                ivImg.setImageResource(R.drawable.topplayercontract);
            } else if ("2".equals(ie.get("opt1"))) {
                name = activity.getResources().getString(R.string.platinumplayercontract);
                ivImg.setImageResource(R.drawable.platinumplayercontract);
            }

            if (spinner != null) {
                // Only a contract without a subtype offers a position choice. The adapter and
                // spinner are stored in static GUITools fields, so each such render replaces the
                // ones stored by the previous render.
                if (TextUtils.isEmpty(ie.getSubtype())) {
                    spinner.setVisibility(View.VISIBLE);
                    // The adapter gets PLAYER_POSITIONS.length - 1 as its count argument.
                    GUITools.currentPosAdapter = new PlayerPositionViewAdapter(activity, android.R.layout.simple_spinner_item,
                            Settings.PLAYER_POSITIONS.length - 1);
                    spinner.setAdapter(GUITools.currentPosAdapter);
                    GUITools.currentSpinnerPos = spinner;
                }
            }

        } else if ("Coach".equals(ie.get("pet"))) {
            if (tvDescr != null) {
                String descr = activity.getResources().getString(R.string.coach_descr);
                // $x becomes opt2 as a number.
                descr = descr.replace("$x", Long.toString(ie.getOpt2()));
                if (ie.get("opt3") != null) {
                    // Counts comma-separated entries in opt3 for $cas, while $totalcas is fixed at
                    // 30. Example: opt3 "a,b,c" gives 3.
                    TextUtils.SimpleStringSplitter splitter = new TextUtils.SimpleStringSplitter(',');
                    splitter.setString(ie.get("opt3"));
                    int c = 0;
                    while (splitter.hasNext()) {
                        String cas = splitter.next();
                        c++;
                    }

                    descr = descr.replace("$cas", Integer.toString(c));
                    descr = descr.replace("$totalcas", "30");
                }
                tvDescr.setText(descr);
            }
        } else if ("Scout".equals(ie.get("pet"))) {
            if (tvDescr != null) {
                String r = ie.get("opt1");
                String descr;
                // opt1 "0" uses the generic description. Any other value is an epoch-millisecond
                // time, turned into whole minutes from now for $m. Example: 330000 ms ahead gives
                // 5; a past time gives a negative count.
                if ("0".equals(r)) {
                    descr = getDescription(false);

                } else {
                    descr = activity.getResources().getString(R.string.inventoryDescrScoutAbsent).replace("$m",
                            Integer.toString((int) ((Long.parseLong(r) - new Date().getTime()) / 1000 / 60)));
                }
                tvDescr.setText(descr);
            }
        } else if ("Campaign".equals(ie.get("pet"))) {
            int campaignImgResId;
            // The image comes from the first keyword found in the stored name, checked in order
            // Newspaper, Radio, Poster, TV. No keyword keeps the earlier image.
            if (ie.get("name").contains("Newspaper")) {
                campaignImgResId = R.drawable.campaign_newspaper;
                ivImg.setImageResource(campaignImgResId);
            } else if (ie.get("name").contains("Radio")) {
                campaignImgResId = R.drawable.campaign_radio;
                ivImg.setImageResource(campaignImgResId);
            } else if (ie.get("name").contains("Poster")) {
                campaignImgResId = R.drawable.campaign_poster;
                ivImg.setImageResource(campaignImgResId);
            } else if (ie.get("name").contains("TV")) {
                campaignImgResId = R.drawable.campaign_tv;
                ivImg.setImageResource(campaignImgResId);
            }
            // These four subtypes use campaign_<subtype> image and string resources. $detail
            // becomes opt4 plus the name, and $n becomes the formatted opt1.
            if (Arrays.asList(new String[]{
                    "sponsoring", "trikot", "stadium", "video"
            }).contains(ie.getSubtype())) {

                ivImg.setImageDrawable(activity.getDrawable("campaign_" + ie.getSubtype()));
                name = activity.getString("campaign_" + ie.getSubtype()) + " · " + ie.get("opt4") + " " + ie.getName();
                String descr = activity.getString(R.string.campaign_descr).replace("$detail", ie.get("opt4") + " " + ie.getName()).replace("$n",
                        GUITools.formatPrice(ie.getOpt1()));

                if (tvDescr != null) {
                    tvDescr.setText(descr);
                }

            } else {

                // Other campaigns resolve the description like getDescription, but with their own
                // placeholders: $b from opt1, $m from opt3 in days, $l as opt3 minus 2 floored at
                // 0, and $d as the opt2 date. Example: opt3 1 gives $m 1 and $l 0.
                name = ie.get("name");
                name = GUITools.getLocalizedMessageSubject(activity, name);

                String physType = ie.getPhysicalEntityType().toLowerCase().replace(' ', '_');
                String descr = "";
                if (!TextUtils.isEmpty(ie.getSubtype())) {
                    // The subtype is lowercased but its spaces are kept, unlike the drawable key.
                    String tempDescrKey = physType + "_" + ie.getSubtype().toLowerCase() + "_descr";

                    int id = getStringResId(tempDescrKey);
                    if (id > 0)
                        descr = activity.getString(id);
                    else {
                        Log.w("KiO", "descr not found: " + tempDescrKey);
                    }
                }
                if (TextUtils.isEmpty(descr)) {
                    descr = activity.getString(physType + "_descr");
                }

                descr = descr.replace("$b", ie.get("opt1"));

                int days = Integer.parseInt(ie.get("opt3"));
                int days2 = (days - 2) < 0 ? 0 : days - 2;

                descr = descr.replace("$m", Integer.toString(days)).replace("$l", Integer.toString(days2));
                String date = GUITools.formatDateTime(new Date(Long.parseLong(ie.get("opt2"))), activity.getResources().getConfiguration().locale);
                descr = descr.replace("$d", date);
                if (tvDescr != null) {
                    tvDescr.setText(descr);
                }
            }
        } else if ("Mascot".equals(ie.get("pet"))) {
            if (ivImg != null) {
                // Mascot images come from the same type_subtype or type lookup as the generic
                // path.
                ivImg.setImageResource(getDrawableResId());
            }
            name = getName();

            String subtitle = activity.getString(R.string.mascot_info).replace("$b", ie.get("opt1"));
            // The validity date is appended only for a positive epoch-millisecond value.
            if (ie.getValidity() > 0) {
                Date date = new Date(ie.getValidity());
                String formattedDate = GUITools.formatDateTime(date, activity.getResources().getConfiguration().locale);
                subtitle += " · " + activity.getString(R.string.validity) + ": " + formattedDate;
            }
            if (tvDescr != null) {
                tvDescr.setText(subtitle);
            }
        } else if ("Other".equals(ie.get("pet"))) {
            name = ie.get("name");

            name = GUITools.getLocalizedMessageSubject(activity, name);

            if (tvDescr != null) {
                // The description comes from the stored name and opt1 via GUITools, with an empty
                // last argument.
                tvDescr.setText(GUITools.getLocalizedMascotDescription(activity, ie.get("name"), ie.get("opt1"), ""));
            }
        } else if ("Tournament Access Pass".equals(ie.get("pet"))) {
            if (tvDescr != null) {
                String catName = ie.get("name");
                String catDescr = GUITools.getLocalizedMessageSubject(activity, catName);
                tvDescr.setText(catDescr);
            }
        } else if ("Clan Challenge".equalsIgnoreCase(ie.get("pet"))) {
            if (tvDescr != null) {
                // Matches pet ignoring case. The text comes from challenge_<subtype> with spaces
                // turned into underscores, $t becomes opt3, and opt1 follows in parentheses.
                String challengeKey = "challenge_" + ie.get("subtype").replace(" ", "_");
                String s = activity.getString(challengeKey);
                s = s.replace("$t", ie.get("opt3"));
                tvDescr.setText(s + " (" + ie.getOpt1() + ")");
            }
        }


        // This second chain runs whatever the pet chain did, so its branches can override the name
        // and description set above.
        if ("Assistant Coach".equals(ie.getPhysicalEntityType())) {
            name = activity.getResources().getString(R.string.assistant_coach);
            String descr = activity.getResources().getString(R.string.assistant_coach_descr);

            if (tvDescr != null) {
                // $d is left blank when validity is 0.
                descr = descr.replace("$d", ie.getValidity() == 0 ? "" : GUITools.formatDateTime(new Date(ie.getValidity()), activity.getResources().getConfiguration().locale));
                tvDescr.setText(descr);
            }
        } else if ("Team Event".equals(ie.getPhysicalEntityType())) {

            if (tvDescr != null) {
                String descr = activity.getResources().getString("active".equals(ie.getSubtype()) ? R.string.team_event_active_descr : R.string.team_event_descr);

                descr = descr.replace("$n", Long.toString(ie.getOpt1()));
                descr = descr.replace("$m", GUITools.formatDateTime(new Date(ie.getValidity()), activity.getResources().getConfiguration().locale));
                tvDescr.setText(descr);
            }
            if (tvAppliedCount != null) {
                // INVISIBLE keeps the layout space. The action view is hidden at morale 13 or
                // above, or when the event is already active. Example: morale 12 with a non-active
                // subtype shows it.
                tvAppliedCount.setVisibility(activity.getTeam().getMorale() >= 13 ? View.INVISIBLE : View.VISIBLE);

                if ("active".equals(ie.getSubtype())) {
                    tvAppliedCount.setVisibility(View.INVISIBLE);
                }
            }
        } else if ("Sponsor Event".equals(ie.getPhysicalEntityType())) {

            if (tvAppliedCount != null) {
                // The sponsor event action is hidden while any challenge is active.
                boolean challengeRunning = ChallengesHolder.getInstance().getFirstActiveChallenge() != null;
                tvAppliedCount.setVisibility(challengeRunning ? View.INVISIBLE : View.VISIBLE);
            }
        } else if ("Tournament Ticket".equals(ie.getPhysicalEntityType())) {

            if (tvAppliedCount != null) {
                // The ticket action is hidden while a tournament, a friendly offer or either
                // league lock is in progress. It shows only when none of them applies.
                boolean validTicket = TournamentState.getInstance().getCurrentTournament() != null || GameState.getInstance().isCurrentlyOfferingFriendly() || GameState.getInstance().getLeagueTournamentLockMinutes() > 0 || GameState.getInstance().getLeagueFriendlyLockMinutes() > 0;
                tvAppliedCount.setVisibility(validTicket ? View.INVISIBLE : View.VISIBLE);
            }
        } else if ("Building Site".equals(ie.getPhysicalEntityType())) {
            String stadium = ie.getName();
            // The stored name is treated as a string resource key for the stadium's display name.
            String stadiumDisplayName = activity.getString(stadium) + " " +
                    activity.getResources().getString(R.string.building_site);

            name = stadiumDisplayName;
            if (tvDescr != null) {
                String desc;
                // A positive building time shows the remaining time and the worker count;
                // otherwise the decay text is shown.
                if (ie.getBuildingTime() > 0) {
                    desc = activity.getResources().getString(R.string.building_site_descr)
                            .replace("$t", GUITools.formatTimespan(activity, ie.getBuildingTime()))
                            .replace("$w", ie.get("workers"));
                } else {
                    desc = activity.getResources().getString(R.string.decay_building_site_descr);
                }
                tvDescr.setText(desc);
            }

            if (ivImg != null) {
                // Adds the stadium drawable, then the building-site drawable, as layers of a 224
                // by 224 bitmap. If creation returns null, the empty drawable is shown.
                MultiLayerBitmapFactory fac = new MultiLayerBitmapFactory(224, 224, activity.getResources());
                fac.addLayer(getDrawableResId(stadium), true);
                fac.addLayer(R.drawable.building_site, true);
                Bitmap bm = fac.createBitmap(false);
                if (bm != null)
                    ivImg.setImageBitmap(bm);
                else
                    ivImg.setImageResource(R.drawable.empty);
            }
        } else if ("Stadium".equals(ie.getPhysicalEntityType())) {
            // Reads the stadium's figures from a copy of the entity map.
            Stadium s = new Stadium(ie.getMapCopy());
            String installedName = activity.getString(s.getIdentifier());
            // A name of "stadium_" plus one character is a resource key and is resolved first. If
            // the installed stadium's name differs, it is appended in parentheses.
            if (name.startsWith("stadium_") && name.length() == 9) {
                name = activity.getString(name);
            }
            if (!installedName.equals(name))
                name += " (" + installedName + ")";
            ivImg.setImageResource(getDrawableResId(s.getIdentifier()));


            if (tvDescr != null) {
                String desc = activity.getResources().getString(R.string.stadium_descr)
                        .replace("$n", name).replace("$s1", s.getSeats() + "")
                        .replace("$s2", s.getStances() + "").replace("$p1", s.getPriceSeats() + "")
                        .replace("$p2", s.getPriceStances() + "").replace("$l", s.getLevel() + "");

                // Subtypes longer than one character append an extra description keyed by the
                // stadium identifier.
                if (s.getSubtype().length() > 1) {
                    desc += ", " + activity.getString(s.getIdentifier() + "_descr");
                }

                tvDescr.setText(desc);
            }


        } else if ("Player Contract".equals(ie.getPhysicalEntityType())) {

            MyPlayersHolder myPlayersHolder = MyPlayersHolder.getInstance();

            // opt1 holds the player id. With no cached player this branch changes nothing.
            Player player = myPlayersHolder.findCachedPlayer((int) ie.getOpt1());
            if (player != null) {
                name = activity.getResources().getString(R.string.player_contract) + ": " + player.getName();

                long salary = ie.getOpt2();
                // The contract image is chosen by salary, as player_contract_<opt2>.
                ivImg.setImageResource(getDrawableResId("player_contract_" + salary));


                if (tvDescr != null) {
                    String descr = activity.getResources().getString(R.string.player_contract_descr).replace("$p", player.getName()).replace("$n", Long.toString(salary)).replace("$s", Long.toString(ie.getOpt3()));
                    tvDescr.setText(descr);
                }
            }


        }

        // The single write of the name, after every branch has had its chance to change it.
        if (tvName != null)
            tvName.setText(name);
    }


    /**
     * Resolves type_subtype_descr, then type_descr, then "?Type?". It then fills $d and $c,
     * appends validity, and substitutes fixed values for $1 and $2 by subtype prefix.
     */
    public String getDescription(boolean showUpkeep) {
        String physType = ie.getPhysicalEntityType().toLowerCase().replace(' ', '_');
        String descr = "";

        String tempDescrKey = "";
        if (!TextUtils.isEmpty(ie.getSubtype())) {
            // The subtype is lowercased here but its spaces are kept.
            tempDescrKey = physType + "_" + ie.getSubtype().toLowerCase() + "_descr";

            int id = getStringResId(tempDescrKey);
            if (id > 0)
                descr = activity.getString(id);
            else {
                Log.w("KiO", "descr not found: " + tempDescrKey);
            }
        }
        if (TextUtils.isEmpty(descr)) {
            descr = activity.getString(physType + "_descr");
        }

        if (TextUtils.isEmpty(descr)) {
            Log.w("KiO", "descr not found: " + physType);
            // Marks a missing text with question marks. Example: type "Coach" gives "?Coach?".
            descr = "?" + ie.getPhysicalEntityType() + "?";
        }

        if (showUpkeep) {
            ie.getInt("upkeep");
        }
        // $d is filled only when opt1 is present and made only of digits.
        if (ie.get("opt1") != null && TextUtils.isDigitsOnly(ie.get("opt1")))
            descr = descr.replace("$d", Long.toString(ie.getOpt1()));
        if (ie.get("opt3") != null)
            descr = descr.replace("$c", ie.get("opt3"));

        // A positive validity appends the formatted date after a middle dot.
        if (ie.getValidity() > 0) {
            Date d = new Date(ie.getValidity());
            String date = GUITools.formatDateTime(d, activity.getResources().getConfiguration().locale);
            descr += " · " + activity.getString(R.string.validity) + ": " + date;
        }

        final String topTypeArrived = "$1";
        if (ie.getSubtype() != null) {

            // The prefix chooses the values. Example: "gold_top" sets $1 to 84 and $2 to 90, while
            // plain "gold" sets $1 to 71.
            if (ie.getSubtype().startsWith("silver")) {
                descr = descr.replace(topTypeArrived, ie.getSubtype().endsWith("top") ? "61" : "41");

                descr = descr.replace("$2", "70");
            }
            if (ie.getSubtype().startsWith("gold")) {
                descr = descr.replace(topTypeArrived, ie.getSubtype().endsWith("top") ? "84" : "71");

                descr = descr.replace("$2", "90");
            }
            if (ie.getSubtype().startsWith("platinum")) {
                // Platinum also treats a "top_u19" ending as top.
                descr = descr.replace(topTypeArrived, ie.getSubtype().endsWith("top") ||
                        ie.getSubtype().endsWith("top_u19") ? "97" :
                        "91");

                descr = descr.replace("$2", "99");
            }

            // Superstar replaces only $1; any $2 stays in the text.
            if (ie.getSubtype().startsWith("superstar")) {
                descr = descr.replace(topTypeArrived, "80");
            }


        }
        return descr;
    }

    /**
     * Tries type_subtype with spaces turned into underscores, then the type alone, logging each
     * miss. Returns R.drawable.empty when both are missing.
     */
    public int getDrawableResId() {
        String physType = ie.getPhysicalEntityType().toLowerCase().replace(' ', '_');

        int imgResId = 0;
        if (!TextUtils.isEmpty(ie.getSubtype())) {
            String tempKey = physType + "_" + ie.getSubtype().toLowerCase().replace(' ', '_');
            imgResId = getDrawableResId(tempKey);
            if (imgResId == 0)
                Log.w("KiO", "drawable not found: " + tempKey);
        }
        if (imgResId == 0) {
            imgResId = getDrawableResId((physType));
            if (imgResId == 0) {
                Log.w("KiO", "drawable not found: " + physType);
                imgResId = R.drawable.empty;
            }
        }
        return imgResId;
    }

    /**
     * Tries type_subtype, lowercased with spaces kept. A missing key falls back to the entity
     * name; a lookup that throws leaves the name empty. Next it tries getStringDef on the type
     * with the entity name as default, then "?Type?". The result is never null.
     */
    public String getName() {
        String physType = ie.getPhysicalEntityType().toLowerCase().replace(' ', '_');
        String name = "";
        if (!TextUtils.isEmpty(ie.getSubtype())) {
            String tempNameKey = physType + "_" + ie.getSubtype().toLowerCase();

            int id = getStringResId(tempNameKey);
            if (id > 0) {
                try {
                    name = activity.getString(id);
                } catch (Resources.NotFoundException e) {
                    Log.e("KiO", "not found for lang: " + tempNameKey);
                }
            } else {
                Log.d("KiO", "name not found: " + tempNameKey);
                name = ie.getName();
            }
        }
        if (TextUtils.isEmpty(name)) {
            name = activity.getStringDef(physType, ie.getName());
        }
        if (TextUtils.isEmpty(name)) {
            Log.d("KiO", "name not found: " + physType);
            name = "?" + ie.getPhysicalEntityType() + "?";
        }
        return name;
    }


}
