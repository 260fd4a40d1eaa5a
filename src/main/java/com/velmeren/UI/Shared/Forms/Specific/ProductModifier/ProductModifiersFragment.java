/*
 * Shows a product's attribute groups as a sectioned grid in which the user picks attribute values,
 * and returns the picks grouped by group. reloadModifiersGrid loads the groups and the flat item
 * list, sets a grid layout manager, and builds section headers at the item offset where each group
 * starts. A value given before the grid and adapter exist is kept in mTemporaryValue and applied
 * by invalidateView once they do. Selection callbacks keep single-select groups to one pick, and
 * validateValue flags every required group that has no pick.
 */
package com.velmeren.UI.Shared.Forms.Specific.ProductModifier;

import android.graphics.Rect;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;

import androidx.recyclerview.widget.RecyclerView;

import com.activeandroid.query.Select;
import com.velmeren.DB.Models.DBCompany;
import com.velmeren.DB.Models.DBProductAttributes;
import com.velmeren.DB.Models.DBProductAttributesMap;
import com.velmeren.DB.Models.DBProductService;
import com.velmeren.R;
import com.velmeren.UI.Shared.Components.Adapters.SectionedGridRecyclerViewAdapter;
import com.velmeren.UI.Shared.Forms.Specific.ProductModifier.Helpers.AnimationlessAnimator;
import com.velmeren.UI.Shared.Forms.Specific.ProductModifier.Helpers.NpaGridLayoutManager;
import com.velmeren.UI.Shared.Forms.Specific.ProductModifier.Helpers.ProductAttributesAdapter;
import com.velmeren.isskit.UI.Components.Navigation.ICFragment;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ProductModifiersFragment extends ICFragment implements SectionedGridRecyclerViewAdapter.EventListener {

    /**
     * Base column count, adjusted by the company layout setting in getNumberOfItemsPerRow.
     */
    private static final int NUMBER_OF_ITEMS_PER_ROW = 5;

    private List<DBProductAttributes> mSections = new ArrayList<>();
    private List<DBProductAttributesMap> mItems = new ArrayList<>();

    public static final int ITEM_SIDE_MARGIN = 5;
    private RecyclerView mAttributesGrid;
    private DBProductService mProductService;

    /**
     * Pending value waiting for the grid and adapter. It is applied once and then cleared in
     * invalidateView.
     */
    private Map<DBProductAttributes, List<DBProductAttributesMap>> mTemporaryValue;

    public DBProductService getProductService() {
        return mProductService;
    }

    public void setProductService(DBProductService productService) {
        mProductService = productService;
        invalidateView();
    }

    /**
     * With no current company the setting stays 0. For example, a setting of 60 gives 4 columns,
     * exactly 50 gives 5, 45 gives 6, and 30 or 0 gives 7.
     */
    public static int getNumberOfItemsPerRow() {
        float coeffSetting = 0;
        DBCompany company = DBCompany.currentCompany();

        if (company != null) {
            coeffSetting = company.getRegisterLayoutSetting();
        }

        if (coeffSetting > 50f) {
            return NUMBER_OF_ITEMS_PER_ROW - 1;
        } else if (coeffSetting < 50f) {
            return NUMBER_OF_ITEMS_PER_ROW + (coeffSetting < 40f ? 2 : 1);
        } else {
            return NUMBER_OF_ITEMS_PER_ROW;
        }
    }

    private SectionedGridRecyclerViewAdapter getAdapter() {
        return (SectionedGridRecyclerViewAdapter) mAttributesGrid.getAdapter();
    }

    public Map<DBProductAttributes, List<DBProductAttributesMap>> getValue() {
        Map<DBProductAttributes, List<DBProductAttributesMap>> map = new LinkedHashMap<>();
        // Builds the result from the adapter's selected index paths; a group with no selected item
        // has no key in the map.
        for (SectionedGridRecyclerViewAdapter.IndexPath indexPath : getAdapter().indexPathsForSelectedItems()) {
            DBProductAttributes section = mSections.get(indexPath.section);
            // The index path's itemIndexInItemList indexes the flat mItems list, while section
            // indexes mSections, so both lists must be the ones the current adapter was built
            // from.
            DBProductAttributesMap attributesMap = mItems.get(indexPath.itemIndexInItemList);
            List<DBProductAttributesMap> items = map.get(section);

            if (items == null) {
                items = new ArrayList<>();
            }

            items.add(attributesMap);

            map.put(section, items);
        }

        return map;
    }

    /**
     * Before the view and adapter exist the value is only stored and applied later by
     * invalidateView; once they exist the given value is applied to the grid.
     */
    public void setValue(Map<DBProductAttributes, List<DBProductAttributesMap>> value) {
        if(mAttributesGrid == null || getView() == null || getAdapter() == null) {
            mTemporaryValue = value;
        } else {
            invalidateValueAppearance(value);
        }
    }

    private void invalidateValueAppearance(Map<DBProductAttributes, List<DBProductAttributesMap>> value) {
        for (Map.Entry<DBProductAttributes, List<DBProductAttributesMap>> entry : value.entrySet()) {
            DBProductAttributes section = entry.getKey();
            List<DBProductAttributesMap> items = entry.getValue();

            // Groups not in the loaded list, and items not in mItems below, are skipped rather
            // than selected.
            if (mSections.indexOf(section) == -1) {
                continue;
            }

            for (DBProductAttributesMap attributesMap : items) {
                int index = mItems.indexOf(attributesMap);
                if (index == -1) {
                    continue;
                }

                // The flat item index is converted to an index path by the adapter before
                // selecting. The group of the entry is not used to place the item.
                SectionedGridRecyclerViewAdapter.IndexPath indexPath = getAdapter().indexPathFromPosition(index);
                getAdapter().selectItemAtIndexPath(indexPath);
            }
        }
    }

    /**
     * True as soon as any loaded group is marked required. With no groups it returns false.
     */
    public boolean hasRequiredAttributes(){
        if(mSections == null){
            return false;
        }
        for(DBProductAttributes attr: mSections){
            if(attr.isRequired){
                return true;
            }
        }
        return false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_product_modifiers, container, false);

        // Converts the 5 dp side margin to pixels, so for example a density of 2 gives 10 px on
        // both left and right of each cell.
        final int itemMargin = (int) (ITEM_SIDE_MARGIN * getActivity().getResources().getDisplayMetrics().density);

        mAttributesGrid = (RecyclerView) rootView.findViewById(R.id.attributes_grid);
        mAttributesGrid.setItemAnimator(new AnimationlessAnimator());
        mAttributesGrid.setHasFixedSize(true);
        mAttributesGrid.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                super.getItemOffsets(outRect, view, parent, state);

                outRect.left = outRect.right = itemMargin;
            }
        });

        // Runs after the grid is set up so that a service or value given before the view existed
        // is applied now.
        invalidateView();
        return rootView;
    }

    protected void invalidateView() {
        // Reloading replaces the adapter, so a pending value is applied only after this step, on
        // the new adapter.
        if (getProductService() != null && mAttributesGrid != null) {
            reloadModifiersGrid();
        }

        if(mAttributesGrid != null && getAdapter() != null && mTemporaryValue != null) {
            invalidateValueAppearance(mTemporaryValue);
            mTemporaryValue = null;
        }
    }

    private void reloadModifiersGrid() {
        DBProductService updatedProductService = mProductService;
        // Groups and items are queried separately. Section offsets below rely on mItems listing
        // the items grouped in the same group order as mSections.
        mSections = DBProductAttributes.getAttributesGroupsForProduct(updatedProductService);
        List<SectionedGridRecyclerViewAdapter.Section> sections = sectionsFromProductAttributes(mSections);
        mItems = DBProductAttributesMap.getProductAttributesForProduct(updatedProductService);

        ProductAttributesAdapter itemsAdapter = new ProductAttributesAdapter(getActivity(), mItems);
        SectionedGridRecyclerViewAdapter.Section[] sectionsArray = new SectionedGridRecyclerViewAdapter.Section[sections.size()];
        SectionedGridRecyclerViewAdapter adapter = new SectionedGridRecyclerViewAdapter(getActivity(), R.layout.item_expandable_section, R.id.section_title, mAttributesGrid, itemsAdapter);
        adapter.setSections(sections.toArray(sectionsArray));
        adapter.setListener(this);
        mAttributesGrid.setAdapter(adapter);
    }

    private List<SectionedGridRecyclerViewAdapter.Section> sectionsFromProductAttributes(List<DBProductAttributes> productAttributes) {
        // The layout manager is replaced on each reload, so a changed company setting takes effect
        // the next time the grid is rebuilt.
        mAttributesGrid.setLayoutManager(new NpaGridLayoutManager(getActivity(), getNumberOfItemsPerRow()));

        List<SectionedGridRecyclerViewAdapter.Section> sections = new ArrayList<>();
        if(productAttributes.size() == 0){
            return sections;
        }
        // The first group's header always starts at item 0; an empty group list yields no sections
        // at all.
        sections.add(new SectionedGridRecyclerViewAdapter.Section(0, productAttributes.get(0).name));

        int numberOfAttributeItems, numberOfAllAttributeItems = 0;

        for (int i = 0; i < productAttributes.size(); i++) {
            DBProductAttributes attribute = productAttributes.get(i);
            DBProductAttributes nextAttribute = null;
            if (i + 1 < productAttributes.size()) {
                nextAttribute = productAttributes.get(i + 1);
            }

            // Counts the group's non-deleted items for this product to find where the next group
            // starts.
            numberOfAttributeItems = new Select().from(DBProductAttributesMap.class).where("isDeleted == 0").and("productAttributeId == ?", attribute.id).and("productId == ?", mProductService.id).count();
            numberOfAllAttributeItems += numberOfAttributeItems;

            // Each header after the first is placed at the running total. For example, groups A, B
            // and C with 3 and 2 items in A and B give headers at 0, 3 and 5.
            if(nextAttribute != null){
                sections.add(new SectionedGridRecyclerViewAdapter.Section(numberOfAllAttributeItems, nextAttribute.name));
            }
        }

        return sections;
    }

    public boolean validateValue() {
        boolean valid = true;
        DBProductAttributes section;
        SectionedGridRecyclerViewAdapter.IndexPath indexPath;
        boolean required;
        // Does not stop at the first failure. Every required group without a selection has its
        // header shaken, and the result is false if any did.
        for(int i = 0; i < mSections.size(); i++) {
            section = mSections.get(i);
            required = section.isRequired;
            indexPath = indexPathForFirstSelectedItemInSection(i);
            if(required && indexPath == null) {
                View view = getAdapter().getSectionViewForSection(i);
                view.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.default_shake));
                valid = false;
            }
        }

        return valid;
    }

    /**
     * Returns the first selected index path in the given section, or null when none is selected.
     */
    private SectionedGridRecyclerViewAdapter.IndexPath indexPathForFirstSelectedItemInSection(int section) {
        for (SectionedGridRecyclerViewAdapter.IndexPath indexPath : getAdapter().indexPathsForSelectedItems()) {
            if (indexPath.section == section) {
                return indexPath;
            }
        }

        return null;
    }

    @Override
    public void didSelectItemAtIndexPath(SectionedGridRecyclerViewAdapter.IndexPath indexPath) {
    }

    @Override
    public boolean shouldSelectItemAtIndexPath(SectionedGridRecyclerViewAdapter.IndexPath indexPath) {
        // In a group that does not allow multiple picks, the existing pick is deselected first, so
        // selecting replaces it. Returning true always lets the new pick through.
        boolean multiselect = mSections.get(indexPath.section).allowMultiSelect;

        SectionedGridRecyclerViewAdapter.IndexPath indexPathToDeselect = indexPathForFirstSelectedItemInSection(indexPath.section);
        if (indexPathToDeselect != null && !multiselect) {
            getAdapter().deselectItemAtIndexPath(indexPathToDeselect);
        }
        return true;
    }

    @Override
    public boolean shouldDeselectItemAtIndexPath(SectionedGridRecyclerViewAdapter.IndexPath indexPath) {
        return true;
    }

    @Override
    public void didDeselectItemAtIndexPath(SectionedGridRecyclerViewAdapter.IndexPath indexPath) {
    }

    @Override
    public void onSectionVisibilityChanged(boolean isVisible) {
    }
}
