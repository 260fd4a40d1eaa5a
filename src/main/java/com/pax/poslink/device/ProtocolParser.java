package com.pax.poslink.device;

public class ProtocolParser {

	public static ProtocolMessage parseResponse(String zResp) {
		ProtocolMessage message = new ProtocolMessage();
		message.protocolType = ProtocolType.PROTOCOL_TYPE_OLD;

		String content;
		if (zResp.contains("\u0003")) {
			int index = zResp.lastIndexOf("\u0003");
			content = zResp.substring(0, index);
		} else {
			content = zResp;
		}

		String[] segs = content.split("\u001c");
		if (segs.length < 3) {
			return message;
		}

		String messageType = segs[0];
		String errorCode = segs[2];
		if (!"I01".equals(messageType) || !"000000".equals(errorCode)) {
			return message;
		}

		String resultOrPayload = segs[segs.length - 1];

		String specialDataField = segs[segs.length - 2];

		message.payload = resultOrPayload;
		if ("PJ".equals(specialDataField)) {
			message.protocolType = ProtocolType.PROTOCOL_TYPE_PJ;
		}

		return message;
	}
}
