/*
 * Builds its views in code: an optional title TextView, then a ListView or a three-column GridView
 * fed by the inner adapter. The menu is a MenuBuilder that callers fill through inflateMenu or
 * getMenu. updateMenu copies the visible items into items, which both the adapter and the click
 * listener index by position. Rows show title and icon, the icon left of the title in a list and
 * above it in a grid. A disabled item's row is marked disabled, and the list reports no click for
 * it.
 */
package com.brivarex.chat.helpers.bottomsheet.commons;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.MenuRes;
import androidx.appcompat.view.menu.MenuBuilder;

import java.util.ArrayList;
import java.util.List;

/**
 * A sheet that shows the visible items of a menu as a list or a grid, under an optional title;
 * a tap on an item goes to the listener.
 */
public class MenuSheetView extends LinearLayout {

    public enum MenuType {
        LIST,
        GRID
    }

    public interface OnMenuItemClickListener {
        boolean onMenuItemClick(MenuItem item);
    }

    private final Menu menu;
    private final MenuType menuType;
    private final AbsListView absListView;
    private final Adapter adapter;
    /**
     * The visible menu items in order. List and grid positions index this list, not the menu.
     */
    private final List<MenuItem> items = new ArrayList<>();

    public MenuSheetView(Context context, MenuType menuType, CharSequence title,
                         final OnMenuItemClickListener listener) {
        super(context);
        setOrientation(VERTICAL);
        setBackgroundColor(0xffffffff);
        this.menuType = menuType;
        // MenuBuilder is appcompat's Menu implementation, giving a menu to fill without an
        // activity's options menu.
        this.menu = new MenuBuilder(context);

        // 16 dp in pixels: at density 2, 32 px.
        int padding = dp(16);
        if (!TextUtils.isEmpty(title)) {
            TextView titleView = new TextView(context);
            titleView.setText(title);
            // Half padding at the bottom keeps the title close to the first row.
            titleView.setPadding(padding, padding, padding, padding / 2);
            titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            addView(titleView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }

        if (menuType == MenuType.GRID) {
            GridView grid = new GridView(context);
            // Fixed at three columns, so items wrap into rows of three.
            grid.setNumColumns(3);
            absListView = grid;
        } else {
            absListView = new ListView(context);
        }
        adapter = new Adapter();
        absListView.setAdapter(adapter);
        absListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (listener != null) {
                    // items changes only in updateMenu, which notifies the adapter right after, so
                    // a clicked position matches its item. The listener's return value is not
                    // used.
                    listener.onMenuItemClick(items.get(position));
                }
            }
        });
        addView(absListView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    public void inflateMenu(@MenuRes int menuRes) {
        // -1 means no menu resource: inflation is skipped, but the refresh still runs, so items
        // already added through getMenu show.
        if (menuRes != -1) {
            new MenuInflater(getContext()).inflate(menuRes, menu);
        }
        updateMenu();
    }

    public Menu getMenu() {
        return menu;
    }

    /**
     * Shows the menu's items as they stand now; call it after adding, removing or hiding items.
     */
    public void updateMenu() {
        items.clear();
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            // Hidden items are left out, so positions skip them. With A, hidden B and C, position
            // 1 is C.
            if (item.isVisible()) {
                items.add(item);
            }
        }
        adapter.notifyDataSetChanged();
    }

    private int dp(int value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                getResources().getDisplayMetrics());
    }

    private class Adapter extends BaseAdapter {
        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public MenuItem getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The menu item's id serves as the row id that item click listeners receive.
            return items.get(position).getItemId();
        }

        @Override
        public boolean isEnabled(int position) {
            return items.get(position).isEnabled();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses the recycled row when it is a TextView. Everything below is set again,
            // because a reused row still carries the last item's title, icon and enabled state.
            TextView row = convertView instanceof TextView ? (TextView) convertView : new TextView(parent.getContext());
            MenuItem item = items.get(position);
            int padding = dp(16);
            row.setPadding(padding, padding, padding, padding);
            row.setText(item.getTitle());
            row.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            row.setCompoundDrawablePadding(padding);
            Drawable icon = item.getIcon();
            if (menuType == MenuType.GRID) {
                row.setGravity(Gravity.CENTER);
                // A null icon sets no drawable, so the row shows its title alone.
                row.setCompoundDrawablesWithIntrinsicBounds(null, icon, null, null);
            } else {
                row.setGravity(Gravity.CENTER_VERTICAL);
                row.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
            }
            row.setEnabled(item.isEnabled());
            return row;
        }
    }
}
