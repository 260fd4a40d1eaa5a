package com.ixnevan.teamviewerlib.swig.tvviewmodel;

import com.ixnevan.teamviewerlib.swig.tvpartnerlist.PListDyngateID;

/**
 * Stand-in for the native partner list's view model locator, because that core is not built
 * here: no partner has a view model.
 */
public class PartnerlistViewModelLocator {
  public static DyngateViewModel GetDyngateViewModel(PListDyngateID id) {
    return null;
  }
}
