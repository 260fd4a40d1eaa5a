/*
 * Lets a host pick a table's guest and number of covers, then reports search, cancel and
 * open-table taps through EventListener. Setting a table resets the covers to its capacity and
 * rebuilds a horizontal list of numbers 1 to capacity. Tapping a number, or pressing Enter on the
 * numpad dialog, updates mCoversQuantity through setCoversQuantity. The adapter reads that field
 * at bind time to mark the selected item, and adds one extra last item when the count exceeds
 * capacity. Setters may run before the view exists, because invalidateView skips work until then
 * and onResume reapplies the state.
 */
package com.velmeren.UI.Modules.HostView.AssignGuest;

import android.graphics.Rect;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.velmeren.DB.Models.DBCustomer;
import com.velmeren.DB.Models.Restaurant.DBRestaurantObject;
import com.velmeren.R;
import com.velmeren.UI.Shared.Components.Numpad.NumpadDialog;
import com.velmeren.UI.Shared.Components.Numpad.NumpadFragment;
import com.velmeren.isskit.Helpers.LocalizationManager;
import com.velmeren.isskit.UI.Components.Navigation.ICFragment;

public class AssignGuestAndCoversFragment extends ICFragment implements View.OnClickListener, NumpadFragment.EventListener {
    /**
     * Selected cover count; it may exceed the table capacity, and is then shown as an extra
     * trailing item.
     */
    private int mCoversQuantity;
    private DBCustomer mCustomer;
    private DBRestaurantObject mTable;

    /**
     * Numpad dialog opened for custom covers; set back to null once Enter dismisses it.
     */
    private NumpadDialog mNumpadDialog;

    /**
     * Null until invalidateView runs with both a view and a table; each invalidateView replaces it
     * with a new instance.
     */
    private CoversAdapter mCoversAdapter;

    private View mRootView;
    private View mTopLayout;
    private View mBottomLayout;
    private View mImageLayout;

    private TextView mTableNameTextView;
    private AppCompatEditText mGuestNameEditText;
    private View mSearchCustomerView;
    private View mCustomCoversView;
    private RecyclerView mCoversRecyclerView;
    private View mCancelButton;
    private View mOpenTableButton;

    public interface EventListener extends ICFragment.EventListener {
        void onSearchCustomer();
        void onCancel();
        void onOpenTable();
    }

    public void setTable(DBRestaurantObject table) {
        mTable = table;
        // Each new table overwrites any earlier cover choice with the table's capacity.
        setCoversQuantity(mTable.capacity);
        invalidateView();
    }

    public void setCustomer(DBCustomer customer) {
        mCustomer = customer;
        invalidateView();
    }

    public void setCoversQuantity(int coversQuantity) {
        mCoversQuantity = coversQuantity;
        if (mCoversAdapter != null) {
            mCoversAdapter.notifyDataSetChanged();
            int itemCount = mCoversAdapter.getItemCount();
            // itemCount already includes the extra item because the field was set above. For
            // example, with capacity 4 and covers 7, itemCount is 5 and the target is position 4.
            // With covers 3, the target is position 2.
            int targetCovers = mCoversQuantity > itemCount ? itemCount - 1 : mCoversQuantity - 1;
            mCoversRecyclerView.scrollToPosition(targetCovers);
        }
    }

    public int getCoversQuantity() {
        return mCoversQuantity;
    }

    public DBRestaurantObject getTable() {
        return mTable;
    }

    public DBCustomer getCustomer() {
        return mCustomer;
    }

    public String getGuestName() {
        // Reads the edit text directly, so this works only after onCreateView has assigned the
        // field.
        return mGuestNameEditText.getText().toString();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_restaurant_assign_guest, container, false);
        mRootView = view.findViewById(R.id.root_view);
        mTableNameTextView = (TextView) view.findViewById(R.id.table_name);
        mGuestNameEditText = (AppCompatEditText) view.findViewById(R.id.guest_name_edit_text);
        mSearchCustomerView = view.findViewById(R.id.search_customer_view);
        mCustomCoversView = view.findViewById(R.id.custom_covers_view);
        mCoversRecyclerView = view.findViewById(R.id.covers_recycler_view);
        mCancelButton = view.findViewById(R.id.cancel_button);
        mOpenTableButton = view.findViewById(R.id.open_table_button);
        mTopLayout = view.findViewById(R.id.top_layout);
        mBottomLayout = view.findViewById(R.id.bottom_layout);
        mImageLayout = view.findViewById(R.id.image_layout);

        mCustomCoversView.setOnClickListener(this);
        mSearchCustomerView.setOnClickListener(this);
        mCancelButton.setOnClickListener(this);
        mOpenTableButton.setOnClickListener(this);

        mCoversRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), RecyclerView.HORIZONTAL, false));

        // Stays invisible until the layout listener below has given it its computed height.
        mImageLayout.setVisibility(View.INVISIBLE);
        // Stretch the image to fill the height left between the top and bottom layouts.
        mImageLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Removed at once so the height is computed only on the first layout pass. The
                // layout-param change below triggers another pass, which would otherwise run this
                // again.
                mImageLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                // For example, a root of 800px with a 200px top and a 150px bottom gives the image
                // 450px.
                int imageHeight = mRootView.getHeight() - (mTopLayout.getHeight() + mBottomLayout.getHeight());
                ViewGroup.LayoutParams params = mImageLayout.getLayoutParams();
                params.height = imageHeight;
                mImageLayout.setLayoutParams(params);
                mImageLayout.requestLayout();
                mImageLayout.setVisibility(View.VISIBLE);
            }
        });

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Brings the item for the current count into view; covers 4 maps to position 3.
        mCoversRecyclerView.scrollToPosition(mCoversQuantity - 1);
    }

    @Override
    public void onResume() {
        super.onResume();
        invalidateView();
    }

    private void invalidateView() {
        // Setters can run before onCreateView or after the view is gone. In those cases nothing is
        // touched, and onResume applies the state later.
        if (getView() == null) {
            return;
        }

        mTableNameTextView.setText(mTable == null ? null : mTable.name);
        // Replaces any typed guest name with the customer's name, or clears it when no customer is
        // set.
        mGuestNameEditText.setText(mCustomer == null ? null : mCustomer.fullName);

        // The adapter is fixed at the table capacity. The extra item for larger counts comes from
        // getItemCount reading mCoversQuantity.
        mCoversAdapter = mTable == null ? null : new CoversAdapter(mTable.capacity);
        mCoversRecyclerView.setAdapter(mCoversAdapter);
    }

    @Override
    public void onClick(View v) {
        // Opening the numpad does not need a listener; the three checks below only forward taps to
        // it.
        if (v == mCustomCoversView) {
            showCustomCovers();
        }

        if (getListener() == null) {
            return;
        }

        if (v == mSearchCustomerView) {
            getListener().onSearchCustomer();
        }

        if (v == mCancelButton) {
            getListener().onCancel();
        }

        if (v == mOpenTableButton) {
            getListener().onOpenTable();
        }
    }

    //region Custom covers

    private void showCustomCovers() {
        mNumpadDialog = new NumpadDialog();
        mNumpadDialog.getNumpadFragment().setListener(this);
        mNumpadDialog.getNumpadFragment().setTitle(LocalizationManager.getString(R.string.restaurant_select_covers));
        mNumpadDialog.getNumpadFragment().setStyle(NumpadFragment.Style.QUANTITY);
        mNumpadDialog.getNumpadFragment().setShowPlusMinusButton(false);

        // The view's on-screen position and size form the rect the dialog is shown from.
        int[] v1Location = new int[2];
        mCustomCoversView.getLocationOnScreen(v1Location);

        Rect anchorRect = new Rect(v1Location[0], v1Location[1], v1Location[0] + mCustomCoversView.getWidth(), v1Location[1] + mCustomCoversView.getHeight());
        mNumpadDialog.showFromRect(anchorRect, getChildFragmentManager(), getActivity());
    }

    @Override
    public void onNumpadValueChanged(NumpadFragment fragment, Number newValue) {
        // Do nothing
    }

    @Override
    public void onNumpadDidPressEnter(NumpadFragment fragment) {
        // intValue drops any fractional part of the numpad value; setCoversQuantity then redraws
        // and scrolls the list.
        setCoversQuantity(fragment.getValue().intValue());
        mNumpadDialog.dismiss();
        mNumpadDialog = null;
    }

    //endregion

    //region Adapter

    private class CoversAdapter extends RecyclerView.Adapter<CoverVH> {
        private final int mCount;

        private CoversAdapter(int count) {
            mCount = count;
        }

        @Override
        public CoverVH onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(getActivity()).inflate(R.layout.item_restaurant_cover, parent, false);
            return new CoverVH(view);
        }

        @Override
        public void onBindViewHolder(CoverVH holder, int position) {
            int itemCount = getItemCount();
            int lastItemPosition = itemCount - 1;

            // Positions show 1 to count, but the extra last item shows the larger cover value. For
            // example, with count 4 and covers 7, positions 0 to 3 show 1 to 4 and position 4
            // shows 7.
            int quantity = position == lastItemPosition && mCoversQuantity > itemCount ? mCoversQuantity : position + 1;

            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) holder.itemView.getLayoutParams();
            int margin = getResources().getDimensionPixelSize(R.dimen.small_content_padding);
            // Every item gets a left margin, and only the last also gets a right one, so
            // neighbours are separated by a single margin.
            params.setMargins(margin, 0, position == lastItemPosition ? margin : 0,0);

            holder.itemView.setLayoutParams(params);

            holder.quantityTextView.setSelected(quantity == mCoversQuantity);
            holder.quantityTextView.setText(String.valueOf(quantity));
            holder.quantityTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Captures this item's quantity. The tap updates the field and notifies the
                    // adapter, which moves the selected state.
                    setCoversQuantity(quantity);
                }
            });
        }

        @Override
        public int getItemCount() {
            // Adds one slot only when the chosen covers exceed capacity, to hold that custom
            // value.
            int scrollableItemCount = mCount;
            if (mCoversQuantity > scrollableItemCount) {
                scrollableItemCount++;
            }
            return scrollableItemCount;
        }
    }

    private static class CoverVH extends RecyclerView.ViewHolder {
        public final TextView quantityTextView;

        public CoverVH(View itemView) {
            super(itemView);
            quantityTextView = (TextView) itemView.findViewById(R.id.quantity_text_view);
        }
    }

    //endregion

    @Override
    public EventListener getListener() {
        // The cast throws ClassCastException if the listener set does not implement this
        // fragment's EventListener.
        return (EventListener)super.getListener();
    }
}
