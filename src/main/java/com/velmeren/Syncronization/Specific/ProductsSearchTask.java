/*
 * Looks up one product on the server by SKU within a fixed timeout and stores the returned
 * product, attribute combination and attribute matrix locally. isRemoteSearchNeeded lets a caller
 * skip the request when a local search by that SKU already finds something. The optional listener
 * hears of success from the finish notification and of failure from onError.
 */
package com.velmeren.Syncronization.Specific;

import com.velmeren.DB.Models.DBProductAttributes;
import com.velmeren.DB.Models.DBProductAttributesMap;
import com.velmeren.DB.Models.DBProductService;
import com.velmeren.isskit.DB.SyncableEntity;

import java.text.ParseException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProductsSearchTask extends EntitiesSearchTask {

    private static final String RESOURCE_URL = "catalog/product/search";
    /**
     * 10 * 1000 gives 10000; getTimeout returns this in place of the superclass value.
     */
    private static final int PRODUCTS_SEARCH_TASK_TIMEOUT = 10 * 1000;
    private ProductsSearchCompletionListener mListener;

    public ProductsSearchTask(String sku, ProductsSearchCompletionListener listener) {
        super(1, RESOURCE_URL, prepareParams(sku), DBProductService.class);
        mListener = listener;
    }

    private static Map<String, Object> prepareParams(String sku) {
        final Map<String, Object> params = new HashMap<String, Object>(1);
        params.put("sku", sku);
        return params;
    }

    @Override
    protected void processJsonInBackgroundDbTransaction(JSONObject root) throws ParseException, InstantiationException, JSONException, IllegalAccessException {
        JSONObject data = root.optJSONObject("data");
        JSONObject product = data.optJSONObject("product");
        JSONObject combination = data.optJSONObject("combination");
        JSONArray matrix = data.optJSONArray("matrix");

        // Each of the three nodes is optional and is stored only when present.
        if (product != null) {
            SyncableEntity.replaceFromJSON(DBProductService.class, product);
        }

        if (combination != null) {
            SyncableEntity.replaceFromJSON(DBProductAttributesMap.class, combination);
        }

        if (matrix != null) {
            // The matrix array goes through replaceEntitiesFromArray, while product and
            // combination are single objects.
            replaceEntitiesFromArray(DBProductAttributes.class, matrix);
        }
    }

    @Override
    protected void onError(Exception e) {
        super.onError(e);
        notifyCompletionListeners(false, e.getMessage());
    }

    @Override
    protected void notifyListenerOfFinish() {
        // Success is reported from the finish notification, so every path that finishes counts as
        // success with a null message.
        super.notifyListenerOfFinish();
        notifyCompletionListeners(true, null);
    }

    private void notifyCompletionListeners(boolean success, String errorMessage) {
        if (mListener != null) {
            mListener.onProductsSearchCompleted(success, errorMessage);
        }
    }

    /**
     * True only when the local search for rows with this exact SKU returns no items.
     */
    public static boolean isRemoteSearchNeeded(String sku) {
        List<DBProductService.SearchItem> itemList = DBProductService.searchProductsWithCombinations(
                "sku = ?", new String[] {sku});
        return itemList.size() == 0;
    }

    @Override
    public int getTimeout() {
        return PRODUCTS_SEARCH_TASK_TIMEOUT;
    }

    public interface ProductsSearchCompletionListener {
        void onProductsSearchCompleted(boolean success, String errorMessage);
    }
}
