/*
 * Lets the cashier choose which eligible store product a chosen Astro reward will redeem. show
 * builds the popup with an order and a reward, and onCreateView hands the reward's
 * eligibleStoreProducts to the list fragment. The Select button reads the fragment's selection and
 * checks for a current company, a reward id and a selected product. If the order has no matching
 * regular line, it asks for confirmation first. It then looks up the reward's eligible Astro item
 * that matches the product, broadcasts reward, item and product to the register module, and
 * dismisses the popup.
 */
package com.velmeren.UI.Modules.Register.Subpages.Astro;

import android.app.FragmentManager;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.velmeren.Configuration.Module;
import com.velmeren.DB.Models.DBCompany;
import com.velmeren.DB.Models.DBOrder;
import com.velmeren.DB.Models.DBOrderItem;
import com.velmeren.DB.Models.DBProductService;
import com.velmeren.Helpers.Intents.IntentBuilder;
import com.velmeren.R;
import com.velmeren.Syncronization.Specific.Astro.GetAstroRewardsTask;
import com.velmeren.UI.Shared.Components.ICAlertDialog;
import com.velmeren.isskit.Helpers.ListHelper;
import com.velmeren.isskit.Helpers.LocalizationManager;
import com.velmeren.isskit.UI.Components.Navigation.ICFragment;

public class AstroRewardItemsPopup extends AstroPopupBase {
    /**
     * Created once with the popup; getFragment hands this instance to the base, and the Select
     * handler reads its selection.
     */
    private final AstroRewardItemsFragment mAstroRewardItemsFragment = new AstroRewardItemsFragment();
    private GetAstroRewardsTask.AstroReward mReward;
    private DBOrder mOrder;

    public void setReward(GetAstroRewardsTask.AstroReward reward) {
        this.mReward = reward;
    }

    public void setOrder(DBOrder order) {
        this.mOrder = order;
    }

    /**
     * Reward and order are set before show so that onCreateView finds them; the localized title
     * doubles as the fragment tag.
     */
    public static void show(FragmentManager fragmentManager, DBOrder order, GetAstroRewardsTask.AstroReward reward) {
        AstroRewardItemsPopup popup = new AstroRewardItemsPopup();
        popup.setReward(reward);
        popup.setOrder(order);
        popup.show(fragmentManager, LocalizationManager.getString(R.string.select_item_to_redeem));
    }

    @Override
    protected ICFragment getFragment() {
        return mAstroRewardItemsFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Must run before super.onCreateView, which pushes this fragment; mReward has to be
        // non-null at this point.
        mAstroRewardItemsFragment.setFreeItems(mReward.eligibleStoreProducts);
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    protected Button getRightButton() {
        Button button = super.getRightButton();
        button.setText(R.string.option_select);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectButtonPressed();
            }
        });
        return button;
    }

    private void selectButtonPressed() {
        final DBCompany company = DBCompany.currentCompany();
        final DBProductService.SearchItem selectedProduct = mAstroRewardItemsFragment.getSelectedProduct();
        // If any required piece is missing, the popup simply closes with nothing broadcast.
        if (company == null || mReward == null || TextUtils.isEmpty(mReward.rewardId) || selectedProduct == null) {
            dismiss();
            return;
        }

        // Looks for an order line with the same SKU that is neither a refund nor an Astro reward
        // line; mOrder must be set. Whether such a line exists decides if the user is asked first.
        DBOrderItem item = ListHelper.firstOrDefault(mOrder.getItems(), new ListHelper.ItemDelegate<DBOrderItem, Boolean>() {
            @Override
            public Boolean getItem(DBOrderItem orderItem) {
                return orderItem.sku.equals(selectedProduct.sku) && !orderItem.isRefund() && !orderItem.isAstroReward();
            }
        });

        final Runnable mCallback = new Runnable() {
            @Override
            public void run() {
                // The callback may run later from the dialog; if the popup's view is gone by then,
                // it does nothing.
                if(getView() == null) {
                    return;
                }
                final DBCompany.AstroConfiguration astroConfiguration = company.getAstroConfiguration();
                // The company's Astro configuration decides which eligible reward item matches the
                // selected store product; the first match in list order is used.
                GetAstroRewardsTask.AstroItem astroItem = ListHelper.firstOrDefault(mReward.eligibleProducts,
                        new ListHelper.ItemDelegate<GetAstroRewardsTask.AstroItem, Boolean>() {

                            @Override
                            public Boolean getItem(GetAstroRewardsTask.AstroItem astroRewardItem) {
                                return astroConfiguration.matchProduct(astroRewardItem, selectedProduct);
                            }
                        });
                if (astroItem == null) {
                    dismiss();
                    return;
                }

                // The receiver reads the values under the keys "astroReward", "astroItem" and
                // "product".
                IntentBuilder.activateModule(Module.getTypeForCompany(Module.Type.REGISTER))
                        .putUserInfo("astroReward", mReward)
                        .putUserInfo("astroItem", astroItem)
                        .putUserInfo("product", selectedProduct)
                        .broadcast();

                dismiss();
            }
        };

        // Example: with an order line for the SKU that is not a refund, the callback runs at once.
        // If the only line is a refund, the dialog asks first. Choosing No passes no listener, so
        // nothing runs and the popup stays open.
        if (item != null) {
            mCallback.run();
        } else {
            ICAlertDialog.confirm(R.string.no_item, Integer.valueOf(R.string.astro_no_item_confirmation), R.string.app_general_yes,
                    R.string.app_general_no, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            mCallback.run();
                        }
                    }, null);
        }
    }

    @Override
    protected int getTitleRes() {
        return R.string.select_item_to_redeem;
    }
}
