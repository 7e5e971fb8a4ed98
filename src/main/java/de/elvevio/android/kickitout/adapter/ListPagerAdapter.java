package de.elvevio.android.kickitout.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.viewpager.widget.PagerAdapter;

import de.elvevio.android.kickitout.R;

import java.util.ArrayList;
import java.util.List;

/**
 * A pager of lists: each page is a ListView showing one adapter, under a title. Item clicks go to
 * the given listener; a page's callback gets its ListView once it is created.
 */
public class ListPagerAdapter extends PagerAdapter {

	public interface OnPageCreatedListener {
		void onPageCreated(View page);
	}

	private static class Page {
		ListAdapter adapter;
		String title;
		OnPageCreatedListener onCreated;
	}

	private final Context context;
	private final AdapterView.OnItemClickListener itemClickListener;
	private final List<Page> pages = new ArrayList<Page>();

	public ListPagerAdapter(Context context, AdapterView.OnItemClickListener itemClickListener) {
		this.context = context;
		this.itemClickListener = itemClickListener;
	}

	public void addPage(ListAdapter adapter, String title, OnPageCreatedListener onCreated) {
		Page p = new Page();
		p.adapter = adapter;
		p.title = title;
		p.onCreated = onCreated;
		pages.add(p);
		notifyDataSetChanged();
	}

	public boolean containsPageWithAdapter(ListAdapter adapter) {
		return indexOf(adapter) >= 0;
	}

	/** shows the new adapter under the new title in the page of the old one */
	public void replaceListPageAdapter(ListAdapter oldAdapter, ListAdapter newAdapter, String title) {
		int i = indexOf(oldAdapter);
		if (i < 0)
			return;
		pages.get(i).adapter = newAdapter;
		pages.get(i).title = title;
		notifyDataSetChanged();
	}

	private int indexOf(ListAdapter adapter) {
		for (int i = 0; i < pages.size(); i++) {
			if (pages.get(i).adapter == adapter)
				return i;
		}
		return -1;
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
		ListView lv = new ListView(context);
		lv.setCacheColorHint(0);
		lv.setSelector(context.getResources().getDrawable(R.drawable.list_selector_background));
		lv.setOnItemClickListener(itemClickListener);
		lv.setAdapter(p.adapter);
		container.addView(lv);
		if (p.onCreated != null)
			p.onCreated.onPageCreated(lv);
		return lv;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	/** pages are rebuilt on every change, so a replaced adapter shows at once */
	@Override
	public int getItemPosition(Object object) {
		return POSITION_NONE;
	}
}
