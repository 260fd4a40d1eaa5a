/*
 * Base for payment pages that run one web request with no form of their own. After the view is
 * created, it either prompts for tips or starts the request, and when a tip is received the
 * request starts then instead. Subclasses supply the request through createWebTask.
 */
package com.velmeren.UI.Modules.Register.Payments.Subpages;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velmeren.R;
import com.velmeren.UI.Modules.Register.Payments.PaymentMethodPageFragment;
import com.velmeren.isskit.Webservice.WebTask;

public abstract class WebPaymentWithoutUiFragment extends PaymentMethodPageFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_web_payment_without_ui, container, false);

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // While promptForTips returns true, the request waits for onTipsReceived.
        if (promptForTips()) {
            return;
        }

        startWebRequest();
    }

    protected abstract WebTask createWebTask();

    @Override
    protected void onTipsReceived(double tipAmount) {
        super.onTipsReceived(tipAmount);

        startWebRequest();
    }

    /**
     * A new task is created on every call, so each start sends a fresh request.
     */
    protected void startWebRequest() {
        createWebTask().execute();
    }
}
