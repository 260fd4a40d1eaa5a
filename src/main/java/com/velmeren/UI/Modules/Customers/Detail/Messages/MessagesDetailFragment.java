/*
 * Shows one customer's message conversation, lets the user write a text message with optional
 * photos, and sends it. Selecting a customer runs setConversation, which starts a fetch task; when
 * it succeeds the fragment reloads the conversation, clears the screen in invalidateView and
 * rebuilds it in renderMessagesList. The composer filters typed characters, keeps a live counter,
 * can be filled from a template dialog, and holds up to three photo slots in photoPickers. Sending
 * adds the message to the screen straight away, resets the photo slots and then starts a send
 * task. Two broadcast receivers react to conversation syncs and to the camera permission result; a
 * deferred camera launch is held in mPendingRequestAction until that result arrives.
 */
package com.velmeren.UI.Modules.Customers.Detail.Messages;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.velmeren.DB.Models.DBConversation;
import com.velmeren.DB.Models.DBConversationMessage;
import com.velmeren.DB.Models.DBConversationMessageMedia;
import com.velmeren.DB.Models.DBCustomer;
import com.velmeren.DB.Models.DBMessageTemplates;
import com.velmeren.Helpers.ICDevice;
import com.velmeren.Helpers.Input.InputFilterHelper;
import com.velmeren.Helpers.Input.MessageInputHelper;
import com.velmeren.Helpers.Input.ValueInputFilter;
import com.velmeren.Helpers.LocaleHelper;
import com.velmeren.Helpers.TextWatcher.BaseTextWatcher;
import com.velmeren.R;
import com.velmeren.Syncronization.Listeners.TaskCompletionListener;
import com.velmeren.Syncronization.Listeners.TaskWithResultCompletionListener;
import com.velmeren.Syncronization.Specific.ConversationMessageGetTask;
import com.velmeren.Syncronization.Specific.ConversationMessageSendTask;
import com.velmeren.UI.Modules.Customers.CustomerDetailPopup;
import com.velmeren.UI.Shared.Components.ICAlertDialog;
import com.velmeren.UI.Shared.Components.ICProgressDialog;
import com.velmeren.UI.Shared.Controls.FranposCamera;
import com.velmeren.UI.Shared.Controls.MaterialGlyphButton;
import com.velmeren.UI.Shared.Controls.PhotoPicker;
import com.velmeren.UI.Shared.Controls.RoundedCornersImageView;
import com.velmeren.UI.Shared.Images.ViewImagesDialog;
import com.velmeren.isskit.DB.SyncableEntity;
import com.velmeren.isskit.Helpers.AssetManager;
import com.velmeren.isskit.Helpers.BroadcastManager;
import com.velmeren.isskit.Helpers.DateUtil;
import com.velmeren.isskit.Helpers.Image.ImageLoadingManager;
import com.velmeren.isskit.Helpers.LocalizationManager;
import com.velmeren.isskit.Helpers.LogManager;
import com.velmeren.isskit.UI.Components.Navigation.ICFragment;
import com.velmeren.isskit.Webservice.ICJsonTask;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.json.JSONObject;

public class MessagesDetailFragment extends ICFragment implements MessageTemplatesDialog.EventListener {

    private View view;
    private ViewGroup messagesLayout;
    private Button customerNameButton;
    private TextInputLayout inputTextLayout;
    private TextInputEditText inputText;
    private MaterialGlyphButton templateButton;
    private TextView messageInfoTextView;
    private TextView messageHelperTextView;
    private TextView messageCounterTextView;
    private ViewGroup pickersLayout;
    private DBConversation conversation;

    private ConversationMessageGetTask conversationMessageGetTask = null;
    private ConversationMessageSendTask conversationMessageSendTask = null;
    /**
     * Set only when the camera permission is missing at the moment a photo slot is tapped. It is
     * run, and clears itself, once permissionGrantedReceiver sees the permission granted.
     */
    private Runnable mPendingRequestAction = null;
    /**
     * Photo slots keyed by PickerId, with at most three entries. After each captured photo a new
     * empty slot is added, so the user can attach another photo until all three are used.
     */
    Map<PickerId, PhotoPicker> photoPickers = new HashMap<PickerId, PhotoPicker>();

    public DBConversation getConversation() {
        return conversation;
    }

    /**
     * Uses the same format code as getStartDate. The result is the date shown on a message added
     * on this device before the server has it.
     */
    public String getFormattedCurrentDate() {
        return LocalizationManager.formatDate(new Date(), 131093);
    }

    @Override
    protected void observeBroadcasts(boolean isSubscribe) {
        // The permission result is observed as a sticky broadcast and cleared at 119 once it is
        // handled, so a grant sent while this receiver was not subscribed can still reach it.
        BroadcastManager.observeBroadcasts(isSubscribe, this.newMessageReceiver, DBConversation.CONVERSATION_DID_SYNC);
        BroadcastManager.observeStickyBroadcast(isSubscribe, "RUNTIME_PERMISSION_GRANTED", this.permissionGrantedReceiver);
    }

    /**
     * Runs the deferred camera launch only if the fragment is shown, a launch is waiting, the
     * request id is the camera one and at least one permission was granted.
     */
    private final BroadcastReceiver permissionGrantedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            // Without a visible view the pending launch would start an activity for a hidden
            // fragment, so the broadcast is left for a later subscription.
            if (getView() == null || !isVisible() || mPendingRequestAction == null) {
                return;
            }

            int requestId = 0;
            if (intent != null) {
                requestId = intent.getIntExtra("EXTRA_RUNTIME_PERMISSION_REQUEST_ID", 0);
            }

            // Only handle the camera permission request
            if (requestId != FranposCamera.REQUEST_CAMERA_PERMISSION_ID) {
                return;
            }

            // Cleared only after the request id matches, so results for other permission requests
            // stay available to their own receivers.
            BroadcastManager.clearStickyBroadcast("RUNTIME_PERMISSION_GRANTED");

            int[] grantResults = intent.getIntArrayExtra("EXTRA_RUNTIME_PERMISSIONS_GRANT_RESULTS");
            if (grantResults == null) {
                return;
            }

            // A single granted entry is enough. For example, results of [DENIED, GRANTED] count as
            // granted.
            boolean isAccessGranted = false;
            for(int result : grantResults) {
                if (result == PackageManager.PERMISSION_GRANTED) {
                    isAccessGranted = true;
                    break;
                }
            }

            if (!isAccessGranted) {
                ICAlertDialog.toastMessage(R.string.camera_permission_not_granted);
                return;
            }

            // The runnable sets mPendingRequestAction back to null before it starts the camera, so
            // a repeated broadcast cannot launch it twice.
            mPendingRequestAction.run();
        }
    };

    /**
     * After a conversation sync this fetches messages only when the conversation reports unread
     * messages. It then redraws from the messages already stored, and the fetch task redraws again
     * when it finishes.
     */
    private final BroadcastReceiver newMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            if (null != conversation && conversation.unreadMessages > 0) {
                Date lastModifiedTime = DBConversationMessage.getLastModifiedTime(conversation.id);
                String start;
                if (lastModifiedTime != null) {
                    start = getStartDate(lastModifiedTime);
                } else {
                    start = getStartDate(null);
                }
                // The fetch starts at the time of the newest stored message, or one year back if
                // none is stored, and asks for 10 messages.
                requestConversationMessage(conversation.id, start, null, 10);
                invalidateView();
                renderMessagesList();
            }
        }
    };

    /**
     * With null, the start is one year before now; otherwise it is the given time. Either way the
     * result is formatted with the same format code as getFormattedCurrentDate.
     */
    public String getStartDate(Date lastModifiedTime) {
        Date startDate = DateUtil.addYearsToDate(DateUtil.now(), -1);
        if (lastModifiedTime != null) {
            startDate = lastModifiedTime;
        }
        return LocalizationManager.formatDate(startDate, 131093);
    }

    /**
     * Three photo slots with ids 0, 1 and 2. Each id serves as the activity request code when
     * launching the picker and as the view id of the slot's container.
     */
    public enum PickerId {
        Picker1(0),
        Picker2(1),
        Picker3(2);
        private final int id;

        PickerId(int id) {
            this.id = id;
        }

        /**
         * Returns null for any other code, so onActivityResult ignores results that do not belong
         * to a photo slot.
         */
        public static PickerId getById(int requestCode) {
            for (PickerId entity : values()) {
                if (entity.id == requestCode) {
                    return entity;
                }
            }
            return null;

        }
    }

    /**
     * The id is used to look up the DBConversation. The call counts as a refresh when it points to
     * the conversation already shown, compared by mobileId.
     */
    public void setConversation(Integer customerId, boolean showLoader) {
        DBConversation conversation = null;
        if (customerId != null) {
            conversation = SyncableEntity.findById(DBConversation.class, customerId);
        }
        boolean isRefresh = this.conversation != null && conversation != null && this.conversation.mobileId.equals(conversation.mobileId);

        this.conversation = conversation;
        // Switching to another conversation discards any photos attached for the old one. The
        // pickersLayout check skips this before onCreateView has run.
        if (!isRefresh && pickersLayout != null) {
            refreshPhotoPickers();
        }
        // A fetch runs for a different conversation, or for the same one when showLoader is false.
        // Otherwise (no id, or the same conversation with showLoader true) the conversation is set
        // to null and invalidateView hides the view.
        if (customerId != null && (!isRefresh || !showLoader)) {
            Date lastModifiedTime = DBConversationMessage.getLastModifiedTime(customerId);
            String start;
            if (lastModifiedTime != null) {
                start = getStartDate(lastModifiedTime);
            } else {
                start = getStartDate(null);
            }
            requestConversationMessage(customerId, start, null, 10);
        } else {
            this.conversation = null;
            invalidateView();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_detail_messages,
                container, false);

        this.messagesLayout = view.findViewById(R.id.messages_layout);
        this.pickersLayout = view.findViewById(R.id.pickers_layout);
        this.customerNameButton = view.findViewById(R.id.customer_name_button);
        this.templateButton = view.findViewById(R.id.materialGlyphSmsTemplateButton);
        this.inputText = view.findViewById(R.id.message_Input_Text);
        this.inputTextLayout = view.findViewById(R.id.text_input_layout);
        MaterialGlyphButton sendButton = view.findViewById(R.id.materialGlyphSendButton);
        this.messageInfoTextView = view.findViewById(R.id.message_info_text_view);
        this.messageHelperTextView = view.findViewById(R.id.message_helper_text);
        this.messageCounterTextView = view.findViewById(R.id.message_character_counter);

        // Restricts typed characters to the set given to ValueInputFilter. Templates pass through
        // the same filter in onMessageTemplateSelected.
        InputFilterHelper.applyFilter(inputText, new ValueInputFilter("A-Za-z0-9 \\r\\n@\u00a3$\u00a5\u00e8\u00e9\u00f9\u00ec\u00f2\u00c7\u00d8\u00f8\u00c5\u00e5\u0394_\u03a6\u0393\u039b\u03a9\u03a0\u03a8\u03a3\u0398\u039e\u00c6\u00e6\u00df\u00c9!\"#$%&'()*+,\\-./:;<=>?\u00a1\u00c4\u00d6\u00d1\u00dc\u00a7\u00bf\u00e4\u00f6\u00f1\u00fc\u00e0^{}\\\\\\[~\\]|\u20ac"));
        // Shows the counter and info texts for an empty message before anything is typed.
        updateSmsMessageInfo(null);

        inputText.addTextChangedListener(new BaseTextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                updateSmsMessageInfo(s);
            }
        });

        templateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MessageTemplatesDialog dialog = new MessageTemplatesDialog();
                dialog.setListener(MessagesDetailFragment.this);
                dialog.show(getFragmentManager(), dialog.getTag());
            }
        });

        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // getText() can return null, so the send is skipped in that case.
                if (inputText.getText() != null) {
                    sendMessage(inputText.getText().toString());
                }
            }
        });

        // Hides the whole view until setConversation has supplied a conversation.
        invalidateView();

        return view;
    }

    /**
     * Called with null at start-up and then with every text change, so the counter and info texts
     * always match the input.
     */
    private void updateSmsMessageInfo(CharSequence text) {
        MessageInputHelper.setSmsMessageInfo(text, messageInfoTextView, messageHelperTextView);
        MessageInputHelper.setCounterValue(text, messageCounterTextView, MessageInputHelper.CounterType.Counter);
    }


    /**
     * Hides the whole view without a conversation. With one, it clears all rendered messages and
     * adds a single empty picker slot if none is shown, so callers must render messages again afterwards.
     */
    private void invalidateView() {
        if (view == null) {
            return;
        }

        DBConversation conversation = getConversation();
        boolean hasConversation = conversation != null;
        view.setVisibility(hasConversation ? View.VISIBLE : View.GONE);

        if (conversation == null) {
            return;
        }

        messagesLayout.removeAllViews();
        // Makes sure at least one empty photo slot is shown when a conversation is displayed.
        if (pickersLayout.getChildCount() == 0) {
            refreshPhotoPickers();
        }

        // Read once here, so a tap on the name button opens the popup for the customer as it was
        // at the time of this call.
        final DBCustomer customer = conversation.getCustomer();
        final View.OnClickListener customerClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CustomerDetailPopup.show(getChildFragmentManager(), customer);
            }
        };

        this.customerNameButton.setOnClickListener(customerClickListener);
        this.customerNameButton.setText(conversation.contactName);

        // Tablets show the helper text and hide the info text; phones do the reverse.
        boolean isTablet = ICDevice.isTablet();
        this.messageInfoTextView.setVisibility(isTablet ? View.GONE : View.VISIBLE);
        this.messageHelperTextView.setVisibility(isTablet ? View.VISIBLE : View.GONE);
    }

    /**
     * With null, this takes the first free slot in PickerId order; for example, if Picker1 and
     * Picker3 are in use it takes Picker2. With three slots in use it does nothing.
     */
    private void addPhotoPicker(PickerId pickerId) {
        if (photoPickers.size() == 3) {
            return;
        }
        if (pickerId == null)
        {
            for (PickerId entity : PickerId.values()) {
                if (!photoPickers.containsKey(entity)) {
                    pickerId = entity;
                    break;
                }
            }
            if (pickerId == null)
                return;
        }
        PhotoPicker photoPicker = new PhotoPicker(getActivity(), null);
        // A final copy is needed because the click listeners below capture it.
        PickerId finalPickerId = pickerId;
        final Drawable backgroundRectRadius = getResources().getDrawable(R.drawable.shape_rect_background_rounded_r5);


        photoPicker.getStartPhotoPickerButton().setTextSize(AssetManager.dpToPx(28));
        photoPicker.getStartPhotoPickerButton().setBackground(backgroundRectRadius);



        photoPicker.getRoundedCornersImageView().setCornerRadius(AssetManager.dpToPx(5));

        photoPicker.getPaddingLayout().setPaddingRelative(0, AssetManager.dpToPx(10), AssetManager.dpToPx(10), 0);
        photoPicker.getClearPhotoPickerButton().setWidth(AssetManager.dpToPx(20));
        photoPicker.getClearPhotoPickerButton().setHeight(AssetManager.dpToPx(20));
        photoPicker.getClearPhotoPickerButton().setTextSize(AssetManager.dpToPx(20));

        photoPicker.getStartPhotoPickerButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startPhotoPicker(finalPickerId);
            }
        });

        photoPicker.getRoundedCornersImageView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showImageDialog(getParamFromPickerId(finalPickerId));
            }
        });

        photoPicker.getClearPhotoPickerButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deletePhotoPicker(finalPickerId);
            }
        });
        // The slot is registered before its view is attached. The view goes in a 50dp container
        // whose id is the slot id, so deletePhotoPicker can find it by id.
        photoPickers.put(pickerId, photoPicker);

        LinearLayout frameLayout = new LinearLayout(getActivity());
        frameLayout.setGravity(4);
        frameLayout.setId(pickerId.id);
        frameLayout.setLayoutParams(new ViewGroup.LayoutParams(AssetManager.dpToPx(50), AssetManager.dpToPx(50)));
        // Index 0 puts each new slot before the existing ones.
        pickersLayout.addView(frameLayout, 0);
        frameLayout.addView(photoPicker);

    }

    /**
     * Builds one path per slot in the map's iteration order. It also finds the tapped slot's
     * position in that list, so the image viewer opens on that photo.
     */
    private Pair<Integer, List<String>> getParamFromPickerId(PickerId pickerId) {
        List<String> images = new ArrayList<>();
        int selectedIndex = 0;
        for (Map.Entry<PickerId, PhotoPicker> pair : photoPickers.entrySet()){
            images.add(pair.getValue().getImagePath());
            if (pair.getKey() == pickerId)
            {
                selectedIndex = images.size() - 1;
            }
        }
        return new Pair<>(selectedIndex, images);
    }

    private void showImageDialog(Pair<Integer, List<String>> Args) {
        List<String> images = Args.second;
        ViewImagesDialog dialog = new ViewImagesDialog();
        dialog.setTitle(LocalizationManager.getString(R.string.app_name_messages));
        dialog.setImages(images);
        dialog.setImageIndex(Args.first);
        dialog.show(getFragmentManager(), "IMAGE_VIEW_DIALOG");
    }

    /**
     * Removes the slot from the map and its container from the layout. If the two slots left both
     * hold photos, an empty slot is added back under the same id, so the user can pick again.
     */
    private void deletePhotoPicker(PickerId pickerId) {
        for (Iterator<Map.Entry<PickerId, PhotoPicker>> it = photoPickers.entrySet().iterator();
             it.hasNext();){
            if (it.next().getKey().equals(pickerId))
                it.remove();
        }
        LinearLayout frameLayout = pickersLayout.findViewById(pickerId.id);
        pickersLayout.removeView(frameLayout);

        boolean hasEmpty = false;
        for (Map.Entry<PickerId, PhotoPicker> pair : photoPickers.entrySet()){
            if (pair.getValue().getImage() == null)
                hasEmpty = true;
        }
        // For example, with three filled slots, deleting one leaves two filled ones and adds a new
        // empty slot. With one filled and one empty, deleting the filled one leaves only the empty
        // slot.
        if (photoPickers.size() == 2 && !hasEmpty)
            addPhotoPicker(pickerId);
    }



    private void sendMessage(String text) {
        // Empty text with a single slot is ignored. A single slot is what refreshPhotoPickers
        // leaves when nothing has been captured.
        if (TextUtils.isEmpty(text) && photoPickers.size() == 1){
            return;
        }

        final int maxLenght = 400;
        // Texts longer than 400 characters show the error and stay in the input; for example, 401
        // characters are rejected.
        if (text.length() > maxLenght) {
            ICAlertDialog.error(LocalizationManager.getString(R.string.message_limit_error, maxLenght));
            return;
        }

        String messageDate = getFormattedCurrentDate();
        // The message is added to the screen as "Undelivered" with the current date before the
        // send task runs. The send completion does not change this status.
        MessageItem messageObject = new MessageItem(getActivity(), false);
        messageObject.setMessageText(text);
        messageObject.setMessageStatus("Undelivered");
        messageObject.setMessageDate(messageDate);

        List<String> imagePaths = new ArrayList<>();
        JSONObject mediaObject = new JSONObject();
        int index = 0;
        // index counts only slots that hold a path, so photos fill the message's image views from
        // the first one without gaps. For example, slots with [no photo, a, b] fill views 0 and 1.
        for (Map.Entry<PickerId, PhotoPicker> pair : photoPickers.entrySet()){
            String imagePath = pair.getValue().getImagePath();
            if (imagePath != null) {
                RoundedCornersImageView imageView = messageObject.getImageList().get(index);
                final String finalImagePath = imagePath;
                imageView.setImageUrl(finalImagePath, ImageLoadingManager.getImageLoader());
                imageView.setVisibility(View.VISIBLE);
                imageView.setCornerRadius(5);
                imagePaths.add(finalImagePath);

                try {
                    // Each photo is keyed by the file name after the last '/' and stored as the
                    // base64 of its bitmap. A failure is only logged, and the photo still shows on
                    // screen.
                    mediaObject.put(finalImagePath.substring(finalImagePath.lastIndexOf('/') + 1),
                            AssetManager.toBase64(pair.getValue().getImage()));
                } catch (Exception e) {
                    LogManager.log("Failed put mediaObject: %s", e.getMessage());
                }
                index++;
            }
        }
        for (int i = 0; i < imagePaths.size(); i++) {
            final int finalI = i;
            // Every image view opens the viewer on the full list of this message's paths, starting
            // at its own position.
            messageObject.getImageList().get(i).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showImageDialog(new Pair<>(finalI, imagePaths));
                }
            });
        }

        inputText.setText("");
        messagesLayout.addView(messageObject);
        // Resetting after the item has been built means the slots' paths and bitmaps have already
        // been copied into imagePaths and mediaObject.
        refreshPhotoPickers();
        scrollToLastMessage();

        startSendMessageTask(conversation,  text, mediaObject);
    }

    /**
     * Asks the scroll parent to bring the last message into view. It then gives focus back to the
     * view that had it before, such as the text input.
     */
    private void scrollToLastMessage() {
        if (view == null) {
            return;
        }
        View focusedChild = view.findFocus();
        int count = messagesLayout.getChildCount();
        View v = messagesLayout.getChildAt(count-1);
        messagesLayout.getParent().requestChildFocus(v,v);
        if (focusedChild != null) {
            focusedChild.requestFocus();
        }
    }

    /**
     * Clearing the map first means addPhotoPicker(null) always picks Picker1, leaving one empty
     * slot.
     */
    private void refreshPhotoPickers() {
        pickersLayout.removeAllViews();
        photoPickers.clear();
        addPhotoPicker(null);
    }

    /**
     * With the camera permission present the picker starts at once, using the slot id as request
     * code. Without it, the launch is stored and permissionGrantedReceiver runs it after the
     * permission is granted.
     */
    private void startPhotoPicker(final PickerId pickerId) {
        if (!FranposCamera.isAvailable(getActivity())) {
            ICAlertDialog.toastMessage(R.string.camera_not_available);
            return;
        }
        final Intent intent = PhotoPicker.getIntentPhotoPicker();

        if (FranposCamera.hasCameraPermission(getActivity())) {
            try {
                startActivityForResult(intent, pickerId.id);
            } catch (ActivityNotFoundException e) {
                // If no activity can handle the intent, only the stack trace is printed and the
                // slot stays empty.
                e.printStackTrace();
            }
        } else {
            mPendingRequestAction = new Runnable() {
                @Override
                public void run() {
                    mPendingRequestAction = null;
                    startActivityForResult(intent, pickerId.id);
                }
            };
            FranposCamera.requestCameraPermission(getActivity());
        }
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Maps the request code back to its slot. Results that are not for a photo slot stop here.
        PickerId pickerId = PickerId.getById(requestCode);
        if (pickerId == null)
            return;

        if (resultCode == Activity.RESULT_OK) {
            Bitmap bitmap = null;
            try {
                // The bitmap comes from PhotoPicker's static state, not from the returned Intent.
                bitmap = PhotoPicker.getResizeBitmapWithDate();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // If resizing fails there is no image to send, so the slot is left empty.
            if (bitmap == null)
                return;
            String imagePath = PhotoPicker.getPhotoPath();
            imagePath = "file://" + imagePath;
            setImagePicker(Objects.requireNonNull(photoPickers.get(pickerId)), imagePath);
            Objects.requireNonNull(photoPickers.get(pickerId)).setImage(bitmap);
            Objects.requireNonNull(photoPickers.get(pickerId)).setImagePath(imagePath);
            // Adds the next empty slot; once three slots exist this does nothing.
            addPhotoPicker(null);
        }
    }

    /**
     * Replaces the slot's start button with the photo and a clear button.
     */
    private void setImagePicker(PhotoPicker photoPicker, String imagePath) {
        photoPicker.getRoundedCornersImageView().setImageUrl(imagePath, ImageLoadingManager.getImageLoader());
        photoPicker.getRoundedCornersImageView().setVisibility(View.VISIBLE);
        photoPicker.getStartPhotoPickerButton().setVisibility(View.GONE);
        photoPicker.getClearPhotoPickerButton().setVisibility(View.VISIBLE);
    }

    /**
     * A running fetch is stopped first, so only the newest request updates the screen. The loader
     * stays visible until the completion dismisses it.
     */
    public void requestConversationMessage(Integer customerId, String startDate , String endDate, int limit) {
        if (null != conversationMessageGetTask) {
            conversationMessageGetTask.stop();
            conversationMessageGetTask = null;
        }

        ICProgressDialog.loading();

        this.conversationMessageGetTask = new ConversationMessageGetTask(customerId, startDate, endDate, limit, new TaskWithResultCompletionListener<String>() {
            @Override
            public void onCompleted(ICJsonTask wrapper, boolean success, String errorMessage, String result) {
                // only dismiss the loader if activity was already detached
                if (getView() == null || !isResumed()) {
                    ICProgressDialog.dismiss();
                    return;
                }

                conversationMessageGetTask = null;
                if (success) {
                    ICProgressDialog.dismiss();
                    // On success the result string is the conversation id. It is parsed to reload
                    // the conversation before the view is rebuilt, and null leaves the view
                    // hidden.
                    conversation = result != null ? SyncableEntity.findById(DBConversation.class, Integer.parseInt(result)) : null;
                    invalidateView();
                    renderMessagesList();
                    // Sends MessagesListFragment.NEW_CONVERSATION after each successful fetch.
                    BroadcastManager.sendBroadcast(new Intent(MessagesListFragment.NEW_CONVERSATION));
                } else {
                    // A null error message is replaced with the general LocaleHelper.ERROR text.
                    ICAlertDialog.error((errorMessage == null) ? LocaleHelper.ERROR : errorMessage);
                    ICProgressDialog.dismiss();
                }
            }
        });
        this.conversationMessageGetTask.execute();
    }

    /**
     * A running send is stopped before the new one starts. A successful send only dismisses the
     * loader, since the message was already drawn by sendMessage.
     */
    public void startSendMessageTask(DBConversation conversation, String messageText, JSONObject mediaObject) {
        if (null != conversationMessageSendTask) {
            conversationMessageSendTask.stop();
            conversationMessageSendTask = null;
        }

        ICProgressDialog.loading();
        this.conversationMessageSendTask = new ConversationMessageSendTask(conversation, messageText, mediaObject, new TaskCompletionListener() {
            @Override
            public void onCompleted(ICJsonTask wrapper, boolean success, String errorMessage) {
                // only dismiss the loader if activity was already detached
                if (getView() == null || !isResumed()) {
                    ICProgressDialog.dismiss();
                    return;
                }

                conversationMessageSendTask = null;
                if (success) {
                    ICProgressDialog.dismiss();
                } else {
                    ICProgressDialog.dismiss();
                    ICAlertDialog.error((errorMessage == null) ? LocaleHelper.ERROR : errorMessage);
                }
            }
        });
        this.conversationMessageSendTask.execute();
    }

    /**
     * Appends views without clearing messagesLayout, so each caller runs invalidateView first to
     * avoid duplicate messages.
     */
    public void renderMessagesList() {
        DBConversation conversation = getConversation();
        if (null == conversation) {
            return;
        }
        List<DBConversationMessage> messages = DBConversationMessage.getMessagesByCustomerId(conversation.customerId);
        if (null == messages || messages.isEmpty()) {
            return;
        }
        MessageItem messageObject;
        for (DBConversationMessage conversationMessage : messages){
            messageObject = new MessageItem(getActivity(), conversationMessage.isReceived);
            messageObject.setMessageText(conversationMessage.text);
            messageObject.setMessageStatus(conversationMessage.statusText);
            messageObject.setMessageDate(conversationMessage.date);
            List<DBConversationMessageMedia> imageUrlList = DBConversationMessageMedia.getMediaByMessageId(conversationMessage.messageId);
            if (imageUrlList != null){
                List<String> imagePaths = new ArrayList<>();
                for (DBConversationMessageMedia m : imageUrlList){
                    // Only media marked as images are shown; any other media is skipped.
                    if (m.isImage)
                        imagePaths.add(m.url);
                }

                for (int i = 0; i < imagePaths.size(); i++) {
                    // At most the first three images get image views. For example, with five
                    // images, views 0 to 2 are filled, yet tapping any of them opens the viewer on
                    // all five paths.
                    if (i>2) {
                        break;
                    }
                    RoundedCornersImageView imageView = messageObject.getImageList().get(i);
                    imageView.setImageUrl(imagePaths.get(i), ImageLoadingManager.getImageLoader());
                    imageView.setVisibility(View.VISIBLE);
                    imageView.setCornerRadius(5);
                    final int finalI = i;
                    imageView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            showImageDialog(new Pair<>(finalI, imagePaths));
                        }
                    });
                }

            }
            messagesLayout.addView(messageObject);
        }
        scrollToLastMessage();
    }

    @Override
    public void onMessageTemplateSelected(DBMessageTemplates messageTemplate) {

        if (null == messageTemplate) {
            return;
        }

        DBConversation conversation = getConversation();
        if (conversation == null) {
            return;
        }

        DBCustomer customer = conversation.getCustomer();
        if (customer == null) {
            return;
        }

        // Missing names become empty text; for example, "Hi %CustomerFirstName%" with no first
        // name gives "Hi ".
        String messageBody = messageTemplate.content
                .replace("%CustomerFirstName%", customer.firstName != null ? customer.firstName : "")
                .replace("%CustomerLastName%", customer.lastName != null ? customer.lastName : "");
        // Runs the template through the input's filter so the text obeys the same character rules
        // as typing. The result replaces the whole input.
        String filteredMessageBody = InputFilterHelper.validateValue(inputText, messageBody);
        inputText.setText(filteredMessageBody);
    }
}
