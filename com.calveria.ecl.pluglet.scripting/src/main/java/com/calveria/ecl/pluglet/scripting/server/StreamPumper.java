/*
 * Copies an input stream line by line to one or more output streams on a daemon thread that starts
 * itself in the constructor. Each line goes to every non-null writer and is flushed at once. The
 * autoClose flags are set after construction and are volatile so the thread sees them; they decide
 * whether the input and outputs are closed when copying ends.
 */
package com.calveria.ecl.pluglet.scripting.server;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;

class StreamPumper extends Thread {

	private BufferedReader rd = null;
	private PrintWriter[] wr = null;
	private boolean running = true;
	private volatile boolean closeIn = false;
	private volatile boolean closeOut = false;

	public StreamPumper(InputStream is, OutputStream... os) {
		rd = new BufferedReader(new InputStreamReader(is));
		wr = new PrintWriter[os.length];
		for( int i=0; i<os.length; i++){
			if( os[i] != null){
				wr[i] = new PrintWriter(new OutputStreamWriter(os[i]));
			}
		}
		setDaemon(true);
		start();
	}

	public StreamPumper(InputStream is, OutputStream os) {
		this(is, new OutputStream[]{os});
	}

	private void WR_close(){
		for( int i=0; i<wr.length; i++){
			if( wr[i] != null){
				wr[i].close();
			}
		}
	}

	private void WR_flush(){
		for( int i=0; i<wr.length; i++){
			if( wr[i] != null){
				wr[i].flush();
			}
		}
	}
	
	private void WR_println(String line){
		for( int i=0; i<wr.length; i++){
			if( wr[i] != null){
				wr[i].println(line);
			}
		}
	}

	private void WR_printStackTrace(Exception e){
		for( int i=0; i<wr.length; i++){
			if( wr[i] != null){
				e.printStackTrace(wr[i]);
			}
		}
	}

	public StreamPumper autoCloseIn() {
		closeIn = true;
		return this;
	}

	public StreamPumper autoCloseOut() {
		closeOut = true;
		return this;
	}

	/**
	 * Once quit is called, the main loop stops and only lines already ready on the reader are
	 * still copied.
	 */
	public void quit() {
		running = false;
		interrupt();
		yield();
	}

	public void run() {
		try {
			String line;
			while (running && (line = rd.readLine()) != null) {
				WR_println(line);
				WR_flush();
			}
			if(!running){
				while (rd.ready() && (line = rd.readLine()) != null) {
					WR_println(line);
					WR_flush();
				}
			}
		}
		catch (Exception e) {
			// Read errors are written into the outputs as stack traces instead of being thrown.
			WR_printStackTrace(e);
		} finally{
			try {
				if (closeIn) {
					rd.close();
				}
			} catch (IOException e) {
				WR_printStackTrace(e);
			}
			WR_flush();
			if (closeOut) {
				WR_close();
			}
		}
	}
}
