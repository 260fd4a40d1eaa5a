/*
 * Shows a menu as a sectioned product grid. reloadGrid takes the menu's own products, then walks
 * its child menus depth-first, appending each child's products to one flat item list and recording
 * a titled section at the offset where they start. That list backs a MenuItemsAdapter wrapped in a
 * section-aware adapter that draws unavailable menus' headers in red. Taps are forwarded to the
 * listener as product selections. Broadcasts about products, product services and layout settings
 * rebuild the grid, and company changes rebuild it only when image visibility flips.
 */
package com.velmeren.UI.Modules.Restaurant.Subpages.Menu.Inventory;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.velmeren.DB.Models.DBCompany;
import com.velmeren.DB.Models.DBProductService;
import com.velmeren.DB.Models.Menu.DBMenu;
import com.velmeren.DB.Models.Menu.DBMenuProduct;
import com.velmeren.Helpers.Settings;
import com.velmeren.R;
import com.velmeren.UI.Modules.Register.Subpages.Inventory.SmartShelves;
import com.velmeren.UI.Shared.Components.Adapters.SectionedGridRecyclerViewAdapter;
import com.velmeren.UI.Shared.Components.SmartShelvesGridItemLayout;
import com.velmeren.UI.Shared.Forms.Specific.ProductModifier.Helpers.AnimationlessAnimator;
import com.velmeren.UI.Shared.Forms.Specific.ProductModifier.Helpers.NpaGridLayoutManager;
import com.velmeren.isskit.DB.SyncableEntity;
import com.velmeren.isskit.Helpers.BroadcastManager;
import com.velmeren.isskit.UI.Components.Navigation.ICFragment;

import java.util.ArrayList;
import java.util.List;

public class MenuItemsFragment extends ICFragment implements SectionedGridRecyclerViewAdapter.EventListener {

    /**
     * Column widths in dp for small and regular grid items; getColumnWidth scales them to pixels.
     */
    public static final int SMALL_ITEM_WIDTH = 90;
    public static final int DEFAULT_ITEM_WIDTH = 130;

    public interface EventListener extends ICFragment.EventListener {
        void onItemSelected(DBMenuProduct.MenuProductItem menuProductItem);
    }

    private DBMenu mMenu;
    protected boolean mShowImages;

    private RecyclerView mRecyclerView;
    /**
     * During a reload mSections collects every menu visited and mItems every product in display
     * order; section start offsets index into mItems.
     */
    private List<DBMenu> mSections = new ArrayList<>();
    private List<DBMenuProduct.MenuProductItem> mItems = new ArrayList<>();
    private int mNumberOfColumns;

    /**
     * Reads the current company's image setting, which is off when there is no company. It
     * switches grid items to fixed width when images are off and returns true only when the flag
     * changed, so callers rebuild only then.
     */
    public boolean updateItemImagesVisibility() {
        DBCompany company = DBCompany.currentCompany();
        boolean showImages = company != null && company.showCategoryAndProductImagesOnRegister;

        SmartShelvesGridItemLayout.setFixedWidthEnabled(!showImages);

        if (mShowImages != showImages) {
            mShowImages = showImages;

            return true;
        }

        return false;
    }

    public DBMenu getMenu() {
        return mMenu;
    }

    /**
     * Before onCreateView there is no grid yet, so this only stores the menu and onCreateView
     * builds the grid from it.
     */
    public void setMenu(DBMenu menu) {
        mMenu = menu;

        reloadGrid();
    }

    @Override
    public EventListener getListener() {
        return (EventListener) super.getListener();
    }

    @Override
    protected void observeBroadcasts(boolean observe) {
        BroadcastManager.observeBroadcasts(observe, mMenuProductsDidChangeReceiver,
                SyncableEntity.getDataDidChangeEventName(DBMenuProduct.class),
                SyncableEntity.getDataDidChangeEventName(DBProductService.class));
        BroadcastManager.observeBroadcast(observe, Settings.APP_ITEMS_LAYOUT_CHANGED, mMenuLayoutSettingsChangedReceiver);
        BroadcastManager.observeBroadcast(observe, SyncableEntity.getDataDidChangeEventName(DBCompany.class), mCompanyChangedReceiver);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_menu_inventory, container, false);

        mRecyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
        mRecyclerView.setItemAnimator(new AnimationlessAnimator());
        mRecyclerView.setHasFixedSize(true);

        // The column count is read only here, while the column width is recomputed on every
        // reload.
        mNumberOfColumns = getNumberOfColumns();
        // Called before reloadGrid so the adapter gets the current image flag; its return value is
        // ignored because the grid is built next anyway.
        updateItemImagesVisibility();

        reloadGrid();

        return view;
    }

    protected int getNumberOfColumns() {
        return Settings.getInt(Settings.APP_QSR_MENU_NUMBER_OF_COLUMNS, 0);
    }

    protected BaseMenuItemsAdapter createAdapter(List<DBMenuProduct.MenuProductItem> items) {
        // The image flag is captured when the adapter is created, so a change only shows after the
        // next reloadGrid.
        return new MenuItemsAdapter(getActivity(), items, SmartShelves.getItemSize(), mShowImages);
    }

    protected int getColumnWidth() {
        float scale = getResources().getDisplayMetrics().density;
        // Regular size at density 2.0 gives 130 × 2.0 = 260 px; the cast drops any fraction.
        return (int)((SmartShelves.getItemSize() == SmartShelves.GridItemSize.Small ? SMALL_ITEM_WIDTH : DEFAULT_ITEM_WIDTH) * scale);
    }

    protected List<DBMenuProduct.MenuProductItem> loadMenuItems(DBMenu menu) {
        return DBMenuProduct.getMenuProductItems(menu == null ? null : menu.id, null);
    }

    protected RecyclerView.LayoutManager createLayoutManager() {
        return new NpaGridLayoutManager(getActivity(), getColumnWidth(), mNumberOfColumns);
    }

    protected void reloadGrid() {
        // setMenu or a broadcast can arrive before the view exists; the grid is then built once
        // onCreateView sets the view.
        if (mRecyclerView == null) {
            return;
        }

        DBMenu menu = getMenu();

        // The menu's own products come first in mItems and sectionsFromCategories appends child
        // products after them. These first items get no header of their own unless the menu is
        // unavailable.
        mItems = loadMenuItems(menu);

        mSections = DBMenu.getChildren(menu);

        // A fresh layout manager each time picks up the current column width.
        mRecyclerView.setLayoutManager(createLayoutManager());

        List<SectionedGridRecyclerViewAdapter.Section> sectionList = sectionsFromCategories("", mSections);
        int itemIndex = 0;

        // An unavailable menu gets an extra header at offset 0, titled with its availability
        // description. The menu is put at the front of mSections to match.
        if (menu != null && !menu.isMenuAvailable()) {
            final String globalSection = menu.getAvailabilityDescription();

            mSections.add(0, menu);
            sectionList.add(0, new SectionedGridRecyclerViewAdapter.Section(itemIndex, globalSection, menu));
        }

        SectionedGridRecyclerViewAdapter.Section[] sections = new SectionedGridRecyclerViewAdapter.Section[sectionList.size()];

        // The wrapped item adapter and the section offsets both index the same mItems list.
        MenuSectionedGridRecyclerViewAdapter sectionedGridRecyclerViewAdapter =
                new MenuSectionedGridRecyclerViewAdapter(getActivity(), R.layout.item_menu_section, R.id.section_title, mRecyclerView, createAdapter(mItems));

        sectionedGridRecyclerViewAdapter.setSections(sectionList.toArray(sections));
        sectionedGridRecyclerViewAdapter.setListener(this);

        mRecyclerView.setAdapter(sectionedGridRecyclerViewAdapter);
    }

    private List<SectionedGridRecyclerViewAdapter.Section> sectionsFromCategories(String prefix, List<DBMenu> categories) {
        List<SectionedGridRecyclerViewAdapter.Section>  sections = new ArrayList<>();

        // Read once: at the top level categories is the very list mSections, which this loop
        // appends to. Re-reading the size would revisit children that recursion already handled.
        int categoriesCount = categories.size();

        for (int i = 0; i < categoriesCount; i++) {
            DBMenu menu = categories.get(i);
            List<DBMenuProduct.MenuProductItem> menuProductItems = DBMenuProduct.getMenuProductItems(menu.id, null);

            int productCount = menuProductItems.size();

            // Menus without products get no header, but their children are still walked. With 3
            // top-level items, child A with 2 products gets section (3, "A") and mItems grows to
            // 5. A's child B with 4 products then gets (5, "A >> B").
            if (productCount > 0) {
                String sectionDescription = prefix + menu.menuName;
                if (!menu.isMenuAvailable()) {
                    sectionDescription += menu.getAvailabilityDescription();
                }

                // The offset is taken before addAll so it points at this menu's first product.
                sections.add(new SectionedGridRecyclerViewAdapter.Section(mItems.size(), sectionDescription, menu));

                mItems.addAll(menuProductItems);
            }

            List<DBMenu> children = DBMenu.getChildren(menu);
            mSections.addAll(children);
            sections.addAll(sectionsFromCategories(prefix + menu.menuName  + " >> ", children));
        }

        return sections;
    }

    @Override
    public boolean shouldSelectItemAtIndexPath(SectionedGridRecyclerViewAdapter.IndexPath indexPath) {
        // itemIndexInItemList indexes the flat mItems, the same list the item adapter shows. After
        // notifying the listener this returns false, so the tap is not recorded as a selection.
        DBMenuProduct.MenuProductItem product = mItems.get(indexPath.itemIndexInItemList);

        if (getListener() != null) {
            getListener().onItemSelected(product);
        }

        return false;
    }

    @Override
    public boolean shouldDeselectItemAtIndexPath(SectionedGridRecyclerViewAdapter.IndexPath indexPath) {
        return false;
    }

    @Override
    public void didSelectItemAtIndexPath(SectionedGridRecyclerViewAdapter.IndexPath indexPath) { }
    @Override
    public void didDeselectItemAtIndexPath(SectionedGridRecyclerViewAdapter.IndexPath indexPath) { }
    @Override
    public void onSectionVisibilityChanged(boolean visible) { }

    /**
     * Product and product service changes, like layout setting changes, rebuild the whole grid.
     */
    private BroadcastReceiver mMenuProductsDidChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            reloadGrid();
        }
    };

    private BroadcastReceiver mMenuLayoutSettingsChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            reloadGrid();
        }
    };

    private BroadcastReceiver mCompanyChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only an image-visibility change needs a rebuild, since the adapter holds that flag.
            if (updateItemImagesVisibility()) {
                reloadGrid();
            }
        }
    };

    public static class MenuSectionedGridRecyclerViewAdapter extends SectionedGridRecyclerViewAdapter {
        private ColorStateList mDefaultTitleColors;

        public MenuSectionedGridRecyclerViewAdapter(Context context, int sectionResourceId, int textResourceId, RecyclerView recyclerView, RecyclerView.Adapter baseAdapter) {
            super(context, sectionResourceId, textResourceId, recyclerView, baseAdapter);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            super.onBindViewHolder(holder, position);

            if (isSectionHeaderPosition(position)) {
                // Every section built in reloadGrid carries a DBMenu as its data, which this cast
                // relies on.
                DBMenu menu = (DBMenu) mSections.get(position).getData();

                SectionViewHolder sectionHeader = (SectionViewHolder) holder;
                // The default colors come from the first header bound, before any red is applied,
                // so recycled headers of available menus can be restored.
                if (mDefaultTitleColors == null) {
                    mDefaultTitleColors = sectionHeader.title.getTextColors();
                }

                if (!menu.isMenuAvailable()) {
                    sectionHeader.title.setTextColor(Color.RED);
                } else {
                    sectionHeader.title.setTextColor(mDefaultTitleColors);
                }
            }
        }
    }
}
