/*
 * Prints a bitmap by streaming raster commands straight through the comm listener; toBytes
 * contributes nothing. printBitmap splits the image into slices with BitmapSplitter. It starts a
 * producer thread that converts each slice into an ImageChunk on a bounded queue, then consumes
 * chunks in order. Before sending each chunk it queries printer status. The shared printing flag
 * stops both threads. The consumer also stops once it has sent as many chunks as there are slices.
 */
package com.pax.gl.extprinter.impl;

import android.graphics.Bitmap;

import com.pax.gl.extprinter.entity.BitmapLine;
import com.pax.gl.extprinter.entity.EAlign;
import com.pax.gl.extprinter.exception.CommException;
import com.pax.gl.extprinter.exception.PrintException;
import com.pax.gl.extprinter.inf.ICommListener;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

class BitmapPrintCommand extends PrintCommand {
    private ICommListener listener;
    private BitmapLine bitmapLine;
    private List<ImageChunk> pendingChunks = new ArrayList<>();
    /**
     * Stop flag shared by the consumer and the producer; clearing it ends both loops.
     */
    public volatile AtomicBoolean printing = new AtomicBoolean(true);
    private volatile int size=0;
    /**
     * Status bit tested both on the raw reply in getStatus and on its result in printBitmap.
     */
    private static byte statusMask = 0x08;
    private static final String TAG = "BitmapPrintCommand";

    public BitmapPrintCommand(ICommListener commListener){
        this.listener = commListener;
    }

    /**
     * get align bytes
     *
     * @param eAlign the align to get
     * @return align bytes
     */
    private byte[] alignBytes(EAlign eAlign){
        switch (eAlign){
            case LEFT:
                return EscPosCommands.JUSTIFY_LEFT;
            case CENTER:
                return EscPosCommands.JUSTIFY_CENTER;
            case RIGHT:
                return EscPosCommands.JUSTIFY_RIGHT;
            default:
                return EscPosCommands.JUSTIFY_CENTER;
        }
    }

    @Override
    byte[] toBytes() throws PrintException {
        // Returns an empty array; this command's output is sent by printBitmap through the
        // listener instead.
        return new byte[0];
    }

    void printBitmap() throws CommException {
        if (bitmapLine == null) {return;}
        if (bitmapLine.getBitmap() == null) {return;}
        // Capacity 10 keeps the producer at most ten converted chunks ahead of sending.
        BlockingQueue<ImageChunk> queue = new LinkedBlockingQueue<ImageChunk>(10);
        listener.onSend(alignBytes(bitmapLine.getAlign()));

        Bitmap bitmap = bitmapLine.getBitmap();
        // Width in bytes is the pixel width rounded up to whole bytes: 385 pixels gives 48 + 1 =
        // 49.
        int width =  bitmap.getWidth()/8;
        if (bitmap.getWidth()%8>0){
            width=width+1;
        }
        ArrayList<Bitmap> bitmaps =  BitmapSplitter.getCutBitmap(bitmap);

        size = bitmaps.size();
        printing.getAndSet(true);
        new Thread(new BitmapProducer(bitmaps, queue, width)).start();

        int count = 0;
        GLExtPrinterDebug.debug(TAG, "print bitmap start");
        while(printing.get()){
            ImageChunk imageChunk = null;
            try {
                // The short timeout lets the loop re-check the printing flag instead of blocking
                // forever when no chunk arrives.
                imageChunk = queue.poll(10, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                GLExtPrinterDebug.error(TAG, "take image data error from queue");
                e.printStackTrace();
                return;
            }
            if (imageChunk == null) {continue;}
            // Status is checked before every chunk. An error clears the flag, which also lets the
            // producer's offer loop give up.
            int status = getStatus();
            if ((status & statusMask) != 0 ) {
                printing.getAndSet(false);
                GLExtPrinterDebug.error(TAG, "printer status: "+status);
                break;
            }
            // Width and height are split into low and high bytes: height 300 gives yL = 44 and yH
            // = 1, since 300 = 256 + 44.
            int xL = imageChunk.getWidth()&0xff;
            int xH = (imageChunk.getWidth()>>8) &0xff;
            int yL = imageChunk.getHeight()&0xff;
            int yH = (imageChunk.getHeight()>>8)&0xff;

            byte[] command = EscPosCommands.printBitmapData(imageChunk.getData(),0,xL,xH,yL,yH);

            GLExtPrinterDebug.debug(TAG, "send image data");
            listener.onSend(command);

            count = count+1;
            // Ends after the last slice is sent; the producer has nothing more to offer.
            if (count == size){break;}
        }
        printing.getAndSet(false);
        GLExtPrinterDebug.debug(TAG, "print bitmap end");
    }

    /**
     * Sends the status request and reads a single byte. Every failure returns 255, whose 0x08 bit
     * is set, so printBitmap treats it as an error and stops.
     */
    public int getStatus() throws CommException {
        listener.onSend(EscPosCommands.GET_PRINTER_STATUS);
        int byteSize = 1;
        byte[] receive = listener.onRecv(byteSize);
        if(receive == null) {
            GLExtPrinterDebug.error(TAG, "no data received for printer status");
            return 255;
        }else if(receive.length > 0){
            if ((receive[0] & statusMask) != 0) {
                GLExtPrinterDebug.error(TAG, "status is "+receive[0]);
                // When the reply has the mask bit set, three more bytes are read and discarded
                // before returning.
                listener.onRecv(3);
                return 255;
            }else{
                // Masking with 0xff turns the signed byte into 0 to 255.
                return receive[0]&0xff;
            }
        }else{
            GLExtPrinterDebug.error(TAG, "no data received");
            return 255;
        }

    }

    private class BitmapProducer implements Runnable {
        BlockingQueue<ImageChunk> queue = null;
        private ArrayList<Bitmap> bitmaps = null;
        private int width;
        public BitmapProducer(ArrayList<Bitmap> bitmaps,
                                 BlockingQueue<ImageChunk> queue ,int width) {
            this.bitmaps = bitmaps;
            this.queue = queue;
            this.width = width;
        }

        @Override
        public void run() {
            // An interrupt present before the run starts ends it before any chunk is made.
            if (Thread.currentThread().isInterrupted()) {
                GLExtPrinterDebug.error(TAG, "bitmap process thread is interrupt");
                return;
            }
            int size = bitmaps.size();
            int count =0;
            while(printing.get()){
                Bitmap tempBitmap = bitmaps.get(count);

                byte[] data = EscPosCommands.getImageData(tempBitmap,width);
                try {
                    ImageChunk chunk = new ImageChunk(data,width,tempBitmap.getHeight());
                    // Retries every 10 ms while the queue is full. If printing stops, the chunk is
                    // dropped and the outer loop exits on its next check.
                    while (printing.get() && !queue.offer(chunk, 10, TimeUnit.MILLISECONDS)) {
                        // wait for space while printing continues
                    }
                } catch (InterruptedException e) {
                    GLExtPrinterDebug.error(TAG, "put image data error to queue");
                    e.printStackTrace();
                    Thread.currentThread().interrupt();
                }
                count=count+1;
                if (count == size){break;}
            }
            GLExtPrinterDebug.debug(TAG, "process bitmap thread is over!");
        }
    }

    private static class ImageChunk {
        private byte[] data = null;
        private int width = 0;
        private int height = 0;

        public ImageChunk(byte[] data, int width, int height) {
            this.data = data;
            this.width = width;
            this.height = height;
        }

        public byte[] getData() {
            return data;
        }

        public int getHeight() {
            return height;
        }

        public int getWidth() {
            return width;
        }
    }

    public BitmapPrintCommand setBitmapLine(BitmapLine bitmapLine) {
        this.bitmapLine = bitmapLine;
        return this;
    }


}
