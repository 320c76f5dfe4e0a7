package com.calveria.ecl.pluglet.debug.tool.util;

public class DebugTool {

	/**
	 * Suspend the current eclipse instance until a debugger is connected
	 */
	public static void halt() {
		try {
			//open debugger
			RunDebuggerAction.getInstance().run();

			try {
				//wait while debugger connects to current process
				while(!RunDebuggerAction.getInstance().isEstablished()) {
					Thread.sleep(1500);
				}

				//wait a while
				Thread.sleep(1500);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			throw new HaltException();
		} catch(Throwable e) {
			// ignored
		}
	}

}
