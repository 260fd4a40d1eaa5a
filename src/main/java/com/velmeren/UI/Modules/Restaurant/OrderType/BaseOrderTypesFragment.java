/*
 * Base for screens that list the order types available on the register and report the tapped one
 * to a listener. The cursor selects only the _id of order types that are not deleted and are
 * available on the register. Each row is bound by loading the full order type by that id, then
 * showing an icon chosen from its shipping type and name keywords, plus its name. Subclasses
 * supply the fragment layout, the id of the adapter view inside it, and the item layout.
 * mSelectedOrderType is only stored here, for subclasses to use.
 */
package com.velmeren.UI.Modules.Restaurant.OrderType;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.velmeren.DB.Models.DBOrderType;
import com.velmeren.Helpers.Shipping;
import com.velmeren.R;
import com.velmeren.UI.Shared.Controls.MaterialGlyphView;
import com.velmeren.isskit.DB.SyncableEntity;
import com.velmeren.isskit.Helpers.LocalizationManager;
import com.velmeren.isskit.UI.Components.CursorFragment;
import com.velmeren.isskit.UI.Components.Navigation.ICFragment;

import java.util.regex.Pattern;

public abstract class BaseOrderTypesFragment<T extends AdapterView> extends CursorFragment {
    public interface EventListener extends ICFragment.EventListener {
        void onOrderTypeSelected(DBOrderType orderType);
    }

    protected T mAdapterView;

    protected DBOrderType mSelectedOrderType;

    public void setSelectedOrderType(DBOrderType orderType) {
        mSelectedOrderType = orderType;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(getLayoutId(), container, false);
        // The subclass layout must contain a view of type T under this id.
        mAdapterView = view.findViewById(getOrderTypesViewId());
        return view;
    }

    @Override
    protected CursorRequest getCursorRequest() {
        String[] projectFields = { "_id" };
        String whereStatement = "isDeleted = 0 and availableOnRegister = 1";

        // Only _id is projected, so getOrderTypeFromCursor reloads each order type when its row is
        // bound.
        return new CursorRequest(DBOrderType.class, projectFields, whereStatement, null, null);
    }

    @Override
    protected AdapterView getAdapterView() {
        return mAdapterView;
    }

    @Override
    protected View createItemView(Context context, Cursor cursor, ViewGroup parent) {
        return LayoutInflater.from(context).inflate(getItemViewId(), parent, false);
    }

    @Override
    protected void bindView(View view, Context context, Cursor cursor) {
        // The view holder is cached in the view's tag so the lookups run once per inflated view.
        OrderTypeVH vh = (OrderTypeVH) view.getTag();
        if (vh == null) {
            vh = new OrderTypeVH(view);
            view.setTag(vh);
        }

        final DBOrderType orderType = getOrderTypeFromCursor(cursor);

        // If the id no longer resolves to an order type, both labels are cleared and no click
        // listener is set in this pass.
        if (orderType == null) {
            vh.iconView.setText(null);
            vh.textView.setText(null);
            return;
        }

        vh.iconView.setText(LocalizationManager.getString(getOrderTypeIcon(orderType)));
        vh.textView.setText(orderType.orderTypeName);

        // The listener is looked up when the click happens, so it may be set after binding. The
        // order type is the one captured in this bind.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getListener() != null) {
                    getListener().onOrderTypeSelected(orderType);
                }
            }
        });
    }

    protected DBOrderType getOrderTypeFromCursor(Cursor cursor) {
        int orderTypeId = cursor.getInt(cursor.getColumnIndex("_id"));
        return SyncableEntity.findByField(DBOrderType.class, "_id", orderTypeId);
    }

    private int getOrderTypeIcon(DBOrderType orderType) {
        final String typeName = orderType.orderTypeName.toLowerCase();

        // The alternation splits as "\btake" or "go\b". So "takeaway" matches through the first
        // half and "to go" through the second.
        Pattern takePattern = Pattern.compile("\\btake|go\\b");
        Pattern drivePattern = Pattern.compile("\\bdrive\\b");
        Pattern deliverPattern = Pattern.compile("\\bdeliver\\b");
        Pattern pickPattern = Pattern.compile("\\bpick\\b");

        // Checks run in order and the first match wins, on the lowercased name. For a type that is
        // neither shippable nor preparable, "drive thru to go" gets the basket icon, because
        // take/go is tested before drive. "delivery" does not match "\bdeliver\b", since a word
        // character follows.
        Shipping.Type type = Shipping.Type.fromOrderType(orderType);
        if (type.isShippable() || deliverPattern.matcher(typeName).find()) {
            return R.string.ic_local_shipping;
        }
        if (type.isPreparable() || pickPattern.matcher(typeName).find()) {
            return R.string.ic_update;
        }
        if (takePattern.matcher(typeName).find()) {
            return R.string.ic_shopping_basket;
        }
        if (drivePattern.matcher(typeName).find()) {
            return R.string.ic_directions_car;
        }
        return R.string.ic_local_dining;
    }

    protected static class OrderTypeVH {
        public MaterialGlyphView iconView;
        public TextView textView;

        public OrderTypeVH(View view) {
            iconView = view.findViewById(R.id.iconView);
            textView = view.findViewById(R.id.textView);
        }
    }

    protected abstract int getLayoutId();
    protected abstract int getOrderTypesViewId();
    protected abstract int getItemViewId();

    @Override
    public EventListener getListener() {
        // Assumes the listener set on this fragment implements EventListener. Any other type makes
        // this cast throw ClassCastException.
        return (EventListener) super.getListener();
    }
}
