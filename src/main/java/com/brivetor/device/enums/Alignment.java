/*
 * Where a line of printed text is placed across the paper.
 */
package com.brivetor.device.enums;

/**
 * Text alignment of a printer line.
 */
public enum Alignment {
    LEFT, CENTER, RIGHT
}
