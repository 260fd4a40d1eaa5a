/*
 * Turns typed or scanned codes into order actions. The hardware Enter key runs an exact search, as
 * a scanner would; the search button and the soft keyboard Done action run a free search.
 * processSearchInput tries, in order, marketing-campaign barcodes, customer QR codes and
 * price-embedded barcodes, and then queries products. A single exact match is broadcast as an
 * add-to-order request. Several matches open one results popup at a time. No match shakes the
 * field, plays an error sound and shows an alert. The field is emptied once the request is sent or
 * the shown dialog is dismissed.
 */
package com.velmeren.UI.Shared.Components;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.Pair;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velmeren.Configuration.Module;
import com.velmeren.DB.Models.DBProductService;
import com.velmeren.DB.Models.Menu.DBMenu;
import com.velmeren.DB.Models.Menu.DBMenuProduct;
import com.velmeren.DB.SearchResultItem;
import com.velmeren.Helpers.AudioManager;
import com.velmeren.Helpers.Intents.IntentBuilder;
import com.velmeren.Helpers.Money;
import com.velmeren.Helpers.Settings;
import com.velmeren.R;
import com.velmeren.UI.Shared.Controls.ClearableEditText;
import com.velmeren.isskit.Helpers.BroadcastManager;
import com.velmeren.isskit.Helpers.LocalizationManager;
import com.velmeren.isskit.Helpers.LogManager;

import java.util.ArrayList;
import java.util.List;

/**
 * A view used for searching products by code or sku.
 */
public class ScannerSearchView extends RelativeLayout {

	/**
	 * Extras read by receivers of SCANNED_PRODUCT_ADD_TO_ORDER_REQUEST; the menu item id and the
	 * price are added only when present.
	 */
	public static final String SCANNED_PRODUCT_ITEM_ID = "SCANNED_PRODUCT_ITEM_ID";
	public static final String SCANNED_PRODUCT_MENU_ITEM_ID = "SCANNED_PRODUCT_MENU_ITEM_ID";
	public static final String SCANNED_PRODUCT_ITEM_PRICE = "SCANNED_PRODUCT_ITEM_PRICE";

	public static final String SCANNED_PRODUCT_ADD_TO_ORDER_REQUEST = "SCANNED_PRODUCT_ADD_TO_ORDER_REQUEST";

	/**
	 * Default layouts for price-embedded barcodes. parseSearchString uses only the count of C
	 * (code digits), the count of P (price digits) and whether a V is present, not where the
	 * letters stand.
	 */
	public static final String DEFAULT_EAN_13_PATTERN = "02CCCCVPPPPPZ";
	public static final String DEFAULT_UPC_A_PATTERN = "2CCCCCVPPPPZ";

	private ClearableEditText mSearchEditText;
	private Button mSearchButton;
	/**
	 * Non-null while a results popup is open; it blocks a second popup and is cleared by the
	 * popup's dismiss callback.
	 */
	private SearchResultsPopupFragment mSearchResultsPopup;

	public ScannerSearchView(Context context) {
		super(context);
		instanceInitialize(context, null);
	}

	public ScannerSearchView(Context context, AttributeSet attrs) {
	    super(context, attrs);
		instanceInitialize(context, attrs);
	}

	public ScannerSearchView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		instanceInitialize(context, attrs);
	}

	protected int getLayoutResource() {
		return R.layout.scanner_search_view;
	}

	private void instanceInitialize(Context context, AttributeSet attrs) {
        // A scannerViewLayout attribute can replace this layout. The replacement must still
        // contain searchEditText and search_button, and bottom_border if a tint is set.
        int viewLayoutId = getLayoutResource();
        int tintColor;

		TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.ScannerSearchView, 0, 0);
		try {
			// -1 means no tint. As an int, -1 is also opaque white, so that colour cannot be
			// applied as a tint.
			tintColor = a.getColor(R.styleable.ScannerSearchView_scannerTintColor, -1);
            viewLayoutId = a.getResourceId(R.styleable.ScannerSearchView_scannerViewLayout, viewLayoutId);
		} finally {
			a.recycle();
		}

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        // If no inflater is returned, nothing is inflated.
        if (inflater != null) {
            inflater.inflate(viewLayoutId, this, true);
        }

		mSearchEditText = (ClearableEditText) findViewById(R.id.searchEditText);
		mSearchButton = (Button) findViewById(R.id.search_button);

		// show the clear button even when the text box doesn't have focus
		mSearchEditText.setShowClearIconWhenNotInFocus(true);
		mSearchEditText.setSingleLine();
		mSearchEditText.setImeActionLabel(LocalizationManager.getString(R.string.app_general_search), EditorInfo.IME_ACTION_DONE);

		mSearchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
				receivedEditorAction(textView, actionId, keyEvent);
				// Returning true consumes every editor action, not only Done.
				return true;
			}
		});

		mSearchButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Button searches are not exact: a partial name or sku matches unless the input
				// carries an embedded price.
				processSearchInput(mSearchEditText.getText().toString(), false);
			}
		});

		mSearchEditText.setListener(new ClearableEditText.Listener() {
			@Override
			public void didClearText() {
				clearSearch();
			}
		});

		mSearchEditText.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				// Emptying the field, whether by clearing it or after a successful add, moves
				// focus back to it.
				if (s.length() == 0) {
					focusOnSearch();
				}
			}
		});

		if (tintColor != -1) {
			mSearchEditText.setHintTextColor(tintColor);
			mSearchEditText.setTextColor(tintColor);
			mSearchButton.setTextColor(tintColor);
			findViewById(R.id.bottom_border).setBackgroundColor(tintColor);
		}
	}

	/**
	 * Clears the content of the search text field.
	 */
	public void clearSearch() {
		mSearchEditText.getText().clear();
	}

	public void focusOnSearch() {
		// The focus request is posted to the main thread's queue instead of running inline;
		// nothing is posted if the field already has focus.
		final Handler handler = new Handler(Looper.getMainLooper());
		if (mSearchEditText != null && !mSearchEditText.hasFocus()) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					mSearchEditText.requestFocus();
					mSearchEditText.setActivated(true);
				}
			});
		}
	}

    public static final String CUSTOMER_QR_CODE_START = "FP^";
    public static final String CUSTOMER_QR_CODE_END = "^FP";

	/**
	 * Try to process given code as Marketing Campaign barcode
	 * @param code
	 * @return true, if parsing was succesful
	 */
	public static boolean parseMarketingCampaignBarcode(String code) {
		// Expected format is C:<campaign id>[:<discount code>]; e.g. C:15:SPRING gives id 15 and
		// code SPRING. A non-numeric id, including the empty one in a bare C:, throws
		// NumberFormatException and returns false.
		if (!code.startsWith("C:")) {
			return false;
		}

		try {
			String[] parts = code.substring(2).split(":");
			Integer campaignId = parts.length > 0 ? Integer.valueOf(parts[0]) : null;
			String discountCode = parts.length > 1 ? parts[1] : null;

            // The register module receives the values through this broadcast; the discount code is
            // null when the second part is missing.
            IntentBuilder.activateModule(Module.getTypeForCompany(Module.Type.REGISTER))
                    .putUserInfo("marketingCampaignId", campaignId)
                    .putUserInfo("discountCode", discountCode)
                    .broadcast();

			return true;
		} catch (NumberFormatException e) {
			LogManager.log("Failed to process barcode. Wrong format: %s ", code);
			return false;
		}
	}

    /**
     * Try to process given code as Customer QR Code
     * @param code
     * @return true, if parsing was succesful
     */
    public static boolean parseCustomerQrCode(String code) {
        if (!code.startsWith(CUSTOMER_QR_CODE_START) || !code.endsWith(CUSTOMER_QR_CODE_END)) {
            return false;
        }
        // The whole code, start and end markers included, is forwarded unchanged.
        IntentBuilder.activateModule(Module.getTypeForCompany(Module.Type.REGISTER))
                .putUserInfo("customerQrCode", code)
                .broadcast();
        return true;
    }

	/**
	 * Called when the input string is ready to be processed, either from the "return"
	 * key press event or from the search button.
	 *
	 * @param input   the input string from the search field
	 * @param isExactInput true, if the input ended with the "return" key (e.g. from a barcode reader)
	 */
	private void processSearchInput(String input, boolean isExactInput) {
		boolean isExactMatch = isExactInput;

		// if there's something to search for...
		input = input.trim();
		// Input that is empty or only whitespace does nothing.
		if (input.length() == 0) {
			return;
		}

		// try parsing it as a marketing campaign barcode
		if (parseMarketingCampaignBarcode(input)) {
			mSearchEditText.setText("");
			return;
		}

		// try parsing it as a customer QR Code
		if (parseCustomerQrCode(input)) {
			mSearchEditText.setText("");
			return;
		}

		// try to parse the input string
		Pair<String, Double> parsedSearchString = parseSearchString(input);
		String searchString = parsedSearchString.first;
		Double productItemPrice = parsedSearchString.second;
		// A decoded price switches the search to exact matching on the code extracted from the
		// barcode.
		boolean isPriceSpecified = productItemPrice != null && !productItemPrice.isNaN();
		if (isPriceSpecified) {
			isExactMatch = true;
		}

		List<? extends SearchResultItem> results;

		String whereClause;
		// Both placeholders start with the same value. Non-exact mode then rewrites them so that
		// name contains the text and sku starts with it; e.g. ab becomes %ab% and ab%.
		String[] whereArgs = new String[] { searchString, searchString };

        if (!isExactMatch) {
            whereArgs[0] = "%" + searchString + "%";
            whereArgs[1] = searchString + "%";
            whereClause = new String("(name LIKE ? OR sku LIKE ?)");
        } else {
            whereClause = new String("(sku = ? OR productCode = ?)");
        }

		// Price-embedded scans search products with their combinations; all other searches look up
		// menu product items.
		if (isPriceSpecified) {
			results = DBProductService.searchProductsWithCombinations(whereClause, whereArgs);
		} else {
			results = DBMenuProduct.searchMenuProductItems(whereClause, whereArgs);
		}

		List<SearchResultItem> filteredResults = new ArrayList<>();
		if (results != null) {
			for (SearchResultItem searchItem : results) {
				DBMenu menu = searchItem.getMenu();
				// Items with no menu are kept; items whose menu is unavailable are dropped.
				if (menu == null || menu.isMenuAvailable()) {
					filteredResults.add(searchItem);
				}
			}
		}

		boolean isEmptyResult = (filteredResults.size() == 0);
		// Only a single result in exact mode is added directly. Zero results show an error; any
		// other case opens the results popup and carries the scanned price along.
		if (isEmptyResult || filteredResults.size() > 1 || !isExactMatch) {
			if (isEmptyResult) {
				mSearchEditText.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.default_shake));
				AudioManager.scanError();
				// For price-embedded scans the message shows the extracted code, not the full
				// scan.
				ICAlertDialog.error(String.format("Item with code '%s' not found", searchString))
                        .setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialogInterface) {
                                clearSearch();
                                focusOnSearch();
                            }
                        });

			} else {
				// show the search results dialog...
				showSearchResultsPopUp(filteredResults, productItemPrice);
			}
		} else {
			DBProductService searchProduct = null;
			SearchResultItem searchItem = filteredResults.get(0);
			// Each known result type is converted to a product service; any other type leaves it
			// null, and addProductToOrder then does nothing.
			if (searchItem instanceof DBProductService.SearchItem) {
				searchProduct = DBProductService.createFromSearchItem((DBProductService.SearchItem) searchItem);
			} else if (searchItem instanceof DBMenuProduct.MenuProductItem) {
				searchProduct = DBProductService.createFromMenuProductItem((DBMenuProduct.MenuProductItem) searchItem);
			}
			addProductToOrder(searchProduct, productItemPrice);
		}
	}

	private void addProductToOrder(DBProductService productService, Double itemPrice) {
		if (productService == null) {
			return;
		}

		Intent broadcastIntent = new Intent(SCANNED_PRODUCT_ADD_TO_ORDER_REQUEST);
		broadcastIntent.putExtra(SCANNED_PRODUCT_ITEM_ID, productService.id);
		if (productService.menuProduct != null) {
			broadcastIntent.putExtra(SCANNED_PRODUCT_MENU_ITEM_ID, productService.menuProduct.id);
		}
		if (itemPrice != null && !itemPrice.isNaN()) {
			broadcastIntent.putExtra(SCANNED_PRODUCT_ITEM_PRICE, itemPrice);
		}

		BroadcastManager.sendBroadcast(broadcastIntent);
		clearSearch();

		// Focus is requested again after 300 ms, in addition to the request triggered when
		// clearSearch empties the field.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				focusOnSearch();
			}
		}, 300);
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Only the Enter key release counts, so a scanner that ends its input with Enter starts
		// one exact search. Returning false reports the event as unhandled and skips super for it.
		if (event.getAction() == KeyEvent.ACTION_UP && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
			// intercept scanner end key
			processSearchInput(mSearchEditText.getText().toString(), true);
			return false;
		}

		return super.dispatchKeyEvent(event);
	}

	private void receivedEditorAction(TextView textView, int actionId, KeyEvent event) {
		// Done on the soft keyboard behaves like the search button, so it runs a non-exact search.
		if (actionId == EditorInfo.IME_ACTION_DONE ) {
			mSearchButton.callOnClick();
		}
	}
    //parses search string into actual string and price (optional, in scanned barcode)
	public static Pair<String, Double> parseSearchString(String searchString) {
		Double price = null;
		String numericString = LocalizationManager.getNumericString(searchString);
		if (!TextUtils.isEmpty(numericString)) {
			// Only digit strings are decoded: 12 digits starting with 2 (UPC-A), or 13 digits
			// starting with 02 or 20 (EAN-13). Any other input is returned unchanged with a null
			// price.
			boolean isUpcA = (numericString.startsWith("2") && numericString.length() == 12);
			boolean isEan13 = ((numericString.startsWith("02") || numericString.startsWith("20")) && numericString.length() == 13);
			if (isUpcA || isEan13) {
				String defaultPattern = isEan13 ? DEFAULT_EAN_13_PATTERN : DEFAULT_UPC_A_PATTERN;
				String pattern = Settings.getString(Settings.PRICE_EMBEDDED_BARCODE_PATTERN, defaultPattern);
				// A configured pattern shorter than 12 characters falls back to the default for
				// the detected barcode type.
				if (pattern.length() < 12) {
					pattern = defaultPattern;
				}

				int codeLength = pattern.length() - pattern.replaceAll("C", "").length();
				int priceLength = pattern.length() - pattern.replaceAll("P", "").length();
				boolean hasCheckDigit = pattern.contains("V");

				// Offsets skip the prefix (two digits for EAN-13, one for UPC-A), then the code,
				// then one check digit if V is present. With the UPC-A default, 212345619995 gives
				// code 12345 from positions 1 to 6 and price digits 1999 from 7 to 11, i.e. 19.99.
				int codeStartPosition = isEan13 ? 2 : 1;
				int codeEndPosition = codeStartPosition + codeLength;
				int priceStartPosition = codeEndPosition + (hasCheckDigit ? 1 : 0);
				int priceEndPosition = priceStartPosition + priceLength;
				try {
					int scannedPrice = Integer.parseInt(numericString.substring(priceStartPosition, priceEndPosition));
					price = Money.roundToCents(scannedPrice / 100.0);
				} catch (Exception e) {
					e.printStackTrace();
					price = null;
				}

				// The extracted code replaces the search text only when a price was decoded;
				// otherwise the original input is searched.
				if (price != null && !price.isNaN()) {
				    searchString = numericString.substring(codeStartPosition, codeEndPosition);
                }
			}
		}
		return new Pair<>(searchString, price);
	}

	private void showSearchResultsPopUp(List<? extends SearchResultItem> itemsList, final Double itemPrice) {

		// Only one popup is shown at a time; a multi-result search while it is open is ignored.
		if (itemsList == null || mSearchResultsPopup != null) {
			return;  // dialog is already being displayed or data is missing
		}

		Pair<FragmentManager, Boolean> fragmentManagerData = fetchFragmentManagerData();
		// Without a fragment manager the popup is not shown, and mSearchResultsPopup stays null.
		if (fragmentManagerData.first == null) { return; }

		mSearchResultsPopup = new SearchResultsPopupFragment();

		// True, which disables the popup's dismiss button, when the context is an Activity itself
		// or when the lookup failed.
		boolean shouldDisableDismissButton = fragmentManagerData.second != null ? fragmentManagerData.second : false;

		int[] anchorView = new int[2];
		// The field's position on screen anchors the popup.
		mSearchEditText.getLocationOnScreen(anchorView);

		mSearchResultsPopup.setAnchorLocation(anchorView);
		mSearchResultsPopup.setSearchResultItems(itemsList);
		mSearchResultsPopup.setCancelable(true);
		mSearchResultsPopup.enableDismissButton(!shouldDisableDismissButton);
		mSearchResultsPopup.setListener(new SearchResultsPopupFragment.EventListener() {
			@Override
			public void onProductServiceSelected(DBProductService productService) {
				addProductToOrder(productService, itemPrice);
			}
			@Override
			public void onDialogDismissed() {
				// Clearing the reference lets later searches open a new popup.
				mSearchResultsPopup = null;
				clearSearch();
			}
		});

		mSearchResultsPopup.show(fragmentManagerData.first, "searchResultsPopup");
	}

	/**
	 * An Activity is itself a ContextThemeWrapper, so it must be checked first. A wrapper whose
	 * base context is not an Activity throws ClassCastException, which is caught here and yields a
	 * null manager. Any other context throws IllegalStateException out to the caller.
	 */
	@SuppressWarnings("deprecation")
	private Pair<FragmentManager, Boolean> fetchFragmentManagerData() {
		FragmentManager fragmentManager = null;
		try {
			Context currentContext = getContext();
			if (currentContext instanceof Activity) {
				fragmentManager = ((Activity) currentContext).getFragmentManager();
				return Pair.create(fragmentManager, true);
			} else if (currentContext instanceof ContextThemeWrapper) {
				fragmentManager =((Activity) ((ContextThemeWrapper) currentContext).getBaseContext()).getFragmentManager();
				return Pair.create(fragmentManager, false);
			} else {
				throw new IllegalStateException("Activity context is missing");
			}
		} catch (ClassCastException exception) {
			// the base context is not an Activity
			LogManager.log(exception);
			return Pair.create(fragmentManager, true);
		}
	}
}
