package com.calveria.ecl.pluglet.scripting.script;

import com.calveria.ecl.pluglet.plugin.dynamic.Activator;
import com.calveria.ecl.pluglet.scripting.ScriptingPlugin;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.ArrayDeque;

import org.artop.ecl.platform.util.PlatformLogUtil;
import org.eclipse.core.runtime.Status;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.console.ConsolePlugin;
import org.eclipse.ui.console.IConsole;
import org.eclipse.ui.console.IConsoleManager;
import org.eclipse.ui.console.IOConsole;
import org.eclipse.ui.console.IOConsoleOutputStream;

/**
 * Console for display scripts messages
 */
public class Trace {
	private static final String CONSOLE_TYPE = "java";

	private static Trace instance;
	
	protected IOConsole messageConsole;
	private PrintStream stdOut;
	private PrintStream stdErr;
	
	/** Private constructor */
	private Trace() {}
	
	/**
	 * Get the instance of this implementation
	 * @return Trace
	 */
	public static Trace getInstance() {
		if (instance == null) {
			instance = new Trace();
		}
		return instance;
	}
	
	protected IOConsole getConsole() {
		if (messageConsole == null) {
			messageConsole = new IOConsole(Messages.Trace_STANDARD_CONSOLE, CONSOLE_TYPE, null);
			ConsolePlugin.getDefault().getConsoleManager().addConsoles(new IConsole[] { messageConsole });
			IConsoleManager mgr = ConsolePlugin.getDefault().getConsoleManager();

			mgr.showConsoleView(messageConsole);
			mgr.showConsoleView(messageConsole);
			messageConsole.activate();
		}
		return messageConsole;
	}
	
	public void resetConsole() {
		if (messageConsole != null) {
			IOConsole cons[] = { messageConsole };
			ConsolePlugin.getDefault().getConsoleManager().removeConsoles(cons);
			messageConsole = null;
			stdOut = null; // made again on the new console
			stdErr = null;
		}
	}
	
	public void clear() {
		getConsole().clearConsole();
	}

	/**
	 * Buffered stream whose flushed content is written to the underlying stream by a background thread.
	 */
	class EnqueueOutputStream extends BufferedOutputStream {
		/**
		 * Flushed chunks go in at the head and the writer takes them from the tail, so they are
		 * written in flush order.
		 */
		ArrayDeque<ByteArray> queue = new ArrayDeque<ByteArray>();
		Object rdv = new Object();

		/** Deep copy of byte array */
		class ByteArray {
			byte buf[];
			
			/**
			 * Copies the first count bytes, because the buffer is reused as soon as count is
			 * reset.
			 */
			public ByteArray(byte[] buf, int count) {
				this.buf = new byte[count];
				System.arraycopy(buf, 0, this.buf, 0, count); 
			}
		}
		
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					while (true) {
						ByteArray buf = null;
						synchronized (queue) {
							buf = queue.pollLast();
						}
						if (buf == null) {
							// flush adds under the queue lock, then notifies under rdv. Checking
							// emptiness again while holding rdv keeps that notify from being lost.
							synchronized (rdv) {
								if (queue.isEmpty()) { // else a flush came since the poll
									rdv.wait();
								}
							}
							continue;
						}
						out.write(buf.buf);
					}
				} catch (InterruptedException e) {
					// closed: all queued data was written
					try {
						out.close();
					} catch (IOException ex) {
					}
				} catch (IOException ex) {
					// An IOException ends the writer thread after it is logged.
					ScriptingPlugin.getDefault().getLog().log(new Status(Status.ERROR, ScriptingPlugin.PLUGIN_ID, "Unexpected error", ex));
				}
			}
		});
		
		public EnqueueOutputStream(OutputStream out) {
			super(out);
			thread.setName("Buffer to IO Eclipse console");
			// Started only here, after super(out) has set the stream the thread writes to.
			thread.start();
		}
		
		@Override
		public synchronized void write(byte[] b, int off, int len) throws IOException {
			if (len >= buf.length) {
				/* If the request length exceeds the size of the output buffer,
				 * write the data through the buffer a part at a time, so that it is queued after the buffered data. */
				for (int n; len > 0; off += n, len -= n) {
					// Each part is one byte shorter than the buffer, so it takes the buffered
					// path. With the 8192-byte default buffer, 20000 bytes go as 8191, 8191 and
					// 3618.
					write(b, off, n = Math.min(len, buf.length - 1));
				}
				return;
			}
			if (len > buf.length - count) {
				flush();
			}
			System.arraycopy(b, off, buf, count, len);
			count += len;
		}
		
		@Override
		public synchronized void write(int b) throws IOException {
			if (count >= buf.length) {
				flush();
			}
			buf[count++] = (byte) b;
		}
		
		@Override
		public void flush() throws IOException {
			// Takes the buffered bytes and resets count under the queue lock. The writer thread,
			// not this call, writes them to the underlying stream.
			int oldCount = 0;
			synchronized (queue) {
				if (count != 0) {
					queue.addFirst(new ByteArray(buf, count));
					oldCount = count;
					count = 0;
				}
			}

			if (oldCount == 0)  {
				return;
			}
			
			// Notify to unlock buffer
			try {
				synchronized (rdv) {
					rdv.notify();
				}
			} catch (Throwable e) {
				PlatformLogUtil.logAsError(Activator.getDefault(), e);
			}			
		}
		
		@Override
		public void close() throws IOException {
			flush();
			thread.interrupt(); // the thread writes what is queued, then closes the stream
		}	
		
		@Override
		protected void finalize() throws Throwable {
			// Stops the writer thread when the stream is collected without being closed.
			thread.interrupt();
			super.finalize();
		}
	}

	public PrintStream newConsolePrintStream() {
		if (stdOut == null) {
			if (PlatformUI.isWorkbenchRunning()) {
				final IOConsoleOutputStream newMessageStream = getConsole().newOutputStream();
				EnqueueOutputStream enqueueOutputStream = new EnqueueOutputStream(newMessageStream);
				// Autoflush: each println flushes and so hands its bytes to the writer thread.
				stdOut = new PrintStream(enqueueOutputStream, true);
			} else {
				return System.out; // not kept: the console stream is made once the workbench runs
			}
		}
		return stdOut;
	}

	public PrintStream newConsoleErrorPrintStream() {
		if (stdErr == null) {
			if (PlatformUI.isWorkbenchRunning()) {
				final IOConsoleOutputStream newMessageStream = getConsole().newOutputStream();
				EnqueueOutputStream enqueueOutputStream = new EnqueueOutputStream(newMessageStream);
				stdErr = new PrintStream(enqueueOutputStream, true);
				Display display = Display.getCurrent();
				if (display == null) {
					display = Display.getDefault();
				}
				if (display != null) {
					// The color is set through asyncExec, on the display thread.
					display.asyncExec(new Runnable() {
						@Override
						public void run() {
							newMessageStream.setColor(new Color(null, 255, 0, 0));
						}
					});
				}
			} else {
				return System.err; // not kept: the console stream is made once the workbench runs
			}
		}
		return stdErr;
	}	
	
}
