/*
 * Footer view for remote search results that inflates its own layout and exposes its child views
 * as public fields for RemoteSearchCursorFragment to update. Its only behaviour of its own is
 * forwarding search-button clicks to the registered EventListener.
 */
package com.velmeren.UI.Shared.Components.RemoteSearch;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velmeren.R;

public class RemoteSearchFooter extends RelativeLayout {
    public Button button;
    public TextView infoTextView;
    public View emptyResultView;
    public TextView emptyResultTextView;
    public ProgressBar progressBar;

    /**
     * Protected, so it is visible only to subclasses and to classes in the same package, such as
     * RemoteSearchCursorFragment.
     */
    protected interface EventListener {
        void onSearchButtonPressed();
    }

    private EventListener mListener;
    public EventListener getListener() {
        return mListener;
    }
    public void setListener(EventListener listener) {
        mListener = listener;
    }

    private boolean mCompanyWise;

    public RemoteSearchFooter(final Context context) {
        this(context, null);
    }

    public RemoteSearchFooter(Context context, AttributeSet attrs) {
        super(context, attrs);

        instanceInitialize();
    }

    protected void instanceInitialize() {
        LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflating with attachToRoot true makes the layout's views children of this
        // RelativeLayout, so findViewById on this finds them.
        inflater.inflate(R.layout.footer_remote_search, this, true);

        this.button = (Button)findViewById(R.id.search_button);
        this.infoTextView = (TextView)findViewById(R.id.info_message_text_view);
        this.emptyResultView = findViewById(R.id.empty_result_view);
        this.emptyResultTextView = (TextView)findViewById(R.id.empty_result_text_view);
        this.progressBar = (ProgressBar)findViewById(R.id.progress_bar);

        button.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without a listener, clicks are ignored.
                if (getListener() != null) {
                    getListener().onSearchButtonPressed();
                }
            }
        });
    }
}
