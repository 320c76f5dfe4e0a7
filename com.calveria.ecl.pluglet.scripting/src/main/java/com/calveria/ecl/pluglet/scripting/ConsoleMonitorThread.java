package com.calveria.ecl.pluglet.scripting;

/**
 * A thread that periodically reports the monitor's pending name through the batch script's verbose output
 */
class ConsoleMonitorThread extends Thread {
	final CLIApplication.AbstractBatchScript.ConsoleMonitor monitor;
	/**
	 * Console monitor thread
	 * @param mon the monitor whose state is polled
	 * @param threadName the name of the thread
	 */
	ConsoleMonitorThread(CLIApplication.AbstractBatchScript.ConsoleMonitor mon, String threadName) {
		super(threadName);
		this.monitor = mon;
	}

	@Override
	public void run() {
		// The loop runs until another thread clears running. An interrupt only ends the current
		// sleep early and never stops the loop.
		monitor.running = true;
		while (monitor.running) {
			try {
				sleep(monitor.batchScript.monitorPeriod);
			} catch (InterruptedException e) {
				// Ignore
			}
			if (monitor.name != null && monitor.name.length() > 0) {
				monitor.batchScript.verbose(monitor.name);
				// Cleared after reporting, so each name is printed once and not again every
				// period.
				monitor.name = null;
			}
		}

	}
}
