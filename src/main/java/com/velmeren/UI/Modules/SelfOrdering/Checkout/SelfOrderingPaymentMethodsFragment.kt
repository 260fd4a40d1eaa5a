/*
 * Shows the self-ordering checkout's payment choices and greets the customer by name when the
 * order has one. The list offers only methods whose fragment class is one of four supported
 * payment screens. It builds on the register payments fragment: it swaps in its own page and item
 * layouts, grabs the welcome label once the base view is inflated, and redraws both list and
 * greeting in invalidateView. A SelfOrderingSubPage helper is initialised with the created view
 * and shares the same listener.
 */
package com.velmeren.UI.Modules.SelfOrdering.Checkout

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.velmeren.Configuration.PaymentMethod
import com.velmeren.R
import com.velmeren.UI.Modules.Register.Payments.Subpages.EMoneyPaymentFragment
import com.velmeren.UI.Modules.Register.Payments.Subpages.SwipePaymentFragment
import com.velmeren.UI.Modules.SelfCheckout.Subpages.PaymentsFragment
import com.velmeren.UI.Modules.SelfOrdering.SelfOrderingSubPage
import com.velmeren.isskit.Helpers.LocalizationManager
import com.velmeren.isskit.UI.Components.Navigation.ICFragment

class SelfOrderingPaymentMethodsFragment:
    PaymentsFragment() {

    private val subPage = SelfOrderingSubPage()

    private lateinit var welcomeTextView: TextView

    override fun getLayoutResId() = R.layout.fragment_so_payment_methods
    override fun getItemLayoutResId(): Int = R.layout.item_so_payment_method

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val v = super.onCreateView(inflater, container, savedInstanceState)!!
        // Looked up only after the base class has inflated the layout from getLayoutResId, so
        // invalidateView cannot touch the label before this runs.
        welcomeTextView = v.findViewById(R.id.welcome_text)
        return v
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        subPage.init(view)
    }

    override fun invalidateView() {
        // invalidateView can run before onCreateView or before the base list view exists, and both
        // guards make it a no-op then.
        if(!this::welcomeTextView.isInitialized) return
        if(mPaymentMethodsView == null) return

        val paymentMethods = PaymentMethod.getMethodsAvailableForSelfCheckout(mOrder)


        // The filter keeps a method only if its fragmentClass is exactly one of these four. A
        // self-checkout method tied to any other fragment class is dropped from the list.
        val availableFragments = listOf(SelfOrderingGiftCardPaymentFragment::class.java,
                            SwipePaymentFragment::class.java,
                            SelfOrderingPinPadFragment::class.java,
                           EMoneyPaymentFragment::class.java)
        val filteredPaymentMethods = paymentMethods.filter { availableFragments.contains(it.fragmentClass) }
        mPaymentMethodsView.adapter = PaymentMethodsAdapter(filteredPaymentMethods, this.itemLayoutResId)

        val customer = mOrder.customer
        val name = customer?.fullName
        var isNeedToShow = true

        // The greeting needs both a customer and a non-null full name. Otherwise GONE hides the
        // label and frees its space.
        if (customer != null && name != null) {
            welcomeTextView.text = LocalizationManager.getString(R.string.customer_display_welcome) + ", " + name
        } else {
            isNeedToShow = false
        }

        welcomeTextView.visibility = if (isNeedToShow) View.VISIBLE else View.GONE
    }

    override fun setListener(listener: ICFragment.EventListener) {
        super.setListener(listener)
        // The cast throws ClassCastException unless the listener also implements
        // SelfOrderingSubPage.EventListener. Implementing EventListener below meets both
        // requirements.
        subPage.setListener(listener as SelfOrderingSubPage.EventListener)
    }

    /**
     * Combined contract that a host must implement for setListener's cast to succeed.
     */
    interface EventListener :
        SelfOrderingSubPage.EventListener,
        PaymentsFragment.EventListener
}
