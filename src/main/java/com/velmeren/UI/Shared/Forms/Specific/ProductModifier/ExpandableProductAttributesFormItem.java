/*
 * Shows a product's attribute groups as grid sections, each listing that group's attribute entries
 * for the product, and lets the user pick among them. Loading waits until a product service is
 * set, because invalidateView returns early while it is null. Section sizes come from a database
 * count per group. Within single-select groups a new pick replaces the earlier one, and validation
 * fails for any required group with nothing selected. Each select or deselect is passed on to the
 * registered EventListener, if there is one.
 */
package com.velmeren.UI.Shared.Forms.Specific.ProductModifier;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AnimationUtils;

import com.activeandroid.query.Select;
import com.velmeren.DB.Models.DBProductAttributes;
import com.velmeren.DB.Models.DBProductAttributesMap;
import com.velmeren.DB.Models.DBProductService;
import com.velmeren.R;
import com.velmeren.UI.Shared.Components.Adapters.SectionedGridRecyclerViewAdapter;
import com.velmeren.UI.Shared.Forms.Specific.ProductModifier.Helpers.ProductAttributesAdapter;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("squid:MaximumInheritanceDepth")
public class ExpandableProductAttributesFormItem extends ExpandableItems<DBProductAttributes, DBProductAttributesMap> {

    /**
     * Callback for a caller that reacts each time a selection is added or removed.
     */
    public interface EventListener {
        void onSelectionChanged();
    }

    private EventListener mEventListener;

    public ExpandableProductAttributesFormItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DBProductService getProductService() {
        return mProductService;
    }

    public void setProductService(DBProductService productService) {
        mProductService = productService;
        invalidateView();
    }

    private DBProductService mProductService;

    // region ExpandableItems abstract methods implementation

    @Override
    protected List<DBProductAttributes> loadSections() {
        // This query and the one in loadItems use mProductService, which invalidateView ensures is
        // set before loading.
        return DBProductAttributes.getAttributesGroupsForProduct(mProductService);
    }

    @Override
    protected List<DBProductAttributesMap> loadItems() {
        return DBProductAttributesMap.getProductAttributesForProduct(mProductService);
    }

    @Override
    protected ExpandableItems.ItemsAdapter getItemsAdapter() {
        return new ProductAttributesAdapter(getContext(), mItems);
    }

    @Override
    protected SectionedGridRecyclerViewAdapter getSectionsAdapter() {
        return new ExpandableSectionAdapter(getContext(), R.layout.item_expandable_section, R.id.section_title, mGrid, mItemsAdapter);
    }

    @Override
    protected boolean isSectionRequired(DBProductAttributes section) {
        return section.isRequired;
    }

    /**
     * Builds one section per attribute group, with start offsets taken from running totals of the
     * earlier groups' counts: groups with 4 and 2 entries start at 0 and 4. Unlike the modifier
     * form, these sections are not hidden.
     */
    @Override
    protected List<SectionedGridRecyclerViewAdapter.Section> sectionsFromSectionsData(List<DBProductAttributes> productAttributes) {
        List<SectionedGridRecyclerViewAdapter.Section> sections = new ArrayList<>();

        if (productAttributes.size() == 0) {
            return sections;
        }

        DBProductAttributes nextSectionItem;
        int itemsCount = 0;

        DBProductAttributes sectionItem = productAttributes.get(0);
        sections.add(new SectionedGridRecyclerViewAdapter.Section(itemsCount, sectionItem.name));

        for(int sectionIndex = 0; sectionIndex < productAttributes.size(); sectionIndex++) {
            int i = sectionIndex;
            sectionItem = productAttributes.get(sectionIndex);
            nextSectionItem = ((sectionIndex + 1) < productAttributes.size()) ? productAttributes.get(sectionIndex + 1) : null;

            // Counts the non-deleted map rows that link this attribute group to the product. The
            // section offsets come from this count, not from mItems.
            Integer itemsCountInSection = new Select()
                    .from(DBProductAttributesMap.class).where("isDeleted == 0")
                    .and("productAttributeId == ?", sectionItem.id)
                    .and("productId == ?", mProductService.id)
                    .count();

            itemsCount += itemsCountInSection;

            sections.get(i).setItemsCount(itemsCountInSection);

            if(nextSectionItem != null) {
                sections.add(new SectionedGridRecyclerViewAdapter.Section(itemsCount, nextSectionItem.name));
            }
        }

        return sections;
    }

    /**
     * Only required groups are checked, and a single selection satisfies them; there are no
     * minimum or maximum counts here. A header whose view is found shakes, and all failing groups
     * are checked in one pass.
     */
    @Override
    public boolean validateValue() {
        boolean isValid = true;

        for(int i = 0; i < mSections.size(); i++) {
            boolean isRequired = mSections.get(i).isRequired;
            SectionedGridRecyclerViewAdapter.IndexPath selectedItemIndexPath = indexPathForFirstSelectedItemInSection(i);

            if (isRequired && selectedItemIndexPath == null) {
                // The header view can be null when it is not attached, in which case it does not
                // shake.
                View sectionView = getAdapter().getSectionViewForSection(i);
                if (sectionView != null) {
                    sectionView.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.default_shake));
                }
                isValid = false;
            }
        }

        return isValid;
    }

    /**
     * Always returns true. In a group without multi-select, the existing first selection is
     * deselected so that the new one replaces it.
     */
    @Override
    public boolean shouldSelectItemAtIndexPath(SectionedGridRecyclerViewAdapter.IndexPath indexPath) {
        boolean isMultiSelectAllowed = mSections.get(indexPath.section).allowMultiSelect;
        SectionedGridRecyclerViewAdapter.IndexPath selectedItemIndexPath = indexPathForFirstSelectedItemInSection(indexPath.section);

        if (selectedItemIndexPath != null && !isMultiSelectAllowed) {
            getAdapter().deselectItemAtIndexPath(selectedItemIndexPath);
        }

        return true;
    }

    // endregion

    @Override
    public void didSelectItemAtIndexPath(SectionedGridRecyclerViewAdapter.IndexPath indexPath) {
        // The listener runs after the base class handler returns, both here and on deselection.
        super.didSelectItemAtIndexPath(indexPath);
        onSelectionChanged();
    }

    @Override
    public void didDeselectItemAtIndexPath(SectionedGridRecyclerViewAdapter.IndexPath indexPath) {
        super.didDeselectItemAtIndexPath(indexPath);
        onSelectionChanged();
    }

    private void onSelectionChanged() {
        EventListener listener = getListener();
        if (listener != null) {
            listener.onSelectionChanged();
        }
    }

    // region Initialization

    @Override
    protected void invalidateView() {
        // Reloading waits until a product service exists, because both load queries depend on it.
        if (mProductService == null) {
            return;
        }

        super.invalidateView();
    }

    /**
     * Only one listener is held. A later call replaces it, and null stops the notifications.
     */
    public void setListener(EventListener listener) {
        mEventListener = listener;
    }

    public EventListener getListener() {
        return mEventListener;
    }

    // endregion

}
