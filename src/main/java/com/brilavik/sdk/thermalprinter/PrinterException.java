/*
 * A checked exception that pairs a message with a negative integer error code. Callers branch on
 * getErrorCode() rather than parsing the message. The codes fall into bands: -1 to -31 for port
 * and device, -101 to -111 for data size and encoding, -201 for timeout, -301 to -313 for file and
 * image, -401/-402 for printer memory, -501/-502 for style sheets, and -9999 for bad parameters.
 */
package com.brilavik.sdk.thermalprinter;

/**
 * プリンタ例外クラス<br>
 */
public class PrinterException extends Exception {
	/**
	 * アクセス不可
	 */
	public static final int ERROR_ACCESS_DENIED = -1;
	/**
	 * 共用違反
	 */
	public static final int ERROR_SHARING_VIOLATION = -11;
	/**
	 * ポートがオープンされていない
	 */
	public static final int ERROR_PORT_NOT_OPENED = -12;
	/**
	 * デバイス未接続
	 */
	public static final int ERROR_DEVICE_NOT_CONNECTED = -21;
	/**
	 * デバイスの初期化に失敗
	 */
	public static final int ERROR_DEVICE_INITIALIZE_FAILED = -31;

	/**
	 * 通信タイムアウト
	 */
	public static final int ERROR_TIMEOUT = -201;
	/**
	 * プリンタ側でユーザーエリアの空き容量が不足
	 */
	public static final int ERROR_LOW_USER_AREA = -401;
	/**
	 * プリンタにデータを送信しようとしたら、プリンタ側で空きエリア（外部RAM）が不足
	 */
	public static final int ERROR_LOW_EXTERNAL_RAM = -402;
	/**
	 * 不正なスタイルシート番号を指定した
	 */
	public static final int ERROR_INVALID_NO = -501;
	/**
	 * 不正なスタイルシート番号を指定した（ERROR_INVALID_NO と同値）
	 */
	public static final int ERROR_INVALIT_NO = -501;
	/**
	 * プリンタの空きメモリが登録しようとしているイメージデータの大きさより小さい
	 */
	public static final int ERROR_LOW_MEMORY = -311;
	/**
	 * プリンタに登録できる最大数の登録してある状態で登録しようとした
	 */
	public static final int ERROR_OVER_MAX_IMAGE = -312;
	/**
	 * 指定したファイルが存在しない
	 */
	public static final int ERROR_FILE_NOT_FOUND = -301;
	/**
	 * 指定したファイルが使用中
	 */
	public static final int ERROR_FILE_USED = -302;

	/**
	 * ファイルデータが不正
	 */
	public static final int ERROR_FILE_INVALID = -303;
	/**
	 * イメージ登録されていないイメージのキーコードが指定された
	 */
	public static final int ERROR_LOGO_NOT_DEFINED = -313;
	/**
	 * データサイズが0。
	 */
	public static final int ERROR_DATA_SIZE_ZERO = -101;
	/**
	 * データサイズが最大値を超えている。
	 */
	public static final int ERROR_OVER_MAX_DATA_SIZE = -102;
	/**
	 * エンコードに失敗した。
	 */
	public static final int ERROR_ENCODE_FAILED = -111;
	
	/**
	 * 保持可能なスタイル情報以上の数を指定した、または範囲外を指定した
	 */
	public static final int ERROR_OVER_STYLE_NUM = -502;
	
	/**
	 * 引数の値が不正
	 */
	public static final int ERROR_INVALID_PARAM = -9999;
	/**
	 * Keeping this value fixed keeps already-serialized instances of this exception readable.
	 */
	private static final long serialVersionUID = 8976740457668208401L;
	/**
	 * The error code is set once in the constructor and is never changed afterwards.
	 */
	private int mErrorCode;

	/**
	 * プリンタ例外オブジェクトを作成する。<br>
	 * @param errorCode エラーコード。
	 * @param message エラーメッセージ。
	 */
	public PrinterException(int errorCode, String message) {
		super(message);
		mErrorCode = errorCode;
	}

	/**
	 * プリンタ例外オブジェクトを作成する。<br>
	 * @param errorCode エラーコード。
	 * @param message エラーメッセージ。
	 * @param extra 追加情報。
	 */
	public PrinterException(int errorCode, String message, String extra) {
		// The message is a plain string concatenation with no separator, so a null message or
		// extra is rendered as the text "null". For example, "Send timeout." + "(port1)" becomes
		// "Send timeout.(port1)".
		super(message + extra);

		mErrorCode = errorCode;
	}

	/**
	 * エラーコードを取得する。<br>
	 * @return エラーコードを返します。
	 */
	public int getErrorCode() {
		return mErrorCode;
	}
}
