/*
 * Menu items live in a lazily created SparseArray keyed by id, so showItems lays rows out in
 * ascending id order whatever order they were put in. openSideMenu builds the dialog's header and
 * an empty items container, then calls showItems to fill it. Adding, removing or rebuilding items
 * redraws the rows only while the dialog is showing. Tapping a row dismisses the dialog before
 * passing its id to onSideMenuItemClicked, which acts here only on 1200 (share) and 1300 (store).
 * Each of the rate prompt's three buttons sends a broadcast limited to this app's package.
 */
package com.rennenia.applib.activity;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.rennenia.applib.R;
import com.rennenia.applib.util.AppSettings;

import appkit.shared.core.menu.SideMenuHeader;
import appkit.shared.core.menu.SideMenuItem;

/**
 * Stand-in for the side menu activity of the maker's app library (see README): a menu dialog
 * with a header and the items in id order, the library's own share and store items, and the
 * rate prompt, whose answers arrive as broadcasts.
 */
public abstract class SideMenuActivity extends BaseActivity {

    private SparseArray<SideMenuItem> menuItems;
    private Dialog menuDialog;
    private LinearLayout itemsView;

    protected abstract String getMarketUri();

    protected abstract boolean isSideMenuEnabled();

    protected abstract SideMenuHeader createSideMenuHeader();

    protected void initialize(Bundle savedInstanceState, int flags, int unusedA, int unusedB) {
        onCreate(savedInstanceState, flags);
    }

    protected SparseArray<SideMenuItem> createSideMenuItems() {
        SparseArray<SideMenuItem> items = new SparseArray<>();
        items.put(1000, new SideMenuItem.Builder(this, R.drawable.applib_ic_settings, R.string.applib_sidemenu_settings_button).build());
        items.put(1200, new SideMenuItem.Builder(this, R.drawable.applib_ic_share, R.string.applib_sidemenu_share_button).build());
        items.put(1300, new SideMenuItem.Builder(this, R.drawable.applib_ic_store, R.string.applib_sidemenu_store_button).build());
        items.put(1400, onCreateSideMenuItem(R.drawable.applib_ic_about_us, R.string.applib_sidemenu_about_us_button, false));
        return items;
    }

    protected SideMenuItem onCreateSideMenuItem(int iconRes, int titleRes, boolean highlighted) {
        return new SideMenuItem.Builder(this, iconRes, titleRes).setHighlighted(highlighted).build();
    }

    private SparseArray<SideMenuItem> getMenuItems() {
        if (menuItems == null) {
            menuItems = createSideMenuItems();
        }
        return menuItems;
    }

    protected void addSideMenuItem(int id, SideMenuItem item) {
        getMenuItems().put(id, item);
        showItems();
    }

    protected void removeSideMenuItem(int id) {
        if (menuItems != null) {
            menuItems.remove(id);
            showItems();
        }
    }

    protected void refreshPremiumState() {
        menuItems = createSideMenuItems();
        showItems();
    }

    protected void openSideMenu() {
        if (!isSideMenuEnabled()) {
            return;
        }
        SideMenuHeader header = createSideMenuHeader();
        LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setBackgroundColor(Color.WHITE);
        LinearLayout headerView = new LinearLayout(this);
        headerView.setBackgroundColor(header.backgroundColor);
        headerView.setPadding(24, 24, 24, 24);
        ImageView logo = new ImageView(this);
        logo.setImageDrawable(header.logo);
        headerView.addView(logo);
        TextView title = new TextView(this);
        title.setText(header.text);
        title.setTextColor(header.textColor);
        title.setTextSize(22);
        title.setPadding(24, 0, 0, 0);
        headerView.addView(title);
        content.addView(headerView);
        itemsView = new LinearLayout(this);
        itemsView.setOrientation(LinearLayout.VERTICAL);
        content.addView(itemsView);
        ScrollView scrollView = new ScrollView(this);
        scrollView.addView(content);
        menuDialog = new Dialog(this);
        menuDialog.setContentView(scrollView);
        menuDialog.show();
        showItems();
    }

    /**
     * Lays out the items of the open menu again; does nothing while the menu is closed.
     */
    private void showItems() {
        if (menuDialog == null || !menuDialog.isShowing()) {
            return;
        }
        itemsView.removeAllViews();
        SparseArray<SideMenuItem> items = getMenuItems();
        for (int i = 0; i < items.size(); i++) {
            final int id = items.keyAt(i);
            SideMenuItem item = items.valueAt(i);
            TextView row = new TextView(this);
            row.setId(id);
            row.setText(item.title);
            row.setTextColor(Color.BLACK);
            row.setTextSize(18);
            row.setPadding(24, 24, 24, 24);
            row.setCompoundDrawablePadding(24);
            item.getIcon().setBounds(0, 0, 48, 48);
            row.setCompoundDrawables(item.getIcon(), null, null, null);
            if (item.highlighted) {
                row.setTypeface(Typeface.DEFAULT_BOLD);
                row.setBackgroundColor(0xFFFFF3C4);
            }
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    menuDialog.dismiss();
                    onSideMenuItemClicked(id);
                }
            });
            itemsView.addView(row);
        }
    }

    protected void onSideMenuItemClicked(int itemId) {
        if (itemId == 1200) {
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, getMarketUri());
            startActivity(Intent.createChooser(intent, getString(R.string.applib_sidemenu_share_button)));
        } else if (itemId == 1300) {
            openMarket();
        }
    }

    private void openMarket() {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getMarketUri())));
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * The prompt may show until it has been answered with a rating.
     */
    protected boolean canShowRateUs() {
        return AppSettings.getPreferences(this).getBoolean("RATE_US_CANCELED", true);
    }

    protected void openRateUs() {
        new AlertDialog.Builder(this)
                .setMessage(R.string.applib_rate_us_question)
                .setPositiveButton(R.string.applib_rate_us_rate, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        sendRateUsBroadcast("broadcast_rate_us_rated_clicked");
                        openMarket();
                    }
                })
                .setNegativeButton(R.string.applib_rate_us_low, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        sendRateUsBroadcast("broadcast_rate_us_low_rate_clicked");
                    }
                })
                .setNeutralButton(R.string.applib_rate_us_later, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        sendRateUsBroadcast("broadcast_rate_us_cancel_clicked");
                    }
                })
                .show();
    }

    private void sendRateUsBroadcast(String action) {
        sendBroadcast(new Intent(action).setPackage(getPackageName()));
    }

    protected void showRateUsReminder() {
        Toast.makeText(this, R.string.applib_rate_us_reminder, Toast.LENGTH_LONG).show();
    }
}
