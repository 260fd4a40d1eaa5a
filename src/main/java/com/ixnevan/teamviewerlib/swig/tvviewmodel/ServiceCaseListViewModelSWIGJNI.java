/*
 * Native entry points for the service-case list view model: freeing an instance, reading its size
 * and reading one element by index.
 */
package com.ixnevan.teamviewerlib.swig.tvviewmodel;

public class ServiceCaseListViewModelSWIGJNI {
  public final static native void delete_ServiceCaseListViewModel(long jarg1);
  public final static native int ServiceCaseListViewModel_GetElement(long jarg1, ServiceCaseListViewModel jarg1_, int jarg2);
  public final static native int ServiceCaseListViewModel_GetSize(long jarg1, ServiceCaseListViewModel jarg1_);
}
