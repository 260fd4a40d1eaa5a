/*
 * Shows the list of message templates in a title-less dialog and passes the user's choice back
 * through its own listener. When the view is created, a navigation fragment is placed in the
 * dialog's container and the template list fragment is pushed into it, with this dialog as that
 * fragment's listener. A selection from the list is forwarded to the dialog's listener, if one is
 * set, and then the dialog closes.
 */
package com.velmeren.UI.Modules.Customers.Detail.Messages;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.velmeren.DB.Models.DBMessageTemplates;
import com.velmeren.R;
import com.velmeren.isskit.UI.Components.ICDialogFragment;
import com.velmeren.isskit.UI.Components.Navigation.NavigationFragment;

public class MessageTemplatesDialog extends ICDialogFragment implements MessageTemplatesFragment.EventListener {

    public interface EventListener {
        void onMessageTemplateSelected(DBMessageTemplates template);
    };

    /**
     * Created once with the dialog and reused each time the view is created, so the same list
     * fragment and its listener wiring live as long as this dialog object.
     */
    private final MessageTemplatesFragment mMessageTemplatesFragment = new MessageTemplatesFragment();

    private EventListener listener;

    public MessageTemplatesDialog.EventListener getListener() {
        return listener;
    }

    public void setListener(MessageTemplatesDialog.EventListener listener) {
        this.listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Window features must be requested before the dialog's content is set, so the title bar
        // is removed here right after the dialog is created.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Override
    public void onStart() {
        super.onStart();

        // The window size is set in onStart because the dialog's window is ready by then;
        // wrap-content height lets the dialog fit the list instead of taking a fixed height.
        WindowManager.LayoutParams params = getDialog().getWindow().getAttributes();
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        getDialog().getWindow().setAttributes(params);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_templates_dialog, container, false);

        // The navigation fragment is committed into the dialog's container first and the template
        // list is then pushed into it without animation, giving the list a titled navigation bar.
        NavigationFragment navigationFragment = new NavigationFragment();
        mMessageTemplatesFragment.getNavigationItem().setTitle(R.string.message_templates);
        mMessageTemplatesFragment.setListener(this);

        getChildFragmentManager().beginTransaction().replace(R.id.templates_navigation_container, navigationFragment).commit();

        navigationFragment.pushFragmentAnimated(mMessageTemplatesFragment, false);

        return view;
    }

    /**
     * Without a listener the selection is dropped without error, but the dialog still closes.
     */
    private void notifyListenerTemplatePressed(DBMessageTemplates template) {
        if (getListener() != null) {
            getListener().onMessageTemplateSelected(template);
        }
    }

    @Override
    public void onTemplateSelected(DBMessageTemplates template) {
        notifyListenerTemplatePressed(template);
        // The listener is notified before dismiss, so it gets the template while the dialog is
        // still attached.
        dismiss();
    }
}
