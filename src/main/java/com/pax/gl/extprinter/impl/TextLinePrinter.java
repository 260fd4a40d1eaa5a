/*
 * Turns one TextLine into ESC/POS bytes for a fixed printable width. toBytes shares that width
 * among the line's units in proportion to their weights and trims each unit's text to its share
 * with measureAndTrimText. It then places each unit with an absolute print position chosen from
 * the unit's alignment. toUnitBytes emits font, scale, style and spacing commands, followed by the
 * GBK-encoded text. The line is held from setTextLine until the next call, and building it
 * rewrites values on the line and its units, such as weights, text, scales and spacing.
 */
package com.pax.gl.extprinter.impl;

import com.pax.gl.extprinter.entity.EAlign;
import com.pax.gl.extprinter.entity.EAsciiFontSize;
import com.pax.gl.extprinter.entity.EChineseFontSize;
import com.pax.gl.extprinter.entity.TextLine;
import com.pax.gl.extprinter.entity.TextUnit;
import com.pax.gl.extprinter.exception.PrintException;
import com.pax.gl.extprinter.inf.ITextLine;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;

class TextLinePrinter extends PrintCommand {
    private static final String TAG = "TextLinePrinter";

    private TextLine textLine;
    /**
     * Per-character widths at horizontal scale 1, which are multiplied by the scale when
     * measuring; they use the same unit as width, which toBytes divides among the units.
     */
    private final int asciiNormalWidth = 12;
    private final int asciiSmallWidth = 8;
    private final int chineseNormalWidth = 24;
    private final int chineseSmallWidth = 16;
    private final char lineFeed = '\n';
    private final char carriageReturn = '\r';
    private int width;

    public TextLinePrinter(int width) {
        this.width = width;
    }

    /**
     * Truncates the text of the unit to what fits into the given width
     * and returns the width the kept text takes.
     */
    private int measureAndTrimText(ITextLine.ITextUnit unit, int total) {
        int measuredWidth;
        if ("".equals(unit.getText()) || unit.getText() == null)
            return 0;
        measuredWidth = 0;
        // fails early when no vertical scale is set
        unit.getScaleHeight().intValue();
        int n1 = unit.getScaleWidth().intValue() - 1;
        int charSpacing = unit.getCharSpacing();
        int textLength = unit.getText().length();
        // A size left null keeps its width at 0, so characters of that kind take no room when
        // measuring.
        int asciiWidth = 0;
        int chineseWidth = 0;
        char chars[] = unit.getText().toCharArray();
        if (unit.getAsciiSize() != null) {
            switch (unit.getAsciiSize()) {
                default:
                    asciiWidth = asciiNormalWidth;
                    break;

                case SMALL:
                    asciiWidth = asciiSmallWidth;
                    break;
            }
        }
        if (unit.getChineseSize() != null) {
            switch (unit.getChineseSize()) {
                default:
                    chineseWidth = chineseNormalWidth;
                    break;

                case SMALL:
                    chineseWidth = chineseSmallWidth;
                    break;
            }
        }
        int i;
        // With total 100, ASCII normal, scale 1 and spacing 2, each character needs 12 plus 2 of
        // spacing. The seventh ends at 96 and brings the width to 98, and the eighth would end at
        // 110, so seven characters are kept and 98 is returned.
        for (i = 0; i < textLength; i++) {
            // The first line feed or carriage return ends the unit, so it and everything after it
            // are dropped.
            if (chars[i] != lineFeed && chars[i] != carriageReturn) {
                int charWidth;
                if (CharUtils.isChinese(chars[i])) {
                    charWidth = (n1 + 1) * chineseWidth;
                } else {
                    charWidth = (n1 + 1) * asciiWidth;
                }
                int endX = measuredWidth + charWidth;
                // A character that would pass the edge is dropped, so measuredWidth stays
                // below total here.
                if (endX > total) {
                    break;
                }
                measuredWidth = endX + charSpacing * (n1 + 1);
                // Reaching total exactly keeps the character. Passing it only through the trailing
                // spacing drops the character and restores the width before it: with total 97 the
                // seventh character above is dropped and 84 is returned.
                if (measuredWidth < total) {
                    //continue loop
                } else if (measuredWidth == total) {
                    i++;
                    break;
                } else {
                    measuredWidth = endX - charWidth;
                    break;
                }
            } else {
                break;
            }
        }
        // i is the count of characters kept, so the substring is the fitting prefix.
        String str = unit.getText().substring(0, i);
        unit.setText(str);
        return measuredWidth;
    }

    /**
     * Construct a line to text commands.
     */
    @Override
    byte[] toBytes() throws PrintException {
        if (textLine == null) {
            return new byte[0];
        }
        // Negative weights are set to 0 on the unit itself, so they add nothing to the total and
        // give their unit no width.
        int textWeightTotal = 0;
        List<ITextLine.ITextUnit> list = textLine.getUnitList();
        for (int j = 0; j < list.size(); j++) {
            int weight = list.get(j).getWeight();
            if (weight < 0) {
                list.get(j).setWeight(0);
                textWeightTotal += 0;
            } else {
                textWeightTotal += weight;
            }
        }
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try {
            if (textLine.getLineSpacing() != null) {
                // An out-of-range spacing is replaced by 30 and written back to the line before
                // the command is sent; a null spacing sends nothing.
                if (textLine.getLineSpacing() < 0 || textLine.getLineSpacing() > 255) {
                    GLExtPrinterDebug.error(TAG, "lineSpacing:" + textLine.getLineSpacing() + " should be >=0 && <= 255");
                    textLine.setLineSpacing(30);
                }
                bos.write(EscPosCommands.setLineSpacing(textLine.getLineSpacing()));
            }
            bos.write(EscPosCommands.UPSIDE_DOWN_OFF);
            int beginX = 0;
            for (int i = 0; i < list.size(); i++) {
                TextUnit unit = (TextUnit) list.get(i);
                // Shares are rounded down, so with width 384 and weights 1 and 2 the units get 128
                // and 256. A unit whose share rounds to 0 is left out entirely.
                int textWidth = width * unit.getWeight() / textWeightTotal;
                if (textWidth == 0) {
                    continue;
                }
                int measureWidth = measureAndTrimText(unit, textWidth);
                switch (unit.getAlign()) {
                    case LEFT:
                        bos.write(toUnitBytes(unit, beginX));
                        break;
                    // Centring splits the free space: a 256-wide share starting at 128 and holding
                    // 98 of text starts at 79 + 128 = 207. Right alignment would start it at 256 -
                    // 98 + 128 = 286.
                    case CENTER:
                        bos.write(toUnitBytes(unit, (textWidth - measureWidth) / 2 + beginX));
                        break;
                    case RIGHT:
                        bos.write(toUnitBytes(unit, textWidth - measureWidth + beginX));
                        break;
                }
                // beginX advances by the full share whatever the text used, so each unit starts at
                // the sum of the shares before it.
                beginX += textWidth;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return bos.toByteArray();
    }

    public TextLine getTextLine() {
        return textLine;
    }

    /**
     * Set text line.
     */
    public TextLinePrinter setTextLine(TextLine line) {
        this.textLine = line;
        return this;
    }

    private byte[] toUnitBytes(ITextLine.ITextUnit unit, int horStart) {
        if (unit.getText() == null)
            return new byte[0];
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try {
            if (unit.getAsciiSize() != null) {
                bos.write(fontCommand(unit.getAsciiSize()));
            }
            if (unit.getChineseSize() != null) {
                bos.write(fontCommand(unit.getChineseSize()));
            }
            // Justification is always sent as left because horizontal placement comes from the
            // absolute print position written below.
            if (unit.getAlign() != null) {
                bos.write(alignCommand(EAlign.LEFT));
            }
            // The scale byte holds height - 1 in the low nibble and width - 1 in the high nibble,
            // so height 2 and width 3 give 0x21. A scale outside 1..8 is reset to 1 on the unit,
            // and a null one contributes 0.
            int size = 0;
            if (unit.getScaleHeight() != null) {
                if (unit.getScaleHeight() < 1 || unit.getScaleHeight() > 8) {
                    GLExtPrinterDebug.error(TAG, "text is " + unit.getText()
                            + ", verticalScale:" + unit.getScaleHeight() + " should be >=1 && <=8");
                    unit.setScaleHeight(1);
                }
                size |= unit.getScaleHeight() - 1;
            }
            if (unit.getScaleWidth() != null) {
                if (unit.getScaleWidth() < 1 || unit.getScaleWidth() > 8) {
                    GLExtPrinterDebug.error(TAG, "text is " + unit.getText()
                            + ", horizontalScale:" + unit.getScaleWidth() + " should be >=1 && <=8");
                    unit.setScaleWidth(1);
                }
                size |= (unit.getScaleWidth() - 1) << 4;
            }
            bos.write(EscPosCommands.setTextSize(size));
            // Bits 1, 2 and 4 of style select emphasis, reverse and underline. Each is sent
            // explicitly on or off, so a setting from an earlier unit is overwritten, while a null
            // style sends no style commands.
            if (unit.getStyle() != null) {
                if ((unit.getStyle() & 1) != 0) {
                    bos.write(EscPosCommands.EMPHASIZED_ON);
                } else {
                    bos.write(EscPosCommands.EMPHASIZED_OFF);
                }
                if ((unit.getStyle() & 2) != 0) {
                    bos.write(EscPosCommands.WHITE_BLACK_REVERSE_ON);
                } else {
                    bos.write(EscPosCommands.WHITE_BLACK_REVERSE_OFF);
                }
                if ((unit.getStyle() & 4) != 0) {
                    bos.write(EscPosCommands.UNDERLINE_ON);
                } else {
                    bos.write(EscPosCommands.UNDERLINE_OFF);
                }
            }
            if (unit.getCharSpacing() != null) {
                if (unit.getCharSpacing() < 0) {
                    GLExtPrinterDebug.error(TAG, "text is " + unit.getText() + ", charSpacing:" + unit.getCharSpacing() + " should be >=0");
                    unit.setCharSpacing(0);
                }
                bos.write(EscPosCommands.setRightSideCharacterSpacing(unit.getCharSpacing()));
            }
            // The position is written last, just before the text, so the text starts at horStart.
            bos.write(EscPosCommands.setAbsolutePrintPosition(horStart));
            bos.write(unit.getText().getBytes("GBK"));
        } catch (IOException e) {
            GLExtPrinterDebug.error(TAG, "(printText) ByteArrayOutputStream write IOException: " + e.getMessage());
            e.printStackTrace();
        }

        return bos.toByteArray();
    }

    /**
     * These overloads choose a font; any size other than SMALL
     * maps to the normal font.
     */
    private byte[] fontCommand(EAsciiFontSize size) {
        switch (size) {
            default:
                return EscPosCommands.CHARACTER_FONT_A;

            case SMALL:
                return EscPosCommands.CHARACTER_FONT_B;

            case NORMAL:
                return EscPosCommands.CHARACTER_FONT_A;
        }
    }

    private byte[] fontCommand(EChineseFontSize size) {
        switch (size) {
            default:
                return EscPosCommands.CHARACTER_FONT_C;

            case SMALL:
                return EscPosCommands.CHARACTER_FONT_D;

            case NORMAL:
                return EscPosCommands.CHARACTER_FONT_C;
        }

    }

    /**
     * Maps each of the three alignments to its justification command; any other value falls back
     * to left after the switch.
     */
    private byte[] alignCommand(EAlign align) {
        switch (align) {
            case LEFT:
                return EscPosCommands.JUSTIFY_LEFT;

            case CENTER:
                return EscPosCommands.JUSTIFY_CENTER;

            case RIGHT:
                return EscPosCommands.JUSTIFY_RIGHT;
        }
        return EscPosCommands.JUSTIFY_LEFT;
    }

}
