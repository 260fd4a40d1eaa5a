/*
 * Builds the ESC/POS byte sequence for one barcode line. It turns off upside-down mode and writes
 * the optional alignment, width and height. It then writes the fixed HRI bytes, the print-barcode
 * command, and a type-specific selector byte followed by the data. Each barcode type is checked
 * against its own character and length rule, and a mismatch throws PrintException with ERR_ARG.
 * Some types send a length byte before the data; UPC_E and CODABAR send the data followed by a 0
 * byte. toBytes writes corrections back into the held BarcodeLine: a replaced width or height, and
 * a dropped last digit for UPC_A, JAN13 and JAN8.
 */
package com.pax.gl.extprinter.impl;

import com.pax.gl.extprinter.entity.BarcodeLine;
import com.pax.gl.extprinter.entity.EAlign;
import com.pax.gl.extprinter.exception.PrintException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;

class BarcodePrintCommand extends PrintCommand {
    /**
     * Set through setBarcodeLine; while it is null, toBytes returns an empty array.
     */
    private BarcodeLine barcodeLine;
    private static final String TAG = "BarcodePrintCommand";

    //print mode
    private static final byte[] codeSetA = {123,65};
    /**
     * These start-code prefixes select the CODE128 code set; toBytes writes codeSetB.
     */
    private static final byte[] codeSetB = {123,66};
    private static final byte[] codeSetC = {123,67};
    /**
     * Written unchanged before every barcode command, whatever the barcode type.
     */
    private static final byte[] hriPosition = {0x1d,0x48,0x02};

    /**
     * align bytes
     *
     * @param eAlign the align to get
     * @return align bytes
     */
    private byte[] alignBytes(EAlign eAlign){
        // Any value other than LEFT or RIGHT falls to center. The only caller here checks for null
        // first, because switching on a null enum throws NullPointerException.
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

    /**
     * get check value
     *
     * @param barcode  barcode digits
     * @return check value
     */
    public static int getCheckValue(String barcode) {
        // Expects digits only, since each char minus 48 is its digit value ('7' - 48 = 7). For
        // "12345", the even-index digits 1+3+5 = 9 and the odd-index digits 2+4 = 6.
        char[] chBarcode = barcode.toCharArray();
        int sum1 = 0;
        for (int i = 1; i < chBarcode.length; i = i + 2) {
            int num = chBarcode[i] - 48;
            sum1 += num;
        }
        int sum2 = 0;
        for (int i = 0; i < chBarcode.length; i = i + 2) {
            int num = chBarcode[i] - 48;
            sum2 += num;
        }
        // Even-index digits weigh 3. In the "12345" example, (6 + 9*3) % 10 = 3.
        int sum3 = (sum1 + sum2 * 3) % 10;

        // Returns what must be added to reach the next multiple of 10, so remainder 3 gives 7 and
        // remainder 0 gives 0.
        return sum3 == 0 ? 0 : 10 - sum3;
    }

    @Override
    byte[] toBytes() throws PrintException {
        // A null line or an empty barcode yields no bytes at all, so nothing is printed.
        if (barcodeLine == null) {return new byte[0];}
        if (barcodeLine.getBarcode() == null || "".equals(barcodeLine.getBarcode())) {return new byte[0];}

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        baos.reset();
        try {
            //barcode could not be set upside down
            baos.write(EscPosCommands.UPSIDE_DOWN_OFF);
            //justify
            if (barcodeLine.getAlign() != null){
                baos.write(alignBytes(barcodeLine.getAlign()));
            }
            //set width
            if (barcodeLine.getWidth() != null) {
                // An out-of-range width is logged and replaced with 2. The replacement is stored
                // in the line, so the caller's object changes.
                if (barcodeLine.getWidth() < 2 || barcodeLine.getWidth() > 6) {
                    GLExtPrinterDebug.error(TAG, "barcode is "+barcodeLine.getBarcode()+". width:" + barcodeLine.getWidth() + " should be >=2 && <=6");
                    barcodeLine.setWidth(2);
                }
                baos.write(EscPosCommands.setBarcodeWidth(barcodeLine.getWidth()));
            }
            //set height
            if (barcodeLine.getHeight() != null) {
                if (barcodeLine.getHeight() < 1 || barcodeLine.getHeight() > 255) {
                    GLExtPrinterDebug.error(TAG, "barcode is "+barcodeLine.getBarcode()+". height:" + barcodeLine.getHeight() + " should be >=1 && <=255");
                    // An out-of-range height is replaced with 0xa2 (162), also stored back into
                    // the line.
                    barcodeLine.setHeight(0xa2);
                }
                baos.write(EscPosCommands.setBarcodeHeight(barcodeLine.getHeight()));
            }
            //HRI position
            baos.write(hriPosition);
            //set bar code
            baos.write(EscPosCommands.PRINT_BARCODE);
            //m select a barcode font type and enumerate a function to select the type of barcode
            switch (barcodeLine.getBarCodeType()){
                case UPC_A:
                    // Only 11 or 12 digits pass.
                    if (!InputValidator.checkInput(barcodeLine.getBarcode(), "^[0-9]{11,12}$")){
                        GLExtPrinterDebug.error(TAG, "type:UPC_A, barcode is "+barcodeLine.getBarcode()+". length: "+barcodeLine.getBarcode().length()+" (11<= n <=12, 48 \u2264 d \u2264 57)");
                        throw new PrintException(PrintException.ERR_ARG);
                    }
                    baos.write(65);
                    // A 12-digit value loses its last digit before sending. "036000291452" is sent
                    // as "03600029145" with length byte 11.
                    if (12 == barcodeLine.getBarcode().length()) {
                        barcodeLine.setBarcode(barcodeLine.getBarcode().substring(0, barcodeLine.getBarcode().length() - 1));
                    }
                    baos.write(barcodeLine.getBarcode().length());
                    baos.write(barcodeLine.getBarcode().getBytes(Charset.forName("ASCII")));
                    break;
                case UPC_E:
                    if (!InputValidator.checkInput(barcodeLine.getBarcode(), "^[0-9]{11,12}$")){
                        GLExtPrinterDebug.error(TAG, "type:UPC_E, barcode is "+barcodeLine.getBarcode()+". length:"+barcodeLine.getBarcode().length()+" (11<= n <=12, 48 \u2264 d \u2264 57)");
                        throw new PrintException(PrintException.ERR_ARG);
                    }
                    // No trimming here: all 11 or 12 digits are sent, ended by a 0 byte instead of
                    // led by a length byte.
                    baos.write(1);
                    baos.write(barcodeLine.getBarcode().getBytes(Charset.forName("ASCII")));
                    baos.write(0);
                    break;
                case JAN13:
                    if (!InputValidator.checkInput(barcodeLine.getBarcode(), "^[0-9]{12,13}$")){
                        GLExtPrinterDebug.error(TAG, "type:JAN13, barcode is "+barcodeLine.getBarcode()+". length:"+barcodeLine.getBarcode().length()+" (12 <= n <=13, 48<= d <=57)");
                        throw new PrintException(PrintException.ERR_ARG);
                    }
                    baos.write(67);
                    // A 13-digit value such as "4901234567894" is cut to "490123456789" and sent
                    // with length byte 12.
                    if (13 == barcodeLine.getBarcode().length()) {
                        barcodeLine.setBarcode(barcodeLine.getBarcode().substring(0, barcodeLine.getBarcode().length() - 1));
                    }
                    baos.write(barcodeLine.getBarcode().length());
                    baos.write(barcodeLine.getBarcode().getBytes(Charset.forName("ASCII")));
                    break;
                case JAN8:
                    if (!InputValidator.checkInput(barcodeLine.getBarcode(), "^[0-9]{7,8}$")){
                        GLExtPrinterDebug.error(TAG, "type:JAN8, barcode is "+barcodeLine.getBarcode()+". length:"+barcodeLine.getBarcode().length()+" (7<= n <= 8, 48 <= d <= 57)");
                        throw new PrintException(PrintException.ERR_ARG);
                    }
                    baos.write(68);
                    // Same trimming for 8 digits: "96385074" is sent as "9638507" with length 7.
                    if (8 == barcodeLine.getBarcode().length()) {
                        barcodeLine.setBarcode(barcodeLine.getBarcode().substring(0, barcodeLine.getBarcode().length() - 1));
                    }
                    baos.write(barcodeLine.getBarcode().length());
                    baos.write(barcodeLine.getBarcode().getBytes(Charset.forName("ASCII")));
                    break;
                case CODE39:
                    // Allows 1 to 255 characters drawn from digits, capital letters, whitespace
                    // and $ % + - . /.
                    if (!InputValidator.checkInput(barcodeLine.getBarcode(), "^[0-9A-Z\\s\\$%\\+\\-\\./]{1,255}$")){
                        GLExtPrinterDebug.error(TAG, "type:CODE39, barcode is "+barcodeLine.getBarcode()+". length:"+barcodeLine.getBarcode().length()+" (45 <= d <= 57, 65 <= d <= 90, d = 32,36, 37,43");
                        throw new PrintException(PrintException.ERR_ARG);
                    }
                    baos.write(69);
                    baos.write(barcodeLine.getBarcode().length());
                    baos.write(barcodeLine.getBarcode().getBytes(Charset.forName("ASCII")));
                    break;
                case ITF:
                    // The digit count must be even, so "1234" passes and "12345" is rejected.
                    if (!InputValidator.checkInput(barcodeLine.getBarcode(), "^[0-9]{1,255}$") ||
                            barcodeLine.getBarcode().length()%2!=0){
                        GLExtPrinterDebug.error(TAG, "type:ITF, barcode is "+barcodeLine.getBarcode()+". length:"+barcodeLine.getBarcode().length()+" (1<= n <=255, 48<= d <=57, n % 2 == 0)");
                        throw new PrintException(PrintException.ERR_ARG);
                    }
                    baos.write(70);
                    baos.write(barcodeLine.getBarcode().length());
                    baos.write(barcodeLine.getBarcode().getBytes(Charset.forName("ASCII")));
                    break;
                case CODABAR:
                    if (!InputValidator.checkInput(barcodeLine.getBarcode(), "^[0-9A-D\\$\\+\\-\\.\\:/]{1,255}$")){
                        GLExtPrinterDebug.error(TAG, "type:CODABAR, barcode is "+barcodeLine.getBarcode()+". length:"+barcodeLine.getBarcode().length()+" (48 <= d <= 57 65 <= d <= 68, 36, 43,45,46,47, 58)");
                        throw new PrintException(PrintException.ERR_ARG);
                    }
                    // CODABAR data is ended by a 0 byte, like UPC_E.
                    baos.write(6);
                    baos.write(barcodeLine.getBarcode().getBytes(Charset.forName("ASCII")));
                    baos.write(0);
                    break;
                case CODE93:
                    // Any 7-bit ASCII text of 1 to 255 characters is accepted.
                    if (barcodeLine.getBarcode().length()>255||barcodeLine.getBarcode().length()<1||!isAscii(barcodeLine.getBarcode())){
                        GLExtPrinterDebug.error(TAG, "type:CODE93, barcode is "+barcodeLine.getBarcode()+". length:"+barcodeLine.getBarcode().length()+" (1<= n <=255, 0<= d <= 127)");
                        throw new PrintException(PrintException.ERR_ARG);
                    }
                    baos.write(72);
                    baos.write(barcodeLine.getBarcode().length());
                    baos.write(barcodeLine.getBarcode().getBytes(Charset.forName("ASCII")));
                    break;
                case CODE128:
                    // The two prefix bytes count toward the 255 limit, so at most 253 characters
                    // pass, and at least 2 are required.
                    if (barcodeLine.getBarcode().length()+codeSetB.length>255||barcodeLine.getBarcode().length()<2||!isAscii(barcodeLine.getBarcode())){
                        GLExtPrinterDebug.error(TAG, "type:CODE128, barcode is "+barcodeLine.getBarcode()+". length:"+barcodeLine.getBarcode().length()+" (2<= n <=255, 0<= d <= 127)");
                        throw new PrintException(PrintException.ERR_ARG);
                    }
                    baos.write(73);
                    // For "ABC" the length byte is 5, followed by the two codeSetB bytes and then
                    // 'A','B','C'.
                    baos.write(barcodeLine.getBarcode().length() + codeSetB.length);
                    baos.write(codeSetB);
                    baos.write(barcodeLine.getBarcode().getBytes(Charset.forName("ASCII")));
                    break;
                default:
                    // Any type without its own case is sent with selector 65 and a length byte,
                    // without validation.
                    baos.write(65);
                    baos.write(barcodeLine.getBarcode().length());
                    baos.write(barcodeLine.getBarcode().getBytes(Charset.forName("ASCII")));
                    break;
            }
        } catch (IOException e) {
            // OutputStream.write(byte[]) declares IOException, so the catch is required to
            // compile; a ByteArrayOutputStream does not throw it in practice.
            e.printStackTrace();
        }
        return baos.toByteArray();
    }

    public BarcodeLine getBarcodeLine() {
        return barcodeLine;
    }

    /**
     * Returns this so the setter can be chained.
     */
    public BarcodePrintCommand setBarcodeLine(BarcodeLine barcodeLine) {
        this.barcodeLine = barcodeLine;
        return this;
    }

    /**
     * In UTF-8, every non-ASCII character encodes to bytes with the high bit set, which are
     * negative as Java bytes. So "é" gives two negative bytes and the method returns false.
     */
    private boolean isAscii(String text){
        byte[] bytes = new byte[0];
        try {
            bytes = text.getBytes("utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        for (int i = 0; i < bytes.length; i++) {

            if (!(bytes[i] >= 0 && bytes[i] <= 127)) {
                return false;
            }
        }
        return true;
    }
}
