// Stand-in for the posprinter SDK (net.posprinter), which the registry does not serve: a
// receipt printer SDK. The result of one port task.
package net.posprinter.posprinterface;

public interface TaskCallback {
    void OnSucceed();

    void OnFailed();
}
