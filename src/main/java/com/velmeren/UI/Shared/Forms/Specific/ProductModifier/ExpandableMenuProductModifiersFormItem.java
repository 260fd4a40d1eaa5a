/*
 * Shows a product's menu modifiers as a grid of collapsible sections, one per modifier set, and
 * checks selections against each set's minimum and maximum. Nothing loads until a product service
 * is set, because invalidateView returns early while it is null. Sections come from the product's
 * modifier sets and items from the modifiers of those sets, and sectionsFromSectionsData resets
 * each modifier's quantity and option before the grid shows it. Selections are written in through
 * setValue or setModifiersValue and read out through getValue or getModifierItems. Both
 * directions, along with shouldSelectItemAtIndexPath and validateValue, work through the sectioned
 * adapter's index paths.
 */
package com.velmeren.UI.Shared.Forms.Specific.ProductModifier;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.animation.AnimationUtils;

import androidx.recyclerview.widget.RecyclerView;

import com.velmeren.DB.Models.DBProductService;
import com.velmeren.DB.Models.Menu.DBMenuModifier;
import com.velmeren.DB.Models.Menu.DBMenuModifierOption;
import com.velmeren.DB.Models.Menu.DBMenuModifierSet;
import com.velmeren.Helpers.ICAppearanceManager;
import com.velmeren.R;
import com.velmeren.UI.Shared.Components.Adapters.SectionedGridRecyclerViewAdapter;
import com.velmeren.UI.Shared.Forms.Specific.ProductModifier.Helpers.MenuProductModifiersAdapter;
import com.velmeren.UI.Shared.Forms.Specific.ProductModifier.Helpers.NpaGridLayoutManager;
import com.velmeren.isskit.Helpers.ListHelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

@SuppressWarnings("squid:MaximumInheritanceDepth")
public class ExpandableMenuProductModifiersFormItem extends ExpandableItems<DBMenuModifierSet.ModifierSetItem, DBMenuModifier> {

    public DBProductService getProductService() {
        return mProductService;
    }

    /**
     * Setting the service reloads the view. Passing null keeps whatever is already shown, since
     * invalidateView then does nothing.
     */
    public void setProductService(DBProductService productService) {
        mProductService = productService;
        invalidateView();
    }

    private DBProductService mProductService;

    // region Initialization

    @Override
    protected void invalidateView() {
        // Reloading waits until a product service exists, because loadSections queries by it.
        if (mProductService == null) {
            return;
        }

        super.invalidateView();
    }

    public ExpandableMenuProductModifiersFormItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    // endregion

    // region ExpandableItems abstract methods implementation

    @Override
    protected List<DBMenuModifierSet.ModifierSetItem> loadSections() {
        return DBMenuModifierSet.getModifierSetItems(mProductService);
    }

    @Override
    protected List<DBMenuModifier> loadItems() {
        // Modifiers are fetched for the sets held in mSections, so the sections must already be
        // loaded when this runs.
        return DBMenuModifier.getMenuModifiers(mSections);
    }

    @Override
    protected ItemsAdapter getItemsAdapter() {
        return new MenuProductModifiersAdapter(getContext(), mItems);
    }

    @Override
    protected SectionedGridRecyclerViewAdapter getSectionsAdapter() {
        // Uses the inner adapter below, which colors the headers of required sets and finds header
        // views by counting the rows of earlier sections.
        return new MenuModifiersSectionedGridRecyclerViewAdapter(getContext(),
                R.layout.item_expandable_section, R.id.section_title, mGrid, mItemsAdapter);
    }

    @Override
    protected boolean isSectionRequired(DBMenuModifierSet.ModifierSetItem section) {
        return section.isRequired();
    }

    /**
     * Converts the selection map from getValue into ModifierItem lists. The LinkedHashMap keeps
     * the sections in the order getValue yields them.
     */
    public Map<DBMenuModifierSet.ModifierSetItem, List<DBMenuModifier.ModifierItem>> getModifierItems() {
        final Map<DBMenuModifierSet.ModifierSetItem, List<DBMenuModifier>> items = super.getValue();
        final Map<DBMenuModifierSet.ModifierSetItem, List<DBMenuModifier.ModifierItem>> modifierItems = new LinkedHashMap<>();

        for(Map.Entry<DBMenuModifierSet.ModifierSetItem, List<DBMenuModifier>> item : items.entrySet()) {
            List<DBMenuModifier.ModifierItem> selectedItems = new ArrayList<>();
            for(final DBMenuModifier modifier : item.getValue()) {
                selectedItems.add(modifier.toModifierItem());
            }
            modifierItems.put(item.getKey(), selectedItems);
        }

        return modifierItems;
    }

    /**
     * Restores a saved selection. Each ModifierItem is resolved to a modifier by id and located in
     * mItems, its quantity and option value are copied over, and the item is selected in the
     * adapter. Sections not in mSections and modifiers not found in mItems are skipped without
     * error.
     */
    public void setModifiersValue(Map<DBMenuModifierSet.ModifierSetItem, List<DBMenuModifier.ModifierItem>> selectedItems) {
        for(Map.Entry<DBMenuModifierSet.ModifierSetItem, List<DBMenuModifier.ModifierItem>> entry : selectedItems.entrySet()) {
            List<DBMenuModifier.ModifierItem> sectionItems = entry.getValue();

            int sectionIndex = mSections.indexOf(entry.getKey());
            if (sectionIndex == -1) { continue; }

            for(DBMenuModifier.ModifierItem modifierItem : sectionItems) {

                DBMenuModifier modifier = DBMenuModifier.findById(DBMenuModifier.class, modifierItem.id);
                // The fields are then set on the instance held in mItems, not on the copy just
                // loaded by id.
                int selectedItemIndex = mItems.indexOf(modifier);
                if (selectedItemIndex == -1) { continue; }

                mItems.get(selectedItemIndex).quantity = modifierItem.quantity;
                mItems.get(selectedItemIndex).modifierOptionValue = modifierItem.modifierOptionValue;

                // Positions in mItems are mapped to a section and row by the adapter, so the
                // adapter must already hold the sections built from this list.
                SectionedGridRecyclerViewAdapter.IndexPath indexPath = getAdapter().indexPathFromPosition(selectedItemIndex);
                getAdapter().selectItemAtIndexPath(indexPath);
            }
        }
    }

    /**
     * Works the same as setModifiersValue but takes DBMenuModifier values. Only the id, quantity
     * and option value of each given modifier are used.
     */
    @Override
    public void setValue(Map<DBMenuModifierSet.ModifierSetItem, List<DBMenuModifier>> selectedItems) {
        for(Map.Entry<DBMenuModifierSet.ModifierSetItem, List<DBMenuModifier>> entry : selectedItems.entrySet()) {
            List<DBMenuModifier> sectionItems = entry.getValue();

            int sectionIndex = mSections.indexOf(entry.getKey());
            if (sectionIndex == -1) { continue; }

            for(DBMenuModifier selectedItem : sectionItems) {

                DBMenuModifier modifier = DBMenuModifier.findById(DBMenuModifier.class, selectedItem.id);
                int selectedItemIndex = mItems.indexOf(modifier);
                if (selectedItemIndex == -1) { continue; }

                mItems.get(selectedItemIndex).quantity = selectedItem.quantity;
                mItems.get(selectedItemIndex).modifierOptionValue = selectedItem.modifierOptionValue;

                SectionedGridRecyclerViewAdapter.IndexPath indexPath = getAdapter().indexPathFromPosition(selectedItemIndex);
                getAdapter().selectItemAtIndexPath(indexPath);
            }
        }
    }

    /**
     * Builds one hidden section per modifier set and resets each modifier that belongs to a set.
     * Each section's start offset is the running sum of modifiersCount, so sets with 3 and 2
     * modifiers start at 0 and 3. The grid's layout manager is replaced here so that the column
     * count follows ProductModifiersFragment.getNumberOfItemsPerRow.
     */
    @Override
    protected List<SectionedGridRecyclerViewAdapter.Section> sectionsFromSectionsData(List<DBMenuModifierSet.ModifierSetItem> modifierSetItems) {
        mGrid.setLayoutManager(new NpaGridLayoutManager(getContext(), ProductModifiersFragment.getNumberOfItemsPerRow()));

        List<SectionedGridRecyclerViewAdapter.Section> sections = new ArrayList<>();

        // Options are loaded once, then searched in memory for every modifier that names its own
        // option.
        final List<DBMenuModifierOption> allOptions = DBMenuModifierOption.getAll();

        if (modifierSetItems.size() == 0) {
            return sections;
        }

        DBMenuModifierSet.ModifierSetItem nextSectionItem;
        int itemsCount = 0;

        // The first section is created before the loop. Each pass fills in the count of section i
        // and creates section i+1, so sections.get(i) always exists.
        DBMenuModifierSet.ModifierSetItem sectionItem = modifierSetItems.get(0);
        String sectionTitle = sectionItem.getNameWithDetails();
        sections.add(new SectionedGridRecyclerViewAdapter.Section(itemsCount, sectionTitle, sectionItem));

        for(int sectionIndex = 0; sectionIndex < modifierSetItems.size(); sectionIndex++) {
            int i = sectionIndex;
            sectionItem = modifierSetItems.get(sectionIndex);
            nextSectionItem = ((sectionIndex + 1) < modifierSetItems.size()) ? modifierSetItems.get(sectionIndex + 1) : null;

            // Each pass scans all of mItems but changes only the modifiers of this set. The
            // offsets below come from modifiersCount, not from how many modifiers match here.
            for (DBMenuModifier modifier : mItems) {
                if (!modifier.modifierSetId.equals(sectionItem.id)) {
                    continue;
                }

                modifier.quantity = 1; // Initialize all modifiers with a quantity of one by default

                // If modifier doesn't have an associated option,
                // assign the default one specified by the modifier set
                if (modifier.modifierOptionId == null) {
                    modifier.modifierOptionId = sectionItem.modifierOptionId;
                    modifier.modifierOptionName = sectionItem.modifierOptionName;
                    modifier.modifierOptionValues = sectionItem.modifierOptionValues;
                } else {
                    // Find the option associated with this modifier
                    final DBMenuModifier tmpModifier = modifier;
                    DBMenuModifierOption option = ListHelper.firstOrDefault(allOptions, new ListHelper.ItemDelegate<DBMenuModifierOption, Boolean>() {
                        @Override
                        public Boolean getItem(DBMenuModifierOption source) {
                            return source.id.equals(tmpModifier.modifierOptionId);
                        }
                    });

                    if (option != null) {
                        modifier.modifierOptionName = option.name;
                        modifier.modifierOptionValues = option.options;
                    } else {
                        // If the option id matches no loaded option, only the id is cleared. The
                        // name and values fields keep whatever they held before.
                        modifier.modifierOptionId = null;
                    }
                }

                // Any previously chosen option value is cleared, so a reload starts with no option
                // picked; setValue can restore it afterwards.
                modifier.modifierOptionValue = null;
            }

            itemsCount += sectionItem.modifiersCount;

            sections.get(i).setItemsCount(sectionItem.modifiersCount);
            // Every section starts collapsed, and validateValue expands the ones that fail.
            sections.get(i).hide();

            if(nextSectionItem != null) {
                sections.add(new SectionedGridRecyclerViewAdapter.Section(itemsCount, nextSectionItem.getNameWithDetails(), nextSectionItem));
            }
        }

        return sections;
    }

    /**
     * Checks each set against its limits by summing the quantities of its selected modifiers
     * rather than counting the selections: two selected modifiers with quantities 2 and 1 give 3.
     * A maximum of zero means no upper limit. Failing sections are expanded and shaken. The first
     * failing set and the top of its header are kept in mFirstInvalidItem and
     * mFirstInvalidItemPositionOffset.
     */
    @Override
    public boolean validateValue() {
        boolean isValid = true;
        // Both are cleared on every call, so a passing check leaves no stale target.
        mFirstInvalidItem = null;
        mFirstInvalidItemPositionOffset = null;

        final List<Integer> sectionsToAnimate = new ArrayList<>();

        List<SectionedGridRecyclerViewAdapter.IndexPath> indexPaths = getAdapter().indexPathsForSelectedItems();
        for(int i = 0; i < mSections.size(); i++) {
            DBMenuModifierSet.ModifierSetItem modifierSet = mSections.get(i);

            final int sectionIndex = i;
            List<SectionedGridRecyclerViewAdapter.IndexPath> sectionIndexPaths = ListHelper.filter(indexPaths, new ListHelper.ItemDelegate<SectionedGridRecyclerViewAdapter.IndexPath, Boolean>() {
                @Override
                public Boolean getItem(SectionedGridRecyclerViewAdapter.IndexPath source) {
                    return source.section == sectionIndex;
                }
            });

            int selectedItemsQuantity = ListHelper.sumInt(sectionIndexPaths, new ListHelper.ItemDelegate<SectionedGridRecyclerViewAdapter.IndexPath, Integer>() {
                @Override
                public Integer getItem(SectionedGridRecyclerViewAdapter.IndexPath source) {
                    DBMenuModifier modifierItem = mItems.get(source.itemIndexInItemList);
                    return modifierItem.quantity;
                }
            });

            // For example, a minimum of 1 with nothing selected gives 0 < 1 and fails; a maximum
            // of 2 with quantities 2 and 1 gives 3 > 2 and fails.
            boolean invalidDueToMinimum = selectedItemsQuantity < modifierSet.getMinRequiredModifiers();
            boolean invalidDueToMaximum = (modifierSet.geMaxAllowedModifiers() > 0 && selectedItemsQuantity > modifierSet.geMaxAllowedModifiers());

            if (invalidDueToMinimum) {
                if (mFirstInvalidItem == null) {
                    // The header view of this section is looked up through the adapter, which
                    // accounts for the rows of earlier sections.
                    View sectionView = getAdapter().getSectionViewForSection(i);
                    // The top is read before the section is expanded below, so it reflects the
                    // layout as it stood when validation began.
                    if (sectionView != null) { mFirstInvalidItemPositionOffset = sectionView.getTop(); }
                }
                if (mFirstInvalidItem == null) {
                    mFirstInvalidItem = modifierSet;
                }

                getAdapter().showSectionAtPosition(i);

                sectionsToAnimate.add(i);
                isValid = false;
            } else if (invalidDueToMaximum) {
                if (mFirstInvalidItem == null) {
                    View sectionView = getAdapter().getSectionViewForSection(i);
                    if (sectionView != null) { mFirstInvalidItemPositionOffset = sectionView.getTop(); }
                }
                if (mFirstInvalidItem == null) {
                    mFirstInvalidItem = modifierSet;
                }

                getAdapter().showSectionAtPosition(i);

                sectionsToAnimate.add(i);
                isValid = false;
            }
        }

        if (!isValid) {
            // Expanding sections changes the rows, so the adapter is refreshed and the grid height
            // recomputed before anything is animated.
            getAdapter().notifyDataSetChanged();
            updateGridHeight();

            // The shake is posted to run after the current message, by which time the refreshed
            // header views can be looked up.
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    for (Integer sectionIndex : sectionsToAnimate) {
                        getAdapter().getSectionViewForSection(sectionIndex).startAnimation(
                                AnimationUtils.loadAnimation(getContext(), R.anim.default_shake));
                    }
                }
            });
        }

        return isValid;
    }

    /**
     * Always returns true, so the selection goes ahead. In a set without multi-select, the
     * section's first selected item is deselected first, so the new pick replaces it.
     */
    @Override
    public boolean shouldSelectItemAtIndexPath(SectionedGridRecyclerViewAdapter.IndexPath indexPath) {
        DBMenuModifierSet.ModifierSetItem modifierSet = mSections.get(indexPath.section);
        SectionedGridRecyclerViewAdapter.IndexPath selectedItemIndexPath = indexPathForFirstSelectedItemInSection(indexPath.section);

        if (selectedItemIndexPath != null && !modifierSet.isMultiSelectAllowed()) {
            getAdapter().deselectItemAtIndexPath(selectedItemIndexPath);
        }

        return true;
    }
    // endregion

    public class MenuModifiersSectionedGridRecyclerViewAdapter extends ExpandableSectionAdapter {

        public MenuModifiersSectionedGridRecyclerViewAdapter(Context context, int sectionResourceId, int textResourceId, RecyclerView recyclerView, RecyclerView.Adapter baseAdapter) {
            super(context, sectionResourceId, textResourceId, recyclerView, baseAdapter);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            super.onBindViewHolder(holder, position);

            // If this is a section header
            if (this.isSectionHeaderPosition(position)) {
                // A header's data is the ModifierSetItem passed to the Section constructor in
                // sectionsFromSectionsData.
                DBMenuModifierSet.ModifierSetItem sectionItem = (DBMenuModifierSet.ModifierSetItem)mSections.get(position).getData();
                // Required sets get their title in the warning color, and all others in the normal
                // text color.
                int colorResId = sectionItem.isRequired() ? R.color.ic_theme_default_warning_color : R.color.ic_theme_default_text_color;
                int color = ICAppearanceManager.getColor(colorResId);
                SectionViewHolder sectionViewHolder = (SectionViewHolder)holder;
                sectionViewHolder.title.setTextColor(color);
            }
        }

        /**
         * Finds the header view's adapter position: the section index plus the item counts of the
         * earlier sections, collapsed ones included, because their items stay as zero-size rows. The
         * view is returned as a child of the RecyclerView and is null when no child exists at that
         * index.
         */
        @Override
        public View getSectionViewForSection(int sectionIndex) {
            // For example, with sections of 3 and 2 items, section 2's header is at 2 + 3 + 2 = 7.
            // It follows header 0, items 1 to 3, header 4 and items 5 and 6.
            int position = sectionIndex;
            for(int i = 0; i < sectionIndex; i++) {

                Section section = mSections.valueAt(i);
                position += section.getItemsCount();
            }

            View sectionView = mRecyclerView.getChildAt(position);
            if (sectionView == null) {
                Log.w("W", "S");
            }

            return sectionView;
        }
    }
}
