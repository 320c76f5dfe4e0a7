/*
 * Starts a second Eclipse instance from the install directory with its own configuration and ini
 * file, passing it a port of this process and localhost, and reports whether a connection on that
 * port is established. Callers get the shared instance from getInstance. run picks a port from the
 * sockets this process listens on, asking the user when there are several or none, and
 * runDebuggerAndWait then saves the workspace and launches the instance in a background job. The
 * process field links these steps, and isRunning uses it to block a second launch until the child
 * has exited. isEstablished, polled by DebugTool.halt, reruns the connection-listing tool and
 * checks the state on the chosen port.
 */
package com.calveria.ecl.pluglet.debug.tool.util;

import com.geensoft.commons.eclipse.equinox.http.server.HttpServerPlugin;
import com.calveria.ecl.pluglet.debug.tool.Activator;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.window.Window;
import org.eclipse.osgi.service.datalocation.Location;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.dialogs.ListDialog;

public class RunDebuggerAction extends Action  {
	/**
	 * Set by the launch job and cleared by destroyProcess; non-null means a launched instance has
	 * not yet been cleaned up.
	 */
	protected Process process;
	/**
	 * Port chosen by the last run; isEstablished compares against it, so it stays null until run
	 * picks one.
	 */
	private String port=null;
	private static RunDebuggerAction runDebuggerAction;

	/**
	 * Lazily creates the single instance; the private constructor keeps other code from making
	 * more.
	 */
	public static RunDebuggerAction getInstance() {
		if(runDebuggerAction==null) {
			runDebuggerAction = new RunDebuggerAction();
		}
		return runDebuggerAction;
	}
	private RunDebuggerAction() {
		super(Messages.getString("RunDebuggerAction.RUN_DEBUGGER")); //$NON-NLS-1$
	}

	/**
	 * Returns at once while an earlier launch is still tracked in process.
	 */
	public void run() {
		if(isRunning()) {
			return;
		}

		String command;
		File eclipseInstall;
			
		// find Eclipse installation
		Location installLocation = Platform.getInstallLocation();
		Location instanceLocation = Platform.getInstanceLocation();


		String eclipseInstallPath = installLocation.getURL().getFile();
		eclipseInstall = new File(eclipseInstallPath);
		// Only the Windows launcher name is looked up, directly under the install location.
		final File eclipseExeFile = new File(eclipseInstall, "eclipse.exe");
		
		// setup command
		command = eclipseExeFile.toString() + " -configuration debugger_configuration --launcher.ini eclipse-debug.ini";
		
		// Reset so a port from an earlier run is not reused when the dialogs are skipped or
		// cancelled.
		port=null;
		List<String> ports = getListeningPorts();
		// With several listening ports the user picks one from a list, but only when called on the
		// UI thread; elsewhere Display.getCurrent is null, port stays null and the next block is
		// tried. Cancelling or selecting nothing aborts without launching.
		if(ports != null && ports.size() > 1) { // more than 1 port
			Display d = Display.getCurrent();
			if(d != null) {
				ListDialog listSelectionDialog = new ListDialog(d.getActiveShell());
				listSelectionDialog.setContentProvider(new ArrayContentProvider());
				listSelectionDialog.setLabelProvider(new LabelProvider());
				listSelectionDialog.setMessage("Choose a port"); //$NON-NLS-1$
				listSelectionDialog.setInput(ports);
				int open = listSelectionDialog.open();
				if(open!=Window.OK || listSelectionDialog.getResult().length==0) {
					return; // no port, no debug
				}
				port=(String) listSelectionDialog.getResult()[0];
			}
		}
		else if(ports != null && ports.size() == 1) { // 1 port
			port=ports.get(0);
		}
		// Reached when no port was found or the tool failed and returned null; a free-text dialog
		// asks for one, and off the UI thread nothing is asked and nothing launches.
		if(port==null) {
			Display d = Display.getCurrent();
			if(d != null) {
				InputDialog inputDialog = new InputDialog(d.getActiveShell(), 
						"Choose a port for debugger", //$NON-NLS-1$
						"Choose a port for debugger", //$NON-NLS-1$
						"", //$NON-NLS-1$
						null); 
				if(inputDialog.open()==Window.OK) {
					port=inputDialog.getValue();
				}
				else {
					return; // cancel...
				}
			}
		}
		// An empty entry from the input dialog stops here without a launch. For port 8000 the
		// command gains -data with the quoted workspace folder, then " -port 8000 -hostname
		// localhost".
		if(port!=null && !port.isEmpty()) {
			command += " -data \""+new File(instanceLocation.getURL().getFile()).toString()+"\" ";
			command += " -port "+port;
			command += " -hostname localhost";

			// RUN
			this.runDebuggerAndWait(command);
		}
	}
	
	/**
	 * Saves the workspace first; if that fails, the stack trace is printed and no process is
	 * started. The launch runs in a background job, so run returns before the child ends.
	 */
	protected void runDebuggerAndWait(final String command) {
		// save the workspace
		IWorkspace workspace = ResourcesPlugin.getWorkspace();
		try {
			workspace.save(false, new NullProgressMonitor());
		} catch (CoreException e) {
			e.printStackTrace();
			return;
		} 

		Job job = new Job(Messages.getString("RunDebuggerAction.DEBUGGER_RUNNING")) { //$NON-NLS-1$

			@Override
			public IStatus run(IProgressMonitor monitor) {
				// execute debug
				try {
					// Assigning process here, inside the job, is what makes isRunning report true
					// from this point on.
					process = Runtime.getRuntime().exec(command);
				} catch (IOException e) {
					e.printStackTrace();
					return Status.CANCEL_STATUS;
				}
				// The job thread blocks until the child exits; destroyProcess then nulls the
				// field, so isRunning turns false and a later run may launch again.
				if(process != null) {
					try {
						// wait for finish
						process.waitFor();
						
						// destroy if not already
						destroyProcess();
						
						// end
					} catch (InterruptedException e) {
						e.printStackTrace();
						return Status.CANCEL_STATUS;
					}
				}
				else {
					return Status.CANCEL_STATUS;
				}
				return Status.OK_STATUS;
			}
			
		};
		// Not a user job, so it runs without a progress dialog.
		job.setUser(false);
		job.schedule();
	}
	
	/**
	 * Synchronized with isRunning, so the check and the clearing of process do not interleave.
	 */
	public synchronized void destroyProcess() {
		if(process!=null) {
			process.destroy();
			process = null;
		}
	}
	public synchronized boolean isRunning() {
		if(process==null) {
			return false;
		}
		return true;
	}

	/**
	 * Returns the ports this process listens on, minus the HTTP server port. The list is empty
	 * when none match, and the method returns null, after logging the error, when running or
	 * reading the tool fails.
	 */
	private List<String> getListeningPorts() {
		Location installLocation = Platform.getInstallLocation();
		String eclipseInstallPath = installLocation.getURL().getFile();
		File eclipseInstall = new File(eclipseInstallPath);
		final File netstatExePath = new File(eclipseInstall, "utils/tcpvcon.exe");
		
		// The runtime name is read as pid@host, e.g. "1234@host" gives "1234", to match the
		// process-id field.
		String pid = ManagementFactory.getRuntimeMXBean().getName().split("@")[0];

		
		Process p = null;
		try {
			String cmd = netstatExePath.toString()+" /accepteula -n -c -a";
			p = Runtime.getRuntime().exec(cmd);

			BufferedReader br = new BufferedReader(new InputStreamReader(p.getInputStream()));
			
			String line;
			List<String> ports = new ArrayList<String>();
			while ((line = br.readLine()) != null) {
				String[] splits = line.split(",");
				if (splits.length > 4) {
					String pidline=splits[2];
					String status=splits[3];
					if(pidline.trim().equals(pid.trim())) {
						if(status.trim().equals("LISTENING")) {
							String stringPort=splits[4].split(":")[1];
							if(!stringPort.equals(getHttpServerPort())) {
							ports.add(stringPort);
							}
						}
					}
				}
			}
			// The output is read to its end before waiting for the process to exit.
			p.waitFor();
			br.close();
			return ports;
		} catch (Exception e) {
			Activator debugToolPlugin = Activator.getDefault();
			debugToolPlugin.getLog().log(
					new Status(IStatus.ERROR, 
							debugToolPlugin.getBundle().getSymbolicName(), 
							"error when executing " + netstatExePath,
							e));
		} finally {
			if(p != null) {
				p.destroy(); // closes its streams too, the reader's among them
			}
		}
		return null;
	}
	
	
	/**
	 * Returns the result for the first line that matches this process and the chosen port: true
	 * only if its state is ESTABLISHED. Any failure to run or read the tool, or no matching line,
	 * also yields true, which ends the polling loop in DebugTool.halt.
	 */
	public boolean isEstablished() {
		Location installLocation = Platform.getInstallLocation();
		String eclipseInstallPath = installLocation.getURL().getFile();
		File eclipseInstall = new File(eclipseInstallPath);
		final File netstatExePath = new File(eclipseInstall, "utils/tcpvcon.exe");
			
		String pid = ManagementFactory.getRuntimeMXBean().getName().split("@")[0];

		Process p;
		try {
			p = Runtime.getRuntime().exec(netstatExePath.toString()+" /accepteula -n -c -a");
		} catch (IOException e) {
			return true;
		}
		try {
			// The child's input is closed at once, since nothing is written to it.
			p.getOutputStream().close();
		} catch (IOException e) {
			return true;
		}
		
		// Both pumpers write stdout and stderr into this one buffer, each through its own writer,
		// so lines from the two streams may interleave.
		ByteArrayOutputStream res = new ByteArrayOutputStream();
		StreamPumper err = new StreamPumper(p.getErrorStream(), res);
		StreamPumper out = new StreamPumper(p.getInputStream(), res);


		try {
			p.waitFor();
		} catch (InterruptedException e) {
			return true;
		}
		// Both pumpers are finished before the buffer is parsed.
		out.quit();
		err.quit();


		BufferedReader br = new BufferedReader(new InputStreamReader(new ByteArrayInputStream(res.toByteArray())));

		try {
			String line;
			while ((line = br.readLine()) != null) {
				String[] splits = line.split(",");
				// Unlike getListeningPorts, these fields are compared untrimmed.
				if(splits.length > 4 && splits[2].equals(pid) && splits[4].split(":")[1].equals(port)) {
					// connection of the current process on the debug port
					return splits[3].equals("ESTABLISHED");
				}
			}
		} catch (IOException e) {
			return true;
		}
		return true;
	}
	/**
	 * Daemon thread that copies an input stream line by line into one or more output streams,
	 * flushing after each line.
	 */
	private static class StreamPumper extends Thread
	{
	  private BufferedReader rd = null;
	  private PrintWriter wr[] = null;
	  private boolean running;
	 
	  /**
	   * Starts the thread right away; null entries in os get no writer and are skipped by the WR_
	   * helpers.
	   */
	  public StreamPumper(InputStream is, OutputStream[] os)
	  {
	    this.running = true;
	    this.rd = new BufferedReader(new InputStreamReader(is));
	    this.wr = new PrintWriter[os.length];
	    for (int i=0;i<os.length;i++) this.wr[i] = (os[i]==null?null:new PrintWriter(new OutputStreamWriter(os[i])));
	    setDaemon(true);
	    start();
	  }
	 
	  public StreamPumper(InputStream is, OutputStream os)
	  {
	    this(is, new OutputStream[] { os });
	  }
	 
	  public StreamPumper(InputStream is, OutputStream os1, OutputStream os2)
	  {
	    this(is, new OutputStream[] { os1, os2 });
	  }

	  /**
	   * Each helper applies one writer operation to every non-null writer.
	   */
	  private void WR_flush ()   { for (int i=0;i<wr.length;i++) if (wr[i]!=null) wr[i].flush(); }
	  private void WR_close ()   { for (int i=0;i<wr.length;i++) if (wr[i]!=null) wr[i].close(); }
	  private void WR_println (String s) { for (int i=0;i<wr.length;i++) if (wr[i]!=null) wr[i].println(s); }
	  private void WR_printStackTrace (Exception e)   { for (int i=0;i<wr.length;i++) if (wr[i]!=null) e.printStackTrace(wr[i]); }

	  public void quit()
	  {
	    try { join(); } catch (InterruptedException e) { } // the output up to its end, before the reader is closed
	    running = false;
	    interrupt();
	    yield();
	    try {
	    	String line;
	    	while ((line = rd.readLine()) != null) {
	    		WR_println(line);
	    		WR_flush();
	    	}
	    } catch (IOException e) {
	    }
	  }
	  
	  @Override
	  public void run()
	  {
	    try 
	    {
	      String line;
	      // Stops at end of stream or once running is cleared; an exception is written to the
	      // outputs as a stack trace.
	      while(running && ((line=rd.readLine())!=null)) 
	      {
	    	WR_println(line);
	        WR_flush();
	      }
	    }
	    catch(Exception e) 
	    {
	      WR_printStackTrace(e);
	    }
	    finally
	    {
	      // When the loop ends, the writers and the reader are closed, which also closes the
	      // streams they wrap.
	      try { WR_flush(); WR_close(); rd.close(); } catch(IOException e) {}
	    }
	  }
	}
	
	/**
	 * This method gives the http server local port
	 */
	private String getHttpServerPort() {
		// use the good http port
		int port = HttpServerPlugin.getDefault().getPreferenceStore()
				.getInt("http.port");
		// The "http.port" preference is read as an int, so an unset value gives 0 and the string
		// "0"; it is returned as text to compare with port strings from the tool.
		return String.valueOf(port);
	}
}
