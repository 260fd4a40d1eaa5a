package com.pax.poslink.device;

import com.pax.poslink.POSLinkCommon;

import java.util.ArrayList;

public class MessageBuilder {

	public static void buildInitMessage(ArrayList<String> list) {
		StringBuilder init = new StringBuilder();
		init.append("I00").append("\u001c").append("1.63").append("\u0003");
		char lrc = POSLinkCommon.lrc(init.toString());
		list.add("\u0002" + init.toString() + lrc);
	}
}
