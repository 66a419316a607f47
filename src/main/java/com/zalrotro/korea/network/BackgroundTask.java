/*
 * Calls onStart on the caller's thread, then runs process on a new thread and hands its result to
 * onResult on the main looper. Input and output pass between the threads through the two fields.
 */
package com.zalrotro.korea.network;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

public abstract class BackgroundTask<A1, A2> implements Runnable {
	private A1 input;
	private A2 output;
	
	protected abstract void onStart();
	protected abstract A2 process(A1 input);
	protected abstract void onResult(A2 output);
	
	private Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			
			onResult(output);
		}
	};
	
	public final void execute(A1 input) {
		this.input = input;
		onStart();
		new Thread(this).start();
	}
	
	@Override
	public void run() {
		output = process(input);
		handler.sendEmptyMessage(0);
	}
}
