/*
 * Shows a product's menu modifiers as tabs, with one tab per modifier set loaded for the product
 * service and that set's modifiers as the selectable items. Setting the product service rebuilds
 * the view, and loadItems fills each modifier with its set type, quantity and option data before
 * display. setModifiersValue turns plain id, quantity and option-value entries back into modifier
 * records and applies them with the selection listener switched off. After any value is set, the
 * first required tab is selected. getFirstInvalidSection checks each set's summed quantities
 * against its minimum and maximum, and onTabSelected shows the selected set's details.
 */
package com.velmeren.UI.Shared.Forms.Specific.ProductModifier;

import android.app.FragmentManager;
import android.content.Context;
import android.util.AttributeSet;

import com.google.android.material.tabs.TabLayout;
import com.velmeren.DB.Models.DBOrder;
import com.velmeren.DB.Models.DBOrderType;
import com.velmeren.DB.Models.DBProductService;
import com.velmeren.DB.Models.Menu.DBMenuModifier;
import com.velmeren.DB.Models.Menu.DBMenuModifierOption;
import com.velmeren.DB.Models.Menu.DBMenuModifierSet;
import com.velmeren.UI.Shared.Forms.Specific.ProductModifier.Adapters.MenuProductModifiersAdapter;
import com.velmeren.isskit.Helpers.ListHelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MenuProductModifiersTabSectionsFormItem
        extends TabSectionsFormItem<DBMenuModifierSet.ModifierSetItem, DBMenuModifier> {

    /**
     * Read only in createItemsAdapter, so it has to be set before the base class builds the items
     * adapter or the adapter gets null.
     */
    private FragmentManager mFragmentManager;
    private DBProductService mProductService;

    /**
     * Only source of the order type used in the optional and required checks; while no order is
     * set, null is passed as the order type.
     */
    private DBOrder mOrder;

    public void setFragmentManager(FragmentManager fragmentManager) {
        mFragmentManager = fragmentManager;
    }

    public MenuProductModifiersTabSectionsFormItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DBProductService getProductService() {
        return mProductService;
    }

    public void setProductService(DBProductService productService) {
        mProductService = productService;
        // Assigning a service is what lets invalidateView go past its guard and rebuild sections
        // and items.
        invalidateView();
    }

    public void setOrder(DBOrder order) {
        mOrder = order;
    }

    /**
     * A null map clears the value. Otherwise each entry is rebuilt as full modifier records, so
     * quantity and option value from the plain entries end up on the objects that setValue
     * selects.
     */
    public void setModifiersValue(Map<DBMenuModifierSet.ModifierSetItem, List<DBMenuModifier.ModifierItem>> simpleModifiedAttributes) {
        if (simpleModifiedAttributes == null) {
            setValue(null);
            return;
        }

        Map<DBMenuModifierSet.ModifierSetItem, List<DBMenuModifier>> map = new LinkedHashMap<>();

        for (Map.Entry<DBMenuModifierSet.ModifierSetItem, List<DBMenuModifier.ModifierItem>> entry : simpleModifiedAttributes.entrySet()) {
            // Sections not among the loaded modifier sets are dropped, so a stored selection for a
            // set the product no longer has is ignored rather than added.
            if (this.mSectionsData.indexOf(entry.getKey()) == -1) {
                continue;
            }

            List<DBMenuModifier.ModifierItem> simpleItems = entry.getValue();
            List<DBMenuModifier> items = new ArrayList<>();

            for (DBMenuModifier.ModifierItem simpleItem : simpleItems) {
                // Ids that findById cannot resolve are skipped, so a section can end up with fewer
                // items than were passed in, or an empty list.
                DBMenuModifier attribute = DBMenuModifier.findById(DBMenuModifier.class, simpleItem.id);
                if (attribute == null) continue;
                attribute.quantity = simpleItem.quantity;
                attribute.modifierOptionValue = simpleItem.modifierOptionValue;
                items.add(attribute);
            }
            map.put(entry.getKey(), items);
        }

        // The current listener is kept so it can be put back after the programmatic setValue
        // below.
        ItemsAdapter.ItemSelectionChangeListener listener = getItemSelectionChangeListener();

        // Disable the selection listener while the value is applied
        setItemSelectionChangeListener(null);

        // Select Tabs from the given Modifiers selections
        setValue(map);

        // Enable the selection listener again
        setItemSelectionChangeListener(listener);
    }

    @Override
    protected void invalidateView() {
        // With no product service there is nothing to load sections from, so the base rebuild is
        // skipped until setProductService is called.
        if (mProductService == null) return;
        super.invalidateView();
    }

    @Override
    protected List<DBMenuModifierSet.ModifierSetItem> loadSections() {
        return DBMenuModifierSet.getModifierSetItems(mProductService);
    }

    @Override
    protected List<DBMenuModifier> loadItems() {
        // Each modifier is matched to its set by modifierSetId with a linear search of
        // mSectionsData. Modifiers whose set is not loaded are left as the query returned them,
        // without the defaults below.
        List<DBMenuModifier> modifiers = DBMenuModifier.getMenuModifiers(mSectionsData);
        List<DBMenuModifierOption> modifierOptions = DBMenuModifierOption.getAll();

        for (final DBMenuModifier modifier : modifiers) {
            DBMenuModifierSet.ModifierSetItem modifierSet = ListHelper.firstOrDefault(mSectionsData, new ListHelper.ItemDelegate<DBMenuModifierSet.ModifierSetItem, Boolean>() {
                @Override
                public Boolean getItem(DBMenuModifierSet.ModifierSetItem item) {
                    return item.id.equals(modifier.modifierSetId);
                }
            });

            if (modifierSet == null) {
                // Skip Modifiers without a matching section
                continue;
            }

            // Every loaded modifier starts at quantity 1, which is what getSelectionSize and
            // getFirstInvalidSection sum when it is selected.
            modifier.quantity = 1;
            modifier.modifierSetType = modifierSet.modifierSetType;
            // A modifier with no option of its own takes the option id, name and values of its
            // set. One with its own option id looks that option up among all options.
            if (modifier.modifierOptionId == null) {
                modifier.modifierOptionId = modifierSet.modifierOptionId;
                modifier.modifierOptionName = modifierSet.modifierOptionName;
                modifier.modifierOptionValues = modifierSet.modifierOptionValues;
            } else {
                DBMenuModifierOption option = ListHelper.firstOrDefault(modifierOptions, new ListHelper.ItemDelegate<DBMenuModifierOption, Boolean>() {
                    @Override
                    public Boolean getItem(DBMenuModifierOption item) {
                        return item.id.equals(modifier.modifierOptionId);
                    }
                });

                if (option != null) {
                    modifier.modifierOptionName = option.name;
                    modifier.modifierOptionValues = option.options;
                } else {
                    // An option id that matches no option is cleared, so the modifier shows no
                    // option rather than a dangling reference.
                    modifier.modifierOptionId = null;
                }
            }

            // Any option value left from an earlier load is cleared; setModifiersValue sets it
            // again for stored selections.
            modifier.modifierOptionValue = null;
        }

        return modifiers;
    }

    @Override
    protected ItemsAdapter createItemsAdapter() {
        return new MenuProductModifiersAdapter(getContext(), mItems, mFragmentManager);
    }

    /**
     * The size is the sum of quantities, not the count of items. For example, two selected
     * modifiers with quantities 2 and 1 give 3, and a null set gives 0.
     */
    @Override
    protected int getSelectionSize(Set<DBMenuModifier> selectedItems) {
        List<DBMenuModifier> modifierList = new ArrayList<>();
        if (selectedItems != null) {
            modifierList.addAll(selectedItems);
        }

        return ListHelper.sumInt(modifierList, new ListHelper.ItemDelegate<DBMenuModifier, Integer>() {
            @Override
            public Integer getItem(DBMenuModifier item) {
                return item.quantity;
            }
        });
    }

    /**
     * Sections are checked in mSectionsData order and the first failing one is returned, or null
     * if all pass. For example, with minimum 1 and maximum 2, a set holding quantities 2 and 1
     * sums to 3 and fails as overflow.
     */
    public DBMenuModifierSet.ModifierSetItem getFirstInvalidSection() {
        Map<DBMenuModifierSet.ModifierSetItem, List<DBMenuModifier>> value = getValue();
        boolean without = false;
        boolean isOverflow = false;
        for (DBMenuModifierSet.ModifierSetItem data : mSectionsData) {
            List<DBMenuModifier> selectedModifiers = value.get(data);
            int amount = selectedModifiers == null ? 0
                    : ListHelper.sumInt(selectedModifiers, new ListHelper.ItemDelegate<DBMenuModifier, Integer>() {
                        @Override
                        public Integer getItem(DBMenuModifier item) {
                            return item.quantity;
                        }
                    });
            if(!data.isOptionalForOrderType(getOrderType()) && amount < data.getMinRequiredModifiers()) {
                without = true;
            }
            // A maximum of zero or less means no upper limit is checked.
            if(data.geMaxAllowedModifiers() > 0 && amount > data.geMaxAllowedModifiers()) {
                isOverflow = true;
            }
            if(without || isOverflow) {
                return data;
            }
        }
        return null;
    }

    private DBOrderType getOrderType() {
        return mOrder == null ? null : mOrder.getOrderType();
    }

    @Override
    public void setValue(Map<DBMenuModifierSet.ModifierSetItem, List<DBMenuModifier>> value) {
        // After the base applies the value, the first required set in section order gets its tab
        // selected. If no set is required, the current tab stays.
        super.setValue(value);

        //move to first required tab
        for (DBMenuModifierSet.ModifierSetItem item : mSectionsData) {
            if (item.isRequired()) {
                selectSection(item);
                break;
            }
        }
    }

    public void selectSection(DBMenuModifierSet.ModifierSetItem item) {
        if (item == null) return;
        // Tabs are matched by comparing each tab's tagged section data with equals, and nothing
        // happens when no tab matches.
        for (int i = 0; i < mSectionsTabLayout.getTabCount(); i++) {
            TabLayout.Tab tab = mSectionsTabLayout.getTabAt(i);
            Section section = (Section) tab.getTag();
            if (section != null && ((DBMenuModifierSet.ModifierSetItem) section.getSectionData()).equals(item)) {
                tab.select();
                break;
            }
        }
    }

    @Override
    protected Section<DBMenuModifierSet.ModifierSetItem> sectionFromSectionsData(DBMenuModifierSet.ModifierSetItem item) {
        if (item == null) {
            return null;
        }
        // The display name is taken with a null argument and used as the tab title. The set itself
        // is stored as section data, which selectSection and onTabSelected read back from the tab
        // tag.
        String dateFormat = item.getDisplayName(null);
        return new Section<>(item.id, item.isRequired(), item.isMultiSelectAllowed(), dateFormat, item);
    }

    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        super.onTabSelected(tab);

        Section section = (Section) tab.getTag();
        if (section != null && mErrorTextView != null) {
            DBMenuModifierSet.ModifierSetItem data = (DBMenuModifierSet.ModifierSetItem) section.getSectionData();
            // The details text is asked for in its required form only when the set is not optional
            // for the current order type.
            mErrorTextView.setText(data.getDetails(!data.isOptionalForOrderType(getOrderType())));
        }
    }
}
