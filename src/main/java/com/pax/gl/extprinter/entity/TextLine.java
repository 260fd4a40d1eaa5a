/*
 * Builds one printable line of text made of several units, each carrying its own text and
 * formatting, plus a spacing value for the whole line that defaults to 30. Callers either create a
 * unit, configure it and pass it to addUnit, or use one of the addUnit overloads. Those overloads
 * construct a TextUnit, copy the given arguments into it and append it. Units keep the order in
 * which they are added, and every add method returns this so a line can be built in one chained
 * expression.
 */
package com.pax.gl.extprinter.entity;

import com.pax.gl.extprinter.inf.ITextLine;

import java.util.ArrayList;
import java.util.List;

public class TextLine implements ITextLine {

    private Integer lineSpacing;

    /**
     * Append order is preserved; getUnitList hands out this same list, so changes made through it
     * alter the line.
     */
    private List<ITextUnit> units;

    public TextLine() {
        initDefaults();
        units = new ArrayList<>();
    }

    /**
     * A null spacing is ignored by setLineSpacing, so the line keeps 30.
     */
    public TextLine(Integer lineSpacing) {
        initDefaults();
        setLineSpacing(lineSpacing);
        units = new ArrayList<>();
    }

    private void initDefaults() {
        this.lineSpacing = 30;
    }

    /**
     * Only this overload skips null; the other addUnit overloads always append a new unit, even
     * when every argument is null.
     */
    public ITextLine addUnit(ITextUnit unit) {
        if (unit != null) {
            units.add(unit);
        }
        
        return this;
    }

    /**
     * Returns a fresh unit with TextUnit defaults but does not attach it; it must still be passed
     * to addUnit to appear in the line.
     */
    public ITextUnit createUnit() {
        return new TextUnit();
    }

    public Integer getLineSpacing() {
        return lineSpacing;
    }

    public List<ITextUnit> getUnitList() {
        return units;
    }

    public ITextLine setLineSpacing(final Integer val) {
        if (val != null) {
            this.lineSpacing = val;
        }
        
        return this;
    }

    /**
     * Each of these overloads passes its arguments through the unit's setters, which ignore null,
     * so any null argument leaves that attribute at its TextUnit default. For example,
     * addUnit("Total", null) gives text "Total", LEFT alignment and weight 1.
     */
    public ITextLine addUnit(final String text, final Integer weight) {
        ITextUnit unit = new TextUnit();
        unit.setText(text);
        unit.setWeight(weight);

        units.add(unit);

        return this;
    }

    public ITextLine addUnit(final String text, final EAlign align, final Integer weight) {
        ITextUnit unit = new TextUnit();
        unit.setText(text);
        unit.setAlign(align);
        unit.setWeight(weight);

        units.add(unit);

        return this;
    }

    public ITextLine addUnit(
            final String text,
            final EAsciiFontSize asciiSize,
            final EChineseFontSize chineseSize,
            final Integer weight) {

        ITextUnit unit = new TextUnit();
        unit.setText(text);
        unit.setAsciiSize(asciiSize);
        unit.setChineseSize(chineseSize);
        unit.setWeight(weight);

        units.add(unit);

        return this;
    }

    public ITextLine addUnit(
            final String text,
            final EAlign align,
            final Integer style,
            final Integer weight) {
        
        ITextUnit unit = new TextUnit();
        unit.setText(text);
        unit.setAlign(align);
        unit.setStyle(style);
        unit.setWeight(weight);

        units.add(unit);

        return this;
    }

    /**
     * scaleWidth comes before scaleHeight in the parameter list; the order of the setter calls
     * below does not matter since each writes a separate field.
     */
    public ITextLine addUnit(
            final String text,
            final EAlign align,
            final Integer style,
            final Integer scaleWidth,
            final Integer scaleHeight,
            final Integer weight) {

        ITextUnit unit = new TextUnit();
        unit.setText(text);
        unit.setAlign(align);
        unit.setStyle(style);
        unit.setWeight(weight);
        unit.setScaleHeight(scaleHeight);
        unit.setScaleWidth(scaleWidth);

        units.add(unit);

        return this;
    }

    public ITextLine addUnit(
            final String text,
            final EAsciiFontSize asciiSize,
            final EChineseFontSize chineseSize,
            final EAlign align,
            final Integer weight) {

        ITextUnit unit = new TextUnit();
        unit.setText(text);
        unit.setAsciiSize(asciiSize);
        unit.setChineseSize(chineseSize);
        unit.setAlign(align);
        unit.setWeight(weight);

        units.add(unit);

        return this;
    }

    public ITextLine addUnit(
            final String text,
            final EAsciiFontSize asciiSize,
            final EChineseFontSize chineseSize,
            final EAlign align,
            final Integer style,
            final Integer weight) {
        
        ITextUnit unit = new TextUnit();
        unit.setText(text);
        unit.setAlign(align);
        unit.setAsciiSize(asciiSize);
        unit.setChineseSize(chineseSize);
        unit.setWeight(weight);
        unit.setStyle(style);

        units.add(unit);

        return this;
    }

    /**
     * fontSizeWidth and fontSizeHeight are stored as the unit's scale width and scale height.
     */
    public ITextLine addUnit(
            final String text,
            final EAsciiFontSize asciiSize,
            final EChineseFontSize chineseSize,
            final EAlign align,
            final Integer style,
            final Integer fontSizeWidth,
            final Integer fontSizeHeight,
            final Integer weight) {

        ITextUnit unit = new TextUnit();
        unit.setText(text);
        unit.setAlign(align);
        unit.setAsciiSize(asciiSize);
        unit.setChineseSize(chineseSize);
        unit.setWeight(weight);
        unit.setStyle(style);
        unit.setScaleHeight(fontSizeHeight);
        unit.setScaleWidth(fontSizeWidth);

        units.add(unit);

        return this;
    }

    /**
     * The fullest overload: it sets every attribute of TextUnit, including character spacing,
     * which the shorter overloads leave at 0.
     */
    public ITextLine addUnit(
            final String text,
            final EAsciiFontSize asciiSize,
            final EChineseFontSize chineseSize,
            final EAlign align,
            final Integer style,
            final Integer fontSizeWidth,
            final Integer fontSizeHeight,
            final Integer charSpacing,
            final Integer weight) {

        ITextUnit unit = new TextUnit();
        unit.setText(text);
        unit.setAlign(align);
        unit.setAsciiSize(asciiSize);
        unit.setChineseSize(chineseSize);
        unit.setWeight(weight);
        unit.setStyle(style);
        unit.setScaleHeight(fontSizeHeight);
        unit.setScaleWidth(fontSizeWidth);
        unit.setCharSpacing(charSpacing);

        units.add(unit);

        return this;
    }

}
