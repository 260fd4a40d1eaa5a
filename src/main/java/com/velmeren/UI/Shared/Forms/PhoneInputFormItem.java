package com.velmeren.UI.Shared.Forms;


public class PhoneInputFormItem extends TextInputFormItem {
}
