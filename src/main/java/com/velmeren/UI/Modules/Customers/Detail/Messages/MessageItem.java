/*
 * Shows one chat message bubble whose layout depends on whether the message is incoming or
 * outgoing. The constructor inflates the chosen layout into this view and looks up its text fields
 * and three image slots by id. Callers then fill the text, status and date through the setters and
 * load pictures into the slots from getImageList.
 */
package com.velmeren.UI.Modules.Customers.Detail.Messages;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velmeren.R;
import com.velmeren.UI.Shared.Controls.RoundedCornersImageView;

import java.util.ArrayList;
import java.util.List;

public class MessageItem extends LinearLayout {
    private final TextView messageTextView;
    private final TextView statusTextView;
    private final TextView dateTextView;

    private final List<RoundedCornersImageView> imageList = new ArrayList<>();

    public MessageItem(Context context, boolean incomeMessage) {
        super(context);

        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Incoming messages (incomeMessage true) get the receive layout and outgoing ones the send
        // layout; both layouts are expected to define the same view ids looked up below.
        int layoutId = incomeMessage ? R.layout.item_message_recive : R.layout.item_message_send;
        inflater.inflate(layoutId, this, true);

        messageTextView = (TextView) findViewById(R.id.message_text_view);
        statusTextView = (TextView) findViewById(R.id.status_text_view);
        dateTextView = (TextView) findViewById(R.id.date_text_view);
        // The three image slots are looked up by id and kept in fixed order, so index 0 of the
        // list is the first image view, 1 the second and 2 the third.
        RoundedCornersImageView imageView1 = (RoundedCornersImageView) findViewById(R.id.networkImageView1);
        RoundedCornersImageView imageView2 = (RoundedCornersImageView) findViewById(R.id.networkImageView2);
        RoundedCornersImageView imageView3 = (RoundedCornersImageView) findViewById(R.id.networkImageView3);

        imageList.add(imageView1);
        imageList.add(imageView2);
        imageList.add(imageView3);

        // Making the message text focusable, long-clickable and selectable lets the user select
        // and copy it from the bubble.
        messageTextView.setFocusable(true);
        messageTextView.setFocusableInTouchMode(true);
        messageTextView.setLongClickable(true);
        messageTextView.setTextIsSelectable(true);
    }

    /**
     * Returns the field itself, so callers work directly on the three image views held by this
     * item.
     */
    public List<RoundedCornersImageView> getImageList() {
        return imageList;
    }

    public void setMessageText(String messageText) {
        this.messageTextView.setText(messageText);
    }

    public TextView getMessageTextView() {
        return messageTextView;
    }

    public void setMessageStatus(String status) {
        this.statusTextView.setText(status);
    }

    public void setMessageDate(String date) {
        this.dateTextView.setText(date);
    }

}
