/*
 * Lets the cashier settle an order against a RezExpert hotel reservation: search by unit or guest
 * name, pick a guest row, then charge the requested amount to that reservation. A search sends
 * RezExpertGetReservationsTask, an XML request made of a session login followed by the lookup
 * method. Its parsed Client rows replace the shared reservation list, which both
 * ReservationsAdapter and setState read. Tapping a row stores mSelectedClient and enables the
 * charge button. Charging sends RezExpertChargeReservationTask and, when the server reports
 * success, records a DBPayment carrying the reservation details as JSON. setState decides which
 * panel is shown, and the tasks' onError returns the page to Default.
 */
package com.velmeren.UI.Modules.Register.Payments.Subpages;

import android.os.Bundle;
import android.text.Html;
import android.text.InputType;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.velmeren.DB.Models.DBCompany;
import com.velmeren.DB.Models.DBPayment;
import com.velmeren.Helpers.Money;
import com.velmeren.Helpers.Settings;
import com.velmeren.R;
import com.velmeren.UI.Modules.Register.Payments.PaymentMethodPageFragment;
import com.velmeren.UI.Shared.Components.ICAlertDialog;
import com.velmeren.UI.Shared.Controls.ClearableEditText;
import com.velmeren.UI.Shared.Forms.FormItem;
import com.velmeren.UI.Shared.Forms.SegmentedControlFormItem;
import com.velmeren.isskit.Helpers.LocalizationManager;
import com.velmeren.isskit.Webservice.XmlTask;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONObject;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class RezExpertPaymentFragment extends PaymentMethodPageFragment implements FormItem.EventListener {

    /**
     * Default shows the search form, Wait shows the spinner, and SearchResult shows the list (or
     * the empty-result text). FinalScreen and Error match no panel in setState, so they hide all
     * of them.
     */
    public enum State {
        Default,
        Wait,
        SearchResult,
        FinalScreen,
        Error
    }

    private Button mChargeButton;
    private ClearableEditText mSearchEditText;
    private SegmentedControlFormItem mSegmentedControlItem;
    private Button mSearchButton;
    private LinearLayout mSearchForm;
    private Button mCancelButton;
    private ProgressBar mProgressBar;
    private ListView mReservationListView;
    private TextView mEmptyResultTextView;
    private LinearLayout mSearchResultLinearLayout;
    /**
     * Sent as business_code in every request. It stays 0 when there is no current company or its
     * businessInfo is not an integer.
     */
    private int mBusinessCode = 0;
    private TextView mTotalTextView;

    private State mState = State.Default;

    public State getState() {
        return mState;
    }

    /**
     * Recomputes every panel's visibility from the new state on each call, so only one panel shows
     * at a time. It needs the views bound in onCreateView, and it ends with invalidateView to
     * refresh the hint and the charge button.
     */
    public void setState(State state) {
        mState = state;
        mSearchForm.setVisibility(mState == State.Default ? View.VISIBLE : View.GONE);
        mProgressBar.setVisibility(mState == State.Wait ? View.VISIBLE : View.GONE);
        final boolean isSearchResultVisible = mState == State.SearchResult;
        // The list field starts as an empty ArrayList, so this is safe on the first call, before
        // any search has run.
        final boolean isSearchResultEmpty = getReservationList().isEmpty();
        mSearchResultLinearLayout.setVisibility(isSearchResultVisible ? View.VISIBLE : View.GONE);
        mEmptyResultTextView.setVisibility(isSearchResultVisible && isSearchResultEmpty ? View.VISIBLE : View.GONE);
        invalidateView();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final DBCompany company = DBCompany.currentCompany();
        if (company != null) {
            try {
                // Integer.valueOf throws NumberFormatException for null as well as for non-numeric
                // text. Either case lands in the catch, which only shows a dialog and leaves the
                // code at 0.
                mBusinessCode = Integer.valueOf(company.businessInfo);
            }
            catch (NumberFormatException ex) {
                ICAlertDialog.error(LocalizationManager.getString(R.string.could_not_recognize_business_code, company.businessInfo));
            }
        }

        View view = inflater.inflate(R.layout.fragment_rez_expert_payment, container, false);

        mTotalTextView = (TextView) view.findViewById(R.id.totalTextView);
        mSearchForm = (LinearLayout) view.findViewById(R.id.searchForm);
        mSearchEditText = (ClearableEditText) view.findViewById(R.id.searchEditText);
        mSearchButton = (Button) view.findViewById(R.id.searchButton);
        mSegmentedControlItem = (SegmentedControlFormItem) view.findViewById(R.id.segmentedControlItem);
        mProgressBar = (ProgressBar) view.findViewById(R.id.progressBar);
        mReservationListView = (ListView) view.findViewById(R.id.listView);
        mCancelButton = (Button) view.findViewById(R.id.cancelButton);
        mChargeButton = (Button) view.findViewById(R.id.chargeButton);
        mEmptyResultTextView = (TextView) view.findViewById(R.id.emptyResultTextView);
        mSearchResultLinearLayout = (LinearLayout) view.findViewById(R.id.searchResultLinearLayout);

        mSearchButton.setOnClickListener(onSearchButtonClickListener);
        mCancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setState(State.Default);
            }
        });
        mChargeButton.setOnClickListener(mOnChargeButtonClickListener);

        // The segments show each SearchOption's localized toString label. Unit is preselected, so
        // the field starts with a numeric keyboard. Registering this fragment as listener lets
        // onFormItemValueChanged re-run invalidateView when the option changes.
        mSegmentedControlItem.setOptionsModels(Arrays.asList(SearchOption.values()));
        mSegmentedControlItem.setValue(SearchOption.Unit);
        mSegmentedControlItem.setListener(this);
        mSearchEditText.setOnKeyListener(mOnSearchEditKeyListener);
        mSearchEditText.setOnEditorActionListener(mOnSearchEditEditorActionListener);
        // The same getRequestedPaymentAmount value is what the charge task sends.
        mTotalTextView.setText(Money.formatCurrency(getRequestedPaymentAmount()));

        mReservationListView.setAdapter(new ReservationsAdapter());
        mReservationListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Reads the ListView's own checked position rather than the clicked index. If
                // nothing is checked, the earlier selection is kept.
                int checkedPosition = mReservationListView.getCheckedItemPosition();
                if (checkedPosition == ListView.INVALID_POSITION)
                    return;

                mSelectedClient = (RezExpertGetReservationsTask.Client) mReservationListView.getItemAtPosition(checkedPosition);
                invalidateView();
            }
        });

        // Starts on the search form. setState already calls invalidateView, so the next line
        // applies the same hint and button state again.
        setState(State.Default);
        invalidateView();

        return view;
    }

    private View.OnClickListener onSearchButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            startSearch();
        }
    };

    private View.OnKeyListener mOnSearchEditKeyListener = new View.OnKeyListener() {
        @Override
        public boolean onKey(View view, int keyCode, KeyEvent event) {
            // Enter starts the search and consumes the key; any other key falls through to normal
            // editing.
            if (keyCode == KeyEvent.KEYCODE_ENTER) {
                startSearch();
                return true;
            }
            return false;
        }
    };

    private TextView.OnEditorActionListener mOnSearchEditEditorActionListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
            // The keyboard's Done action triggers the same search as the button.
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                startSearch();
                return true;
            }
            return false;
        }
    };

    private View.OnClickListener mOnChargeButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Hides the search form and results while the charge request is in flight.
            setState(State.Wait);

            new RezExpertChargeReservationTask(mBusinessCode, mSelectedClient, getRequestedPaymentAmount()) {
                @Override
                protected void onReceivedValidXml(Element methodElement) {
                    // The task's own handler runs first and reports a failed charge as an error.
                    // The re-check below then stops a payment from being recorded in that case.
                    // For example, error success="0" returns here, while a response with no error
                    // element counts as success.
                    super.onReceivedValidXml(methodElement);

                    Element errorElement = (Element) getMethodElement().getElementsByTagName("error").item(0);
                    if (errorElement != null && !errorElement.getAttribute("success").equals("1"))
                        return;

                    DBPayment payment = RezExpertPaymentFragment.this.preparePayment(RezExpertPaymentFragment.this.getRequestedPaymentAmount());

                    // These reservation and guest details are stored as a JSON string on the
                    // payment, so the record can be traced back to the RezExpert reservation.
                    Map<String, Object> externalTransactionData = new HashMap<>();
                    externalTransactionData.put("reservationId", mSelectedClient.reservation.id);
                    externalTransactionData.put("rezNumber", mSelectedClient.reservation.rezNumber);
                    externalTransactionData.put("clientId", mSelectedClient.id);
                    externalTransactionData.put("clientName", mSelectedClient.name);
                    externalTransactionData.put("unitLabel", mSelectedClient.reservation.unitLabel);
                    externalTransactionData.put("typeLabel", mSelectedClient.reservation.typeLabel);
                    payment.externalTransactionData = new JSONObject(externalTransactionData).toString();

                    RezExpertPaymentFragment.this.notifyListenerOfFinishedPayment(payment);
                }
            }.execute();
        }
    };

    //region ...search building

    private void startSearch() {
        // Hides the keyboard before validation, so it closes even when the search is rejected.
        hideKeyboard();

        String query = mSearchEditText.getText().toString();
        SearchOption searchOption = (SearchOption) mSegmentedControlItem.getValue();

        // Only an empty query is rejected, by shaking the field. Whitespace-only text passes, and
        // searchOption is not checked.
        if (!validateSearchForm(query, searchOption))
            return;

        requestForReservations(query, searchOption);
    }

    /**
     * Returns true as long as the query has at least one character; the shake animation is the
     * only feedback on failure.
     */
    private boolean validateSearchForm(String query, SearchOption searchOption) {
        if (TextUtils.isEmpty(query)) {
            mSearchEditText.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.default_shake));
            return false;
        }
        return true;
    }

    private void requestForReservations(String query, SearchOption searchOption) {
        // Clears the previous checked row, so the charge button is disabled when setState runs
        // invalidateView and no stale row stays highlighted.
        mReservationListView.clearChoices();
        mReservationListView.invalidateViews();

        setState(State.Wait);

        new RezExpertGetReservationsTask(mBusinessCode, query, searchOption) {

            @Override
            protected void onReservationNodeListReceived(ArrayList<Client> clientList) {
                // Swaps in the new list and redraws the rows. SearchResult then shows either the
                // list or, if no Client came back, the empty-result text.
                RezExpertPaymentFragment.this.setReservationList(clientList);
                mReservationListView.invalidateViews();
                RezExpertPaymentFragment.this.setState(State.SearchResult);
            }

        }.execute();
    }

    //endregion

    @Override
    public void onFormItemStartEditing(FormItem item) {
    }

    @Override
    public void onFormItemEndEditing(FormItem item) {

    }

    @Override
    public void onFormItemValueChanged(FormItem item, Object newValue) {
        // Only the search-option control is relevant; switching it changes the field's keyboard
        // and hint.
        if (item == mSegmentedControlItem) {
            invalidateView();
        }
    }

    @Override
    public void onFormItemVisibilityChanged(FormItem item, boolean isVisible) {

    }

    /**
     * Name searches get a text keyboard and name hint; any other option (Unit) gets a numeric
     * keyboard and unit hint. The charge button is enabled only while a list row is checked, so
     * charging needs a selected client.
     */
    public void invalidateView() {
        int inputType;
        int hintResourceId;
        if (mSegmentedControlItem.getValue() == SearchOption.Name) {
            inputType = InputType.TYPE_CLASS_TEXT;
            hintResourceId = R.string.rezexpert_search_by_name_hint;
        }
        else {
            inputType = InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_NORMAL;
            hintResourceId = R.string.rezexpert_search_by_unit_hint;
        }
        mSearchEditText.setHint(hintResourceId);
        mSearchEditText.setInputType(inputType);

        boolean clientSelected = mReservationListView.getCheckedItemPosition() != View.NO_ID;
        mChargeButton.setEnabled(clientSelected);
    }

    //region ...value objects

    public enum SearchOption {
        /**
         * Each label is resolved once, when the enum class is initialized. A later language change
         * is not reflected in these strings.
         */
        Unit(R.string.rezexpert_search_by_unit),
        Name(R.string.rezexpert_search_by_name);

        private String mDescription;

        SearchOption(int resId) {
            mDescription = LocalizationManager.getString(resId);
        }

        @Override
        public String toString() {
            return mDescription;
        }
    }

    //endregion

    //region ...rezexpert tasks

    private abstract class RezExpertTask extends XmlTask {

        private Element mMethodNode;

        public Element getMethodElement() {
            return mMethodNode;
        }

        public void setMethodNode(Element methodNode) {
            this.mMethodNode = methodNode;
        }

        /**
         * Filled from the constructor argument; it shadows the fragment's field of the same name.
         */
        int mBusinessCode;

        protected abstract String methodName();

        public RezExpertTask(int businessCode) {
            super(1, null);
            this.mBusinessCode = businessCode;
        }

        @Override
        public String getUrl() {
            // Settings.isProduction picks between the production and profile consoles.
            if (Settings.isProduction())
                return "https://online.rezexpert.com/api-console/request";
            else
                return "https://profile.rezexpert.com/api-profile-console/request";
        }

        @Override
        protected void onError(Exception ex) {
            Log.i("error", ex.getMessage());
            ICAlertDialog.error(ex.getMessage());
            RezExpertPaymentFragment.this.setState(State.Default);
        }

        @Override
        protected String getRequestBody() {
            // For a unit search the body reads <?xml ...?><request><method
            // name="s2rxc-session-login" .../><method name="s2rxc-rezforpos-get"
            // business_code="42" unit_label="101" format="xml-clean"></method></request>.
            return "<?xml version=\"1.0\" encoding=\"" + getXmlEncoding() + "\"?><request>" + getApiMethodsDescription() + "</request>";
        }

        protected String getApiMethodsDescription() {
            // Login is always the first method, so the server opens the session before running the
            // method each subclass appends in the same request.
            String authMethod = "<method name=\"s2rxc-session-login\" login_type=\"2\"" +
                    " password=\"YOUR_PASSWORD\" user_name=\"YOUR_USER_NAME\" " +
                    "format=\"xml-clean\"></method>";
            return authMethod;
        }

        @Override
        protected boolean isReceivedResponseValid(Element topElement) {
            // Walks every child of the top element. A non-"success" faultcode on any method, login
            // included, fails the whole response with a message naming that method and adding its
            // faultmessage when present. A successful element whose name equals methodName()
            // becomes the method node; if several match, the last one wins.
            boolean isValid = super.isReceivedResponseValid(topElement);

            NodeList childNodes = topElement.getChildNodes();
            for (int nodeIndex = 0; nodeIndex < childNodes.getLength(); nodeIndex++) {
                Node childNode = childNodes.item(nodeIndex);
                String methodName = childNode.getNodeName();
                NamedNodeMap methodAttributes = childNode.getAttributes();
                // Text and other non-element nodes have no attributes and are skipped, as are
                // elements without a faultcode.
                if(methodAttributes == null)
                    continue;
                Node methodFaultCode = methodAttributes.getNamedItem("faultcode");
                if(methodFaultCode == null)
                    continue;

                String methodFaultCodeValue = methodFaultCode.getNodeValue();
                if (!TextUtils.isEmpty(methodFaultCodeValue) && methodFaultCodeValue.equals("success")) {
                    if (methodName.equals(methodName())) {
                        setMethodNode((Element) childNode);
                    }
                }
                else {
                    String errorMessage = String.format(LocalizationManager.getString(R.string.method_has_failed), methodName);
                    Node methodFaultMessage = methodAttributes.getNamedItem("faultmessage");
                    if (methodFaultMessage != null)
                        errorMessage += " " + String.format(LocalizationManager.getString(R.string.with_message), methodFaultMessage.getNodeValue());

                    notifyListenerOfError(new Exception(errorMessage));
                    return false;
                }
            }

            // Fails when no successful element carried this task's method name, even if every
            // other method succeeded.
            if (getMethodElement() == null) {
                notifyListenerOfError(new Exception("Bad response: tag \"" + methodName() + "\" has not a single entry."));
                return false;
            }

            return isValid;
        }
    }

    /**
     * Copies the reservation id, client id and amount at construction, so later changes to
     * mSelectedClient do not affect a request already built.
     */
    public class RezExpertChargeReservationTask extends RezExpertTask {
        private Integer mClientId;
        private Integer mReservationId;
        private Double mAmount;

        public RezExpertChargeReservationTask(int businessCode, RezExpertGetReservationsTask.Client client, double amount) {
            super(businessCode);

            mReservationId = client.reservation.id;
            mClientId = client.id;
            mAmount = amount;
        }

        @Override
        protected String getApiMethodsDescription() {
            String method = super.getApiMethodsDescription();

            method += "<method name=\"" + methodName() + "\" ";
            method += "business_code=\"" + mBusinessCode + "\" ";
            // The order's mobileId goes out as the reference number, tying the reservation charge
            // to this order.
            method += "reference_number=\"" + RezExpertPaymentFragment.this.getOrder().mobileId + "\" ";
            method += "rez_id=\"" + mReservationId.toString() + "\" ";
            method += "client_id=\"" + mClientId.toString() + "\" ";
            // Double.toString formats the amount, e.g. 12.5 becomes "12.5" and 100 becomes
            // "100.0".
            method += "amount=\"" + mAmount.toString() + "\" ";
            method += "format=\"xml-clean\">";
            method += "</method>";
            return method;
        }

        @Override
        protected void onReceivedValidXml(Element topElement) {
            // An error element whose success attribute is not "1" is reported with its
            // error_message, and the base handling is skipped. A missing error element lets
            // processing continue.
            Element errorElement = (Element) getMethodElement().getElementsByTagName("error").item(0);
            if (errorElement != null) {
                boolean success = errorElement.getAttribute("success").equals("1");
                if (!success) {
                    String errorMessage = errorElement.getAttribute("error_message");
                    notifyListenerOfError(new Exception("Processing error: " + errorMessage));
                    return;
                }
            }

            super.onReceivedValidXml(topElement);
        }

        @Override
        protected String methodName() {
            return "s2rxc-rezpos-add";
        }
    }

    /**
     * Looks up reservations by unit label or guest name and flattens the reply into one Client per
     * guest.
     */
    public class RezExpertGetReservationsTask extends RezExpertTask {
        String mSearchString;
        SearchOption mSearchOption;

        public class Reservation {
            public Integer id;
            public String unitLabel;
            public String typeLabel;
            public Integer rezNumber;
            public Date checkInDate;
            public Date checkOutDate;
            public Integer nights;
        }

        /**
         * Guests of the same reservation share one Reservation object.
         */
        public class Client {
            public Integer id;
            public String name;
            public Reservation reservation;
        }

        public RezExpertGetReservationsTask(int businessCode, String searchString, SearchOption searchOption) {
            super(businessCode);

            // the search string is placed inside a double-quoted XML attribute
            mSearchString = Html.escapeHtml(searchString).replace("\"", "&quot;");
            mSearchOption = searchOption;
        }

        @Override
        protected String getApiMethodsDescription() {
            String method = super.getApiMethodsDescription();

            method += "<method name=\"" + methodName() + "\" ";
            method += "business_code=\"" + mBusinessCode + "\" ";

            // Exactly one of client_label or unit_label is added, depending on the chosen option.
            // The value has already been escaped for the attribute in the constructor.
            if (mSearchOption == SearchOption.Name)
                method += "client_label=\"" + mSearchString + "\" ";

            if (mSearchOption == SearchOption.Unit)
                method += "unit_label=\"" + mSearchString + "\" ";

            method += "format=\"xml-clean\">";
            method += "</method>";
            return method;
        }

        @Override
        protected void onReceivedValidXml(Element topElement) {
            Element errorElement = (Element) getMethodElement().getElementsByTagName("error").item(0);
            if (errorElement != null) {
                boolean success = errorElement.getAttribute("success").equals("1");
                if (!success) {
                    String errorMessage = errorElement.getAttribute("error_message");
                    notifyListenerOfError(new Exception("Processing error: " + errorMessage));
                    return;
                }
            }

            // The rez elements must sit inside a rezgroup element; without it, the reply is
            // rejected as malformed.
            Element rezgroup = (Element) getMethodElement().getElementsByTagName("rezgroup").item(0);
            if (rezgroup == null) {
                notifyListenerOfError(new Exception("Bad response: tag \"rezgroup\" is not found."));
                return;
            }

            NodeList rezNodeList = rezgroup.getElementsByTagName("rez");
            ArrayList<Client> clientList = new ArrayList<>();
            for (int i = 0; i < rezNodeList.getLength(); i++) {
                Element rezElement = (Element) rezNodeList.item(i);

                Reservation reservation = new Reservation();

                reservation.id = Integer.valueOf(rezElement.getAttribute("rez_id"));

                // The timestamps carry no zone and are read in the device's default time zone.
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                dateFormat.setTimeZone(TimeZone.getDefault());
                try {
                    reservation.checkInDate = dateFormat.parse(rezElement.getAttribute("check_in_date"));
                    reservation.checkOutDate = dateFormat.parse(rezElement.getAttribute("check_out_date"));
                } catch (ParseException ex) {
                    // One unparseable date aborts the whole result, and no list is delivered.
                    notifyListenerOfError(new Exception("Failed to parse dates: " + ex.getMessage()));
                    return;
                }

                reservation.nights = Integer.valueOf(rezElement.getAttribute("nights"));
                reservation.rezNumber = Integer.valueOf(rezElement.getAttribute("rez_number"));
                reservation.typeLabel = rezElement.getAttribute("type_label");
                reservation.unitLabel = rezElement.getAttribute("unit_label");

                // Each client under a rez becomes its own row. For example, a reservation with two
                // guests yields two Clients that point to the same Reservation.
                NodeList clientNodeList = rezElement.getElementsByTagName("client");
                for (int j = 0; j < clientNodeList.getLength(); j++) {
                    Element clientElement = (Element) clientNodeList.item(j);

                    Client client = new Client();
                    client.id = Integer.valueOf(clientElement.getAttribute("client_id"));
                    client.name = clientElement.getAttribute("client_label");
                    client.reservation = reservation;

                    clientList.add(client);
                }
            }

            // Hands the list to the hook before the base class's handling runs.
            onReservationNodeListReceived(clientList);

            super.onReceivedValidXml(topElement);
        }

        @Override
        protected String methodName() {
            return "s2rxc-rezforpos-get";
        }

        /**
         * No-op by default; the fragment overrides it to show the results.
         */
        protected void onReservationNodeListReceived(ArrayList<Client> clientList) {
        }
    }

    //endregion

    //region ...listview

    private class ReservationsAdapter extends BaseAdapter {

        private class ViewHolder {
            public final TextView clientNameTextView;
            public final TextView unitTypeTextView;
            public final TextView rezNoTextView;
            public final TextView datesTextView;
            public final TextView unitTextView;

            private ViewHolder(View rootView) {
                clientNameTextView = (TextView) rootView.findViewById(R.id.clientNameTextView);
                unitTypeTextView = (TextView) rootView.findViewById(R.id.unitTypeTextView);
                rezNoTextView = (TextView) rootView.findViewById(R.id.rezNoTextView);
                datesTextView = (TextView) rootView.findViewById(R.id.datesTextView);
                unitTextView = (TextView) rootView.findViewById(R.id.unitTextView);
            }
        }

        /**
         * Row ids come from each Client's id through getItemId.
         */
        @Override
        public boolean hasStableIds() {
            return true;
        }

        @Override
        public int getCount() {
            return getReservationList().size();
        }

        @Override
        public RezExpertGetReservationsTask.Client getItem(int i) {
            return getReservationList().get(i);
        }

        @Override
        public long getItemId(int i) {
            return getItem(i).id;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            // Recycled rows already carry a ViewHolder in their tag; only new rows are inflated.
            if (view == null) {
                view = inflateViews(viewGroup);
            }

            ViewHolder holder = (ViewHolder) view.getTag();
            RezExpertGetReservationsTask.Client client = getItem(i);
            holder.clientNameTextView.setText(client.name);
            holder.unitTypeTextView.setText(client.reservation.typeLabel);
            holder.rezNoTextView.setText(client.reservation.rezNumber.toString());
            // Check-in and check-out dates are shown abbreviated with the year and joined by a
            // dash.
            int dateFlags = DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_ABBREV_ALL;
            String dates = String.format("%s—%s",
                    LocalizationManager.formatDate(client.reservation.checkInDate, dateFlags),
                    LocalizationManager.formatDate(client.reservation.checkOutDate, dateFlags));
            holder.datesTextView.setText(dates);
            holder.unitTextView.setText(client.reservation.unitLabel);

            return view;
        }

        /**
         * Inflates one row and stores its ViewHolder as the tag, so later getView calls skip the
         * findViewById lookups.
         */
        private View inflateViews(ViewGroup parent) {
            final LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
            final View view = layoutInflater.inflate(R.layout.item_room_reservation, parent, false);
            view.setTag(new ViewHolder(view));
            return view;
        }
    }

    //endregion

    public ArrayList<RezExpertGetReservationsTask.Client> getReservationList() {
        return mReservationList;
    }

    public void setReservationList(ArrayList<RezExpertGetReservationsTask.Client> mReservationNodeList) {
        this.mReservationList = mReservationNodeList;
    }

    /**
     * Starts empty, not null, because setState and the adapter read it before the first search
     * returns.
     */
    private ArrayList<RezExpertGetReservationsTask.Client> mReservationList = new ArrayList<>();
    /**
     * Set when a list row is tapped and read when the charge is built.
     */
    private RezExpertGetReservationsTask.Client mSelectedClient;
}
