/*
 * Shows the self-ordering welcome screen, with a slider of up to three background images and an
 * optional title, both read from the current self-checkout record. The content is filled once when
 * the view is created. It is filled again whenever a data-change broadcast for DBSelfCheckout
 * arrives while observing is switched on. A tap anywhere on the view is passed to the listener's
 * onWelcomeScreenClicked.
 */
package com.velmeren.UI.Modules.SelfOrdering.Welcome

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.velmeren.DB.Models.DBSelfCheckout
import com.velmeren.R
import com.velmeren.UI.Shared.Controls.ImageAutoSlider
import com.velmeren.isskit.DB.SyncableEntity
import com.velmeren.isskit.Helpers.BroadcastManager
import com.velmeren.isskit.UI.Components.Navigation.ICFragment

class SelfOrderingWelcomeFragment : ICFragment() {
    /**
     * Redraws the screen when self-checkout data changes; observeBroadcasts registers and
     * unregisters this receiver.
     */
    private val mSelfCheckoutDataDidChangeReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            invalidateView()
        }
    }

    private lateinit var imageSlider: ImageAutoSlider
    private lateinit var welcomeTitle: TextView

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_so_welcome, container, false)
        imageSlider = view.findViewById(R.id.selfOrderingWelcomeBackground)
        welcomeTitle = view.findViewById(R.id.welcomeTitle)

        getNavigationFragment()?.showDivider(false)
        // Fills the slider and title right away instead of waiting for a change broadcast.
        invalidateView()

        view.setOnClickListener {
            listener?.onWelcomeScreenClicked()
        }
        return view
    }

    override fun onDetach() {
        imageSlider.clearSlides()
        super.onDetach()
    }

    private fun invalidateView() {
        // When there is no current self-checkout record, the views keep whatever they already
        // show.
        DBSelfCheckout.currentSelfCheckout()?.let { currentCheckout ->
            val images = arrayListOf(currentCheckout.imageUrl1, currentCheckout.imageUrl2, currentCheckout.imageUrl3)
            // Drops null or empty URLs, so a record with only imageUrl2 set gives the slider a
            // single slide.
            images.removeAll { it.isNullOrEmpty() }
            imageSlider.setSlides(ImageAutoSlider.toSlides(images.toTypedArray()))

            val buttonTitle = currentCheckout.buttonTitle
            // The title is hidden when the button title is null or empty and shown otherwise; its
            // text is set in both cases.
            welcomeTitle.visibility = if (buttonTitle.isNullOrEmpty())
                View.GONE
            else
                View.VISIBLE
            welcomeTitle.text = buttonTitle
        }
    }

    override fun observeBroadcasts(isObserving: Boolean) {
        BroadcastManager.observeBroadcast(
            isObserving,
            SyncableEntity.getDataDidChangeEventName(DBSelfCheckout::class.java),
            mSelfCheckoutDataDidChangeReceiver
        )
    }

    override fun getListener(): EventListener? = super.getListener() as EventListener?

    interface EventListener : ICFragment.EventListener {
        fun onWelcomeScreenClicked()
    }
}
