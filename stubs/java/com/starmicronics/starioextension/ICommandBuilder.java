// Stand-in for Star StarIO / StarIO Extension (com.starmicronics), which the registry does not
// serve: a receipt printer SDK. Builds the commands of one document.
package com.starmicronics.starioextension;

import android.graphics.Bitmap;

public interface ICommandBuilder {
    enum CutPaperAction { FullCut, FullCutWithFeed, PartialCut, PartialCutWithFeed }

    enum PeripheralChannel { No1, No2 }

    void beginDocument();

    void endDocument();

    void appendBitmap(Bitmap bitmap, boolean diffusion, int width, boolean bothScale);

    void appendCutPaper(CutPaperAction action);

    void appendPeripheral(PeripheralChannel channel);

    byte[] getCommands();
}
