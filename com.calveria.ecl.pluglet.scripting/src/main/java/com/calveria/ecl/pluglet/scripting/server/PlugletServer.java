/*
 * Runs a loopback TCP server inside the workbench so that an external AB_EXE client can run
 * registered batch or action scripts by class name. The constructor binds a free port, publishes
 * it by running AB_EXE -fillSocketPortFile, and starts a daemon thread that serves one connection
 * at a time. shutdown closes the socket, which ends that loop, and clears the port file. For each
 * connection, serveClient sends System.out and System.err to the socket and reads
 * whitespace-separated tokens: a script name, then arguments up to END_OF_ARGS_TAG. It then hands
 * off to runBatch or runAction, and the accept loop puts the original streams back afterwards.
 */
package com.calveria.ecl.pluglet.scripting.server;

import com.calveria.ecl.pluglet.scripting.CLIApplication;
import com.calveria.ecl.pluglet.scripting.ScriptingPlugin;
import com.calveria.ecl.pluglet.scripting.context.ActionScriptContext;
import com.calveria.ecl.pluglet.scripting.iscript.IActionScript;
import com.calveria.ecl.pluglet.scripting.iscript.IBatchScript;
import com.calveria.ecl.pluglet.scripting.iscript.IScript;
import com.calveria.ecl.pluglet.scripting.script.impl.ScriptManager;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.NoSuchElementException;

import org.artop.ecl.emf.util.CodeBlock;
import org.artop.ecl.emf.util.WorkspaceEditingDomainUtil;
import org.artop.ecl.platform.util.PlatformLogUtil;
import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.transaction.TransactionalEditingDomain;

public class PlugletServer {

	/**
	 * Sentinel a client sends to end its argument list; parseTokens stops at it, and as the first
	 * token it makes serveClient run nothing.
	 */
	private static final String END_OF_ARGS_TAG = "AB-Server-End-Of-Args.";

	/**
	 * Prefix of the line serveClient writes after a failed run, followed by the return code, which
	 * is 255 unless an ErrorException supplies one.
	 */
	private static final String RETURN_CODE_TAG = "AB-Server-Return-Code: ";

	private static final String DEFAULT_CHARSET = "cp850";

	/**
	 * Singleton set by start and cleared by stop; start does nothing while an instance exists.
	 */
	protected static PlugletServer instance;

	public static void start(){
		if(instance==null){
			instance = new PlugletServer();
		}
	}

	public static void stop(){
		if(instance!=null){
			instance.shutdown();
			instance = null;
		}
	}

	public static int getPort(){
		if(instance!=null){
			return instance.serverSocket.getLocalPort();
		}
		return 0;
	}

	public static PlugletServer getInstance() {
		return instance;
	}

	protected static void logAsError(String msg, Throwable t){
		ScriptingPlugin.getDefault().getLog().log(new Status(IStatus.ERROR, ScriptingPlugin.PLUGIN_ID, msg, t));
	}

	protected static void logAsWarning(String msg, Throwable t){
		ScriptingPlugin.getDefault().getLog().log(new Status(IStatus.WARNING, ScriptingPlugin.PLUGIN_ID, msg, t));
	}

	protected static void logAsInfo(String msg, Throwable t){
		ScriptingPlugin.getDefault().getLog().log(new Status(IStatus.INFO, ScriptingPlugin.PLUGIN_ID, msg, t));
	}

	protected ServerSocket serverSocket;

	protected Thread serverThread;

	/**
	 * Command run through cmd /c to maintain the port file, taken from the AB_EXE environment
	 * variable or else AB.exe; it is also shown as the executable in batch usage text.
	 */
	protected String AB_EXE;

	/** robust shutdown of thread+socket */
	public void shutdown() {
		// Closing the socket makes the pending accept throw a "socket closed" SocketException,
		// which the accept loop skips before its condition sees the closed socket and ends;
		// serverSocket ends up null even if clearing the port file fails.
		try{
			if(serverSocket!=null){
				serverSocket.close();
				clearSocketPortFile();
				serverSocket = null;
			}
			if(serverThread!=null){
				serverThread.interrupt();
			}
		}catch(IOException ex){
			logAsError(null, ex);
		}
		serverSocket = null;
	}

	private PlugletServer() {
		AB_EXE = System.getenv("AB_EXE");
		if(AB_EXE == null){
			AB_EXE = "AB.exe";
		}
		try {
			// Port 0 lets the system choose a free port, and binding to loopback accepts only
			// local clients; the chosen port is then written out for them.
			serverSocket = new ServerSocket(0 // port
					, 50, InetAddress.getLoopbackAddress()); // the clients (AB.exe) connect to 127.0.0.1
			fillSocketPortFile(serverSocket.getLocalPort());
			serverThread = new Thread(getClass().getName() + "[port=" + serverSocket.getLocalPort() + "]") {
				public void run() {
					PrintStream os = System.out;
					PrintStream es = System.err;
					while (serverSocket!=null && !serverSocket.isClosed()) {
						Socket clientSocket = null;
						try {
							clientSocket = serverSocket.accept();
							// The current System streams are captured just before serveClient
							// redirects them, so the finally block can restore them.
							os = System.out;
							es = System.err;
							serveClient(clientSocket);
						} catch (Exception ex) {
							if(ex instanceof SocketException && ex.getLocalizedMessage().equalsIgnoreCase("socket closed")){
								continue;
							}
							PlatformLogUtil.logAsError(ScriptingPlugin.getDefault(), ex);
						} finally {
							// Flushing before the streams are restored pushes buffered script
							// output to the client before its socket is closed.
							System.out.flush();
							System.err.flush();
							System.setOut(os);
							System.setErr(es);
							try{
								if(clientSocket!=null){
									clientSocket.close();
								}
							} catch (IOException ex) {
								PlatformLogUtil.logAsError(ScriptingPlugin.getDefault(), ex);
							}
							clientSocket = null;
						}
					}
				}
			};
			serverThread.setDaemon(true);
			serverThread.start();
		} catch (IOException ex) {
			PlatformLogUtil.logAsError(ScriptingPlugin.getDefault(), ex);
		}
	}

	protected void ab_exe(String... args) throws IOException{
		// Builds cmd /c AB_EXE args, e.g. cmd /c AB.exe -fillSocketPortFile 51234, and merges the
		// process's stdout and stderr into one buffer through two pumper threads.
		final List<String> l = new ArrayList<String>(3+args.length);
		l.add("cmd");
		l.add("/c");
		l.add(AB_EXE);
		l.addAll(Arrays.asList(args));
		Process pr = Runtime.getRuntime().exec(l.toArray(new String[l.size()]));
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		new StreamPumper(pr.getInputStream(), os).autoCloseIn();
		new StreamPumper(pr.getErrorStream(), os).autoCloseIn().autoCloseOut();
		pr.getOutputStream().close();
		try {
			final int errorCode = pr.waitFor();
			// A non-zero exit is logged only in debug mode, while any captured output is logged as
			// an error, decoded with cp850.
			if(errorCode!=0 && Platform.inDebugMode()){
				logAsWarning("Cmd: "+l+" failed with return code: "+ errorCode, null);
			}
		} catch (InterruptedException e) {
			logAsError(null, e);
		}
		if(os.size()>0){
			logAsError(os.toString(DEFAULT_CHARSET), null);
		}
	}

	protected void clearSocketPortFile() throws IOException{
		ab_exe("-clearSocketPortFile");
	}

	protected void fillSocketPortFile(int port) throws IOException{
		ab_exe("-fillSocketPortFile", String.valueOf(port));
	}

	protected boolean isAliasForHelp(String script) {
		return Arrays.asList( "?", "-h", "-help", "-?", "/h", "/help", "/?" ).contains(script.toLowerCase());
	}

	protected void serveClient(Socket client) throws IOException {
		final PrintStream out = new PrintStream(new BufferedOutputStream(client.getOutputStream())); 
		System.setOut(out);
		System.setErr(out);
		// One reader serves the whole request: the first token names the script, and runBatch or
		// runAction read the rest from the same reader.
		final BufferedReader rd = new BufferedReader(new InputStreamReader(client.getInputStream(), DEFAULT_CHARSET));
		String script = parseToken(rd);
		if(script!=null && isAliasForHelp(script)) {
			script = "Help";
		}
		if((script!=null) && !END_OF_ARGS_TAG.equals(script)){
			List<IScript> allScripts = new ArrayList<IScript>();

			IScript found = null; 
			// Batch scripts are searched first, then action contexts; a second match in either
			// list prints the ambiguity message and ends the request without running anything.
			for (Iterator<? extends IScript> iterator = ScriptManager.getInstance().getBatchScripts().iterator(); iterator.hasNext();) {
				IScript sc = iterator.next();
				allScripts.add(sc);
				if(scriptNameMatches(sc, script)){
					if(found==null){
						found = sc;
					}
					else{
						alreadyMatchedMsg(script, found, sc);
						return;
					}
				}
			}
			ActionScriptContext foundCtx = null;
			for (Iterator<ActionScriptContext> iterator = ScriptManager.getInstance().getActionScriptContexts().iterator(); iterator.hasNext();) {
				final ActionScriptContext ctx = iterator.next();
				IActionScript sc = ctx.getScript();
				allScripts.add(sc);
				if(scriptNameMatches(sc, script)){
					if(found==null){
						found = sc;
						foundCtx = ctx;
					}
					else{
						alreadyMatchedMsg(script, found, sc);
						return;
					}
				}
			}

			try{
				// foundCtx is set only for an action match, so a non-null found without it is a
				// batch script, which makes the cast below hold.
				if(foundCtx!=null){
					allScripts = null;
					runAction(foundCtx, rd);
				}
				else{
					if(found==null){
						final String errMsg = "Script \"" + script + "\" not found.";
						System.err.println(errMsg);
						throw new CLIApplication.ErrorException(errMsg, 255);
					}
					else{
						allScripts = null;
						runBatch((IBatchScript) found, rd);
					}
				}
			}
			catch(Exception ex){
				// Other exceptions print their stack trace to the client and report 255; an
				// ErrorException, such as script not found, reports its own code without a trace.
				int returnCode = 255;
				if(!(ex instanceof CLIApplication.ErrorException)){
					ex.printStackTrace(System.out);
				}
				else{
					returnCode = ((CLIApplication.ErrorException) ex).getReturnCode();
				}
				System.out.flush();
				System.err.flush();
				System.out.println(RETURN_CODE_TAG + returnCode);
				System.out.flush();
			}
		}
	}

	protected void alreadyMatchedMsg(String script, IScript found, IScript sc) {
		System.out.println("Script: "+script+" matches "+found.getClass().getName()+" and "+sc.getClass().getName()+". Try do disambiguate.");
	}

	protected boolean scriptNameMatches(IScript sc, String script) {
		// Matches the fully qualified class name or a suffix that starts after a dot: for a.b.Foo,
		// Foo and b.Foo match but oo does not.
		final String name = sc.getClass().getName();
		if (script.equals(name)
				|| name.endsWith("." + script)) {
			return true;
		}
		return false;
	}

	private void runBatch(IBatchScript sc, final BufferedReader rd) throws IOException {
		Map<String, List<String>> args = new LinkedHashMap<String, List<String>>(1);
		args.put(CLIApplication.USAGE_EXE_PREFIX, Arrays.asList(AB_EXE, sc.getClass().getName()));
		CLIApplication.argsMapforUsage = args;
		// The anonymous CLIApplication exists only to parse. It reads tokens up to END_OF_ARGS_TAG
		// and passes them through parseArgs, then turns each value list into an array in key
		// order; the script gets the resulting map.
		sc.run(new CLIApplication() {
			@Override
			public Map<String, String[]> parse() throws IOException {
				final List<String> readArgs = parseTokens(rd);
				Map<String, List<String>> argsMap = parseArgs(readArgs.toArray(new String[readArgs.size()]));
				Map<String, String[]> args = new LinkedHashMap<String, String[]>();
				for (Iterator<Entry<String, List<String>>> iterator = argsMap.entrySet().iterator(); iterator.hasNext();) {
					Map.Entry<String,List<String>> me = iterator.next();
					args.put(me.getKey(), me.getValue().toArray(new String[me.getValue().size() ]));
				}
				return args;
			}
		}.parse());
	}

	protected void runAction(final ActionScriptContext ctx, BufferedReader rd) throws IOException {
		// Groups the selected objects by editing domain, in first-seen order; plain workspace
		// resources go under the null key. With no tokens the map stays empty and the action never
		// runs.
		final Map<TransactionalEditingDomain, List<Object>> map = new LinkedHashMap<TransactionalEditingDomain, List<Object>>();
		for (String tok : parseTokens(rd)) {
			add(map, tok);
		}
		for (Iterator<Entry<TransactionalEditingDomain, List<Object>>> iterator = map.entrySet().iterator(); iterator.hasNext();) {
			final Entry<TransactionalEditingDomain, List<Object>> me = iterator.next();
			final TransactionalEditingDomain ed = me.getKey();
			final List<Object> objs = me.getValue();
			// Each group is one run, with its first object as the single selection and the whole
			// list as the multi-selection. For example, two objects from one model plus a project
			// give two runs.
			ctx.setSelection(objs.isEmpty() ? null : objs.get(0));
			ctx.setSelectedElements(objs.toArray(new Object[objs.size()]));
			// Resources without a domain run directly, while model objects run through
			// CodeBlock.execRW on their domain, labelled with the action's label.
			if(ed == null){
				runAction(ctx);
			}
			else{
				new CodeBlock.ReturnVoid(ed) {
					@Override
					public void block() {
						runAction(ctx);
					}
				}.execRW(ctx.getLabel());
			}
		}
	}

	protected void runAction(ActionScriptContext ctx){
		final IActionScript script = ctx.getScript();
		if(script.isActivable(ctx)){
			script.run(ctx);
		}
		else{
			System.out.println("Script "+ ctx.getLabel() + " is not activable on this selection");
		}
	}

	protected void add(Map<TransactionalEditingDomain, List<Object>> map, TransactionalEditingDomain ed, Object o){
		List<Object> list = map.get(ed);
		if(list == null){
			map.put(ed, list = new ArrayList<Object>());
		}
		if(!list.contains(o)){
			list.add(o);
		}
	}

	/**
	 * Resolves one token as a workspace path, optionally followed by an EMF URI fragment. Each
	 * segment, leading slash included, is looked up in the container found so far, and the walk
	 * stops at the token's end or at the first member that is not a container. For example,
	 * /P/m.xmi/x finds project P, then file m.xmi, and leaves /x as the fragment. Any part that
	 * cannot be resolved throws NoSuchElementException, which serveClient reports with code 255.
	 */
	protected void add(Map<TransactionalEditingDomain, List<Object>> map, String in) {
		Object root = ResourcesPlugin.getWorkspace().getRoot();
		int start = 0;

		while(root instanceof IContainer && start >= 0){
			final IContainer cont = (IContainer) root;
			final int next = in.indexOf('/', start + 1);
			final String current = next < 0 ? in.substring(start) : in.substring(start, next);
			root = cont.findMember(current);
			if(root == null){
				throw new NoSuchElementException(current + " not found in " + cont.getFullPath().toString());
			}
			start = next;
		}
		if(start < 0){
			add(map, null, root);
			return;
		}
		else if(root instanceof IFile){
			// The remainder, leading slash included, is passed to Resource.getEObject; the
			// resource is looked up without loading, so it must already be in the domain's
			// resource set.
			final String uri = in.substring(start);
			final TransactionalEditingDomain ed = WorkspaceEditingDomainUtil.getEditingDomain(root);
			if(ed == null){
				throw new NoSuchElementException(in + " has no editing domain");
			}
			Resource resource = ed.getResourceSet().getResource(URI.createFileURI(((IResource) root).getFullPath().toString()), false);
			if(resource == null){
				throw new NoSuchElementException("No emf resource for: " + ((IResource) root).getFullPath().toString());
			}
			EObject eObject = resource.getEObject( uri );
			if(eObject != null){
				add(map, ed, eObject);
				return;
			}
		}
		throw new NoSuchElementException(in);
	}

	protected List<String> parseTokens(Reader r) throws IOException{
		final List<String> toks = new ArrayList<String>();
		String s;
		while ((s=parseToken(r)) != null && !END_OF_ARGS_TAG.equals(s)) {
			toks.add(s);
		}
		return toks;
	}

	/**
	 * Skips whitespace and returns null at end of input. A token in single or double quotes may
	 * hold spaces; a backslash before the quote character yields that quote, and other backslash
	 * pairs are kept, so "a\"b c" gives a"b c. An unclosed quote keeps its opening quote and takes
	 * in the rest of the input.
	 */
	protected String parseToken(Reader r) throws IOException{
		final StringBuilder sb = new StringBuilder();
		int c;
		do{
			c = r.read();
		}while(c!=-1 && Character.isWhitespace((char) c) );
		if(c==-1){
			return null;
		}
		if( c == '\'' || c == '"'){
			final char quote = (char) c;
			while( (c=r.read()) != -1 && c!=quote){
				if( c != '\\' ){
					sb.append((char) c);
					continue;
				}
				int d = r.read();
				if (d == -1 ) {
					sb.append((char) c);
					break;
				}
				if(d == quote) {
					sb.append(quote);
					continue;
				}
				sb.append((char) c).append((char) d);//keep the backslash and the escaped char as is
			}
			if(c==-1){
				sb.insert(0, quote); //ill-formed QuotedString will be processed as single token
			}
		}
		else{
			do{
				sb.append((char)c);
				c = r.read();
			}while(c!=-1 && !Character.isWhitespace(c));
		}
		return sb.toString();
	}

	final String EOL = "\n";
}
