/*
 * Shows the related products of one product service as a grid split into collapsible category
 * sections, and lets the user pick several of them. setProductService, and instanceInitialize once
 * the grid exists, reload the grid. The reload loads the related items, groups them into sorted
 * category sections, and builds the inner adapter over mSortedProducts. It then wraps that adapter
 * in the sectioned adapter and sizes the grid to fit. getValue, setValue and validateValue turn
 * selection index paths back into products through mSortedProducts, so its order must match the
 * section offsets.
 */
package com.velmeren.UI.Shared.Forms.Specific;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Rect;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.velmeren.DB.Models.DBProductService;
import com.velmeren.DB.Models.Menu.DBMenuProduct;
import com.velmeren.Helpers.LocaleHelper;
import com.velmeren.R;
import com.velmeren.UI.Shared.Components.Adapters.SectionedGridRecyclerViewAdapter;
import com.velmeren.UI.Shared.Forms.FormItem;
import com.velmeren.UI.Shared.Forms.Specific.Helpers.RelatedProductsAdapter;
import com.velmeren.UI.Shared.Forms.Specific.ProductModifier.Helpers.AnimationlessAnimator;
import com.velmeren.UI.Shared.Forms.Specific.ProductModifier.Helpers.NpaGridLayoutManager;
import com.velmeren.UI.Shared.Forms.Specific.ProductModifier.ProductModifiersFragment;
import com.velmeren.isskit.Helpers.ListHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class RelatedProductsItem extends FormItem<List<DBMenuProduct.RelatedProductItem>>
    implements SectionedGridRecyclerViewAdapter.EventListener {

    /**
     * Sizes are in dp and are scaled by display density where they are used; ITEMS_PER_ROW feeds
     * only the height estimate in calculateHeight, not the layout manager.
     */
    static int ITEMS_PER_ROW = 7;
    static int ITEM_HEIGHT = 145;
    static int SECTION_HEADER_HEIGHT = 50;
    static int ITEM_WIDTH = 165;
    public static final int ITEM_SIDE_MARGIN = 20;

    private RecyclerView mRelatedProductsGrid;
    /**
     * Related items of the current service as loaded from the database, replaced on every reload.
     */
    private List<DBMenuProduct.RelatedProductItem> mRelatedProducts = new ArrayList<>();
    private DBProductService mProductService;

    List<String> mCategories = new ArrayList<>();
    NpaGridLayoutManager mLayoutManager;
    RelatedProductsAdapter mProductsAdapter;

    /**
     * The same items as mRelatedProducts, laid end to end in sorted category order, so that an
     * index here equals the item index the sectioned adapter reports.
     */
    private List<DBMenuProduct.RelatedProductItem> mSortedProducts = new ArrayList<>();

    /*************************************************
     *             Properties
     *************************************************/

    public DBProductService getProductService() {
        return mProductService;
    }

    public List<DBMenuProduct.RelatedProductItem> getRelatedProducts() {
        return mRelatedProducts;
    }

    public void setProductService(DBProductService productService) {
        mProductService = productService;
        invalidateView();
    }

    /**
     * The cast holds because reloadProductsGrid is the only place that sets the grid's adapter, so
     * callers of this need a reload to have run first.
     */
    private RelatedProductsSectionedGridRecyclerViewAdapter getAdapter() {
        return (RelatedProductsSectionedGridRecyclerViewAdapter) mRelatedProductsGrid.getAdapter();
    }

    @Override
    public List<DBMenuProduct.RelatedProductItem> getValue() {
        final List<DBMenuProduct.RelatedProductItem> selectedProducts = new ArrayList<>();

        List<SectionedGridRecyclerViewAdapter.IndexPath> selectedIndexPaths = getAdapter().indexPathsForSelectedItems();
        for (SectionedGridRecyclerViewAdapter.IndexPath indexPath : selectedIndexPaths) {
            // itemIndexInItemList indexes the flat list across all sections, which is why the flat
            // mSortedProducts is used here rather than a per-section list.
            DBMenuProduct.RelatedProductItem item = mSortedProducts.get(indexPath.itemIndexInItemList);
            selectedProducts.add(item);
        }

        return selectedProducts;
    }

    @Override
    public void setValue(List<DBMenuProduct.RelatedProductItem> value) {
        for (DBMenuProduct.RelatedProductItem product : value) {
            // Matching uses equals through indexOf; products not in the current list are skipped
            // silently.
            int index = mSortedProducts.indexOf(product);

            if (index == -1) {
                continue;
            }

            SectionedGridRecyclerViewAdapter.IndexPath indexPath = getAdapter().indexPathFromPosition(index);
            getAdapter().selectItemAtIndexPath(indexPath);
        }
    }

    /*************************************************
     *            SectionedGridRecyclerViewAdapter to make sections collapsed
     *************************************************/

    public class RelatedProductsSectionedGridRecyclerViewAdapter extends SectionedGridRecyclerViewAdapter {

        RelatedProductsSectionedGridRecyclerViewAdapter(Context context, int sectionResourceId, int textResourceId, RecyclerView recyclerView, RecyclerView.Adapter baseAdapter) {
            super(context, sectionResourceId, textResourceId, recyclerView, baseAdapter);
        }

        @Override
        public void onItemVisibilityChanged(int position, boolean isVisible, RecyclerView.ViewHolder viewHolder) {
            // Items of a collapsed section are shrunk to 0x0 instead of removed, so adapter
            // positions and section offsets stay the same while hidden.
            ViewGroup.LayoutParams params = viewHolder.itemView.getLayoutParams();
            float density = Resources.getSystem().getDisplayMetrics().density;
            if (isVisible) {
                params.height = (int) (ITEM_HEIGHT * density);
                params.width = (int) (ITEM_WIDTH * density);
            } else {
                params.height = 0;
                params.width = 0;
            }
            viewHolder.itemView.setLayoutParams(params);
        }

        @Override
        public int calculateHeight() {
            // Gives the grid height in dp: one margin, plus a header per section, plus full rows
            // for visible sections. Two visible sections of 10 and 3 items give 20 + 50 + 2*145 +
            // 50 + 1*145 = 555.
            int height = ITEM_SIDE_MARGIN;
            for(int i = 0; i < mSections.size(); i++) {
                Section section = mSections.valueAt(i);

                height += SECTION_HEADER_HEIGHT;

                if (section.isVisible()) {
                    // Rows are rounded up, so 10 items at 7 per row need ceil(1.43) = 2 rows; a
                    // collapsed section adds only its header.
                    height += (int) Math.ceil((double)section.getItemsCount() / ITEMS_PER_ROW) * ITEM_HEIGHT;
                }
            }
            return height;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            super.onBindViewHolder(holder, position);
        }
    }

    /*************************************************
     *            Constructor and initialize
     *************************************************/

    public RelatedProductsItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void instanceInitialize(AttributeSet attrs) {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (inflater != null) {
            inflater.inflate(R.layout.form_item_related_products, this, true);
        }

        // Margin in pixels, applied to both sides of every grid item by the decoration below.
        final int itemMargin = (int) (ITEM_SIDE_MARGIN * getContext().getResources().getDisplayMetrics().density);

        mRelatedProductsGrid = (RecyclerView) findViewById(R.id.products_grid);
        mRelatedProductsGrid.setItemAnimator(new AnimationlessAnimator());
        mRelatedProductsGrid.setHasFixedSize(true);
        mRelatedProductsGrid.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                super.getItemOffsets(outRect, view, parent, state);
                outRect.left = itemMargin;
                outRect.right = itemMargin;
            }
        });
        // Does nothing until a product service has been set, so setProductService and inflation
        // may happen in either order.
        invalidateView();
    }

    @Override
    protected void invalidateView() {
        // Both the service and the inflated grid are needed; whichever arrives second triggers the
        // reload.
        if (getProductService() == null || mRelatedProductsGrid == null) {
            return;
        }
        reloadProductsGrid();
    }

    private void reloadProductsGrid() {
        mRelatedProducts = DBMenuProduct.getRelatedProducts(mProductService.id);
        // This call also replaces mSortedProducts and mCategories, so it must run before the inner
        // adapter is built.
        List<SectionedGridRecyclerViewAdapter.Section> sections = sectionsFromRelatedProducts(mRelatedProducts);

        // The adapter gets the list object that sectionsFromRelatedProducts just created; building
        // it earlier would bind it to the previous, stale list.
        mProductsAdapter = new RelatedProductsAdapter(getContext(), mSortedProducts);

        float density = getContext().getResources().getDisplayMetrics().density;
        // Replaces the layout manager set inside sectionsFromRelatedProducts, so this one is what
        // the grid ends up using.
        mLayoutManager = new NpaGridLayoutManager(getContext(), (int) (ITEM_WIDTH * density));
        mRelatedProductsGrid.setLayoutManager(mLayoutManager);

        SectionedGridRecyclerViewAdapter.Section[] dummy = new SectionedGridRecyclerViewAdapter.Section[sections.size()];

        RelatedProductsSectionedGridRecyclerViewAdapter sectionedGridRecyclerViewAdapter =
                new RelatedProductsSectionedGridRecyclerViewAdapter(getContext(), R.layout.section_related_products, R.id.section_title, mRelatedProductsGrid, mProductsAdapter);
        sectionedGridRecyclerViewAdapter.setSections(sections.toArray(dummy));
        sectionedGridRecyclerViewAdapter.setListener(this);

        mRelatedProductsGrid.setAdapter(sectionedGridRecyclerViewAdapter);

        // Must follow setAdapter, since updateGridHeight reads the height from the adapter just
        // installed.
        updateGridHeight();

        // With no related products the whole form item is hidden.
        setVisibility(mRelatedProducts.size() == 0 ? View.GONE : View.VISIBLE);
    }

    /**
     * Groups items by categoryName, sorts the category names, and builds one section per category
     * whose start is the running item count. Categories "A" with 3 items and "B" with 2 give
     * sections (0, "A", 3 items) and (3, "B", 2 items), and mSortedProducts holds A's three items,
     * then B's two.
     */
    private List<SectionedGridRecyclerViewAdapter.Section> sectionsFromRelatedProducts(List<DBMenuProduct.RelatedProductItem> relatedProducts) {
        mCategories = new ArrayList<>();
        mSortedProducts = new ArrayList<>();

        mRelatedProductsGrid.setLayoutManager(
                new NpaGridLayoutManager(
                        getContext(),
                        ProductModifiersFragment.getNumberOfItemsPerRow()));

        List<SectionedGridRecyclerViewAdapter.Section> sections = new ArrayList<>();

        // With no items the lists stay empty and no sections are made, which leaves an empty grid.
        if (relatedProducts.size() == 0) {
            return sections;
        }

        Map<String, List<DBMenuProduct.RelatedProductItem>> relatedProductsSorted = ListHelper.groupBy(relatedProducts, new ListHelper.ItemDelegate<DBMenuProduct.RelatedProductItem, String>() {
            @Override
            public String getItem(DBMenuProduct.RelatedProductItem item) {
                return item.categoryName;
            }
        });

        mCategories = new ArrayList<>(relatedProductsSorted.keySet());
        Collections.sort(mCategories);

        String firstSectionCategory = mCategories.get(0);

        // An empty category name is shown under the LocaleHelper.UNKNOWN label.
        String firstSectionName = TextUtils.isEmpty(firstSectionCategory) ? LocaleHelper.UNKNOWN : firstSectionCategory;
        SectionedGridRecyclerViewAdapter.Section section = new SectionedGridRecyclerViewAdapter.Section(0, firstSectionName);
        sections.add(section);
        // Running total of items placed so far, which is the start offset of the next section.
        int counter = 0;
        for (int i = 0; i < mCategories.size(); i++) {
            String category = mCategories.get(i);
            String nextCategory = null;
            if (i + 1 < mCategories.size()) {
                nextCategory = mCategories.get(i + 1);
            }
            List<DBMenuProduct.RelatedProductItem> productsForCategory = relatedProductsSorted.get(category);

            mSortedProducts.addAll(productsForCategory);
            counter += productsForCategory.size();
            // sections.get(i) is always present, because the first section is added before the
            // loop and each pass adds the section for i + 1.
            sections.get(i).setItemsCount(productsForCategory.size());
            if (null != nextCategory) {
                String sectionName = TextUtils.isEmpty(nextCategory) ? LocaleHelper.UNKNOWN : nextCategory;
                SectionedGridRecyclerViewAdapter.Section nextSection = new SectionedGridRecyclerViewAdapter.Section(counter, sectionName);
                sections.add(nextSection);
            }
        }
        return sections;
    }

    @Override
    public boolean validateValue() {
        boolean result = true;
        List<SectionedGridRecyclerViewAdapter.IndexPath> selectedIndexs = getAdapter().indexPathsForSelectedItems();

        // A null or non-positive maximum means no limit, and validation always passes.
        int maximumItemAllowed = (getProductService().maximumItemAllowed != null) ? getProductService().maximumItemAllowed : 0;

        // get max allowed items
        if (maximumItemAllowed > 0) {
            // get total selected items quantity
            Integer totalQuantity = ListHelper.sumInt(selectedIndexs, new ListHelper.ItemDelegate<SectionedGridRecyclerViewAdapter.IndexPath, Integer>() {
                @Override
                public Integer getItem(SectionedGridRecyclerViewAdapter.IndexPath selectedIndexPath) {
                    DBMenuProduct.RelatedProductItem selectedItem = mSortedProducts.get(selectedIndexPath.itemIndexInItemList);

                    return (selectedItem == null) ? 0 : selectedItem.quantity;
                }
            });
            // is total quantity is more than max. allowed items we show validation state
            if (totalQuantity > maximumItemAllowed) {
                result = false;
                Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.default_shake);
                // The shake is always played on the first section's header, whatever section holds
                // the selection.
                View categoryLabel = getAdapter().getSectionViewForSection(0);
                categoryLabel.startAnimation(animation);
            }
        }

        return result;
    }

    @Override
    public void showFailedValidationState() {
    }

    private void updateGridHeight() {
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        // calculateHeight works in dp, so it is scaled to pixels here before being set as the
        // grid's fixed height.
        int height = getAdapter().calculateHeight();
        mRelatedProductsGrid.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, (int) (height * displayMetrics.density)));
    }

    /*************************************************
     *                 EventListener
     *************************************************/

    public boolean shouldSelectItemAtIndexPath(SectionedGridRecyclerViewAdapter.IndexPath indexPath) {
        // Every item may be selected and deselected; the selection and section callbacks below do
        // nothing here.
        return true;
    }

    public void didSelectItemAtIndexPath(SectionedGridRecyclerViewAdapter.IndexPath indexPath) {
    }

    public boolean shouldDeselectItemAtIndexPath(SectionedGridRecyclerViewAdapter.IndexPath indexPath) {
        return true;
    }

    public void didDeselectItemAtIndexPath(SectionedGridRecyclerViewAdapter.IndexPath indexPath) {
    }

    public void onSectionVisibilityChanged(boolean sectionVisible) {
    }
}
