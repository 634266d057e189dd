/*
 * Copies speech-engine resource files from the app's assets into private storage, initialises the
 * native library, and feeds audio to it on one looper thread. Callers use start, then pushData
 * repeatedly, then stop. Each call posts a message to the worker's handler, so native calls run in
 * order on that thread. The worker tracks whether a session is open and whether the next chunk is
 * the first one. On stop it closes the stream, reads the JSON result and hands the parsed gender
 * and age to the IIRISendData callback.
 */
package iflytek.voice.iir;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

public class IIRManager {
	private Thread mPushAudioThread;
	private static IIRManager instance;
	private IIRISendData send;
	private static final int DATA_START = 0;
	private static final int DATA_END = 1;
	private static final int DATA_CONTINUE = 2;

	private static int nSamples = 800;
	private static int nSampleBytes = 2;
	private Handler mHandler;
	private IIRResult mIIResult = null;

	private IIRManager(Context c, IIRISendData send) {
		mPushAudioThread = new Thread(new Runnable() {
			// Decides whether the next chunk opens the native stream (DATA_START) or extends it
			// (DATA_CONTINUE); it is reset on every start.
			boolean first = true;

			private int ret;
			// Gates audio and end messages, so chunks pushed before start or after stop are
			// dropped.
			private boolean isSendData;

			@Override
			public void run() {

				// Looper.prepare must run before the Handler is built so it binds to this thread's
				// queue; mHandler stays null until then, so calls made right after construction
				// are ignored.
				Looper.prepare();
				mHandler = new Handler() {
					@Override
					public void handleMessage(Message msg) {
						switch (msg.what) {
						// Audio chunks arrive under this message code; the flag passed to
						// writeAudio is chosen separately by first.
						case DATA_START:
							if (isSendData) {
								byte[] audiodata = (byte[]) msg.obj;
								if (first) {
									IIRapi.writeAudio(audiodata, 0,
											audiodata.length, DATA_START);
									first = false;
								} else {
									IIRapi.writeAudio(audiodata, 0,
											audiodata.length, DATA_CONTINUE);
								}
							}

							break;
						// This message code is posted by start() and opens a new session.
						case DATA_CONTINUE:

							first = true;
							isSendData = true;
							break;
						case DATA_END:
							if (isSendData) {
								// A zero-length write flagged DATA_END finalises the stream before
								// the result is read.
								IIRapi.writeAudio(new byte[2], 0, 0, DATA_END);
								String szResult = IIRapi.getResult();
								Log.d("TAG", "getResult:" + szResult);
								// mIIResult is null only if library loading or earlier setup
								// threw, in which case no callback is made.
								if (mIIResult != null)
									IIRManager.this.send.SetResult(mIIResult
											.getResult(szResult));
								isSendData = false;
							}
							break;
						default:
							break;
						}
					}
				};
				Looper.loop();
			}
		});

		try {
			System.loadLibrary("iir10");
			mIIResult = new IIRResult();
			String szResPath = c.getFilesDir() + File.separator;

			// 复制文件到私有目录中
			try {
				Log.d("TAG", "START111111111:");
				InputStream is = c.getAssets().open("conf/vspp.cfu");
				// available() is taken as the asset size and one read call fills the buffer.
				int nLength = is.available();
				byte[] szBuff = new byte[nLength];
				is.read(szBuff);
				is.close();
				boolean bCreated = false;
				File fileCreat = new File(szResPath + "conf" + File.separator);
				if (!fileCreat.exists())
					bCreated = fileCreat.mkdirs();
				else
					bCreated = true;

				Log.d("TAG", "createRes conf:" + bCreated + "," + szResPath);
				if (bCreated) {
					File file = new File(szResPath + "conf" + File.separator
							+ "vspp.cfu");

					// An existing copy is rewritten only when its size differs from the asset, so
					// unchanged files survive across launches.
					if (!file.exists()
							|| (file.exists() && (file.length() != nLength))) {
						FileOutputStream fos = new FileOutputStream(file);
						fos.write(szBuff);
						fos.close();
					}
				}

				String[] tableList = c.getAssets().list("resource");
				if (tableList != null) {
					bCreated = false;
					fileCreat = new File(szResPath + "resource" + File.separator);
					if (!fileCreat.exists())
						bCreated = fileCreat.mkdirs();
					else
						bCreated = true;
					Log.d("TAG", "createRes resource:" + bCreated);
					if (bCreated) {
						for (int j = 0; j < tableList.length; j++) {
							Log.d("TAG", "reslist:" + tableList[j]);
							is = c.getAssets()
									.open("resource/" + tableList[j]);
							nLength = is.available();
							szBuff = new byte[nLength];
							is.read(szBuff);
							is.close();

							File file = new File(
									szResPath + "resource" + File.separator
											+ tableList[j]);
							if (!file.exists()
									|| (file.exists() && (file.length() != nLength))) {
								FileOutputStream fos = new FileOutputStream(file);
								fos.write(szBuff);
								fos.close();
							}

						}
					}
				}
			} catch (Exception e) {
				Log.d("TAG", "Exception:" + e.toString());
				e.printStackTrace();
			}

			int ret = IIRapi.init(szResPath, "TVRes.bin");

			Log.e("IIR", "init ret :" + ret);
			if (ret != 0) {
				Log.e("IIR", "init err");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		this.send = send;
		// send is assigned before the thread starts, so the callback is in place before any result
		// can arrive.
		mPushAudioThread.start();
	}

	/**
	 * Only the first call's context and callback are used; later arguments are ignored.
	 */
	public static IIRManager getInstance(Context c, IIRISendData send) {
		if (instance == null) {
			instance = new IIRManager(c, send);
		}
		return instance;
	}

	public void pushData(byte[] audioBuffer) {
		if (mHandler != null) {

			Message msg = mHandler.obtainMessage(DATA_START);
			// The buffer is cloned so the caller can reuse it while the message waits in the
			// queue.
			msg.obj = audioBuffer.clone();
			mHandler.sendMessage(msg);
			Log.d("IIR", "push Data " + audioBuffer.length);
		}

	}

	public void start() {
		if (mHandler != null) {
			mHandler.sendEmptyMessage(DATA_CONTINUE);
			Log.d("IIR", "start");
		}
	}

	public void stop() {
		if (mHandler != null) {
			mHandler.sendEmptyMessage(DATA_END);
			Log.d("IIR", "stop");
		}
	}

}
