/*
 * A ViewPager adapter whose pages are vertical LinearLayouts created on demand. addPage registers
 * a title with a fill callback and an optional update callback. instantiateItem creates the
 * container, attaches it and calls fill; destroyItem detaches it and forgets it. As a result,
 * update callbacks only reach pages that currently exist. Pages can be added but not removed.
 */
package de.elvevio.android.kickitout.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.viewpager.widget.PagerAdapter;

import de.elvevio.android.kickitout.BaseKickitoutActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * The main screen's pager. Each page is a container that its fill callback fills when the page is
 * created; notifyDataSetChanged hands every created page to its update callback, if it has one.
 */
public class ContainerPagerAdapter extends PagerAdapter {

	public interface PageCallback {
		void onPage(ViewGroup page);
	}

	private static class Page {
		String title;
		PageCallback fill;
		PageCallback update;
		ViewGroup container;
	}

	private final Context context;
	private final BaseKickitoutActivity activity;
	private final List<Page> pages = new ArrayList<Page>();

	public ContainerPagerAdapter(Context context, BaseKickitoutActivity activity) {
		this.context = context;
		this.activity = activity;
	}

	public void addPage(String title, PageCallback fill, PageCallback update) {
		Page p = new Page();
		p.title = title;
		p.fill = fill;
		p.update = update;
		pages.add(p);
		// Calls the base notify directly so adding a page does not run the update callbacks of
		// existing pages.
		super.notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return pages.size();
	}

	@Override
	public CharSequence getPageTitle(int position) {
		return pages.get(position).title;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		Page p = pages.get(position);
		LinearLayout page = new LinearLayout(context);
		page.setOrientation(LinearLayout.VERTICAL);
		// The page keeps its container so notifyDataSetChanged can reach it.
		p.container = page;
		container.addView(page);
		// Fill runs after addView, so the page is already attached when it is filled.
		p.fill.onPage(page);
		return page;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
		// Cleared so later updates skip pages the pager has dropped.
		pages.get(position).container = null;
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	@Override
	public void notifyDataSetChanged() {
		// Updates are skipped while the activity is finishing, but the base notify below still
		// runs.
		if (!activity.isFinishing()) {
			for (Page p : pages) {
				if (p.update != null && p.container != null)
					p.update.onPage(p.container);
			}
		}
		super.notifyDataSetChanged();
	}
}
