package com.pax.posmodel.constant;

/**
 * The message protocol that a packer writes and an unpacker reads.
 */
public enum ProtoType {
    /** STX ... ETX LRC frames with FS-separated fields. */
    CLASSIC,
    /** "PJ" frames carrying JSON. */
    PJ
}
