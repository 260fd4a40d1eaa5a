/*
 * Module types, each with an int id used on the wire and an optional rights mask. fromId turns an
 * id back into a constant through an IntEnumMap built over all constants, with Undefined given as
 * its default.
 */
package com.ixnevan.teamviewerlib.rsmodules;

import com.ixnevan.teamviewerlib.bcommands.helper.IntCodeable;
import com.ixnevan.teamviewerlib.bcommands.helper.IntEnumMap;
import com.ixnevan.teamviewerlib.event.ReferenceValue;

public enum RsModuleType implements IntCodeable, ReferenceValue.Reference {
	All(-1),
	Undefined(0),
	Screen(1, 8913152),
	Filetransfer(2, 512),
	Chat(3),
	Clipboard(4),
	Monitoring(5),
	WifiConfiguration(6, 1024),
	MailConfiguration(7, 2048),
	ExchangeConfiguration(8,	2048),
	Apps(9, 				8192),
	Processes(10,			16384),
	SystemLogs(11,		32768),
	Screenshot(12,		4096),
	Nudge(13),
	OpenUri(14),
	MobileConfiguration(15, 	131072),

	;

	/**
	 * Counts every constant, including All and Undefined, giving 17.
	 */
	public static final int count = RsModuleType.values().length;
	private static final IntEnumMap<RsModuleType> lookup =
			new IntEnumMap<RsModuleType>(RsModuleType.class, Undefined);
	private final int id;
	private final int flags;
	/**
	 * Without an explicit mask, flags is -1. This holds for All, Undefined, Chat, Clipboard,
	 * Monitoring, Nudge and OpenUri.
	 */
	RsModuleType(int id) {this( id, -1);}
	RsModuleType(int id, int flags) {this.id = id;this.flags = flags;}
	@Override public int getIntCode() {return id;}

	/** @return rights mask of this module, -1 if none was given */
	public int getFlags() { return flags; }

	/**
	 * Ids are unique, from -1 to 15, while masks are not: MailConfiguration and
	 * ExchangeConfiguration both use 2048.
	 */
	public final static RsModuleType fromId(int id) { return lookup.fromInt(id); }
}
