package com.velmeren.UI.Shared.Components;


public class TwoWayView {
}
