/*
 * Implements the DialogHandle contract as a view placed inside the session's overlay widget rather
 * than in a separate window. Setters only record ids and strings in fields. show() applies them
 * all at once through updateViews() and then adds the view to the widget of the current
 * screen-sharing session, logging instead when the session or widget is null. Button clicks and
 * the optional timeout both end in notifyResult(), which dispatches a DialogEvent for this
 * dialog's id through DialogClickHub. dismiss() stops the countdown, drops the hub listeners for
 * that id and removes the view from the widget.
 */
package com.ixnevan.sdk.screensharing.internal.gui.widget.content.customviews;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixnevan.corelib.logging.Logging;
import com.ixnevan.incomingsessionlib.widget.OverlayWidget;
import com.ixnevan.sdk.screensharing.R;
import com.ixnevan.sdk.screensharing.api.TVSession;
import com.ixnevan.sdk.screensharing.internal.ScreenSharingManager;
import com.ixnevan.sdk.screensharing.internal.session.ScreenSharingSession;
import com.ixnevan.teamviewerlib.gui.dialogs.DialogClickHub;
import com.ixnevan.teamviewerlib.gui.dialogs.DialogEvent;
import com.ixnevan.teamviewerlib.gui.dialogs.DialogHandle;
import com.ixnevan.teamviewerlib.gui.dialogs.DialogId;
import com.ixnevan.teamviewerlib.helper.Dispatcher;
import com.ixnevan.teamviewerlib.helper.RepeatingTask;

public class WidgetContentDialog extends LinearLayout implements DialogHandle
{
    /**
     * For the title, the message and each button, a resource id above zero wins over the matching
     * string; an id of zero leaves the string in effect.
     */
    protected int messageResId;
    private int titleResId;
    private String titleText = null;
    protected String messageText = null;

    protected String positiveText = null;
    protected String negativeText = null;
    protected String neutralText = null;

    private View customView;
    private int layoutResId;

    /**
     * Key under which DialogClickHub routes this dialog's click events and later removes its
     * listeners.
     */
    protected DialogId dialogId;

    private int positiveResId;
    private int negativeResId;
    private int neutralResId;

    /**
     * Zero or less means no countdown; a positive value makes updateViews() start one on the
     * negative button.
     */
    private int timeoutSeconds = 0;
    /**
     * Kept so that a later updateViews() or dismiss() can cancel the running countdown.
     */
    private RepeatingTask timeoutTimer = null;


    public WidgetContentDialog(Context context)
    {
        // Delegates with an id obtained from DialogClickHub, the same hub that notifyResult() and
        // dismiss() use.
        this( context, DialogClickHub.getInstance().createDialogId() );
    }

    public WidgetContentDialog(Context context, DialogId dialogId)
    {
        super( context );
        LayoutInflater inflater = (LayoutInflater)context.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
        // Inflates the dialog layout with this view as parent, so updateViews() can find the
        // title, message, custom container and buttons by id.
        inflater.inflate( R.layout.tv_widget_content_dialog, this );

        this.dialogId = dialogId;
    }


    @Override
    public void setTitle( int titleResId )
    {
        this.titleResId = titleResId;
    }

    @Override
    public void setTitle( String string )
    {
        titleText = string;
    }

    @Override
    public void setMessage( int messageResId )
    {
        this.messageResId = messageResId;
    }

    @Override
    public void setMessage( String message )
    {
        messageText = message;
    }

    @Override
    public void setPositiveButton( int resId )
    {
        positiveResId = resId;
    }

    @Override
    public void setPositiveButton( String text )
    {
      positiveText = text;
    }

    @Override
    public void setNegativeButton( int resId )
    {
        negativeResId = resId;
    }

    @Override
    public void setNegativeButton( String text )
    {
      negativeText = text;
    }

    @Override
    public void setNeutralButton( int neutralResId )
    {
        this.neutralResId = neutralResId;
    }

    @Override
    public void setNeutralButton( String neutralText )
    {
        this.neutralText = neutralText;
    }

    @Override
    public void setCancelable( boolean cancelable )
    {
    }

    @Override
    public void setContentView( int layoutResID )
    {
        // Only stores the id; the layout is inflated into the custom container when show() runs
        // updateViews().
        layoutResId = layoutResID;
    }

    public void setContentView( View view )
    {
        throw new UnsupportedOperationException( "setContentView not supported in widgetcontentdialog" );
    }

    @Override
    public void show()
    {
        // Views are filled before the dialog is added, so the widget receives it already
        // configured; setters called afterwards take effect only when updateViews() runs again.
        updateViews();
        TVSession screenSharingSession = ScreenSharingManager.getInstance().getSession();
        if(screenSharingSession!=null)
        {
            // The cast requires the session returned by ScreenSharingManager to be a
            // ScreenSharingSession; any other TVSession type throws ClassCastException here.
            OverlayWidget widget = ((ScreenSharingSession)screenSharingSession).getWidget();
            if( widget != null )
            {
                widget.addContent( this );
            }
            else 
            {
                Logging.c( "TVContentDialog", "cannot show dialog - widget is null" );
            }
        }
        else
        {
            Logging.c( "TVContentDialog", "cannot show dialog - session is null" );
        }
    }

    @Override
    public void dismiss()
    {
        // The countdown is cancelled first, so it cannot fire a Negative result and a second
        // dismiss() once the dialog is closing.
        if( timeoutTimer != null )
        {
            timeoutTimer.cancel();
        }
        // Unregisters the listeners for this id, so clicks or a timeout after dismissal reach none
        // of them.
        DialogClickHub.getInstance().removeListenersFor( dialogId );
        TVSession screenSharingSession = ScreenSharingManager.getInstance().getSession();
        if(screenSharingSession!=null)
        {
            OverlayWidget widget = ((ScreenSharingSession)screenSharingSession).getWidget();
            if( widget != null )
            {
                widget.removeContent( this );
            }
            else 
            {
                Logging.c( "TVContentDialog", "cannot dismiss dialog - widget is null" );
            }
        }
        else
        {
            Logging.c( "TVContentDialog", "cannot dismiss dialog - session is null" );
        }
    }

    private void updateViews()
    {
        // Title: resource id, else string, else the title view and its separator are set to GONE,
        // so they take no space.
        TextView titleTextView = (TextView)findViewById( R.id.tv_dialog_title );
        if( titleResId > 0 )
        {
            titleTextView.setText( titleResId );
        }
        else if( titleText != null )
        {
            titleTextView.setText( titleText );
        }
        else
        {
            titleTextView.setVisibility( View.GONE );
            findViewById( R.id.tv_dialog_separator_title ).setVisibility( View.GONE );
        }

        TextView messageTextView = (TextView)findViewById( R.id.tv_dialog_message );
        if( messageResId > 0 )
        {
            messageTextView.setText( messageResId );
        }
        else if( messageText != null )
        {
            messageTextView.setText( messageText );
        }
        else
        {
            messageTextView.setVisibility( View.GONE );
        }
        // Custom content: an attached view is added, else a layout id above zero is inflated
        // through View.inflate, which attaches the result to the same container.
        if( customView != null )
        {
            ViewGroup customContentContainer = (ViewGroup)findViewById( R.id.tv_dialog_custom_container );
            customContentContainer.addView( customView );
        }
        else if( layoutResId > 0 )
        {
            ViewGroup customContentContainer = (ViewGroup)findViewById( R.id.tv_dialog_custom_container );
            inflate( getContext(), layoutResId, customContentContainer );
        }

        Button positiveButton = (Button)findViewById( R.id.tv_dialog_button_positive );
        Button neutralButton = (Button)findViewById( R.id.tv_dialog_button_neutral );
        Button negativeButton = (Button)findViewById( R.id.tv_dialog_button_negative );

        // The positive button is shown when it has an id or text; the neutral/positive separator
        // appears only if another button also exists, so positive plus negative with no neutral
        // still shows it.
        if( positiveResId > 0 || positiveText != null )
        {
            if( negativeResId > 0 || neutralResId > 0 || negativeText != null || neutralText != null )
            {
                View separator = findViewById( R.id.tv_dialog_separator_but_neut_pos );
                if( separator != null )
                    separator.setVisibility( View.VISIBLE );
            }
            positiveButton.setVisibility( View.VISIBLE );
            if( positiveResId > 0 )
                positiveButton.setText( positiveResId );
            else 
                positiveButton.setText(positiveText);

            positiveButton.setOnClickListener( new OnClickListener()
            {
                @Override
                public void onClick( View v )
                {
                    notifyResult( DialogEvent.ButtonType.Positive );
                }
            } );
        }

        // The neutral button follows the same pattern; its separator to the negative button
        // appears only when a negative button exists.
        if( neutralResId > 0 || neutralText != null )
        {
            if( negativeResId > 0 || negativeText != null )
            {
                View separator = findViewById( R.id.tv_dialog_separator_but_neg_neut );
                if( separator != null )
                    separator.setVisibility( View.VISIBLE );
            }
            neutralButton.setVisibility( View.VISIBLE );
            if( neutralResId > 0 )
                neutralButton.setText( neutralResId );
            else
                neutralButton.setText(neutralText);

            neutralButton.setOnClickListener( new OnClickListener()
            {
                @Override
                public void onClick( View v )
                {
                    notifyResult( DialogEvent.ButtonType.Neutral );
                }
            } );
        }

        if( negativeResId > 0 || negativeText != null )
        {
            negativeButton.setVisibility( View.VISIBLE );
            // The label is resolved to a String here rather than set by id, because the countdown
            // appends " (n)" to it on every tick.
            String base;
            if( negativeResId > 0 )
                base = getResources().getString( negativeResId );
            else
                base = negativeText;

            negativeButton.setOnClickListener( new OnClickListener()
            {
                @Override
                public void onClick( View v )
                {
                    notifyResult( DialogEvent.ButtonType.Negative );
                }
            } );

            // Example: timeoutSeconds 10 with label Cancel shows "Cancel (10)" at once, and the
            // runnable rewrites the label on each tick. Any earlier timer is cancelled first, so a
            // repeated show() doesn't leave two countdowns running.
            if( timeoutSeconds > 0 )
            {
                if( timeoutTimer != null )
                {
                    timeoutTimer.cancel();
                }
                timeoutTimer = new RepeatingTask( new CountdownRunnable( timeoutSeconds, base, negativeButton ) );
                timeoutTimer.scheduleRepeating( 1000L );
                Logging.b( "TVContentDialog", "TimeoutTimer started with " + timeoutSeconds + "s" );
                negativeButton.setText( base + " (" + timeoutSeconds + ")" );
            }
            else
            {
                negativeButton.setText( base );
            }
        }

        // With no button of any kind, the separator above the button row is hidden as well.
        if( negativeResId == 0 && negativeText == null &&
                positiveResId == 0 && positiveText == null &&
                neutralResId == 0 && neutralText == null )
        {
            View separator = findViewById( R.id.tv_dialog_separator_but_top );
            if( separator != null )
                separator.setVisibility( View.GONE );
        }
    }

    private void notifyResult( DialogEvent.ButtonType type )
    {
        // The event carries an empty string, this dialog's id and the pressed button type; this
        // handle is passed to the hub along with it.
        DialogEvent event = new DialogEvent( "", dialogId, type );
        DialogClickHub.getInstance().dispatch( event, this );
    }

    @Override
    public DialogId getDialogID()
    {
        return dialogId;
    }

    /*
     * timeout in seconds
     */
    public void setTimeout( int timeoutSeconds )
    {
        this.timeoutSeconds = timeoutSeconds;
    }


    /**
     * Runs once per tick of the RepeatingTask scheduled with 1000L, counts secondsLeft down on the
     * negative button's label, and ends the dialog as Negative once the count passes below zero.
     */
    class CountdownRunnable implements Runnable
    {
        private final TextView buttonView;
        private final String baseText;
        private int secondsLeft;

        private CountdownRunnable( int secondsLeft, String baseText, TextView buttonView )
        {
            super();
            this.secondsLeft = secondsLeft;
            this.baseText = baseText;
            this.buttonView = buttonView;
        }

        @Override
        public void run()
        {
            // Example: starting at 2, the ticks show 2, 1 and then 0; the tick that shows 0 also
            // drops secondsLeft to -1, so the timeout fires on that same tick, the third one.
            if( secondsLeft >= 0 )
            {
                final String text = baseText + " (" + secondsLeft + ")";
                // post() queues the label change on the button's UI thread, so the text is updated
                // there whatever thread the tick runs on.
                buttonView.post( new Runnable()
                {
                    @Override
                    public void run()
                    {
                        buttonView.setText( text );
                    }
                } );
                --secondsLeft;
            }
            if( secondsLeft < 0 )
            {
                Logging.b( "TVContentDialog", "Dialog timed out..." );
                // The Negative result is dispatched before dismiss() removes the listeners, so
                // they still receive it; the timer is then cancelled so no further ticks post this
                // again.
                Dispatcher.MAIN.post( new Runnable()
                {
                    @Override
                    public void run()
                    {
                        notifyResult( DialogEvent.ButtonType.Negative );
                        dismiss();
                    }
                } );
                if( timeoutTimer != null )
                    timeoutTimer.cancel();
            }
        }
    }
}
