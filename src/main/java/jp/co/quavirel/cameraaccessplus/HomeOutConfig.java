/*
 * Runs the out-of-home pairing screen. startPairing finds the local address and starts a
 * CameraIdFetchThread whose observer forwards to a Handler wrapping CameraIdSaveHandler, and
 * showPairingResult displays a result code. The thread is kept in a static field, so a new
 * instance of the activity can reattach its observer and show progress while onDestroy detaches
 * the old one. The last result code is stored under HOMEOUT_PAIRING_RESULT and shown again on the
 * next open; closePairing and a recreated instance remove it.
 */
package jp.co.quavirel.cameraaccessplus;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import jp.quavirel.cameraaccess.LiveStreamingRemoteControl;

///////////////////////////////////////////////////////////////////////////
/** 
	@brief		自宅外からの接続設定画面
**/
///////////////////////////////////////////////////////////////////////////
public class HomeOutConfig extends Activity
{
	// 状態
	static final int STATE_IDLE				= 0;	// アイドル(未設定・中断・ペアリングエラー)
	/**
	 * STATE_PAIRING is what blocks the back key and the up arrow; STATE_END is set while a result
	 * is shown and kept only on success.
	 */
	static final private int STATE_PAIRING			= 1;	// ペアリング中
	static final int STATE_END				= 2;	// 終了

	// 現在の状態
	int state = STATE_IDLE;

	// ボタン連打中
	boolean busy = false;

	// ID取得スレッド
	static CameraIdFetchThread pairingThread = null;

	// カメラID
	String cameraId = null;

	// ペアリング済み？
	boolean paired = false;

	// ペアリング処理終了
	boolean finished = false;

	// ペアリング結果
	int pairingResult = -1;

	// ハンドラ
	Handler handler = new Handler(new CameraIdSaveHandler(this));

	// 情報取得スレッドのコールバック
	MessageForwardObserver pairingCallback = new MessageForwardObserver(handler);



	// ペアリングスレッドの参照をクリア
	public static void resetPairingThread()
	{
		// The thread reference is static so it outlives any one activity instance; clearing it
		// makes the next onCreate show the guide or the stored result instead of progress.
		HomeOutConfig.pairingThread = null;
	}



	// 前回のペアリング結果をクリア
	private void clearPairingResult()
	{
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		if (pref != null)
		{
			// commit() writes synchronously, so the next onCreate no longer finds a stored result.
			pref.edit().remove("HOMEOUT_PAIRING_RESULT").commit();
		}
	}



	//////////////////////////////////////////////////////////////////////////////
	// セットアップ完了・中止
	//////////////////////////////////////////////////////////////////////////////
	final void closePairing()
	{
		// 完了
		setResult(RESULT_OK, new Intent());

		// フラグをクリア
		pairingResult = -1;
		// Resets to idle and clears the stored result before finishing, so reopening the screen
		// starts from the guide message.
		state = STATE_IDLE;
		clearPairingResult();
		finish();
	}



	//////////////////////////////////////////////////////////////////////////////
	// ペアリング結果の表示
	//////////////////////////////////////////////////////////////////////////////
	final void showPairingResult(int result, String id)
	{
		// 結果を保存
		state = STATE_END;
		pairingResult = result;

		// ボタンを表示
		Button pairingBtn = (Button)findViewById(R.id.pairing_btn);
		if (pairingBtn != null)
		{
			pairingBtn.setText(R.string.STR_END);
			pairingBtn.setVisibility(View.VISIBLE);
		}

		// プログレスバーを非表示
		View pairingProgress = findViewById(R.id.pairing_progress);
		if (pairingProgress != null)
		{
			pairingProgress.setVisibility(View.GONE);
		}

		// ペアリング結果の表示
		TextView pairingSammary = (TextView)findViewById(R.id.pairing_sammary);
		if (pairingSammary != null)
		{
			pairingSammary.setVisibility(View.VISIBLE);

			int msg_id = R.string.MSG_OUT_SETTING_ERR_NOT_FOUND;

			// Result 0 shows the end message and the ID, 2 the failure message, and any other
			// value the not-found message; an example of another value is the 1 that startPairing
			// passes when no local address is found.
			switch (result)
			{
			case 0:
				msg_id = R.string.MSG_OUT_SETTING_END;
				break;

			case 2:
				msg_id = R.string.MSG_OUT_SETTING_ERR_FAIL;
				break;

			default:
				break;
			}
			pairingSammary.setText(msg_id);
		}

		// Success keeps STATE_END with the button labelled end; any failure relabels it start and
		// returns to STATE_IDLE so pairing can be retried.
		if (result == 0)
		{
			// 正常にペアリングできた場合は、IDを表示
			View pairingIdTitle = findViewById(R.id.pairing_id_title);
			if (pairingIdTitle != null)
			{
				pairingIdTitle.setVisibility(View.VISIBLE);
			}

			// 取得ID
			TextView pairingId = (TextView)findViewById(R.id.pairing_id);
			if (pairingId != null)
			{
				pairingId.setVisibility(View.VISIBLE);
				pairingId.setText(id);
			}
		}
		else
		{
			// 失敗した場合は、リトライ可能にしておく
			Button pairing_btn = (Button)findViewById(R.id.pairing_btn);
			if (pairing_btn != null)
			{
				pairing_btn.setText(R.string.STR_START);
				pairing_btn.setVisibility(View.VISIBLE);
			}
			state = STATE_IDLE;
		}

		// 結果をプリファレンスに保存
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		if (pref != null)
		{
			// onCreate reads this stored value back to redisplay the result; it holds the result
			// code, not the ID.
			pref.edit().putInt("HOMEOUT_PAIRING_RESULT", pairingResult).commit();
		}
	}



	//////////////////////////////////////////////////////////////////////////////
	// ペアリング開始
	//////////////////////////////////////////////////////////////////////////////
	final void startPairing()
	{
		// 初期化
		cameraId = null;
		paired = false;
		finished = false;

		// ローカルアドレスを取得
		byte address[] = LocalAddressFinder.findLocalAddress(getApplicationContext());
		// Without a local address no thread starts and the failure shows at once with code 1.
		if (address == null)
		{
			showPairingResult(1, null);
		}
		else
		{
			// 実行スレッド
			pairingThread = new CameraIdFetchThread(address);
			// The observer is attached before start(), so it is in place before the thread runs.
			pairingThread.attachObserver(pairingCallback);
			pairingThread.start();

			// 実行ボタンを非表示
			Button pairingBtn = (Button)findViewById(R.id.pairing_btn);
			if (pairingBtn != null)
			{
				pairingBtn.setVisibility(View.GONE);
			}

			// ペアリングメッセージの表示
			TextView pairingSammary = (TextView)findViewById(R.id.pairing_sammary);
			if (pairingSammary != null)
			{
				pairingSammary.setText(R.string.MSG_OUT_SETTING_PORG);
			}

			// ID表示を非表示
			View pairingIdTitle = findViewById(R.id.pairing_id_title);
			if (pairingIdTitle != null)
			{
				pairingIdTitle.setVisibility(View.GONE);
			}
			View pairingId = findViewById(R.id.pairing_id);
			if (pairingId != null)
			{
				pairingId.setVisibility(View.GONE);
			}

			// プログレスバーを表示
			View pairingProgress = findViewById(R.id.pairing_progress);
			if (pairingProgress != null)
			{
				pairingProgress.setVisibility(View.VISIBLE);
			}

			// Back and the up arrow are ignored from here until showPairingResult changes the
			// state.
			state = STATE_PAIRING;
		}
	}



	@Override 
	public boolean dispatchKeyEvent(KeyEvent event)
	{
		boolean result = true;

		switch (event.getAction())
		{
		case KeyEvent.ACTION_DOWN:
			switch (event.getKeyCode())
			{
			// Back key-down is always consumed here without reaching the superclass; it closes the
			// screen only when no pairing is running.
			case KeyEvent.KEYCODE_BACK:
				// ペアリング中は無効
				if (state != STATE_PAIRING)
				{
					closePairing();
				}
				break;
			default:
				result = super.dispatchKeyEvent(event);
				break;
			}
			break;
		default:
			result = super.dispatchKeyEvent(event);
			break;
		}

		return result;
	}



	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.home_out_config);

		// A recreated instance returns RESULT_OK with no data, drops the stored result and closes
		// without setting up the screen.
		if (savedInstanceState != null)
		{
			setResult(RESULT_OK, null);
			clearPairingResult();
			finish();
		}
		else
		{
			// 액션바 처리
			if (LiveStreamingRemoteControl.sdkVersion >= Build.VERSION_CODES.HONEYCOMB)
			{
				// LiveStreamingRemoteControl.sdkVersion decides whether the action bar calls are
				// made.
				getActionBar().setDisplayHomeAsUpEnabled(true);
				getActionBar().setDisplayShowHomeEnabled(false);
				DisplayUtils.applyActionBarElevation(getActionBar(), getWindowManager());
			}

			// 進捗バーは非表示
			View pairingProgress = findViewById(R.id.pairing_progress);
			if (pairingProgress != null)
			{
				pairingProgress.setVisibility(View.GONE);
			}

			// ID表示を非表示
			View pairingIdTitle = findViewById(R.id.pairing_id_title);
			if (pairingIdTitle != null)
			{
				pairingIdTitle.setVisibility(View.GONE);
			}

			View pairingId = findViewById(R.id.pairing_id);
			if (pairingId != null)
			{
				pairingId.setVisibility(View.GONE);
			}

			// ガイドメッセージの表示
			TextView pairingSammary = (TextView)findViewById(R.id.pairing_sammary);
			if (pairingSammary != null)
			{
				pairingSammary.setText(R.string.MSG_OUT_SETTING_GUIDE);
			}

			// 開始ボタンのリスナ設定
			Button pairingBtn = (Button)findViewById(R.id.pairing_btn);
			if (pairingBtn != null)
			{
				pairingBtn.setOnClickListener(new HomeOutClickListener(this));
			}

			// ペアリング情報処理中の場合
			if (pairingThread != null)
			{
				// A thread left by an earlier instance is still referenced, so this instance
				// attaches its own observer and shows the same progress layout as startPairing.
				pairingThread.attachObserver(pairingCallback);

				// 実行ボタンを非表示
				pairingBtn = (Button)findViewById(R.id.pairing_btn);
				if (pairingBtn != null)
				{
					pairingBtn.setVisibility(View.GONE);
				}

				// ペアリングメッセージの表示
				pairingSammary = (TextView)findViewById(R.id.pairing_sammary);
				if (pairingSammary != null)
				{
					pairingSammary.setText(R.string.MSG_OUT_SETTING_PORG);
				}

				// ID表示を非表示
				pairingIdTitle = findViewById(R.id.pairing_id_title);
				if (pairingIdTitle != null)
				{
					pairingIdTitle.setVisibility(View.GONE);
				}
				pairingId = findViewById(R.id.pairing_id);
				if (pairingId != null)
				{
					pairingId.setVisibility(View.GONE);
				}

				// プログレスバーを表示
				pairingProgress = findViewById(R.id.pairing_progress);
				if (pairingProgress != null)
				{
					pairingProgress.setVisibility(View.VISIBLE);
				}

				state = STATE_PAIRING;
			}
			// すでにペアリングが完了している場合は、前の結果を表示
			else
			{
				SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
				if (pref != null)
				{
					// -1 is the default meaning nothing stored; any other code is shown again with
					// the ID saved under LC_PREFERENCE_CAMERA_ID, and showPairingResult writes the
					// same code back.
					pairingResult = pref.getInt("HOMEOUT_PAIRING_RESULT", -1);
					if (pairingResult != -1)
					{
						String id = pref.getString("LC_PREFERENCE_CAMERA_ID", null);
						// 前回のペアリング結果を表示
						showPairingResult(pairingResult, id);
					}
				}
			}
		}
	}



	@Override
	public void onDestroy()
	{
		super.onDestroy();

		// Only the observer is detached; the static thread reference stays so a later instance can
		// reattach.
		if (pairingThread != null)
		{
			// コールバックを無効化
			pairingThread.detachObserver(pairingCallback);
		}
	}



	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
		// The up arrow follows the same rule as back: it is ignored while pairing and otherwise
		// calls closePairing.
		case android.R.id.home:
			// ペアリング中は無効
			if (state != STATE_PAIRING)
			{
				closePairing();
			}
			break;
		}

		return super.onOptionsItemSelected(item);
	}



	@Override
	public void onPause()
	{
		super.onPause();
	}



	@Override
	public void onResume()
	{
		super.onResume();
	}
}
