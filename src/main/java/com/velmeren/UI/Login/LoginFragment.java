package com.velmeren.UI.Login;


public class LoginFragment extends com.velmeren.isskit.UI.Components.Navigation.ICFragment {
}
