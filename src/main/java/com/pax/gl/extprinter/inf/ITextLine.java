/*
 * A text line made of units laid out across its width. Callers get a new unit from createUnit, set
 * its fields through the chained setters, each of which returns the unit, and then attach it with
 * addUnit. The getters return boxed Integer, so a field can be null when it was never set.
 * getWeight sets how much of the width a unit takes compared with the other units.
 */
package com.pax.gl.extprinter.inf;

import com.pax.gl.extprinter.entity.EAlign;
import com.pax.gl.extprinter.entity.EAsciiFontSize;
import com.pax.gl.extprinter.entity.EChineseFontSize;

import java.util.List;

/**
 * A line of text made of units that share its width by weight.
 */
public interface ITextLine extends ILine {

    interface ITextUnit {
        EAlign getAlign();

        EAsciiFontSize getAsciiSize();

        Integer getCharSpacing();

        EChineseFontSize getChineseSize();

        Integer getScaleHeight();

        Integer getScaleWidth();

        Integer getStyle();

        String getText();

        Integer getWeight();

        ITextUnit setAlign(EAlign val);

        ITextUnit setAsciiSize(EAsciiFontSize val);

        ITextUnit setCharSpacing(Integer val);

        ITextUnit setChineseSize(EChineseFontSize val);

        ITextUnit setScaleHeight(Integer val);

        ITextUnit setScaleWidth(Integer val);

        ITextUnit setStyle(Integer val);

        ITextUnit setText(String val);

        ITextUnit setWeight(Integer val);
    }

    /**
     * Returns the line, so several addUnit calls can be chained.
     */
    ITextLine addUnit(ITextUnit unit);

    ITextUnit createUnit();

    Integer getLineSpacing();

    List<ITextUnit> getUnitList();

    ITextLine setLineSpacing(Integer val);
}
