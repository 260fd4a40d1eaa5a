package com.velmeren.UI.Shared.Forms;


public class PinInputFormItem extends TextInputFormItem {
}
