package jp.co.quavirel.cameraaccessplus.MediaCodecPlayer;

public class AudioFreqChange {
	/* サンプリング周波数変換クラス */
	private int handle = 0;					// ハンドル

	/* ネイティブライブラリのロード */
	static {
		// A load failure is swallowed here; the native methods then throw UnsatisfiedLinkError
		// when first called.
		try {
			System.loadLibrary("pxmediacodecplayer");	// pxmediacodecplayer をロード
		} catch( UnsatisfiedLinkError e ) {	// ロードエラー
			
		}
	}

	//--------------------Basic Methods------------------------------------
	private native byte[] FreqChangeJNI(int handle, byte[] pMP3Data);	// 周波数変換
	private native int InitJNI(int nInChannel, int nOutChannel, int nSamplingBit, int nNumBuffer);	// 初期化
	private native void TermJNI(int handle);			// 終了処理
	
	/**
	 * ネイティブライブラリの解放
	 */
	public final void terminate(){
		TermJNI(handle);
	}
	
	/**
	 * ネイティブライブラリの初期化
	 * @return 初期化の成否（true:初期化成功, false:初期化失敗）
	 */
	public final boolean Init(int nInChannel, int nOutChannel, int nSamplingBit, int nNumBuffer) {
		// A zero handle from InitJNI counts as failure.
		handle = InitJNI(nInChannel, nOutChannel, nSamplingBit, nNumBuffer);
		return (handle != 0);
	}
	
	/**
	 * 周波数変換を行う
	 * @param pMP3Data 変換元データ
	 * @return 変換後データ
	 */
	public final byte[] Convert(byte[] pMP3Data) {
		return FreqChangeJNI(handle, pMP3Data);
	}
}
