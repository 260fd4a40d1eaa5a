package com.velmeren.UI.Shared.Components;


public class GridViewWithHeaderAndFooter extends android.widget.GridView {
}
