package com.velmeren.UI.Shared.Forms.Specific;

import com.velmeren.UI.Shared.Forms.TitleValueFormItem;
public class CustomerPickerItem extends TitleValueFormItem<Object> {
}
