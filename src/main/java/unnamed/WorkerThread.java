package unnamed;

/**
 * Maintains a background thread where jobs can be given to including an
 * execution queue of maximum size 1.
 * 
 */
public final class WorkerThread extends Thread {

	/**
	 * Main constructor.
	 */
	public WorkerThread() {
		// no implementation
	}

	/** next pending job to run */
	private Runnable task;

	/** should processing be stopped? */
	private boolean stopped;

	/**
	 * run
	 */
	public final void run() {
		while (true) {
			// wait for new job
			synchronized (this) {
				// The loop re-checks after an interrupt or a wake, so only stop or a job leaves
				// it.
				while (!stopped && task == null) {
					try {
						this.wait();
					} catch (final InterruptedException e) {
						// continue
					}
				}
			}

			// Stop wins over a pending job, which is then never run.
			if (isStopped()) {
				break;

			} else {
				// run pending job
				task.run();

				// no pending job
				synchronized (this) {
					// Cleared only after the job finishes, so submit drops new jobs while one
					// runs.
					task = null;
				}
			}
		}
	}

	/**
	 * Checks if thread is stopped.
	 * 
	 * @return true if thread should stop
	 */
	private synchronized boolean isStopped() {
		return stopped;
	}

	/**
	 * Stops thread.
	 */
	public final synchronized void requestStop() {
		stopped = true;

		this.notify();
	}

	/**
	 * Submits a job for execution after current job is done.
	 * 
	 * @param newTask
	 *            job which should be executed
	 */
	public final synchronized void submit(final Runnable newTask) {
		// The job is dropped, not queued; the caller gets no sign of it.
		if (task != null) {
			// a job is already pending
			return;
		}
		task = newTask;

		this.notify();
	}
}
