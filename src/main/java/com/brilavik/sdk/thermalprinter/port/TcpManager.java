/*
 * Talks to a printer over TCP through two sockets and finds printers on the local segment by UDP
 * broadcast. Port 9100 serves most request codes; port 26100 serves request codes 6 and 12.
 * connect checks and stores the address, preprocessor opens the socket for a request or stops its
 * pending idle timer, send and receive move the bytes, and postprocessor schedules a one-shot
 * timer that closes that socket after mSocketKeepingTime milliseconds. Connects, writes and reads
 * run on worker threads so the caller can enforce its own timeout, and an I/O failure on a worker
 * tears sockets down through connectionLost or connectionFailed.
 */
package com.brilavik.sdk.thermalprinter.port;

import com.brilavik.sdk.thermalprinter.PrinterEvent;
import com.brilavik.sdk.thermalprinter.PrinterException;
import com.brilavik.sdk.thermalprinter.PrinterInfo;
import com.brilavik.sdk.thermalprinter.PrinterListener;
import com.brilavik.sdk.thermalprinter.data.PrinterBaseInfo;
import com.brilavik.sdk.thermalprinter.data.TcpRequestPacket;
import com.brilavik.sdk.thermalprinter.util.LogCatUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * TCP/IP 通信を行うクラスです。
 * 
 */
public class TcpManager extends ManagerBase {
	/** ログに出力します用クラス名 */
	private static final String CLASS_NAME = "TcpManager";

	/**
	 * TCP接続時のオプション(ソケット種別:印字)
	 * プリンタとの印字通信を行う場合に使用します。
	 */
	public static final int SOCKET_TYPE_PRINT = 0;
	
	/**
	 * TCP接続時のオプション(ソケット種別:ステータス取得)
	 * プリンタとのステータス通信、ステータス通知受信通信を行う場合に使用します。
	 * セットされた場合印字通信用ポートは開かれません。
	 */
	public static final int SOCKET_TYPE_STATUS = 1;
	
	/** プリンタに接続する際のポート番号 */
	public static final int PRINT_PORT_NO = 9100;

	/** プリンタにステータスデータを送受信する際のポート番号 */
	public static final int STATUS_PORT_NO = 26100;

	/** IPアドレスを表す正規表現です。 */
	public static final String IP_ADDRESS_V4_REGEX = 
	"^(\\d|[01]?\\d\\d|2[0-4]\\d|25[0-5])\\.(\\d|[01]?\\d\\d|2[0-4]\\d|25[0-5])\\." +
	"(\\d|[01]?\\d\\d|2[0-4]\\d|25[0-5])\\.(\\d|[01]?\\d\\d|2[0-4]\\d|25[0-5])$";
	
	/** ブロードキャストアドレス */
	private static final String BROADCAST_ADDRESS = "255.255.255.255";
	
	/** ステータス取得ポートの Input戻り値保持のための排他オブジェクト */
	private final Object mStatusInputSync = new Object();

	/** ステータス取得ポートの Output戻り値保持のための排他オブジェクト */
	private final Object mStatusOutputSync = new Object();

	/** プリンタと接続している Socket */
	private Socket mSocket;
		
	/** プリンタとの通信で利用されるストリーム */
	private BufferedInputStream mInputStream = null;
		
	/** プリンタとの通信で利用されるストリーム */
	private BufferedOutputStream mOutputStream = null;
		
	/** プリンタとステータス通信を行う際に利用する Socket */
	private Socket mStatusSocket;
		
	/** プリンタと接続しているストリーム */
	private BufferedInputStream mStatusInputStream;
		
	/** プリンタと接続しているストリーム */
	private BufferedOutputStream mStatusOutputStream;
			
	/** 接続先のプリンタのIPアドレス */
	private String mIpAddress;

	/** ソケットの自動切断を行うまでの時間（ミリ秒単位） */
	private int mSocketKeepingTime;
	
	/** ソケットの自動切断のタイマー */
	private Timer mSocketKeepingTimer;

	/** ソケットの自動切断のタイマータスク */
	private SocketKeepingTimerTask mSocketKeepingTimerTask;

	/** ソケットの自動切断のタイマー(ステータス用) */
	private Timer mStatusSocketKeepingTimer;

	/** ソケットの自動切断のタイマータスク(ステータス用)  */
	private SocketKeepingTimerTask mStatusSocketKeepingTimerTask;

	/**ソケットの自動切断のための排他オブジェクト  */
	private final Object mSocketKeepingSync;
	
	/** ソケットの自動切断のための排他オブジェクト(ステータス用) */
	private final Object mStatusSocketKeepingSync; 
	
	/** ブロードキャスト送信スレッド */
	private BroadcastSendThread mBroadcastSendThread;
	
	/** ブロードキャストタイマー */
	private Timer mBroadcastTimer;
	
	/** ブロードキャストタイマータスク */
	private BroadcastTimerTask mBroadcastTimerTask;
	
	/**
	 * TcpManager のインスタンスを生成します。
	 * @param socketKeepingTime ソケットの自動切断を行うまでの時間（ミリ秒単位）
	 */
	public TcpManager(int socketKeepingTime) {
		// Only settings are stored here; no socket opens until connect or preprocessor runs.
		// mLastSendSize and mPrinterList, like the input, output and discovery locks, the
		// discovery flag and the listener used below, are inherited fields.
		super();
		this.mSocket = null;
		this.mInputStream = null;
		this.mOutputStream = null;
		this.mStatusSocket = null;
		this.mStatusInputStream = null;
		this.mStatusOutputStream = null;
		this.mIpAddress = null;
		// Delay in milliseconds that postprocessor gives each keep timer before
		// SocketKeepingTimerTask closes the socket it guards.
		this.mSocketKeepingTime = socketKeepingTime;
		this.mSocketKeepingTimer = null;
		this.mSocketKeepingTimerTask = null;
		this.mStatusSocketKeepingTimer = null;
		this.mStatusSocketKeepingTimerTask = null;
		// Each keep timer task is handed one of these two locks, so its closing step cannot
		// interleave with close, preprocessor, postprocessor or connectionLost working on the same
		// socket.
		this.mSocketKeepingSync = new Object();
		this.mStatusSocketKeepingSync = new Object(); 
		this.mLastSendSize = 0;
		this.mPrinterList = new ArrayList<PrinterInfo>();
		this.mBroadcastSendThread = null;
		this.mBroadcastTimer = null;
		this.mBroadcastTimerTask = null;
	}

	/**
	 * 指定されたIPアドレスのプリンタとの接続処理を行います。
	 * @param address 接続するプリンタの IPアドレス
	 * @exception PrinterException 接続先プリンタへの接続に失敗した場合にスローされます。<br>
	 * 			address が String オブジェクトでない / IPアドレスが不正な形式の場合の異常終了(-9999)<br>
	 * 			プリンタ接続に失敗した場合の通信エラー(-21)<br>
	 * 			既にプリンタと接続している場合の排他エラー(-11)<br>
	 */
	public void connect(Object address) throws PrinterException {
		
		// A non-String address leaves ipaddr null; the instanceof test below rejects it before
		// checkIpAddress would pass null to Pattern.matcher.
		String ipaddr = (address instanceof String) ? (String)address : null;
		
		// 接続スレッドを起動して接続します
		LogCatUtil.debug(CLASS_NAME, "connect", 0, ipaddr);
		if (!(address instanceof String)) {
			LogCatUtil.debug(CLASS_NAME, "connect", 2, "Printer address is invalid.");
			throw new PrinterException
				(-9999, "Parameter is invalid.:address is not String class.");
		}
		// Only dotted IPv4 literals pass, so a host name is rejected here and never reaches
		// ConnectThread.
		if (checkIpAddress(ipaddr) == false) {
			LogCatUtil.debug(CLASS_NAME, "connect", 2, "Printer address is invalid.");
			throw new PrinterException
				(-9999, "Parameter is invalid.:address=" + address);
		}

		// 既にポートが取れている場合は、排他エラーとする
		if ((mSocket != null) && (getConnectState() != 0)) {
			// Raised only when a print socket is held and the state is not 0; a leftover socket
			// with state 0 does not block a new connect.
			throw new PrinterException(PrinterException.ERROR_SHARING_VIOLATION, "Port already open.");
		}

		// タイマーは設定しない

		// 状態遷移
		setConnectState(2);
		// 接続スレッドの起動、待機
		ConnectThread thread = new ConnectThread(ipaddr, PRINT_PORT_NO, SOCKET_TYPE_PRINT);
		// join waits with no limit of its own, so an unreachable printer blocks the caller for up
		// to ConnectThread's 60000 ms connect timeout.
		thread.start();
		try {
			thread.join();
		} catch (InterruptedException ie) {
			// ここに入ってきたら異常事態
			mSocket = thread.getSocket();
			// Whatever the thread produced so far is copied into the fields first, so
			// connectionFailed can close it together with the status socket; its print path also
			// resets the state to 0.
			mInputStream = thread.getInputStream();
			mOutputStream = thread.getOutputStream();
			synchronized(mSocketKeepingSync) {
				connectionFailed(SOCKET_TYPE_PRINT);
			}
			throw new PrinterException(-1, "Failed to get handle.");
		}
		// On failure the thread has already closed its own socket, so only its exception is passed
		// on and the new socket is never copied into the fields.
		PrinterException exception = thread.getException();
		if (exception != null) {
			throw exception;
		}
		mSocket = thread.getSocket();
		mInputStream = thread.getInputStream();
		mOutputStream = thread.getOutputStream();
		
		// Set only after success; preprocessor refuses to run while this is null and later reopens
		// sockets to this address.
		mIpAddress = ipaddr;
		
		// 状態遷移
		setConnectState(3);

		// 前の SendData の送信バイト数取得用変数に初期値を設定
		mLastSendSize = 0;

		LogCatUtil.debug(CLASS_NAME, "connect", 1);
	}

	/**
	 * 本クラスではサポートされません。
	 * @param address 接続するプリンタの IPアドレス
	 * @exception PrinterException 常に異常終了(-1)をスローします。
	 */
	public void connect(Object address, boolean flag) throws PrinterException {
		// Always throws; this overload opens nothing and leaves the state unchanged.
		throw new PrinterException(-1, "Failed to get handle.");
	}
	
	/**
	 * 接続中のプリンタとのバイト列の入出力処理およびポートのクローズを行います。
	 * @param forceClose 強制的にポートをクローズするかどうか
	 * @exception PrinterException 接続先プリンタが接続されていない場合にスローされます。<br>
	 * 			プリンタと接続していない場合の排他エラー(-12)
	 */
	public void close(boolean forceClose) throws PrinterException {
		LogCatUtil.debug(CLASS_NAME, "close", 0);

		// ポートが開いていない場合は、排他エラーとする
		if (getConnectState() == 0) {
			// Checked before any lock is taken; past this point both sockets are torn down even if
			// only one was open, since the close helpers skip nulls.
			throw new PrinterException(PrinterException.ERROR_PORT_NOT_OPENED, "Port closed.");
		}
		
		// 印字用
		synchronized(mSocketKeepingSync) {
			// タイマーが設定されている場合はタイマーを解除
			if (mSocketKeepingTimer != null) {
				// The flag is set before Timer.cancel, so a task already running and waiting on
				// mSocketKeepingSync finds STATE_CANCELLED once it gets the lock and leaves the
				// socket alone.
				mSocketKeepingTimerTask.setStatus(SocketKeepingTimerTask.STATE_CANCELLED);
				mSocketKeepingTimer.cancel();
				mSocketKeepingTimer = null;
				mSocketKeepingTimerTask = null;
			}
			
			// ストリーム、ポートの解放
			closeInputStream(mInputStream);
			closeOutputStream(mOutputStream);
			// With forceClose, closeSocket sets SO_LINGER to 0 first, so unsent data is dropped
			// instead of being delivered by a graceful close.
			closeSocket(mSocket, forceClose);
			
			// フィールド初期化
			mInputStream = null;
			mOutputStream = null;
			mSocket = null;
		}

		// ステータス取得用
		synchronized(mStatusSocketKeepingSync) {
			// タイマーが設定されている場合はタイマーを解除
			if (mStatusSocketKeepingTimer != null) {
				// Same cancellation order as for the print timer, under the status keep lock.
				mStatusSocketKeepingTimerTask.setStatus(SocketKeepingTimerTask.STATE_CANCELLED);
				mStatusSocketKeepingTimer.cancel();
				mStatusSocketKeepingTimer = null;
				mStatusSocketKeepingTimerTask = null;
			}
			
			// ストリーム、ポートの解放
			closeInputStream(mStatusInputStream);
			closeOutputStream(mStatusOutputStream);
			closeSocket(mStatusSocket, forceClose);
			
			// フィールド初期化
			mStatusInputStream = null;
			mStatusOutputStream = null;
			mStatusSocket = null;
		}

		// 状態遷移
		setConnectState(0);
		
		LogCatUtil.debug(CLASS_NAME, "close", 1);
	}

	/**
	 * ブロードキャストでプリンタ検索を行います。<br>
	 * ローカルセグメントに属する全てのプリンターに対して行います。<br>
	 * 検索結果は、Listner.finishEventで引き渡されます。
     * @param listener
     * @param retry
     * @param timeout
	 */
	public void startDiscoveryPrinter(PrinterListener listener, int retry, int timeout) throws PrinterException {
		// A second call while a search runs is ignored without error, and the listener passed in
		// is then never called.
		synchronized (mDiscoveryPrinterSync) {
			if (!mIsDiscoveryPrinter) {
				// フラグ更新
				mIsDiscoveryPrinter = true;
				// 配列の作り直し
				mPrinterList = new ArrayList<PrinterInfo>();
				// リスナー保持
				mListener = listener;
				// 送信スレッドを生成・起動
				mBroadcastSendThread = new BroadcastSendThread(timeout, retry);
				// The search thread and its timeout timer start together; the timer,
				// cancelDiscoveryPrinter or the thread's own retries end the search, and the
				// thread's finally block reports the result.
				mBroadcastSendThread.start();
				// タイマーの生成・設定
				mBroadcastTimer = new Timer();
				mBroadcastTimerTask = new BroadcastTimerTask(mBroadcastSendThread);
				// One timeout per broadcast: with timeout 1000 and retry 2 the thread sends up to
				// 3 broadcasts and the timer calls end(false) at 3000 ms. Timer.schedule throws
				// IllegalArgumentException for a negative delay.
				mBroadcastTimer.schedule(mBroadcastTimerTask, timeout * (retry + 1));
			}
		}
	}
	
	/**
	 * プリンタ検索を中断します。
	 */
	public void cancelDiscoveryPrinter() {

		// Uses the same lock as startDiscoveryPrinter, so a start and a cancel cannot interleave.
		synchronized (mDiscoveryPrinterSync) {
			if (mIsDiscoveryPrinter) {
				// タイマーが設定されている場合はタイマーを解除
				if (mBroadcastTimer != null) {
					// Marking the task cancelled before Timer.cancel stops a task that has not yet
					// checked its state from also calling end(false).
					mBroadcastTimerTask.setStatus(BroadcastTimerTask.STATE_CANCELLED);
					mBroadcastTimer.cancel();
					mBroadcastTimer = null;
					mBroadcastTimerTask = null;
				}
				// 送信スレッドを終了
				if ((mBroadcastSendThread != null) && (mBroadcastSendThread.isCompleate() == false)) {
					// end(true) closes the datagram socket and sets mCancel, so the thread's
					// finally block sends event code 2 instead of 1.
					mBroadcastSendThread.end(true);
					// With the reference cleared, the ending thread no longer matches
					// mBroadcastSendThread in its finally block, so it leaves alone the flag of
					// any search started after this one.
					mBroadcastSendThread = null;
				}
				// フラグ更新
				mIsDiscoveryPrinter = false;
			}
		}
	}

	/**
	 * TCPコネクションへのデータの送信を行います。
	 * @param requestCode
	 * @param data
	 * @param timeout
	 * @exception PrinterException 接続中でない(-12)、送信タイムアウト(-201)<br>
	 * 				送信データが空の場合(-101)
	 */
	public void send(int requestCode, byte[] data, int timeout) throws PrinterException {
		// 前の SendData の送信バイト数取得用変数に初期値を設定
		mLastSendSize = 0;

		// Null and empty arrays are rejected before delegating, so the five-argument send gets a
		// non-empty array from this path.
		if (data == null || data.length == 0) {
			throw new PrinterException(PrinterException.ERROR_DATA_SIZE_ZERO,
									 	"The data whose data size is 0 byte was specified.");
		}
		// Sends the whole array from offset 0.
		send(requestCode, data, 0, data.length, timeout);
	}
	
	/**
	 * TCPコネクションへのデータの送信を行います。
	 * @param requestCode
	 * @param data
	 * @param offset
	 * @param size
	 * @param timeout
	 * @exception PrinterException 接続中でない(-12)、送信タイムアウト(-201)<br>
	 * 				送信データが空の場合(-101)
	 */
	public void send(int requestCode, byte[] data, int offset, int size, int timeout) throws PrinterException {
		LogCatUtil.debug(CLASS_NAME, "send", 0);

		// 前の SendData の送信バイト数取得用変数に初期値を設定
		mLastSendSize = 0;

		// データの存在チェック
		if (data == null || data.length == 0) {
			// Only the array is checked; a size of 0 passes, and SendThread then writes nothing
			// and completes at once.
			throw new PrinterException(PrinterException.ERROR_DATA_SIZE_ZERO,
									 	"The data whose data size is 0 byte was specified.");
		}
		
		// 接続状態チェック
		if (requestCode == 6 || requestCode == 12) {
			// Request codes 6 and 12 use the status socket and every other code uses the print
			// socket; receive, deleteReceiveData, preprocessor and postprocessor repeat this
			// split.
			if (mStatusOutputStream == null) {
				throw new PrinterException(PrinterException.ERROR_PORT_NOT_OPENED, "Port closed.");
			}
		}
		else {
			if (mOutputStream == null) {
				throw new PrinterException(PrinterException.ERROR_PORT_NOT_OPENED, "Port closed.");
			}
		}
		
		// タイムアウト経過判定
		long validTime = timeout;
		// A zero or negative timeout fails at once, before any thread starts or the stream is
		// touched.
		if (validTime <= 0) {
			throw new PrinterException(PrinterException.ERROR_TIMEOUT, "Send timeout.");
		}

		// 送信スレッドの生成・起動・待機
		if (requestCode == 6 || requestCode == 12) {
			// mStatusOutputSync serializes status writes so two callers never interleave chunks on
			// one stream; the print branch uses the inherited mOutputSync the same way.
			synchronized(mStatusOutputSync) {
				// タイムアウト 現在時刻+限界時間設定
				long time = (new Date()).getTime();
				// Wall-clock deadline: with timeout 500 started at time T, the wait gives up at
				// the first 10 ms poll at or after T + 500.
				long timeLimit = time + validTime;
				
				// Each call gets a new thread, and the caller polls isCompleate every 10 ms
				// instead of joining, so it can stop waiting at the deadline.
				SendThread thread = new SendThread(mStatusOutputStream, data, offset, size, SOCKET_TYPE_STATUS);
				thread.start();
				// 送信終了 or タイムアウトまで待機
				while (thread.isCompleate() == false) {
					// タイムアウトが発生し、スレッドが終了していない場合
					if (timeLimit <= (new Date().getTime())) {
						// 送信スレッドをキャンセルする
						thread.cancel();
						// ログを書き出してタイムアウトエラーで抜ける
						LogCatUtil.debug(CLASS_NAME, "send", 2, "Send timeout.");

						// The cancelled thread stops only before its next chunk; a write already
						// blocked keeps running in the background after this exception is thrown.
						throw new PrinterException(PrinterException.ERROR_TIMEOUT, "Send timeout.");
					}
					try {
						// Interrupts are swallowed, so an interrupted caller keeps waiting until
						// the thread finishes or the deadline passes.
						Thread.sleep(10);
					} catch (InterruptedException ie) {
						/* nop(処理は行わない) */
					}
				}
				// Read only after isCompleate is true, which the thread sets after storing any
				// exception.
				PrinterException exception = thread.getException();
				if (exception != null) {
					throw exception;
				}
			}
		}
		else {
			// The print branch differs from the status one in also storing the byte count in
			// mLastSendSize, on timeout as well as on completion; status sends leave it at 0.
			synchronized(mOutputSync) {
				// タイムアウト 現在時刻+限界時間設定
				long time = (new Date()).getTime();
				long timeLimit = time + validTime;
				
				SendThread thread = new SendThread(mOutputStream, data, offset, size, SOCKET_TYPE_PRINT);
				thread.start();
				// 送信終了 or タイムアウトまで待機
				while (thread.isCompleate() == false) {
					// タイムアウトが発生し、スレッドが終了していない場合
					if (timeLimit <= (new Date().getTime())) {
						// 送信スレッドをキャンセルする
						thread.cancel();
						// ログを書き出してタイムアウトエラーで抜ける
						LogCatUtil.debug(CLASS_NAME, "send", 2, "Send timeout.");
						
						// 送信バイト数取得用変数に送信時のバイト数を設定
						mLastSendSize = thread.getSendSize();

						throw new PrinterException(PrinterException.ERROR_TIMEOUT, "Send timeout.");
					}
					try {
						Thread.sleep(10);
					} catch (InterruptedException ie) {
						/* nop(処理は行わない) */
					}
				}
				// The count is stored before the exception is rethrown: a failure in the third
				// chunk of a 2500-byte send leaves 2048, the two whole chunks written.
				PrinterException exception = thread.getException();
				// 前の SendData の送信バイト数取得用変数に送信時のバイト数を設定
				mLastSendSize = thread.getSendSize();
				if (exception != null) {
					throw exception;
				}
			}
		}
		
		LogCatUtil.debug(CLASS_NAME, "send", 1);
	}

	/**
	 * TCPコネクションからのデータの受信を行います。<br>
	 * 受信データが存在するまで、もしくはタイムアウトまで待機します。
	 * @param requestCode
	 * @param timeout 受信時にタイムアウトを経過すると受信エラーがスローされます。
	 * @return 受信したバイトデータ
	 * @exception PrinterException 接続中でない(-12)、受信タイムアウト(-201)
	 */
	public byte[] receive(int requestCode, int timeout) throws PrinterException {

		LogCatUtil.debug(CLASS_NAME, "receive", 0);

		// 接続状態チェック
		if (requestCode == 6 || requestCode == 12) {
			if (mStatusInputStream == null) {
				throw new PrinterException(PrinterException.ERROR_PORT_NOT_OPENED, "Port closed.");
			}
		}
		else {
			if (mInputStream == null) {
				throw new PrinterException(PrinterException.ERROR_PORT_NOT_OPENED, "Port closed.");
			}
		}
		
		// タイムアウト経過判定
		long validTime = timeout;
		// As in send, a non-positive timeout fails before any read.
		if (validTime <= 0) {
			throw new PrinterException(PrinterException.ERROR_TIMEOUT, "Receive timeout.");
		}

		// 受信スレッドの生成・起動・待機
		byte[] data;
		if (requestCode == 6 || requestCode == 12) {
			// Status reads are serialized by mStatusInputSync and print reads by the inherited
			// mInputSync; deleteReceiveData takes the same locks, so draining cannot race a read.
			synchronized(mStatusInputSync) {
				// タイムアウト 現在時刻+限界時間設定
				long time = (new Date()).getTime();
				long timeLimit = time + validTime;

				// The thread returns whatever bytes are available at its first non-empty poll, not
				// a fixed length; any remainder needs another receive call.
				ReceiveThread thread = new ReceiveThread(mStatusInputStream, SOCKET_TYPE_STATUS);
				thread.start();
				// 受信終了 or タイムアウトまで待機
				while (thread.isCompleate() == false) {
					// タイムアウトが発生し、スレッドが終了していない場合
					if (timeLimit <= (new Date().getTime())) {
						// 受信スレッドをキャンセルする
						thread.cancel();
						// ログを書き出してタイムアウトエラーで抜ける

						LogCatUtil.debug(CLASS_NAME, "receive", 2, "Receive timeout.");

						// A cancelled ReceiveThread leaves at its next 10 ms poll; unlike a send
						// it is never stuck in a blocking call, because it reads only after
						// available() reports data.
						throw new PrinterException(PrinterException.ERROR_TIMEOUT, "Receive timeout.");
					}
					try {
						Thread.sleep(10);
					} catch (InterruptedException ie) {
						/* nop(処理は行わない) */
					}
				}
				PrinterException exception = thread.getException();
				if (exception != null) {
					throw exception;
				}
				// Not null on this path: the thread stops looping only after filling an array
				// whose size available() reported as greater than 0.
				data = thread.getReceiveData();
			}
		}
		else {
			synchronized(mInputSync) {
				// タイムアウト 現在時刻+限界時間設定
				long time = (new Date()).getTime();
				long timeLimit = time + validTime;

				ReceiveThread thread = new ReceiveThread(mInputStream, SOCKET_TYPE_PRINT);
				thread.start();
				// 受信終了 or タイムアウトまで待機
				while (thread.isCompleate() == false) {
					// タイムアウトが発生し、スレッドが終了していない場合
					if (timeLimit <= (new Date().getTime())) {
						// 受信スレッドをキャンセルする
						thread.cancel();
						// ログを書き出してタイムアウトエラーで抜ける
						LogCatUtil.debug(CLASS_NAME, "receive", 2, "Receive timeout.");

						throw new PrinterException(PrinterException.ERROR_TIMEOUT, "Receive timeout.");
					}
					try {
						Thread.sleep(10);
					} catch (InterruptedException ie) {
						/* nop(処理は行わない) */
					}
				}
				PrinterException exception = thread.getException();
				if (exception != null) {
					throw exception;
				}
				data = thread.getReceiveData();
			}
		}
		LogCatUtil.debug(CLASS_NAME, "receive", 1);

		return data;
	}

	/**
	 * TCPコネクションに残っている受信データを読み捨てます。
	 * @param requestCode
	 * @exception PrinterException 接続が切断された場合(-12)
	 */
	public void deleteReceiveData(int requestCode) throws PrinterException {

			// Returns without reading whenever the input stream of the port that the request code
			// selects is null.
			if (((requestCode == 6 || requestCode == 12) ? mStatusInputStream : mInputStream) == null) {
				return;
			}
		// The stream and lock are copied into locals here, so the drain below uses the stream seen
		// at this moment even if a teardown nulls the field.
		Object inputSync;
		BufferedInputStream inputStream;
		if (requestCode == 6 || requestCode == 12) {
			inputStream = mStatusInputStream;
			inputSync = mStatusInputSync;
		}
		else {
			inputStream = mInputStream;
			inputSync = mInputSync;
		}
		// Holding the input lock keeps receive from reading while bytes are discarded.
		synchronized(inputSync) {
			// 読み捨てスレッドの生成・起動・待機
			DeleteReceiveDataThread thread = new DeleteReceiveDataThread(inputStream,
					(requestCode == 6 || requestCode == 12) ? SOCKET_TYPE_STATUS
					: SOCKET_TYPE_PRINT);
			// No deadline here, unlike send and receive: join waits for the thread's single
			// available-then-read pass.
			thread.start();
			// スレッド終了まで待機
			try {
				thread.join();
			} catch (InterruptedException ie) {
				// ここに入ってきたら異常事態
				connectionLost((requestCode == 6 || requestCode == 12) ? SOCKET_TYPE_STATUS
						: SOCKET_TYPE_PRINT);
				// An interrupted wait counts as a lost connection; connectionLost closes the
				// chosen socket, and for print requests the status socket too, before the error is
				// thrown.
				throw new PrinterException(PrinterException.ERROR_PORT_NOT_OPENED, "Port closed.");
			}
			PrinterException exception = thread.getException();
			if (exception != null) {
				throw exception;
			}
		}
	}

	/**
	 * TCPコネクションのクローズ
	 * @exception PrinterException
	 */
	@Override
	public void closeConnection() throws PrinterException {
		// This public entry point closes only the print socket; the status socket closes through
		// close, a failure path or its own keep timer.
		closeConnection(SOCKET_TYPE_PRINT);
	}

	/**
	 * TCPコネクションのクローズ
	 * @param socketType
	 */
	private void closeConnection(int socketType) {
		// ポートクローズ処理(通常終了時の処理で行うほうと同じ)
		if (socketType == SOCKET_TYPE_STATUS) {
			// ストリーム、ポートの解放
			closeInputStream(mStatusInputStream);
			closeOutputStream(mStatusOutputStream);
			closeSocket(mStatusSocket, false);
			
			// フィールド初期化
			mStatusInputStream = null;
			mStatusOutputStream = null;
			mStatusSocket = null;

			// タイマー初期化
			mStatusSocketKeepingTimer = null;
			// With the timer fields null, the next preprocessor call for this socket type opens a
			// new connection instead of reusing the closed one.
			mStatusSocketKeepingTimerTask = null;
		}
		else {
			// 印字用(SOCKET_TYPE_STATUS以外)
			// ストリーム、ポートの解放
			closeInputStream(mInputStream);
			closeOutputStream(mOutputStream);
			closeSocket(mSocket, false);
			
			// フィールド初期化
			mInputStream = null;
			mOutputStream = null;
			mSocket = null;

			// タイマー初期化
			mSocketKeepingTimer = null;
			// Same as the status branch: the next print request reconnects through preprocessor.
			mSocketKeepingTimerTask = null;
		}
	}
	
	/**
	 * 接続失敗時にタイマーを停止し、ソケットとストリームを解放します。
	 * @param socketType
	 */
	private void connectionFailed(int socketType) {

		// 状態遷移(印字通信の場合は自動切断が発生する前にコネクトは切断する。
		if (socketType != SOCKET_TYPE_STATUS) {

			// タイマー停止
			if (mSocketKeepingTimer != null) {
				// No lock is taken in this method: ConnectThread calls it on its own thread while
				// the caller in connect or preprocessor may hold mSocketKeepingSync or
				// mStatusSocketKeepingSync and wait in join, so taking either lock would deadlock.
				mSocketKeepingTimerTask.setStatus(SocketKeepingTimerTask.STATE_CANCELLED);
				mSocketKeepingTimer.cancel();
				mSocketKeepingTimer = null;
				mSocketKeepingTimerTask = null;
			}
			// ストリーム、ポートの解放
			closeInputStream(mInputStream);
			closeOutputStream(mOutputStream);
			closeSocket(mSocket, false);
			// フィールド初期化
			mInputStream = null;
			mOutputStream = null;
			mSocket = null;
			
			// 状態遷移
			setConnectState(0);
		}

		// タイマー停止
		if (mStatusSocketKeepingTimer != null) {
			// Both socket types reach this part: a status failure releases only the status socket,
			// while a print failure releases both and resets the state to 0.
			mStatusSocketKeepingTimerTask.setStatus(SocketKeepingTimerTask.STATE_CANCELLED);
			mStatusSocketKeepingTimer.cancel();
			mStatusSocketKeepingTimer = null;
			mStatusSocketKeepingTimerTask = null;
		}
		
		// ストリーム、ポートの解放
		closeInputStream(mStatusInputStream);
		closeOutputStream(mStatusOutputStream);
		closeSocket(mStatusSocket, false);
		
		// フィールド初期化
		mStatusInputStream = null;
		mStatusOutputStream = null;
		mStatusSocket = null;
	}
	
	/**
	 * 通信エラー発生時にタイマーを停止し、ソケットとストリームを解放します。
	 * @param socketType
	 */
	private void connectionLost(int socketType) {

		// 状態遷移(印字通信の場合は自動切断が発生する前にコネクトは切断する。
		if (socketType != SOCKET_TYPE_STATUS) {
			// Unlike connectionFailed, the keep locks are taken here, only around the timer
			// fields; the Send, Receive and DeleteReceiveData threads that call this belong to
			// callers holding input or output locks, not keep locks.
			synchronized(mSocketKeepingSync) {
				// タイマー停止
				if (mSocketKeepingTimer != null) {
					mSocketKeepingTimerTask.setStatus(SocketKeepingTimerTask.STATE_CANCELLED);
					mSocketKeepingTimer.cancel();
					mSocketKeepingTimer = null;
					mSocketKeepingTimerTask = null;
				}
			}
				
			// ストリーム、ポートの解放
			closeInputStream(mInputStream);
			closeOutputStream(mOutputStream);
			closeSocket(mSocket, false);
			
			// フィールド初期化
			mInputStream = null;
			mOutputStream = null;
			mSocket = null;
			
			// 状態遷移
			setConnectState(0);
		}
		
		synchronized(mStatusSocketKeepingSync) {
			// タイマー停止
			if (mStatusSocketKeepingTimer != null) {
				mStatusSocketKeepingTimerTask.setStatus(SocketKeepingTimerTask.STATE_CANCELLED);
				mStatusSocketKeepingTimer.cancel();
				mStatusSocketKeepingTimer = null;
				mStatusSocketKeepingTimerTask = null;
			}
		}
		
		// ストリーム、ポートの解放(ステータスポートは排他無しでOK)
		closeInputStream(mStatusInputStream);
		closeOutputStream(mStatusOutputStream);
		closeSocket(mStatusSocket, false);
		
		// フィールド初期化
		mStatusInputStream = null;
		mStatusOutputStream = null;
		mStatusSocket = null;
	}
	
	/**
	 * ソケットをクローズします。
	 * @param forceClose
	 */
	private synchronized void closeSocket(Socket socket, boolean forceClose) {
		// Synchronized on this instance, like the two stream helpers, so closes from worker
		// threads and callers run one at a time; null sockets and close errors are ignored.
		try {
			if (socket != null) {
				if (forceClose) {
					// SO_LINGER on with 0 seconds makes close reset the connection and discard
					// unsent data instead of waiting for a graceful shutdown.
					socket.setSoLinger(true, 0);
				}
				socket.close();
			}
		} catch (IOException ioe) {
			/* nop(処理は行わない) */
		}
	}
	
	/**
	 * ストリームをクローズします。
	 */
	private synchronized void closeInputStream(InputStream stream) {
		// Closing the buffered wrapper also closes the socket's input stream, which closes the
		// socket; IOExceptions are dropped so teardown always reaches its next step.
		try {
			if (stream != null) {
				stream.close();
			}
		} catch (IOException ioe) {
			/* nop(処理は行わない) */
		}
	}

	/**
	 * ストリームをクローズします。
	 */
	private synchronized void closeOutputStream(OutputStream stream) {
		// Closing a BufferedOutputStream flushes buffered bytes first; a failed flush is ignored
		// along with any close error.
		try {
			if (stream != null) {
				stream.close();
			}
		} catch (IOException ioe) {
			/* nop(処理は行わない) */
		}
	}
	
	/**
	 * 通信前処理を行います。<br>
	 * ソケットキープタイマーが動作中であれば停止し、停止中であれば接続を行います。
	 * @param requestCode
	 * @return 印字用ポートに新たに接続した場合 true
	 */
	public boolean preprocessor(int requestCode) throws PrinterException {
		LogCatUtil.debug(CLASS_NAME, "preprocessor", 0);
		// プリンタアドレス存在チェック
		if (mIpAddress == null) {
			// mIpAddress is set only by a successful connect, so this rejects use before connect.
			throw new PrinterException(PrinterException.ERROR_PORT_NOT_OPENED, "Port closed.");
		}
		boolean isPrtCnct = false;
		if (requestCode == 6 || requestCode == 12) {
			synchronized (mStatusSocketKeepingSync) {
				// Without a pending keep timer a new status connection is opened; with one, the
				// socket kept from the previous request is reused and its timer stopped so it
				// cannot close during this request.
				if (mStatusSocketKeepingTimer == null) {
					// ステータスコネクトの取得
					if (requestCode != 2) {
						// 接続スレッドの起動、待機
						ConnectThread thread = new ConnectThread(mIpAddress, STATUS_PORT_NO, SOCKET_TYPE_STATUS);
						// Blocking join as in connect; a refused or unreachable port comes back as
						// the thread's exception below.
						thread.start();
						try {
							thread.join();
						} catch (InterruptedException ie) {
							// ここに入ってきたら異常事態
							mStatusSocket = thread.getSocket();
							mStatusInputStream = thread.getInputStream();
							mStatusOutputStream = thread.getOutputStream();
							connectionFailed(SOCKET_TYPE_STATUS);
							throw new PrinterException(-1, "Failed to get handle.");
						}
						PrinterException exception = thread.getException();
						if (exception != null) {
							throw exception;
						}
						mStatusSocket = thread.getSocket();
						mStatusInputStream = thread.getInputStream();
						mStatusOutputStream = thread.getOutputStream();
					}
				}
				else {
					// 実行中のキープタイマーを停止
					mStatusSocketKeepingTimerTask.setStatus(SocketKeepingTimerTask.STATE_CANCELLED);
					mStatusSocketKeepingTimer.cancel();
					mStatusSocketKeepingTimer = null;
					mStatusSocketKeepingTimerTask = null;
				}
			}
		}
		else {
			synchronized (mSocketKeepingSync) {
				// Same choice for the print socket, except that request code 2 opens nothing when
				// no timer is pending, so the method then returns false.
				if (mSocketKeepingTimer == null) {
					// ステータスコネクト以外のコネクトを取得
					if (requestCode != 2) {
						// 接続スレッドの起動、待機
						ConnectThread thread = new ConnectThread(mIpAddress, PRINT_PORT_NO, SOCKET_TYPE_PRINT);
						thread.start();
						try {
							thread.join();
						} catch (InterruptedException ie) {
							// ここに入ってきたら異常事態
							mSocket = thread.getSocket();
							mInputStream = thread.getInputStream();
							mOutputStream = thread.getOutputStream();
							connectionFailed(SOCKET_TYPE_PRINT);
							throw new PrinterException(-1, "Failed to get handle.");
						}
						PrinterException exception = thread.getException();
						if (exception != null) {
							throw exception;
						}
						mSocket = thread.getSocket();
						mInputStream = thread.getInputStream();
						mOutputStream = thread.getOutputStream();
						// Only this path returns true, so a caller can tell a newly opened print
						// connection from a reused one.
						isPrtCnct = true;
					}
				}
				else {
					// 実行中のキープタイマーを停止
					mSocketKeepingTimerTask.setStatus(SocketKeepingTimerTask.STATE_CANCELLED);
					mSocketKeepingTimer.cancel();
					mSocketKeepingTimer = null;
					mSocketKeepingTimerTask = null;
				}
			}
		}
		LogCatUtil.debug(CLASS_NAME, "preprocessor", 1);
		return isPrtCnct;
	}

	/**
	 * 通信後処理を行います。<br>
	 * ソケットが接続中であればソケットキープタイマーを設定します。
	 * @param requestCode
	 */
	public void postprocessor(int requestCode) throws PrinterException {
		LogCatUtil.debug(CLASS_NAME, "postprocessor", 0);
		if (requestCode == 6 || requestCode == 12) {
			synchronized (mStatusSocketKeepingSync) {
				// タイマー無し かつ 本体通信中に本体から切断された場合は何もしない(終了)
				if (mStatusSocketKeepingTimer == null && mStatusSocket != null) {
					// ソケットキープタイマーを設定して終了
					mStatusSocketKeepingTimer = new Timer();
					// A worker that failed during the request has already nulled the socket
					// through connectionLost, so no timer is set for a dead connection. The task
					// gets the same lock object, so its close is serialized with this code.
					mStatusSocketKeepingTimerTask = new SocketKeepingTimerTask(mStatusSocketKeepingSync, SOCKET_TYPE_STATUS);
					// One-shot: with mSocketKeepingTime 3000 the status socket closes 3000 ms
					// after this call unless preprocessor cancels the timer first.
					mStatusSocketKeepingTimer.schedule(mStatusSocketKeepingTimerTask, mSocketKeepingTime);
				}
				// タイマーが設定されている場合は何もしない
			}
		}
		else {
			synchronized (mSocketKeepingSync) {
				// タイマー無し かつ 本体通信中に本体から切断された場合は何もしない(終了)
				if (mSocketKeepingTimer == null && mSocket != null) {
					// ソケットキープタイマーを設定して終了
					mSocketKeepingTimer = new Timer();
					mSocketKeepingTimerTask = new SocketKeepingTimerTask(mSocketKeepingSync, SOCKET_TYPE_PRINT);
					// Same one-shot schedule for the print socket.
					mSocketKeepingTimer.schedule(mSocketKeepingTimerTask, mSocketKeepingTime);
				}
				// タイマーが設定されている場合は何もしない
			}
		}
		LogCatUtil.debug(CLASS_NAME, "postprocessor", 1);
	}
	
	/**
	 * リセット処理です。本クラスでは何も行いません。
	 * @param requestCode
	 */
	public void reset(int requestCode) throws PrinterException {
		/* nop(処理は行わない) */
	}
	
	/**
	 * IPアドレスの形式の正当性をチェックします。
	 * @param ipAddress IPアドレス
	 * @return IPアドレスの形式が正当な場合は<code>true</code>、
	 * 不正な場合は<code>false</code>が戻されます。
	 */
	private boolean checkIpAddress(String ipAddress) {
		Pattern pattern;
		Matcher matcher;
		
		// The pattern is compiled on every call. Each of the four octets must be 0 to 255 in at
		// most three digits: octets such as 7, 07, 007, 250 and 255 pass, while 256 or 1000 fail,
		// and matches() requires the whole string, so surrounding spaces fail too.
		pattern = Pattern.compile(IP_ADDRESS_V4_REGEX);
		matcher = pattern.matcher(ipAddress);

		if (matcher.matches() == true){
			return true;
		}
		else {
			return false;
		}
	}

	/**
	 * プリンタとの接続処理を行うスレッドクラスです。
	 * 
	 */
	public class ConnectThread extends Thread {
		/** ログに出力します用クラス名 */
		private static final String CLASS_NAME = "ConnectThread";

		/** プリンタと接続する際のタイムアウト時間 */
		private static final int CONNECT_TIMEOUT = 60000;
		
		/** 接続先プリンタのIPアドレス */
		private final String mIpAddress;
		
		/** 接続先プリンタのポート番号 */
		private final int mPortNo;
		
		/** プリンタと接続している Socket */
		private Socket mSocket;
		
		/** プリンタと接続しているストリーム */
		private BufferedInputStream mInputStream;
		
		/** プリンタと接続しているストリーム */
		private BufferedOutputStream mOutputStream;

		/** ソケット種別 */
		private int mSocketType;
		
		/** 接続時に発生した例外 */
		private PrinterException mException;
		
		/**
		 * ConnectThread オブジェクトのインスタンスを生成します。
		 * @param ipAddress 接続先プリンタのIPアドレス
		 * @param portNo 接続先プリンタのポート番号
		 * @param socketType ソケット種別
		 */
		public ConnectThread(String ipAddress, int portNo, int socketType) {
			// Only the target and result slots are set here; the getters hold results only after
			// run has finished, which callers ensure with join.
			super();

			this.mIpAddress = ipAddress;
			this.mPortNo = portNo;
			this.mSocket = null;
			this.mInputStream = null;
			this.mOutputStream = null;
			this.mSocketType = socketType;
			this.mException = null;
		}

		/**
		 * プリンタとの接続処理を行うスレッドを実行します。
		 */
		@Override
		public void run() {
			LogCatUtil.debug(CLASS_NAME, "run", 0);
			try {
				// 接続が拒否された場合にここでエラーがスローされる
				InetAddress address = InetAddress.getByName(mIpAddress);
				// For the dotted IPv4 strings checkIpAddress admits, getByName parses the literal
				// without a name lookup.
				InetSocketAddress socketAddress = new InetSocketAddress(address, mPortNo);
				mSocket = new Socket();
				// Waits up to CONNECT_TIMEOUT, 60000 ms, for the TCP handshake; a timeout or
				// refusal raises the IOException handled below.
				mSocket.connect(socketAddress, CONNECT_TIMEOUT);
				mInputStream = new BufferedInputStream((mSocket.getInputStream()));
				// The 1024-byte output buffer matches SendThread's chunk size, and SendThread
				// flushes after each chunk.
				mOutputStream = new BufferedOutputStream(
						(mSocket.getOutputStream()), 1024);
			} catch (UnknownHostException uhe) {
				LogCatUtil.debug(CLASS_NAME, "run", 2, "Connection failed. " + uhe.getMessage());
				mException = new PrinterException(-1, "Failed to get handle.");
			} catch (IOException ioe) {
				LogCatUtil.debug(CLASS_NAME, "run", 2, "Connection failed. " + ioe.getMessage());
				// ソケットとストリームのクローズ
				closeInputStream(mInputStream);
				closeOutputStream(mOutputStream);
				closeSocket(mSocket, false);
				// 不正コネクションを解放する
				connectionFailed(mSocketType);
				// connectionFailed above closed the manager's own fields, which still hold the
				// previous socket of this type, because the caller copies the new one only after
				// join.
				mException = new PrinterException(PrinterException.ERROR_DEVICE_NOT_CONNECTED, "Failed to connect.");
			}
			LogCatUtil.debug(CLASS_NAME, "run", 1);
		}
		
		/**
		 * ソケットインスタンスを取得します。
		 * @return ソケットインスタンス
		 */
		public Socket getSocket() {
			return mSocket;
		}
		
		/**
		 * 入力ストリームを取得します。
		 * @return 入力ストリーム
		 */
		public BufferedInputStream getInputStream() {
			return mInputStream;
		}
		
		/**
		 * 出力ストリームを取得します。
		 * @return 出力ストリーム
		 */
		public BufferedOutputStream getOutputStream() {
			return mOutputStream;
		}
		/**
		 * 接続時に発生した例外を取得します。
		 * @return 例外オブジェクト
		 */
		public PrinterException getException() {
			return mException;
		}
	}
	
	/**
	 * バイト列を送信するスレッドクラスです。<br>
	 * 送信タイムアウトを設けるためにスレッドで送信処理を行います。 
	 * 
	 */
	public class SendThread extends Thread{
		/** ログに出力します用クラス名 */
		private static final String CLASS_NAME = "SendThread";

		/** プリンタと接続しているストリーム */
		private final BufferedOutputStream mOutputStream;

		/** 送信するデータ */
		private final byte[] mBuffer;

		/** 送信データのオフセット位置 */
		private int mOffset;

		/** 送信データのサイズ */
		private final int mSize;

		/** ソケット種別 */
		private int mSocketType;

		/** 送信時に発生した例外 */
		private PrinterException mException;

		/** 送信処理の完了判定 */
		private boolean mCompleate;

		/** 送信処理の強制終了判定 */
		private boolean mCancel;

		/** 実際に送信したバイト数合計*/
		private int mSendTotalSize;

		/**
		 * SendThread のオブジェクトのインスタンスを生成します。
		 * @param outputStream 送信に使用するストリーム
		 * @param data 送信するバイトデータ
		 * @param offset 送信データのオフセット位置
		 * @param size バイトデータのサイズ
		 * @param socketType ソケット種別
		 */
		public SendThread(BufferedOutputStream outputStream, byte[] data, int offset, int size, int socketType) {
			// The stream is captured at construction, so a teardown that later nulls the manager's
			// field does not change what this thread writes to; a closed stream makes write throw
			// instead.
			this.mOutputStream = outputStream;
			this.mBuffer = data;
			this.mOffset = offset;
			this.mSize = size;
			this.mSocketType = socketType;
			this.mException = null;
			this.mCompleate = false;
			this.mCancel = false;
			this.mSendTotalSize = 0;
		}

		/**
		 * 送信処理を行います。<br>
		 * 送信完了、キャンセルもしくは例外発生まで 1024 バイトずつ送信します。 
		 */
		@Override
		public void run() {
			LogCatUtil.debug(CLASS_NAME, "run", 0);
			try {
				// 事前に完了した場合は cancel();を呼んできても何もしない
				while ((mSendTotalSize < mSize) && (mCancel == false)) {
					// Each pass writes at most 1024 bytes starting at mOffset plus what is already
					// sent: 2500 bytes go out as 1024, 1024 and 452, and a cancel takes effect
					// only between passes.
					int sendSize = (mSize - mSendTotalSize);
					if(sendSize > 1024) {
						sendSize = 1024;
					}
					mOutputStream.write(mBuffer, mOffset + mSendTotalSize, sendSize);
					// Flushing each chunk pushes it to the socket at once, so mSendTotalSize
					// counts bytes handed to the socket, not bytes left in the buffer.
					mOutputStream.flush();
					mSendTotalSize += sendSize;
				}
			} catch (IOException ioe) {
				LogCatUtil.debug(CLASS_NAME, "run", 2, "Send data failed.\n" + ioe.getMessage());
				// ソケットを切断する。
				connectionLost(mSocketType);
				// connectionLost has already closed the socket of this type, and for print the
				// status socket too, before the error is stored.
				mException = new PrinterException(PrinterException.ERROR_PORT_NOT_OPENED, "Port closed.");
			}
			// Set last, after any exception is stored, because the polling caller reads the
			// exception as soon as this turns true.
			mCompleate = true;
			LogCatUtil.debug(CLASS_NAME, "run", 1);
		}

		/**
		 * 送信処理が完了したかどうかを取得します。
		 * @return 完了時 true、未完了時 false
		 */
		public boolean isCompleate() {
			return mCompleate;
		}

		/**
		 * 送信処理を中断します。
		 */
		public void cancel() {
			// Only sets a flag; it neither interrupts the thread nor closes the stream.
			mCancel = true;
		}

		/**
		 * 送信時に発生した例外を取得します。
		 * @return 例外オブジェクト
		 */
		public PrinterException getException() {
			return mException;
		}
		
		/**
		 * 送信バイト数を取得します。
		 * @return 送信バイド数
		 */
		public int getSendSize() {
			// Counts only finished chunks; a chunk whose write threw is not included.
			return mSendTotalSize;
		}
	}
	
	/**
	 * バイト列を受信するスレッドクラスです。
	 * 
	 */
	public class ReceiveThread extends Thread{
		/** ログに出力します用クラス名 */
		private static final String CLASS_NAME = "ReceiveThread";

		/** プリンタと接続しているストリーム */
		private BufferedInputStream mInputStream;

		/** ソケット種別 */
		private int mSocketType;

		/** 受信時に発生した例外 */
		private PrinterException mException;

		/** 受信処理の完了判定 */
		private boolean mCompleate;

		/** 受信処理の強制終了判定 */
		private boolean mCancel;

		/** 受信したバイトデータ */
		private byte[] mReceiveData;

		/**
		 * ReceiveThread のオブジェクトのインスタンスを生成します。
		 * @param inputStream 受信に使用するストリーム
		 * @param socketType ソケット種別
		 */
		public ReceiveThread(BufferedInputStream inputStream, int socketType) {
			this.mInputStream = inputStream;
			this.mSocketType = socketType;
			mException = null;
			mCompleate = false;
			mCancel = false;
			mReceiveData = null;
		}

		/**
		 * 受信処理を行います。<br>
		 * 受信完了、キャンセルもしくは例外発生まで受信を繰り返します。 
		 */
		@Override
		public void run() {
			LogCatUtil.debug(CLASS_NAME, "run", 0);
			try {
				int size;

				// 事前に完了した場合は cancel();を呼んできても何もしない
				while (mCancel == false) {
					// available() reports bytes readable without blocking, so the read below does
					// not wait; 0 means poll again after 10 ms.
					size = mInputStream.available();
					// A fresh array is made on every poll, so after a cancel with no data this may
					// hold a zero-length array.
					mReceiveData = new byte[size];
					// 受信データが存在しない場合は再度呼び出す
					if (size > 0) {
						// A single read into an array of the reported size; bytes arriving later
						// stay in the stream for the next receive.
						mInputStream.read(mReceiveData);
						break;
					}
					try {
						// プロセス負荷低減のため設定
						Thread.sleep(10);
					} catch (InterruptedException ie) {
						/* nop(処理は行わない) */
					}
				}
			} catch (IOException ioe) {
				LogCatUtil.debug(CLASS_NAME, "run", 2, "Receive data failed.\n" + ioe.getMessage());
				// ソケットを切断する。
				connectionLost(mSocketType);
				mException = new PrinterException(PrinterException.ERROR_PORT_NOT_OPENED, "Port closed.");
			}
			mCompleate = true;
			LogCatUtil.debug(CLASS_NAME, "run", 1);
		}

		/**
		 * 受信処理が完了したかどうかを取得します。
		 * @return 完了時 true、未完了時 false
		 */
		public boolean isCompleate() {
			return mCompleate;
		}

		/**
		 * 受信処理を中断します。
		 */
		public void cancel() {
			// Checked once per 10 ms poll, so the thread ends about one poll after the caller
			// times out.
			mCancel = true;
		}

		/**
		 * 受信時に発生した例外を取得します。
		 * @return 例外オブジェクト
		 */
		public PrinterException getException() {
			return mException;
		}
		
		/**
		 * 受信したバイトデータを取得します。
		 * @return 受信したバイトデータ
		 */
		public byte[] getReceiveData() {
			return mReceiveData;
		}
	}

	/**
	 * 受信済みのバイト列を読み捨てるスレッドクラスです。
	 * 
	 */
	public class DeleteReceiveDataThread extends Thread{
		/** ログに出力します用クラス名 */
		private static final String CLASS_NAME = "DeleteReceiveDataThread";

		/** プリンタと接続しているストリーム */
		private BufferedInputStream mInputStream;

		/** ソケット種別 */
		private int mSocketType;

		/** 受信時に発生した例外 */
		private PrinterException mException;

		/**
		 * DeleteReceiveDataThread のオブジェクトのインスタンスを生成します。
		 * @param inputStream 受信に使用するストリーム
		 * @param socketType ソケット種別
		 */
		public DeleteReceiveDataThread(BufferedInputStream inputStream, int socketType) {
			this.mInputStream = inputStream;
			this.mSocketType = socketType;
			mException = null;
		}

		/**
		 * 受信済みのデータを読み捨てます。
		 */
		@Override
		public void run() {
			LogCatUtil.debug(CLASS_NAME, "run", 0);
			try {
				// 受信データのバイトサイズを取得します。
				int size = mInputStream.available();
				// A single pass: bytes that arrive after available() is read stay in the stream,
				// and nothing waits for more data.
				byte[] data = new byte[size];
				// 受信データが存在する場合、対象データを読み捨てます。
				if (size > 0) {
					mInputStream.read(data);
				}
				
			} catch (IOException ioe) {
				LogCatUtil.debug(CLASS_NAME, "write", 2, "Receive data failed.\n" + ioe.getMessage());
				// ソケットを切断する。
				connectionLost(mSocketType);
				mException = new PrinterException(PrinterException.ERROR_PORT_NOT_OPENED, "Port closed.");
			}
			LogCatUtil.debug(CLASS_NAME, "run", 1);
		}

		/**
		 * 読み捨て時に発生した例外を取得します。
		 * @return 例外オブジェクト
		 */
		public PrinterException getException() {
			return mException;
		}
	}

	/**
	 * One-shot task that closes one idle socket for a keep timer. The lock it gets is the one its
	 * cancellers hold, and its state, checked under that lock, lets close, preprocessor and
	 * connectionLost cancel it even after it has started waiting for the lock.
	 */
	public class SocketKeepingTimerTask extends TimerTask {
		/** ログに出力します用クラス名 */
		private static final String CLASS_NAME = "SocketKeepingTimerTask";

		/**
		 * タイマータスクの状態 TimerTask起動前
		 */
		public static final int STATE_SCHEDULED = 0;
		/**
		 * タイマータスクの状態 TimerTask起動後
		 */
		public static final int STATE_COMPLETE = 1;
		/**
		 * タイマータスクの状態 TimerTaskキャンセル状態
		 */
		public static final int STATE_CANCELLED = 2;
		
		/**
		 * The keep lock for the socket type this task closes, shared with the manager code that
		 * cancels the task.
		 */
		private final Object mSocketKeepingSync;

		/** ソケット種別 */
		private int mSocketType;

		/** タスクの状態管理 */
		private int mState;
		
		/**
		 * Starts in STATE_SCHEDULED; only a task still in that state closes anything when it runs.
		 */
		public SocketKeepingTimerTask(Object socketKeepingSync, int socketType) {
			this.mSocketKeepingSync = socketKeepingSync;
			this.mSocketType = socketType;
			this.mState = STATE_SCHEDULED;
		}
		
		/**
		 * Under the lock, the socket is closed only if no canceller set STATE_CANCELLED; the state
		 * then becomes STATE_COMPLETE, so the close happens at most once.
		 */
		@Override
		public void run() {
			synchronized(mSocketKeepingSync) {
				if (mState == STATE_SCHEDULED) {
					closeConnection(mSocketType);
					mState = STATE_COMPLETE;
				}
			}
		}

		public int getStatus() {
			return mState;
		}
		
		/**
		 * close, preprocessor and connectionLost set STATE_CANCELLED while holding the same keep
		 * lock that run takes, so run sees the change.
		 */
		public void setStatus(int state) {
			this.mState = state;
		}
	}

	/**
	 * Timeout task for a discovery search: if it fires while still scheduled it ends the search
	 * thread with end(false), so the listener gets the not-cancelled event code. It takes no lock;
	 * cancelDiscoveryPrinter marks it cancelled before stopping its timer.
	 */
	public class BroadcastTimerTask extends TimerTask {
		/** ログに出力します用クラス名 */
		private static final String CLASS_NAME = "BroadcastTimeoutTask";

		/**
		 * タイマータスクの状態 TimerTask起動前
		 */
		public static final int STATE_SCHEDULED = 0;
		/**
		 * タイマータスクの状態 TimerTask起動後
		 */
		public static final int STATE_COMPLETE = 1;
		/**
		 * タイマータスクの状態 TimerTaskキャンセル状態
		 */
		public static final int STATE_CANCELLED = 2;
		
		/** 送信スレッド */
		private BroadcastSendThread mThread;

		/** タスクの状態管理 */
		private int mState;
		
		public BroadcastTimerTask(BroadcastSendThread thread) {
			mState = STATE_SCHEDULED;
			this.mThread = thread;
		}
		
		/**
		 * end is skipped when the thread has already finished its retries on its own.
		 */
		@Override
		public void run() {
			if (mState == STATE_SCHEDULED) {
				if (mThread.isCompleate() == false) {
					mThread.end(false);
				}
				mState = STATE_COMPLETE;
			}
		}

		public int getStatus() {
			return mState;
		}

		public void setStatus(int state) {
			mState = state;
		}
	}

	/**
	 * ブロードキャストでプリンタを検索するスレッドクラスです。
	 * 
	 */
	public class BroadcastSendThread extends Thread {
		/** ログに出力します用クラス名 */
		private static final String CLASS_NAME = "BroadcastSendThread";
		
		/** タイムアウト時間 */
		private int mTimeout;
		
		/** リトライ回数 */
		private int mRetry;
		
		/** 送信ソケット */
		DatagramSocket mSocket;
		
		/** スレッド実行完了フラグ */
		private boolean mCompleate;
		
		/** スレッド終了コマンド格納（キャンセル、タイムアウト時用） */
		private boolean mEnd;
		
		/** スレッド終了理由（true：ユーザキャンセル、falseタイムアウト） */
		private boolean mCancel;
		
		/** 例外 */
		private PrinterException mException;
		
		/**
		 * timeout is the per-receive wait in milliseconds and, multiplied by retry + 1, the timer
		 * delay set by startDiscoveryPrinter; retry is the number of extra broadcasts after the
		 * first.
		 */
		public BroadcastSendThread(int timeout, int retry) {
			mTimeout = timeout;
			mRetry = retry;
			mSocket = null;
			mCompleate = false;
			mEnd = false;
			mCancel = false;
			mException = null;
		}
		
		@Override
		public void run() {
			LogCatUtil.debug(CLASS_NAME, "run", 0);

			TcpRequestPacket packet = null;
			try {
				// The request packet is built once, and the same bytes are resent on every retry.
				packet = new TcpRequestPacket((byte)-120);
			} catch (RuntimeException pe) {
				/* 本処理内で、例外が発生することは想定されない */
				throw new IllegalStateException(pe);
			}
			byte[] sendData = packet.getPacketData();
			DatagramPacket sendDatagramPacket = null;
			
			// Each reply is received into this 256-byte buffer; DatagramPacket truncates a longer
			// datagram to 256 bytes.
			byte[] responseData = new byte[256];
			DatagramPacket responseDatagramPacket = null;

			try {
				// リトライ回数分ループする
				for (int i = 0; i <= mRetry; i++) {
					
					// スレッド終了命令が格納されている場合は処理を終了する
					if (mEnd) {
						// Reached again after a receive timeout, or after the inner loop exits
						// through mEnd or a closed socket, so a finished search stops here.
						break;
					}

					// 一度だけパケット、ソケットの生成を行う
					if (sendDatagramPacket == null) {
						// Sent to the broadcast address on STATUS_PORT_NO, the port the status
						// socket uses over TCP.
						InetSocketAddress address = new InetSocketAddress(BROADCAST_ADDRESS, STATUS_PORT_NO);
						sendDatagramPacket = new DatagramPacket(sendData, sendData.length, address);
					}
					if (responseDatagramPacket == null) {
						responseDatagramPacket = new DatagramPacket(responseData, responseData.length);
					}
					if (mSocket == null) {
						// Made once; end() nulls mSocket after closing it, and the mEnd check
						// above stops the loop before it could be recreated.
						mSocket = new DatagramSocket();
						// Each receive waits at most mTimeout ms; a timeout of 0 waits without
						// limit, so only end() can stop that wait.
						mSocket.setSoTimeout(mTimeout);
					}
					
					// ブロードキャストメッセージ送信
					mSocket.send(sendDatagramPacket);

					// header keeps the 13 header bytes being parsed and infoData the body, so a
					// body over 128 bytes throws ArrayIndexOutOfBoundsException, which is handled
					// below by resetting the parse state.
					byte[] header = new byte[256];
					byte[] infoData = new byte[128];

					boolean endReceive = false;
					while (!endReceive) {
						// 解析状態の初期化
						int headerIndex = -1;
						// These persist across datagrams within this pass, while isTarget below
						// starts false for every datagram.
						int remainSize = 0;
						int infoIndex = 0;
						try {
							// 応答データ取得、スレッド終了命令まで繰り返す
							while (!mEnd) {
								try {
									// Leaves on timeout so the broadcast is sent again. The loop
									// also ends when end() sets mEnd, or closes the socket and
									// receive throws SocketException.
									mSocket.receive(responseDatagramPacket);
								} catch (SocketTimeoutException ste) {
									// 応答が無い場合は再送信する
									break;
								}
								// Only the first length bytes of the shared buffer belong to this
								// datagram.
								int length = responseDatagramPacket.getLength();
								// 本体情報を取り込む対象の応答かどうか
								boolean isTarget = false;
								
								// Byte-by-byte state machine: an 'S' while idle starts a header,
								// the next twelve bytes fill header[1..12], and the following
								// remainSize bytes go into infoData when the response is marked as
								// a target.
								for (int index = 0; index < length; index++) {
									if (remainSize > 0) {
										// 本体情報の取得
										remainSize--;
										if (isTarget) {
											infoData[infoIndex] = responseData[index];
											infoIndex++;
											if (remainSize == 0) {
												// Built from all of infoData once the body count
												// reaches zero; only entries that
												// checkDuplicateDevice does not reject are added.
												PrinterBaseInfo baseInfo = new PrinterBaseInfo(infoData);
												String modelName = baseInfo.getModelName();
												String macAddress = baseInfo.getMacAddress();
												String ipAddress = baseInfo.getIpAddress();
												// 重複するものがない場合は追加
												if (!checkDuplicateDevice(modelName, macAddress, ipAddress)) {
													mPrinterList.add(new PrinterInfo(modelName, macAddress, ipAddress));
												}
											}
										}
									}
									else if (headerIndex != -1) {
										// ヘッダの取得
										header[headerIndex] = responseData[index];
										// headerIndex counts bytes stored so far: it is 6 just
										// after header[5] is stored and 7 after header[6], the two
										// bytes tested below.
										headerIndex++;
										if (headerIndex == 6) {
											// 応答の識別子が一致すれば取り込み対象とする
											if (responseData[index] == -63) {
												isTarget = true;
											}
										}
										else if (headerIndex == 7) {
											// シーケンス番号が一致しなければ取り込み対象外とする
											if (responseData[index] != -120) {
												isTarget = false;
											}
										}
										else if (headerIndex == 13) {
											// ヘッダ終端、本体情報サイズを取得
											remainSize = (responseData[12] & 0xFF) * 256 + (responseData[11] & 0xFF) - 13;
											// remainSize above reads datagram bytes 11 and 12 as a
											// little-endian total length minus the 13 header
											// bytes; bytes 0x4D and 0x00 give 77 - 13 = 64 body
											// bytes. Setting headerIndex to -1 hands the following
											// bytes to the body branch.
											headerIndex = -1;
											infoIndex = 0;
										}
									}
									else if (responseData[index] == 'S') {
										// ヘッダ先頭
										header[0] = responseData[index];
										// An 'S' is looked for only when no header or body is in
										// progress; other bytes at that point are skipped.
										headerIndex = 1;
										isTarget = false;
									}
								}
							}
							// Reached after a receive timeout or once mEnd is set; the for loop
							// then sends the broadcast again or stops.
							endReceive = true;
						} catch (SocketException se) {
							// ソケットがクローズされた場合は受信を終了する
							endReceive = true;
						} catch (ArrayIndexOutOfBoundsException aioobe) {
							// 不正なデータを受信した場合は解析状態を初期化して受信を継続する
						}
					}
				}
			}
			catch (IOException ioe) {
				// Any other I/O failure, such as a send error, ends all retries; the exception is
				// only stored for getException, and the listener is still told in finally.
				LogCatUtil.debug(CLASS_NAME, "run", 2, "Broadcast failed.\n" + ioe.getMessage());
				mException = new PrinterException(PrinterException.ERROR_PORT_NOT_OPENED, "Port closed.");
			}
			finally {
				// mSocket is read into a local because end() may null it from another thread;
				// closing a DatagramSocket that is already closed has no effect.
				DatagramSocket socket = mSocket;
				if (socket != null) {
					socket.close();
				}
				// The listener gets event code 2 when end(true) came from cancelDiscoveryPrinter
				// and code 1 otherwise, which covers a timer end, finished retries and an I/O
				// failure; mPrinterList then holds the printers found.
				if (mListener != null) {
					PrinterEvent printerEvent;
					if (!mCancel) {
						printerEvent = new PrinterEvent(this, 1);
					}
					else {
						printerEvent = new PrinterEvent(this, 2);
					}
					mListener.finishEvent(printerEvent);
				}
				mListener = null;
				synchronized (mDiscoveryPrinterSync) {
					// The flag is cleared only if no newer search has replaced this thread, so a
					// search started after a cancel keeps its own flag.
					if (mBroadcastSendThread == this) {
						mIsDiscoveryPrinter = false;
					}
				}
			}
			// Set after the listener returns, so isCompleate stays false while finishEvent runs.
			mCompleate = true;
			LogCatUtil.debug(CLASS_NAME, "run", 1);
		}

		/**
		 * 検索済みのプリンタと重複しているかどうかを判定します。<br>
		 * MACアドレスが一致するプリンタが存在する場合は、そのIPアドレスを更新します。
		 * @param modelName モデル名
		 * @param macAddress MACアドレス
		 * @param ipAddress IPアドレス
		 * @return 重複している、もしくは情報が不足している場合 true
		 */
		private boolean checkDuplicateDevice(String modelName, String macAddress, String ipAddress) {
			// A response missing any of the three values counts as a duplicate, so it is never
			// added.
			if (modelName != null && macAddress != null && ipAddress != null) {
				int size = mPrinterList.size();
				for (int i = 0; i < size; i++) {
					PrinterInfo info = mPrinterList.get(i);
					// The MAC address is the identity: a printer seen again under a different IP
					// stays a single entry that now holds the newer IP, and nothing is added.
					if (macAddress.equals(info.getMacAddress())) {
						info.setIpAddress(ipAddress);
						return true;
					}
				}
				return false;
			}
			return true;
		}
		
		public boolean isCompleate() {
			return mCompleate;
		}
		
		/**
		 * Closing the socket makes a blocked receive throw SocketException, which ends the receive
		 * loop, and mEnd then stops the retry loop at its next check. cancel is stored as given,
		 * so a later end call replaces an earlier call's reason.
		 */
		public void end(boolean cancel) {
			DatagramSocket socket = mSocket;
			if (socket != null) {
				socket.close();
				mSocket = null;
			}
			mEnd = true;
			// 正しいタイミングでの描き込みかどうかは判定しない
			mCancel = cancel;
		}
		
		public PrinterException getException() {
			return mException;
		}
	}
}
