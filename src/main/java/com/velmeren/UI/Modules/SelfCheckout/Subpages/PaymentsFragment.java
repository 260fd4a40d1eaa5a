/*
 * Lists the payment methods available for a self-checkout order. invalidateView rebuilds the
 * adapter from PaymentMethod.getMethodsAvailableForSelfCheckout(mOrder). It is called both from
 * setOrder and after the view is created, so the list is filled whether the order arrives before
 * or after the view. A tap takes the PaymentMethod from the adapter and passes it to the
 * fragment's listener, cast to this EventListener. Subclasses can override the two layout getters
 * to change the page or row layout.
 */
package com.velmeren.UI.Modules.SelfCheckout.Subpages;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.velmeren.Configuration.PaymentMethod;
import com.velmeren.DB.Models.DBOrder;
import com.velmeren.R;
import com.velmeren.UI.Shared.Controls.MaterialGlyphView;
import com.velmeren.isskit.UI.Components.Navigation.ICFragment;

import java.util.List;

/**
 * A fragment showing available payment methods for the current order
 */
public class PaymentsFragment extends ICFragment {

    public interface EventListener extends ICFragment.EventListener {
        /**
         * The user has selected the payment method they wish to use
         * to pay for the order
         */
       void onPaymentMethodSelected(final PaymentMethod paymentMethod);
    }

    /**
     * Adapts the list of payment methods it is given; each row shows an icon and a description
     * through a cached ViewHolder.
     */
    public static class PaymentMethodsAdapter extends BaseAdapter {

        private final List<PaymentMethod> mAvailableMethods;
        private final int mItemResId;

        public PaymentMethodsAdapter(final List<PaymentMethod> methods, final int itemResId) {
            mItemResId = itemResId;
            mAvailableMethods = methods;
        }

        @Override
        public int getCount() {
            return mAvailableMethods.size();
        }

        @Override
        public PaymentMethod getItem(int position) {
            return mAvailableMethods.get(position);
        }

        /**
         * The id is the method's type id. Because hasStableIds returns true, this relies on each
         * method in the list having a distinct type.
         */
        @Override
        public long getItemId(int position) {
            return getItem(position).type.getId();
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            // A recycled row is reused as is; only rows built by inflateViews carry the ViewHolder
            // tag read below.
            if (view == null) {
                view = inflateViews(parent);
            }
            ViewHolder holder = (ViewHolder) view.getTag();
            PaymentMethod method = getItem(position);

            // iconResourceId is unboxed and passed to setText(int), so it is read as a string
            // resource id.
            holder.iconView.setText(method.iconResourceId.intValue());
            holder.textView.setText(method.getDescription());

            return view;
        }

        private View inflateViews(ViewGroup parent) {
            final LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            // The parent is passed so the row gets layout params, with attachToRoot false because
            // the AdapterView attaches rows itself.
            View resultView = inflater.inflate(mItemResId, parent, false);
            ViewHolder holder = new ViewHolder();
            holder.iconView = (MaterialGlyphView) resultView.findViewById(R.id.iconView);
            holder.textView = (TextView) resultView.findViewById(R.id.textView);
            resultView.setTag(holder);
            return resultView;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        protected static class ViewHolder {
            public MaterialGlyphView iconView;
            public TextView textView;
        }
    }

    protected DBOrder mOrder;
    /**
     * Typed as a raw AdapterView so a subclass layout can supply any adapter view with id
     * paymentMethodsView.
     */
    protected AdapterView mPaymentMethodsView;

    public void setOrder(final DBOrder order) {
        mOrder = order;
        invalidateView();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View fragmentView = inflater.inflate(getLayoutResId(), container, false);

        mPaymentMethodsView = (AdapterView) fragmentView.findViewById(R.id.paymentMethodsView);
        mPaymentMethodsView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The method is looked up through the adapter by position rather than by the id
                // argument.
                PaymentMethod method = (PaymentMethod) parent.getAdapter().getItem(position);
                if (getListener() != null) {
                    ((PaymentsFragment.EventListener) getListener()).onPaymentMethodSelected(method);
                }
            }
        });

        return fragmentView;
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The first fill happens here; a setOrder call made before the view existed returned early
        // from invalidateView.
        invalidateView();
    }

    protected void invalidateView() {
        // Before onCreateView runs there is no view to fill, so the call is skipped until
        // onViewCreated.
        if (mPaymentMethodsView == null) {
            return;
        }

        // mOrder is passed as is, so it is null if setOrder was never called.
        List<PaymentMethod> methods = PaymentMethod.getMethodsAvailableForSelfCheckout(mOrder);
        mPaymentMethodsView.setAdapter(new PaymentMethodsAdapter(methods, getItemLayoutResId()));
    }

    protected int getItemLayoutResId() {
        return R.layout.selfcheckout_item_payment_method;
    }

    protected int getLayoutResId() {
        return R.layout.fragment_selfcheckout_payments;
    }

}
