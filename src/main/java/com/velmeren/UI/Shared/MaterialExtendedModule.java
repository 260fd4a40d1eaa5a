/*
 * Describes an icon font to Iconify by pairing the extended material icon asset file with every
 * MaterialExtendedIcons value as its characters.
 */
package com.velmeren.UI.Shared;

import com.joanzapata.iconify.Icon;
import com.joanzapata.iconify.IconFontDescriptor;

public class MaterialExtendedModule implements IconFontDescriptor {
    @Override
    public String ttfFileName() {
        return FontCache.TypeFaceName.FONT_MATERIAL_EXTENDED.name;
    }

    @Override
    public Icon[] characters() {
        return MaterialExtendedIcons.values();
    }
}
