/*
 * Image button that builds a new PopupMenu on each tap, with four items in a fixed order, and
 * forwards the chosen item's id to the listener if one is set. Menus are not kept between taps.
 */
package com.tallatix.android.view.customControls;

import android.content.Context;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;

/**
 * The bookshelf's "更多" button: a tap opens its menu, and the chosen item's id goes to the
 * listener.
 */
public class BookshelfMenuView extends AppCompatImageView {
    /**
     * These ids are the values onMoreMenuSelected receives.
     */
    private static final int MENU_CLOUD_BOOKSHELF = 4096;
    private static final int MENU_EDIT_BOOKSHELF = 8192;
    private static final int MENU_LOCAL_IMPORT = 12288;
    private static final int MENU_WIFI_IMPORT = 16384;

    private MoreMenuListener moreMenuListener;

    public BookshelfMenuView(Context context) {
        this(context, null);
    }

    public BookshelfMenuView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BookshelfMenuView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showMenu();
            }
        });
    }

    public void setMoreMenuListener(MoreMenuListener listener) {
        moreMenuListener = listener;
    }

    private void showMenu() {
        // The popup is anchored to this view.
        PopupMenu popupMenu = new PopupMenu(getContext(), this);
        Menu menu = popupMenu.getMenu();
        // The fourth argument sets the display order (edit, cloud, local import, WiFi),
        // independently of the ids.
        menu.add(Menu.NONE, MENU_EDIT_BOOKSHELF, 0, "编辑书架");
        menu.add(Menu.NONE, MENU_CLOUD_BOOKSHELF, 1, "云书架");
        menu.add(Menu.NONE, MENU_LOCAL_IMPORT, 2, "本地导入");
        menu.add(Menu.NONE, MENU_WIFI_IMPORT, 3, "WiFi传书");
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if (moreMenuListener != null) {
                    moreMenuListener.onMoreMenuSelected(item.getItemId());
                }
                // Returns true even with no listener, so every selection counts as handled.
                return true;
            }
        });
        popupMenu.show();
    }

    public interface MoreMenuListener {
        void onMoreMenuSelected(int itemId);
    }
}
