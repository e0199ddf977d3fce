/*
 * Wraps owner.pickRandomPort() as a Runnable so it can be posted.
 */
package com.seldetra.httpsftpsserver;

final class RunOnUiThreadTask implements Runnable {

	final viewServerWeb owner;

	RunOnUiThreadTask(viewServerWeb owner) {
		this.owner = owner;
	}

	public final void run() {
		owner.pickRandomPort();
	}
}
