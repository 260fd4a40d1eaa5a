package com.velmeren.UI.Shared.Forms.Specific;

import com.velmeren.UI.Shared.Forms.TextInputFormItem;
public class AddressAutocompleteFormItem extends TextInputFormItem {
}
