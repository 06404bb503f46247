/*
 * Adds a ViewPager to the given container and shows one GridView page for each PAGE_SIZE gifts.
 * The current selection lives in selected and is matched by id. Every change of selection or look
 * calls notifyDataSetChanged, and because the pager adapter answers POSITION_NONE, the pages are
 * rebuilt and the grids redraw. refresh can pick the first gift when nothing is selected, and that
 * choice goes through select like a tap, so the listener hears of it.
 */
package com.obvizo.obvizo.view.gift;

import android.graphics.Color;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.obvizo.obvizo.R;
import com.obvizo.obvizo.model.GiftInfo;

import java.util.List;

/**
 * The gifts in pages of PAGE_SIZE (COLUMNS a row) inside a container view. A tap selects a gift, a second
 * tap on it clears the selection; the listener is told either way (null when cleared).
 */
public class GiftPagerView {

    public static final int PAGE_SIZE = 8;
    public static final int COLUMNS = 4;

    public interface OnGiftSelectListener {
        void onGiftSelected(GiftInfo giftInfo);
    }

    final ViewGroup container;
    final ViewPager viewPager;
    final List<GiftInfo> gifts;
    /**
     * Compared by id only, so another object with the same id counts as selected.
     */
    GiftInfo selected;
    boolean autoSelectFirst;
    boolean darkTheme;
    OnGiftSelectListener listener;

    public GiftPagerView(View container, List<GiftInfo> gifts, GiftInfo selected) {
        // The container must be a ViewGroup, or this cast throws ClassCastException.
        this.container = (ViewGroup) container;
        this.gifts = gifts;
        this.selected = selected;
        viewPager = new ViewPager(container.getContext());
        // The pager fills the whole container.
        this.container.addView(viewPager, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        viewPager.setAdapter(new PagesAdapter());
    }

    public void setAutoSelectFirst(boolean autoSelectFirst) {
        this.autoSelectFirst = autoSelectFirst;
        // With nothing selected, this may select the first gift and call the listener. Set the
        // listener first, or that choice goes unreported.
        refresh();
    }

    public void setDarkTheme(boolean darkTheme) {
        this.darkTheme = darkTheme;
        refresh();
    }

    public void setOnGiftSelectListener(OnGiftSelectListener listener) {
        this.listener = listener;
    }

    /** Selects the gift (by id) and shows the list again, as it may have changed. */
    public void setSelectedGift(GiftInfo gift) {
        selected = gift;
        refresh();
    }

    void refresh() {
        // The automatic choice happens only when nothing is selected and the list has at least one
        // gift.
        if (selected == null && autoSelectFirst && gifts != null && !gifts.isEmpty()) {
            select(gifts.get(0));
            return;
        }
        viewPager.getAdapter().notifyDataSetChanged();
    }

    void select(GiftInfo gift) {
        selected = gift;
        viewPager.getAdapter().notifyDataSetChanged();
        if (listener != null)
            listener.onGiftSelected(gift);
    }

    boolean isSelected(GiftInfo gift) {
        // A null id never matches, neither on the selection nor on the gift.
        return selected != null && selected.id != null && selected.id.equals(gift.id);
    }

    class PagesAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            // Rounds up. 17 gifts give (17+7)/8 = 3 pages, 8 give 1, and 0 give 0.
            return gifts == null ? 0 : (gifts.size() + PAGE_SIZE - 1) / PAGE_SIZE;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes notifyDataSetChanged drop every page and build it again, so each
            // grid shows the current selection.
            return POSITION_NONE;
        }

        @Override
        public Object instantiateItem(ViewGroup parent, final int page) {
            GridView grid = new GridView(parent.getContext());
            grid.setNumColumns(COLUMNS);
            grid.setAdapter(new PageAdapter(page));
            grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                    // The page's first index plus the tapped cell: page 1, cell 2 gives 1*8+2 =
                    // 10.
                    GiftInfo gift = gifts.get(page * PAGE_SIZE + i);
                    // Tapping the gift that is already selected passes null and clears the
                    // selection.
                    select(isSelected(gift) ? null : gift);
                }
            });
            parent.addView(grid);
            return grid;
        }

        @Override
        public void destroyItem(ViewGroup parent, int page, Object object) {
            parent.removeView((View) object);
        }
    }

    class PageAdapter extends BaseAdapter {
        final int page;

        PageAdapter(int page) {
            this.page = page;
        }

        @Override
        public int getCount() {
            // The last page may be partial: with 17 gifts, page 2 holds min(8, 17-16) = 1.
            return Math.min(PAGE_SIZE, gifts.size() - page * PAGE_SIZE);
        }

        @Override
        public Object getItem(int i) {
            return gifts.get(page * PAGE_SIZE + i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup parent) {
            // A recycled cell is reused; only a new one is inflated.
            if (view == null)
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_rv_gift, parent, false);
            GiftInfo gift = (GiftInfo) getItem(i);
            TextView name = view.findViewById(R.id.tvGiftName);
            TextView ticket = view.findViewById(R.id.tvTicket);
            SimpleDraweeView image = view.findViewById(R.id.ivGift);
            name.setText(gift.name);
            ticket.setText(gift.ticken + "球票");
            // The selected gift shows its full image; the others show their thumbnails.
            image.setImageURI(isSelected(gift) ? gift.img : gift.thumbnail);
            int accent = parent.getResources().getColor(R.color.colorAccent);
            // Name colour: accent if selected, otherwise white on the dark theme, otherwise
            // textcolor1.
            name.setTextColor(isSelected(gift) ? accent : darkTheme ? Color.WHITE : parent.getResources().getColor(R.color.textcolor1));
            ticket.setTextColor(isSelected(gift) ? accent : parent.getResources().getColor(R.color.textcolor3));
            // The selected gift gets the accent frame; a reused cell has its frame cleared.
            if (isSelected(gift))
                image.setBackgroundResource(R.drawable.shape_rect_accent);
            else
                image.setBackgroundColor(Color.TRANSPARENT);
            return view;
        }
    }
}
