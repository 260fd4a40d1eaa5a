/*
 * Lists the matrix combinations of one product and lets the user pick several, each with a
 * quantity. setProductService must be called before the view is created: it loads the product's
 * attributes and its combination rows. The adapter reads those combination rows. A tap toggles a
 * combination in or out of mSelectedCombinations, with quantity 1 or 0. A row's stepper then
 * changes that quantity, and a value of zero or less removes the row. Each row's title is the
 * combination name or, failing that, attribute-and-value pairs built from the combination's JSON
 * data and the product's attribute list.
 */
package com.velmeren.UI.Modules.Register.Subpages.Inventory;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.google.gson.reflect.TypeToken;
import com.velmeren.DB.Models.DBProductAttributes;
import com.velmeren.DB.Models.DBProductAttributesMap;
import com.velmeren.DB.Models.DBProductService;
import com.velmeren.Helpers.JsonParser;
import com.velmeren.Helpers.Money;
import com.velmeren.R;
import com.velmeren.UI.Shared.Forms.FormItem;
import com.velmeren.UI.Shared.Forms.Specific.StepperNumberInputFromItem;
import com.velmeren.isskit.DB.SyncableEntity;
import com.velmeren.isskit.Helpers.Image.ImageLoadingManager;
import com.velmeren.isskit.Helpers.ListHelper;
import com.velmeren.isskit.UI.Components.Navigation.ICFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * Fragment for selecting matrix combinations of a product
 */
public class MatrixCombinationsFragment extends ICFragment {

    private DBProductService mProductService;
    private List<DBProductAttributes> mProductMatrix;
    private List<DBProductService.SearchItem> mMatrixCombinations = new ArrayList<>();

    /**
     * The shared selection set: the click listener and each row's stepper both add and remove
     * here, and getSelectedCombinations returns this list itself to the host.
     */
    private final List<DBProductService.SearchItem> mSelectedCombinations = new ArrayList<>();

    public List<DBProductService.SearchItem> getSelectedCombinations() {
        return mSelectedCombinations;
    }

    /**
     * productService must be non-null, because its id is read before getMatrixCombinations checks
     * for null.
     */
    public void setProductService(DBProductService productService) {
        mProductService = productService;
        mProductMatrix = DBProductAttributes.getProductMatrix(mProductService.id);
        mMatrixCombinations = getMatrixCombinations();
    }

    private List<DBProductService.SearchItem> getMatrixCombinations() {
        // Without a product or with an invalid id, an empty list is returned, so the adapter shows
        // no rows.
        if (mProductService == null || !SyncableEntity.isValidEntityId(mProductService.id)) {
            return new ArrayList<>();
        }

        // Only rows whose matrixCombinationId is present are loaded, which lets getItemId unbox
        // that id without a null check.
        return DBProductService.searchProductsWithCombinations("id = ? AND matrixCombinationId IS NOT NULL",
                new String[] {mProductService.id.toString()});
    }

    private ListView mListView;

    public MatrixCombinationsFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_matrix_combinations, container, false);

        mListView = (ListView) view.findViewById(R.id.listView);
        mListView.setOnItemClickListener(mOnItemClickListener);
        mListView.setAdapter(new MatrixCombinationsAdapter());
        return view;
    }

    private final AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
            DBProductService.SearchItem searchItem = (DBProductService.SearchItem) parent.getItemAtPosition(position);

            // Membership is tested with contains and remove, so it relies on SearchItem equality.
            // Example: first tap adds the item with quantity 1, second tap removes it and sets
            // quantity 0.
            if (mSelectedCombinations.contains(searchItem)) {
                mSelectedCombinations.remove(searchItem);
                searchItem.selectedQuantity = 0;
            } else {
                mSelectedCombinations.add(searchItem);
                searchItem.selectedQuantity = 1;
            }
            ((MatrixCombinationsAdapter)mListView.getAdapter()).notifyDataSetChanged();
        }
    };


    private class MatrixCombinationsAdapter extends BaseAdapter {

        protected class ViewHolder {
            public NetworkImageView imageView;
            public TextView imageOverlayText;
            public TextView textView;
            public TextView subTextView;
            public TextView saleLabelTextView;
            public StepperNumberInputFromItem quantityStepper;
        }

        @Override
        public boolean hasStableIds() {
            // Declared stable because each id comes from the row's matrixCombinationId.
            return true;
        }

        @Override
        public int getCount() {
            return mMatrixCombinations.size();
        }

        @Override
        public DBProductService.SearchItem getItem(int i) {
            return mMatrixCombinations.get(i);
        }

        @Override
        public long getItemId(int i) {
            return getItem(i).matrixCombinationId.intValue();
        }

        @Override
        public View getView(final int i, View convertView, ViewGroup viewGroup) {
            if (convertView == null) {
                convertView = inflateViews(viewGroup);
            }

            final ViewHolder viewHolder = (ViewHolder) convertView.getTag();

            final DBProductService.SearchItem item = getItem(i);

            String combinationText = "";
            // A stored combination name wins; the name is built only when that is empty and JSON
            // combination data exists.
            if (TextUtils.isEmpty(item.getCombinationName()) && !TextUtils.isEmpty(item.combinationData)) {
                // The JSON is read as a list of selected attribute values, each carrying the
                // attribute id and the chosen value name.
                ArrayList<DBProductAttributesMap.SelectedMatrixItem> selectedItems = (ArrayList<DBProductAttributesMap.SelectedMatrixItem>) JsonParser.fromJson(
                        item.combinationData,
                        new TypeToken<ArrayList<DBProductAttributesMap.SelectedMatrixItem>>() {}.getType());
                List<String> attributeMatrixItems = new ArrayList<>();
                for (final DBProductAttributesMap.SelectedMatrixItem matrixItem : selectedItems) {
                    // Finds the product attribute whose id equals the selected value's id, to get
                    // the attribute's display name.
                    final DBProductAttributes productMatrix = ListHelper.firstOrDefault(mProductMatrix,
                            new ListHelper.ItemDelegate<DBProductAttributes, Boolean>() {
                                @Override
                                public Boolean getItem(DBProductAttributes matrixAttribute) {
                                    return matrixItem.id.equals(matrixAttribute.id);
                                }
                            });

                    // Values whose attribute is not in mProductMatrix are skipped; if none match,
                    // combinationText stays empty and the product name is used as the title.
                    if (productMatrix != null) {
                        String displayString = String.format("%s: %s", productMatrix.name, matrixItem.name);
                        attributeMatrixItems.add(displayString);
                    }
                    // Rejoined after each value, so after the last one it holds every matched
                    // pair, for example "Size: M, Color: Red".
                    combinationText = ListHelper.join(attributeMatrixItems, ", ");
                }
            }

            String subText = "sku: " + item.getSku();
            // The displayed price is the sale price only while isActiveSale reports an active
            // sale; the same flag shows the sale label.
            boolean isOnSale = DBProductService.isActiveSale(item.price, item.salePrice, item.saleStartDate, item.saleEndDate);
            subText += "\nprice: " + Money.formatCurrency((isOnSale ? item.salePrice : item.price).doubleValue());

            // Stock on hand is shown only for items that track inventory.
            if (item.trackInventory) {
                subText += "\non hand: " + item.stockQuantity.intValue();
            }

            String imageUrl = item.getImageUrl();
            // Clears any image left on a recycled row before requesting the new one or falling
            // back to the name placeholder.
            viewHolder.imageView.setImageUrl(null, null);
            if (!TextUtils.isEmpty(imageUrl)) {
                viewHolder.imageView.setImageUrl(imageUrl, ImageLoadingManager.getImageLoader());
                viewHolder.imageOverlayText.setText(null);
            } else {
                viewHolder.imageOverlayText.setText(DBProductService.placeholderFromName(item.getName()));
            }

            viewHolder.textView.setText(TextUtils.isEmpty(combinationText) ? item.getName() : combinationText);
            viewHolder.subTextView.setText(subText);
            viewHolder.saleLabelTextView.setVisibility(isOnSale ? View.VISIBLE : View.GONE);

            // The stepper is visible only for selected rows and shows the stored quantity;
            // unselected rows show 0.
            boolean isSelected = mSelectedCombinations.contains(item);
            viewHolder.quantityStepper.setVisibility(isSelected ? View.VISIBLE : View.GONE);
            viewHolder.quantityStepper.setValue(isSelected ? item.selectedQuantity : 0);
            viewHolder.quantityStepper.setMinValue(0);
            viewHolder.quantityStepper.setShouldShowNumpad(false);
            // A new listener is set on every bind, because rows are recycled and the listener must
            // capture this row's item and position.
            viewHolder.quantityStepper.setListener(new FormItem.SimpleListener() {
                @Override
                public void onFormItemValueChanged(FormItem formItem, Object newValue) {
                    if (newValue instanceof Number) {
                        int quantity = ((Number) newValue).intValue();
                        // A quantity of zero or less removes the item from the selection and
                        // unchecks its list position, leaving the item's stored quantity as it
                        // was.
                        if (quantity <= 0) {
                            mSelectedCombinations.remove(item);
                            mListView.setItemChecked(i, false);
                        } else {
                            // Contains is checked first so a raised quantity never adds the same
                            // item twice.
                            if (!mSelectedCombinations.contains(item)) {
                                mSelectedCombinations.add(item);
                            }
                            item.selectedQuantity = quantity;
                        }
                    }
                }
            });

            return convertView;
        }

        private View inflateViews(ViewGroup parent) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());

            View view = inflater.inflate(R.layout.item_matrix_combination, parent, false);
            ViewHolder viewHolder = new ViewHolder();
            viewHolder.imageView = (NetworkImageView) view.findViewById(R.id.itemImageView);
            viewHolder.imageOverlayText = (TextView) view.findViewById(R.id.imageTextOverlay);
            viewHolder.textView = (TextView) view.findViewById(R.id.itemTitle);
            viewHolder.subTextView = (TextView) view.findViewById(R.id.itemSubtitle);
            viewHolder.saleLabelTextView = (TextView) view.findViewById(R.id.saleLabelTextView);
            viewHolder.quantityStepper = (StepperNumberInputFromItem) view.findViewById(R.id.itemQuantity);

            view.setTag(viewHolder);

            return view;
        }
    }
}
