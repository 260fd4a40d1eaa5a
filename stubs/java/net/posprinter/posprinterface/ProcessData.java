// Stand-in for the posprinter SDK (net.posprinter), which the registry does not serve: a
// receipt printer SDK. Gives the commands of one write, built when the write runs.
package net.posprinter.posprinterface;

import java.util.List;

public interface ProcessData {
    List<byte[]> processDataBeforeSend();
}
