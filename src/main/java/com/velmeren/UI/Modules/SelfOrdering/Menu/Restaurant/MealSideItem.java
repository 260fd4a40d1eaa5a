/*
 * A form row for one meal side menu. Its title is the name of the menu looked up by id. Its value
 * is one of three things: a "please choose" prompt with the required count, an "optional" text, or
 * the chosen order items joined with their modifiers and prices. A check-mark icon shows whether
 * anything is chosen. A tap only tells the form listener that editing has started; the owning
 * fragment fills selectedMealItems and calls invalidateView to refresh the row. setMealMenu sets
 * the menu that the empty case reads minItems from.
 */
package com.velmeren.UI.Modules.SelfOrdering.Menu.Restaurant;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import com.velmeren.DB.Models.DBOrderItem;
import com.velmeren.DB.Models.Menu.DBMealMenu;
import com.velmeren.DB.Models.Menu.DBMenu;
import com.velmeren.Devices.ReceiptSettings;
import com.velmeren.Helpers.ICAppearanceManager;
import com.velmeren.Helpers.Money;
import com.velmeren.R;
import com.velmeren.UI.Shared.Controls.MaterialExtendedGlyphView;
import com.velmeren.UI.Shared.Forms.TextViewFormItem;
import com.velmeren.isskit.DB.SyncableEntity;
import com.velmeren.isskit.Helpers.ListHelper;
import com.velmeren.isskit.Helpers.LocalizationManager;

import java.util.ArrayList;

public class MealSideItem extends TextViewFormItem implements View.OnClickListener {
    DBMealMenu mealMenu;
    MaterialExtendedGlyphView checkMarkIcon;

    /**
     * Order items chosen for this side. The owning fragment may swap in a cached list or change
     * this one directly, and each invalidateView call redraws the value text and icon from it.
     */
    ArrayList<DBOrderItem> selectedMealItems = new ArrayList<>();

    public MealSideItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The row listens to its own clicks, so the whole row acts as the button that starts
        // picking a side.
        setOnClickListener(this);
    }

    @Override
    protected void instanceInitialize(AttributeSet attrs) {
        super.instanceInitialize(attrs);
        // The layout may lack this icon, so invalidateView checks it for null.
        this.checkMarkIcon = findViewById(R.id.checkMarkIcon);
    }

    public void setMealMenu(DBMealMenu mealMenu) {
        this.mealMenu = mealMenu;
        // If no menu has this id, the title is left as it was, but the row is still refreshed.
        DBMenu menu = SyncableEntity.findById(DBMenu.class, mealMenu.menuId);
        if (menu != null) {
            setTitle(menu.menuName);
        }
        invalidateView();
    }

    @Override
    protected void invalidateView() {
        super.invalidateView();

        // May be called from the super constructor before fields are initialized
        if (selectedMealItems == null) {
            return;
        }

        if (getValueTextView() != null) {
            if (selectedMealItems.isEmpty()) {
                // For example, minItems 2 with nothing chosen shows the "please choose" text
                // followed by 2, while a null or zero minItems shows the optional text.
                if (mealMenu.minItems != null && mealMenu.minItems > 0) {
                    setValue(String.format("%s %s", LocalizationManager.getString(R.string.self_ordering_please_choose), mealMenu.minItems));
                } else {
                    setValue(LocalizationManager.getString(R.string.self_ordering_optional));
                }
            } else {
                // Each chosen item becomes one entry: its display name, then its modifiers in
                // parentheses if there are any, then " @ price" if its total is above zero.
                setValue(ListHelper.join(selectedMealItems, new ListHelper.ItemDelegate<DBOrderItem, Object>() {
                    @Override
                    public Object getItem(DBOrderItem source) {
                        String value = source.getDisplayName();

                        ReceiptSettings settings = new ReceiptSettings(ReceiptSettings.RenderMode.DISPLAY);
                        String modifiersStr = source.getMenuModifiersDescription(settings);

                        if (!TextUtils.isEmpty(modifiersStr)) {
                            value += String.format(" (%s)", modifiersStr);
                        }

                        // A zero total is recalculated before display so that a price can be
                        // shown; an item still at zero after that gets no price suffix.
                        if (source.total == 0) {
                            source.recalculateTotal(true);
                        }

                        if (source.total > 0) {
                            value += String.format(" @ %s", Money.formatCurrency(source.getVisibleTotal()));
                        }
                        return value;
                    }
                }));
            }
        }

        // With nothing chosen the icon is the outline in the default text color; once a side is
        // chosen it is the filled icon in the ok color.
        if (this.checkMarkIcon != null) {
            if (selectedMealItems.isEmpty()) {
                this.checkMarkIcon.setIcon(R.string.ic_check_circle_outline_ext);
                this.checkMarkIcon.setTextColor(ICAppearanceManager.colorFromCurrentTheme(R.attr.ic_theme_default_text_color));
            } else {
                this.checkMarkIcon.setIcon(R.string.ic_check_circle_ext);
                this.checkMarkIcon.setTextColor(ICAppearanceManager.colorFromCurrentTheme(R.attr.ic_theme_default_ok_color));
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Opening the side picker is left to the listener, which is the meal fragment's
        // onFormItemStartEditing.
        this.notifyListenerOfStartEditing();
    }

    @Override
    protected int getLayoutResourceId() {
        return R.layout.view_so_meal_side_item;
    }
}
