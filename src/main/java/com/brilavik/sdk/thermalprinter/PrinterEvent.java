/*
 * A standard EventObject that also carries an integer event type, such as the discovery-finished
 * or discovery-canceled constants.
 */
package com.brilavik.sdk.thermalprinter;

import java.util.EventObject;

/**
 * プリンタイベントクラス<br>
 * 
 */
public class PrinterEvent extends EventObject {
	private static final long serialVersionUID = -1315946177260457193L;
	/**
	 * プリンタイベント（プリンタ探索終了）を表す定数。
	 */
	public static final int EVENT_FINISHED_DISCOVERY = 1;
	/**
	 * プリンタイベント（プリンタ探索キャンセル）を表す定数。
	 */
	public static final int EVENT_CANCELED_DISCOVERY = 2;

	/**
	 * Any int is accepted here, since the constructor does not check it against the constants.
	 */
	private int mEventType;

	/**
	 * プリンタイベントオブジェクトを作成する。<br>
	 * @param source イベント発生オブジェクト。
	 * @param eventType イベントタイプ。
	 */
	public PrinterEvent(Object source, int eventType) {
		// EventObject rejects a null source with IllegalArgumentException.
		super(source);
		mEventType = eventType;
	}

	/**
	 * イベントタイプを取得する。<br>
	 *
	 * @return イベントタイプを返します。
	 */
	public int getEventType() {
		return mEventType;
	}
}
