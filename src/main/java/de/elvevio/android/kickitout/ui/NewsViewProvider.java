/*
 * Fills one swipeable news panel for whatever object is passed in, picking the picture and the
 * text by checking the object's runtime type. createView inflates and scales the layout, and
 * fillView binds it each time. fillView wires two arrows and a swipe detector to step through news
 * via onSwitchedNews(-1 or 1). Taps and clicks report the shown object and opt back through
 * NewsClickedListener.onNewsClicked. The object, content, opt and swipe flags are fixed at
 * construction and read on every fill.
 */
package de.elvevio.android.kickitout.ui;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import de.elvevio.android.kickitout.BaseKickitoutActivity;
import de.elvevio.android.kickitout.R;
import de.elvevio.android.kickitout.model.Achievement;
import de.elvevio.android.kickitout.model.InventoryEntity;
import de.elvevio.android.kickitout.model.KioNews;
import de.elvevio.android.kickitout.model.Match;
import de.elvevio.android.kickitout.model.Player;
import de.elvevio.android.kickitout.model.Special;
import de.elvevio.android.kickitout.model.Team;
import de.elvevio.android.kickitout.model.Tournament;
import de.elvevio.android.kickitout.view.ArrowDrawable;
import de.elvevio.android.tools.AnimatedClickListener;
import de.elvevio.android.tools.GUITools;
import de.elvevio.android.tools.InventoryItemVisualizer;
import de.elvevio.android.tools.SwipeDetector;
import de.elvevio.android.tools.Weekday;
import de.elvevio.android.transport.ImageDownloader;

import java.util.Locale;

public class NewsViewProvider extends ViewProvider {
    /**
     * Limit on the combined HTML string in the KioNews branch. The count includes the font tag
     * markup and the "<br/>", not only the visible characters.
     */
    private static final int KIONEWS_MAXLEN = 150;

    /**
     * Its runtime type alone selects the branch in fillView. Player, Integer (a drawable resource
     * id), Special, KioNews, Match, Achievement, Tournament, Weekday and Team are each handled.
     */
    private Object object;
    /**
     * Caption shown by most branches. The Special and KioNews branches ignore it, and the Match
     * branch renders it as HTML.
     */
    private String content;
    private final boolean maySwipeLeft;
    private final boolean maySwipeRight;
    /**
     * Passed back unchanged with the object on every click or tap.
     */
    private final long opt;
    private NewsClickedListener listener;
    private BaseKickitoutActivity activity;

    /**
     * Shared by the image and the countdown container. Unlike the arrow and swipe callbacks, it
     * tolerates a null listener.
     */
    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            if (listener != null) {
                listener.onNewsClicked(object, opt);
            }
        }
    };

    /**
     * Step is -1 for the left arrow or a left-to-right swipe, and +1 for the right arrow or a
     * right-to-left swipe.
     */
    public interface NewsClickedListener {
        public void onNewsClicked(Object object, long opt);

        public void onSwitchedNews(int step);
    }

    public NewsViewProvider(final Object _object, final String _content, final long _opt, final NewsClickedListener _listener, final BaseKickitoutActivity _activity, final boolean mayBeSwipedLeft, final boolean mayBeSwipedRight) {
        object = _object;
        content = _content;
        opt = _opt;
        listener = _listener;
        activity = _activity;
        maySwipeLeft = mayBeSwipedLeft;
        maySwipeRight = mayBeSwipedRight;
    }

    @Override
    public View createView(final LayoutInflater inflater) {
        // Inflated with no parent, so GUITools.scaleViewAndChildren works on the detached tree
        // before it is placed.
        View v = inflater.inflate(R.layout.include_mainnews, null);
        GUITools.scaleViewAndChildren(v);

        return v;
    }

    @Override
    public void fillView(final View v) {
        // The left arrow is tied to maySwipeRight because it and a left-to-right swipe both
        // request step -1. The right arrow mirrors this with maySwipeLeft and +1. The arrow
        // callbacks call the listener without a null check, so a visible arrow needs a non-null
        // listener.
        ImageView left = (ImageView) v.findViewById(R.id.left);
        left.setVisibility(maySwipeRight ? View.VISIBLE : View.GONE);
        left.setImageDrawable(new ArrowDrawable('W'));
        left.setOnClickListener(new AnimatedClickListener(activity, R.anim.buttonpress, new Runnable() {
            @Override
            public void run() {
                listener.onSwitchedNews(-1);
            }
        }));
        ImageView right = (ImageView) v.findViewById(R.id.right);
        right.setVisibility(maySwipeLeft ? View.VISIBLE : View.GONE);
        right.setImageDrawable(new ArrowDrawable('E'));
        right.setOnClickListener(new AnimatedClickListener(activity, R.anim.buttonpress, new Runnable() {
            @Override
            public void run() {
                listener.onSwitchedNews(1);
            }
        }));

        ImageView image = (ImageView) v.findViewById(R.id.image);
        TextView text = (TextView) v.findViewById(R.id.text);
        ViewGroup container = (ViewGroup) v.findViewById(R.id.container_news);

        GUITools.setTypefaceRegular(text, activity.getAssets());

        image.setOnClickListener(onClickListener);
        container.setOnClickListener(onClickListener);

        // Defaults are reset on every fill: the image is shown and the countdown container is
        // hidden. Only the Match branch swaps them.
        image.setVisibility(View.VISIBLE);
        container.setVisibility(View.GONE);

        // Vertical swipes do nothing. A tap does the same as a click, and horizontal swipes are
        // honoured only when the matching flag allows them.
        SwipeDetector swipeDetector = new SwipeDetector(new SwipeDetector.SwipeInterface() {
            @Override
            public void top2bottom(final View v) {

            }

            @Override
            public void right2left(final View v) {
                if (maySwipeLeft) {
                    listener.onSwitchedNews(1);
                }
            }

            @Override
            public void left2right(final View v) {
                if (maySwipeRight) {
                    listener.onSwitchedNews(-1);
                }
            }

            @Override
            public void bottom2top(final View v) {

            }

            @Override
            public void tap(final View v) {
                if (listener != null) {
                    listener.onNewsClicked(object, opt);
                }
            }
        });

        text.setOnTouchListener(swipeDetector);
        View inner = v.findViewById(R.id.mainnews_inner);
        inner.setOnTouchListener(swipeDetector);

        // Each type check is a separate if, not an else-if, so every branch whose type matches
        // runs in order. An object of an unlisted type leaves the image and text as they were.
        if (object instanceof Player) {
            Player player = (Player) object;

            activity.fillImageViewWithPlayerFaceAsync(image, player);
            // The age is appended with no space before the parenthesis. For example, a 23-year-old
            // gives "First Last(23) - " followed by content.
            text.setText(player.getFirstname() + " " + player.getName() + "(" + player.getAge() + ") - " + content);
        }

        if (object instanceof InventoryEntity) {
            InventoryEntity inventoryEntity = (InventoryEntity) this.object;
            image.setImageResource(new InventoryItemVisualizer(activity, inventoryEntity).getDrawableResId());
            text.setText(content);
        }

        if (object instanceof Integer) {
            image.setImageResource(((Integer) object).intValue());
            text.setText(content);
        }

        if (object instanceof Special) {
            Special special = (Special) this.object;
            image.setImageDrawable(activity.getBitmapDrawable("special"));

            // An active special shows highlighted remaining time. An upcoming one instead shows a
            // red start label, and it wins over the active case. Both use getRemainingSeconds, and
            // neither case yields an empty prefix before the description.
            String remaining = special.isCurrentlyActive() ? GUITools.addFontTagHighlight(getString(R.string.running_for) + " " + GUITools.formatTimespan(activity, special.getRemainingSeconds())) : "";
            String start = special.isUpcoming() ? GUITools.addFontTagRed(getString(R.string.start) + ": " + GUITools.formatTimespan(activity, special.getRemainingSeconds())) : remaining;
            text.setText(Html.fromHtml(start + "<br/>" + special.getDescription()));
        }

        if (object instanceof KioNews) {
            KioNews news = (KioNews) object;
            image.setImageResource(R.drawable.kionews);
            // A 180-character combined string is cut to its first 150 characters plus "...", which
            // gives 153 in total.
            String text1 = GUITools.addFontTagHighlight(news.getTitle()) + "<br/>" + news.getExcerpt();
            if (text1.length() > KIONEWS_MAXLEN) {
                text1 = text1.substring(0, KIONEWS_MAXLEN) + "...";
            }
            text.setText(Html.fromHtml(text1));
        }

        if (object instanceof Match) {
            Match match = (Match) object;

            // Only an unplayed match replaces the image with a fresh countdown view. The container
            // is cleared first so that repeated fills do not stack children.
            if (match != null && !match.isPlayed()) {
                text.setText(Html.fromHtml(content));
                container.setVisibility(View.VISIBLE);
                image.setVisibility(View.GONE);
                container.removeAllViews();
                View child = activity.getLayoutInflater().inflate(R.layout.include_match_countdown, null);
                child.setVisibility(View.VISIBLE);
                container.addView(child);
            }
        }

        if (object instanceof Achievement) {
            Achievement achievement = (Achievement) object;

            if (achievement != null) {
                // Maps the current status to the drawable tier: "silver" gives gold, "gold" gives
                // platinum, and any other value, including null, gives silver. An id "ABC" with
                // status "gold" loads "achievement_abc_platinum".
                String status_color = "silver";
                if ("silver".equals(achievement.get("status"))) {
                    status_color = "gold";
                } else if ("gold".equals(achievement.get("status"))) {
                    status_color = "platinum";
                }
                image.setImageDrawable(getDrawable("achievement_" + achievement.get("id").toLowerCase(Locale.ENGLISH) + "_" + status_color));
                text.setText(content);
            }
        }

        // If no trophy drawable is found for the name, the generic tournament menu icon is used
        // instead.
        if (object instanceof Tournament) {
            Drawable trophy = getTrophyDrawable(((Tournament) object).getTrophyName());
            if (trophy != null) {
                image.setImageDrawable(trophy);
            } else {
                image.setImageResource(R.drawable.menuicon_play_tournament);
            }
            text.setText(content);
        }

        if (object instanceof Weekday) {
            // Takes the first three letters of the enum constant's name in lowercase. A constant
            // named MONDAY would load "calendar_mon".
            String dayOfWeek = ((Weekday) object).name().substring(0, 3).toLowerCase(Locale.ENGLISH);
            image.setImageDrawable(getDrawable("calendar_" + dayOfWeek));
            text.setText(content);
        }

        if (object instanceof Team) {
            // Uses only an image the downloader already holds. When it returns null, the ImageView
            // keeps whatever it showed before.
            ImageDownloader imageDownloader = new ImageDownloader(activity, ((Team) object).getId(), null);
            BitmapDrawable bitmapDrawable = imageDownloader.getDownloadedImage();
            if (bitmapDrawable != null) {
                image.setImageBitmap(bitmapDrawable.getBitmap());
            }
            text.setText(content);
        }
    }
}
