/*
 * Shows order details in the host view and asks its listener to close them once the order is paid,
 * put on hold or resumed, deleted or finalized. The listener must implement the EventListener
 * declared here, which adds onCloseOrderDetails to the ticket details events.
 */
package com.velmeren.UI.Modules.HostView.Subpages;

import android.os.Bundle;
import android.view.View;

import com.velmeren.DB.Models.DBOrder;
import com.velmeren.UI.Modules.Orders.Subpages.TicketDetailsFragment;

public class RestaurantOrderDetailsFragment extends TicketDetailsFragment {
    public interface EventListener extends TicketDetailsFragment.EventListener {
        void onCloseOrderDetails();
    }

    @Override
    public EventListener getListener() {
        // Throws ClassCastException if the listener set on the base class does not implement this
        // extended interface.
        return (EventListener) super.getListener();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        this.invalidateView();
    }

    @Override
    public void setOrder(DBOrder order) {
        super.setOrder(order);

        // An order without items goes straight to the hold/resume handler with isResume false, and
        // that handler also requests a close.
        if (order.getItems().isEmpty()) {
            this.onOrderOnHoldResumeRequested(this.getOrder(), false);
        }
    }

    @Override
    public void refreshOrder() {
        super.refreshOrder();

        // Checked after the base refresh, so a deleted or finalized order closes the details.
        boolean handled = this.getOrder().isDeleted || this.getOrder().isFinalized();
        if (handled) {
            this.notifyAboutClose();
        }
    }

    @Override
    protected void onPayOrderRequested(DBOrder order) {
        super.onPayOrderRequested(order);

        this.notifyAboutClose();
    }

    @Override
    protected void onOrderOnHoldResumeRequested(DBOrder order, boolean isResume) {
        super.onOrderOnHoldResumeRequested(order, isResume);

        this.notifyAboutClose();
    }

    private void notifyAboutClose() {
        EventListener listener = this.getListener();
        // With no listener attached, the close request is dropped.
        if (listener != null) {
            listener.onCloseOrderDetails();
        }
    }
}
