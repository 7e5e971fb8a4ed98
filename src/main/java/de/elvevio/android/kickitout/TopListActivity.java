/*
 * Shows ranked team lists in a ViewPager, with one page for each entry of Settings.TOP_LIST_TYPES.
 * When the pager asks for a page, it gets a new ListView and TopListAdapter, and its list is
 * fetched through executeInBackground. Results are handed to the adapter on the main thread
 * through the handler. waitCounter counts the fetches still running, so the one shared progress
 * bar stays visible until the last of them ends. Tapping a team emblem in a row opens
 * OtherTeamActivity for that team.
 */
package de.elvevio.android.kickitout;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.PagerTabStrip;
import androidx.viewpager.widget.ViewPager;

import de.elvevio.android.kickitout.adapter.TopListAdapter;
import de.elvevio.android.tools.GUITools;
import de.elvevio.android.transport.ConnectivityException;

import java.util.List;
import java.util.Locale;

public class TopListActivity extends BaseKickitoutActivity {

    private Handler handler = new Handler();
    private TopListPagerAdapter pagerAdapter;
    private ViewPager pager;
    /**
     * Changed only in instantiateItem and in runnables posted to the handler. The handler is
     * created with the activity, so both run on the main thread.
     */
    private int waitCounter = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.toplist);

        TextView textViewTopListHeader = (TextView) findViewById(R.id.TextViewTopListHeader);
        GUITools.setTypeface(textViewTopListHeader, getAssets());

        pagerAdapter = new TopListPagerAdapter();
        pager = (ViewPager) findViewById(R.id.pager);
        pager.setAdapter(pagerAdapter);

        PagerTabStrip pagerTabStrip = (PagerTabStrip) findViewById(R.id.pagerTabStrip);
        pagerTabStrip.setTabIndicatorColorResource(R.color.kio_highlight);
    }

    private class TopListPagerAdapter extends PagerAdapter {

        @Override
        public void destroyItem(View container, int position, Object object) {
            ((ViewPager) container).removeView((View) object);
        }

        @Override
        public void finishUpdate(View container) {
        }

        @Override
        public int getCount() {
            return Settings.TOP_LIST_TYPES.length;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            String topListType = Settings.TOP_LIST_TYPES[position];
            // The title resource is looked up by name: for example, a type "GOALS" gives
            // "toplisttype_goals". Locale.ENGLISH keeps the lowercasing independent of the device
            // language.
            return getString("toplisttype_" + topListType.toLowerCase(Locale.ENGLISH));
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            ListView listView = new ListView(TopListActivity.this);
            // A cache colour hint of 0 and no divider leave the list background and spacing to the
            // selector drawable and the rows.
            listView.setCacheColorHint(0);
            listView.setSelector(getResources()
                    .getDrawable(R.drawable.list_selector_background));
            listView.setDivider(null);

            listView.setOnItemClickListener(TopListActivity.this);

            final TopListAdapter adapter = new TopListAdapter(TopListActivity.this,
                    R.layout.toplistrow);
            adapter.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(TopListActivity.this, OtherTeamActivity.class);
                    intent.putExtra("teamId", (Integer) v.getTag(R.id.TAGKEY_TEAM));
                    startActivity(intent);
                }
            });
            listView.setAdapter(adapter);
            // The adapter is told its list type before any data arrives.
            adapter.setTopListType(Settings.TOP_LIST_TYPES[position]);

            showView(R.id.ProgressBar);
            // Incremented before the fetch starts, so the decrement posted below always has a
            // matching count.
            waitCounter++;
            executeInBackground(() -> {
                try {
                    final List topList = getTopList(Settings.TOP_LIST_TYPES[position]);
                    // On success the list is set on the main thread. On a ConnectivityException
                    // the adapter keeps whatever it had, and a warning is shown instead.
                    handler.post(() -> adapter.setTopList(topList));
                } catch (ConnectivityException e) {
                    Log.e("KiO", "could not get toplist for " + Settings.TOP_LIST_TYPES[position]);
                    showConnectivityWarningUsingHandler();
                }
                // Posted on both the success and the connectivity-failure path. For example, with
                // two pages instantiated the counter goes to 2, then the first result lowers it to
                // 1 and leaves the bar, and the second lowers it to 0 and hides the bar.
                handler.post(() -> {
                    adapter.notifyDataSetChanged();

                    waitCounter--;
                    if (waitCounter <= 0)
                        hideView(R.id.ProgressBar);
                });
            });

            // Inserted at index 0 and returned as its own key, which is what isViewFromObject
            // compares.
            container.addView(listView, 0);
            return listView;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public void restoreState(Parcelable state, ClassLoader loader) {
        }

        @Override
        public Parcelable saveState() {
            return null;
        }

        @Override
        public void startUpdate(View container) {
        }
    }
}
