/*
 * Runs each lifecycle call of a script, such as run, initialize, isActivable, check, repair,
 * release, the view hooks and the callback hooks, inside one shared envelope. The envelope
 * notifies the ScriptManager before the call, sends standard output to the script console, calls
 * the script, prints any Throwable to the console through ScriptStackTraceUtil, then restores the
 * streams and notifies the ScriptManager afterwards with the outcome. Calls that may edit the
 * model (run, initialize, repair) execute inside an EMF transactional operation on an editing
 * domain found from the selection. runOperation executes that operation through the workbench
 * operation history inside a workspace runnable. The read-only calls isActivable and check use
 * runExclusive instead, and rule contexts add or remove a model constraint on initialize and
 * release.
 */
package com.calveria.ecl.pluglet.scripting.script.impl;

import com.calveria.ecl.pluglet.scripting.ScriptingPlugin;
import com.calveria.ecl.pluglet.scripting.context.ActionScriptContext;
import com.calveria.ecl.pluglet.scripting.context.CallbackScriptContext;
import com.calveria.ecl.pluglet.scripting.context.QuickfixScriptContext;
import com.calveria.ecl.pluglet.scripting.context.RuleScriptContext;
import com.calveria.ecl.pluglet.scripting.context.ScriptContext;
import com.calveria.ecl.pluglet.scripting.context.ViewScriptContext;
import com.calveria.ecl.pluglet.scripting.iscript.IAbstractScript;
import com.calveria.ecl.pluglet.scripting.iscript.IActionScript;
import com.calveria.ecl.pluglet.scripting.iscript.IActionScriptProvider;
import com.calveria.ecl.pluglet.scripting.iscript.ICallbackScript;
import com.calveria.ecl.pluglet.scripting.iscript.IQuickfixScript;
import com.calveria.ecl.pluglet.scripting.iscript.IRuleScript;
import com.calveria.ecl.pluglet.scripting.iscript.IUserRunnableScript;
import com.calveria.ecl.pluglet.scripting.iscript.IViewScript;
import com.calveria.ecl.pluglet.scripting.script.IScriptRunner;
import com.calveria.ecl.pluglet.scripting.script.Trace;
import com.calveria.ecl.pluglet.scripting.validation.ModelConstraintManager;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.artop.aal.common.metamodel.AutosarReleaseDescriptor;
import org.artop.aal.workspace.preferences.AutosarPreferenceUtil;
import org.artop.ecl.emf.util.WorkspaceEditingDomainUtil;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.operations.AbstractOperation;
import org.eclipse.core.commands.operations.IOperationHistory;
import org.eclipse.core.internal.runtime.AdapterManager;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.IWorkspaceRunnable;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.Status;
import org.eclipse.emf.edit.domain.IEditingDomainProvider;
import org.eclipse.emf.transaction.Transaction;
import org.eclipse.emf.transaction.TransactionalEditingDomain;
import org.eclipse.emf.transaction.impl.TransactionImpl;
import org.eclipse.emf.transaction.util.TransactionUtil;
import org.eclipse.emf.workspace.AbstractEMFOperation;
import org.eclipse.ui.PlatformUI;

/**
 * One shared instance, obtained through getInstance, holds the console stream state and the
 * transaction options used by every call.
 */
public class ScriptRunner implements IScriptRunner {

	/**
	 * Created lazily on the first getInstance call.
	 */
	private static ScriptRunner instance;
	private ScriptManager scriptManager;
	
	/**
	 * When true and the workbench is running, each call swaps System.out and System.err to this
	 * runner's own streams and restores the saved originals afterwards. When false, the Trace
	 * console streams are installed once and then left in place.
	 */
	public static boolean USE_OWN_STDIO = false;

	/**
	 * Original System streams, saved by setPrintConsole in own-stdio mode so that
	 * unsetPrintConsole can put them back.
	 */
	private PrintStream systemout;
	private PrintStream systemerr;
	/**
	 * Console streams from Trace, created on first need and reused by later calls.
	 */
	private PrintStream out;
	private PrintStream err;
	/**
	 * Passed to each AbstractEMFOperation built here, so that script edits commit with change
	 * propagation blocked and without commit-time validation.
	 */
	private Map<String, Object> transactionOptions = null;
	
	private ScriptRunner(){
		if(transactionOptions == null){
			transactionOptions = new HashMap<String, Object>();
			transactionOptions.put(TransactionImpl.BLOCK_CHANGE_PROPAGATION, Boolean.TRUE);
			transactionOptions.put(Transaction.OPTION_NO_VALIDATION, Boolean.TRUE);
		}
	}
	
	public static ScriptRunner getInstance(){
		if (instance == null) {
			instance = new ScriptRunner();
			// Wires the ScriptManager once, at creation, so that every later notification goes to
			// the same manager.
			instance.setScriptManager(ScriptManager.getInstance());
		}
		return instance;
	}
	
	private void setScriptManager(ScriptManager sm) {
		this.scriptManager = sm;
	}

	/**
	 * Only undoes what own-stdio mode did. In the other mode the Trace streams stay installed
	 * after the call.
	 */
	private void unsetPrintConsole() {
		if (PlatformUI.isWorkbenchRunning() && USE_OWN_STDIO){
			System.setOut(systemout);
			System.setErr(systemerr);
		}
	}

	/**
	 * Redirects System.out and System.err to the script console.
	 */
	private void setPrintConsole() {

		// Own-stdio mode saves the current System streams before replacing them. Saving after
		// setOut would store our own stream and lose the original for unsetPrintConsole.
		if (PlatformUI.isWorkbenchRunning() && USE_OWN_STDIO) {
			openConsole();
			systemout = System.out;
			systemerr = System.err;
			System.setOut(out);
			System.setErr(err);
		}
		else
			if (PlatformUI.isWorkbenchRunning())
			{
				// Each stream is created and installed only on the first call. Later calls find it
				// non-null and leave System.out and System.err as they are.
				if (out == null)
					System.setOut(out = Trace.getInstance().newConsolePrintStream());

				if (err == null)
					System.setErr(err = Trace.getInstance().newConsoleErrorPrintStream());
			}
	}
	
	private void openConsole(){
		// Creates both streams whenever either one is missing, and only in own-stdio mode.
		if(USE_OWN_STDIO && (out == null || err == null)){
			out = Trace.getInstance().newConsolePrintStream();
			err = Trace.getInstance().newConsoleErrorPrintStream();
		}
	}

	/**
	 * Executes the operation through the workbench operation history, inside a workspace runnable
	 * scoped to the workspace root with AVOID_UPDATE, so resource change events are batched until
	 * the operation ends. This needs a running workbench, because it calls
	 * PlatformUI.getWorkbench.
	 */
	public static IStatus runOperation(final AbstractOperation operation, final IProgressMonitor monitor) {
		// A one-element array lets the anonymous runnable hand back its status. It starts as
		// CANCEL_STATUS, which is returned if execution throws or the workspace run fails.
		final IStatus[] ret = new IStatus[] {Status.CANCEL_STATUS};

		IWorkspaceRunnable workspaceRunnable = new IWorkspaceRunnable() {
			public void run(IProgressMonitor monitor) throws CoreException {

				IOperationHistory operationHistory = PlatformUI.getWorkbench().getOperationSupport().getOperationHistory();

				try {
					ret[0] = operationHistory.execute(operation, monitor, null);
				}
				catch (Exception e) {
					// Execution errors are logged and swallowed, so the caller sees CANCEL_STATUS
					// rather than an exception.
					ScriptingPlugin.getDefault().getLog().log(new Status(IStatus.ERROR, ScriptingPlugin.PLUGIN_ID, "Unexpected error", e));
				}
			}
		};

		try {
			// Using the workspace root as scheduling rule locks the whole workspace while the
			// operation runs.
			ResourcesPlugin.getWorkspace().run(workspaceRunnable, ResourcesPlugin.getWorkspace().getRoot(), IWorkspace.AVOID_UPDATE, monitor);
		}
		catch (CoreException e) {
			ScriptingPlugin.getDefault().getLog().log(new Status(IStatus.ERROR, ScriptingPlugin.PLUGIN_ID, "Unexpected error", e));
		}

		return ret[0];
	}

	@Override
	public boolean run(final ScriptContext scriptContext) {
		final String methodName = "run";
		final IAbstractScript script = scriptContext.getScript();
		if (script instanceof IUserRunnableScript) {
			// Held in an array so the inner operation can set it, and passed as a whole to the
			// post-execute notification.
			final boolean[] run = new boolean[1];
			run[0] = false;
			try {
				Object context = scriptContext.getSelection();
				// Falls back to the first selected element, so with a null selection and selected
				// elements [a, b] the context is a.
				if (context == null && scriptContext.getSelectedElements().length > 0) {
					context = scriptContext.getSelectedElements()[0];
				}
				final IUserRunnableScript actionScript = (IUserRunnableScript) script;
				scriptManager.fireNotifyPreExecuteMethod(scriptContext,methodName);
				setPrintConsole();

				if (context != null) {
					TransactionalEditingDomain editingDomain = TransactionUtil.getEditingDomain(context);

					if (editingDomain == null && context instanceof IResource) {
						// Resources often have no domain of their own, so an adapter that provides
						// one is tried next.
						IEditingDomainProvider editingDomainProvider = (IEditingDomainProvider)AdapterManager.getDefault().loadAdapter(context, IEditingDomainProvider.class.getName());
						if (editingDomainProvider != null && editingDomainProvider.getEditingDomain() != null) {
							editingDomain = (TransactionalEditingDomain)editingDomainProvider.getEditingDomain();
						}
					}

					if(editingDomain == null && context instanceof IResource){
						IProject prj = ((IResource)context).getProject();
						Collection<TransactionalEditingDomain> eds = WorkspaceEditingDomainUtil.getEditingDomains(prj);
						if(eds != null){
							// A project domain is taken only when exactly one exists. With zero or
							// two or more, the lookup goes on to the domain for the project's
							// AUTOSAR release.
							if(eds.size() == 1){
								editingDomain = eds.iterator().next();
							}
						}
						if(editingDomain == null){
							AutosarReleaseDescriptor autosarRelease = AutosarPreferenceUtil.getAutosarRelease(prj);
							editingDomain = WorkspaceEditingDomainUtil.getEditingDomain(prj, autosarRelease);
						}
					}

					if (editingDomain != null) {
						final AbstractEMFOperation operation = new AbstractEMFOperation(editingDomain, scriptContext.getLabel(), transactionOptions) {
							@Override
							protected IStatus doExecute(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
								try {
									// The script's boolean is captured here. A cancellation leaves
									// run[0] false and reports CANCEL_STATUS to the history.
									run[0] = actionScript.run(scriptContext);
									return Status.OK_STATUS;
								}
								catch (OperationCanceledException e) {
									return Status.CANCEL_STATUS;
								}
							}
						};
						// The returned status is ignored; the result comes from run[0], which
						// stays false if the operation never executed.
						runOperation(operation, new NullProgressMonitor());
						// When the script returns false, drop the operation's undo contexts
						if(run[0] == false){
							while(operation.getContexts().length > 0){
								operation.removeContext(operation.getContexts()[0]);	
							}
						}
						return run[0];
					}
				}

				// Reached when there is no context or no domain was found: the script runs outside
				// any transaction.
				run[0] = actionScript.run(scriptContext);
				return run[0];
			}catch(Throwable t){
				// Any Throwable, including errors from the notifications, is printed to the
				// console and swallowed, and the method returns false.
				ScriptStackTraceUtil.getInstance().printStackTrace(script, t);
			}finally{
				// Runs on every return path and after errors, so streams are restored and the
				// post-notification always follows the pre-notification.
				unsetPrintConsole();
				scriptManager.fireNotifyPostExecuteMethod(scriptContext,methodName, run);				
			}
		}
		return false;
	}

	@Override
	public void initialize(final ScriptContext scriptContext) {
		final String methodName = "initialize";
		final IAbstractScript script = scriptContext.getScript();
		Object result=null;
		try {
			scriptManager.fireNotifyPreExecuteMethod(scriptContext,methodName);
			setPrintConsole();

			if (scriptContext.getSelection() != null) {
				TransactionalEditingDomain editingDomain = TransactionUtil.getEditingDomain(scriptContext.getSelection());
				if (editingDomain != null) {
					final AbstractEMFOperation operation = new AbstractEMFOperation(editingDomain, scriptContext.getLabel(), transactionOptions) {
						@Override
						protected IStatus doExecute(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
							script.initialize(scriptContext);
							if(scriptContext instanceof RuleScriptContext){
								registerRule((RuleScriptContext)scriptContext);
							}
							return Status.OK_STATUS;
						}
					};
					runOperation(operation, new NullProgressMonitor());
					// Returning here still runs the finally block, so the streams are restored and
					// the post-notification is sent.
					return;
				}
			}
			script.initialize(scriptContext);
			if(scriptContext instanceof RuleScriptContext){
				registerRule((RuleScriptContext)scriptContext);
			}
		}catch(Throwable t){
			ScriptStackTraceUtil.getInstance().printStackTrace(script,t);
		}finally{
			unsetPrintConsole();
			// result is never assigned, so initialize always reports null.
			scriptManager.fireNotifyPostExecuteMethod(scriptContext,methodName,result);		
		}
	}

	/**
	 * Copies the provider's actions into a new list. On any error, including a null list, which
	 * makes addAll throw, an empty list is returned instead of null.
	 */
	public List<IActionScript> getActions( final IActionScriptProvider script, final ActionScriptContext scriptContext) {
		final String methodName = "getActions";
		List<IActionScript> actions = new ArrayList<IActionScript> ();
		Object result=null;
		try {
			scriptManager.fireNotifyPreExecuteMethod(scriptContext,methodName);
			setPrintConsole();
			actions.addAll (script.getActions(scriptContext));
			return actions;
		}catch(Throwable t){
			ScriptStackTraceUtil.getInstance().printStackTrace(script,t);
		}finally{
			unsetPrintConsole();
			scriptManager.fireNotifyPostExecuteMethod(scriptContext,methodName,result);		
		}
		return new ArrayList<IActionScript> ();
	}

	@Override
	public boolean isActivable(final ScriptContext scriptContext) {
		final String methodName = "isActivable";
		final IAbstractScript script = scriptContext.getScript();
		final boolean[] activable = new boolean[1];
		activable[0] = false;
		try {
			scriptManager.fireNotifyPreExecuteMethod(scriptContext,methodName);
			setPrintConsole();
			if (scriptContext.getSelection() != null) {
				TransactionalEditingDomain editingDomain = TransactionUtil.getEditingDomain(scriptContext.getSelection());
				if (editingDomain != null) {
					// runExclusive blocks until the runnable finishes in a read-only transaction,
					// so activable[0] is set before the return below. Its InterruptedException
					// falls into the Throwable handler.
					editingDomain.runExclusive(new Runnable() {
						@Override
						public void run() {
							activable[0] = script.isActivable(scriptContext);
						}
					});
					return activable[0];
				}
			}
			activable[0] = script.isActivable(scriptContext);
			return activable[0];
		}catch(Throwable t){
			ScriptStackTraceUtil.getInstance().printStackTrace(script,t);
		}finally{
			unsetPrintConsole();
			scriptManager.fireNotifyPostExecuteMethod(scriptContext,methodName,activable);		
		}
		return false;
	}

	@Override
	public boolean isStarted(final ScriptContext scriptContext) {
		// Delegates straight to the context, with no notifications or console redirection.
		return scriptContext.isStarted();
	}

	@Override
	public String check(final RuleScriptContext scriptContext) {
		final String methodName = "check";
		final IRuleScript script = scriptContext.getScript();
		final String[] message = new String[1];
		message[0] = null;
		try {
			scriptManager.fireNotifyPreExecuteMethod(scriptContext,methodName);
			setPrintConsole();
			if (scriptContext.getSelection() != null) {
				TransactionalEditingDomain editingDomain = TransactionUtil.getEditingDomain(scriptContext.getSelection());
				if (editingDomain != null) {
					editingDomain.runExclusive(new Runnable() {
						@Override
						public void run() {
							if (script.isActivable(scriptContext)) {
								message[0] = script.check(scriptContext);
								// The script may return the marker RULE_LABEL to ask for the
								// rule's own label as the message.
								if (RuleScriptContext.RULE_LABEL.equals(message[0])){
									message[0] = scriptContext.getLabel();
								}
							}
						}
					});
					return message[0];
				}
			}
			message[0] = script.check(scriptContext);
			if (RuleScriptContext.RULE_LABEL.equals(message[0])){
				message[0] = scriptContext.getLabel();
			}
			return message[0];
		}catch(Throwable t){
			ScriptStackTraceUtil.getInstance().printStackTrace(script,t);
		}finally{
			unsetPrintConsole();
			scriptManager.fireNotifyPostExecuteMethod(scriptContext,methodName,message);		
		}
		return null;
	}

	/**
	 * Only IQuickfixScript scripts repair. A collection selection is repaired one element at a
	 * time inside a transactional operation. The result is false if no repair ran, or if a repair
	 * returned false.
	 */
	public boolean repair(final QuickfixScriptContext scriptContext) {
		final String methodName = "repair";
		final IAbstractScript script = scriptContext.getScript();
		if (script instanceof IQuickfixScript) {
			final boolean[] run = new boolean[1];
			run[0] = false;
			try {
				final IQuickfixScript quickfixScript = (IQuickfixScript) script;
				scriptManager.fireNotifyPreExecuteMethod(scriptContext,methodName);
				setPrintConsole();

				if (scriptContext.getSelection() != null) {
					Object obj = scriptContext.getSelection();
					// The domain is looked up from the first element of a non-empty collection,
					// assuming all elements share it. An empty collection is looked up as it is.
					if (obj instanceof Collection && !((Collection)obj).isEmpty()) {
						obj = ((Collection)obj).iterator().next();
					}
					TransactionalEditingDomain editingDomain = TransactionUtil.getEditingDomain(obj);
					// The adapter fallback uses the whole selection, not the first element, so it
					// only applies when the selection itself is a resource.
					if (editingDomain == null && scriptContext.getSelection() instanceof IResource) {
						IEditingDomainProvider editingDomainProvider = (IEditingDomainProvider)AdapterManager.getDefault().loadAdapter(scriptContext.getSelection(), IEditingDomainProvider.class.getName());
						if (editingDomainProvider != null) {
							if (editingDomainProvider.getEditingDomain() != null) {
								editingDomain = (TransactionalEditingDomain)editingDomainProvider.getEditingDomain();
							}
						}
					}
					if (editingDomain != null) {
						final AbstractEMFOperation operation = new AbstractEMFOperation(editingDomain, scriptContext.getLabel(), transactionOptions) {
							@Override
							protected IStatus doExecute(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
								IQuickfixScript script = scriptContext.getScript();
								// Each element becomes the selection in turn, and repairing stops
								// at the first false. For example, with [a, b, c], an inactive a
								// is skipped, b returning false breaks the loop, c is not visited,
								// and the result is false.
								if (scriptContext.getSelection() instanceof Collection) {
									Collection list = (Collection)scriptContext.getSelection();
									for (Object o : list) {
										scriptContext.setSelection(o);
										if (script.isActivable(scriptContext)) {
											run[0] = quickfixScript.repair(scriptContext);
											if (!run[0])
												break;
										}
									}
									// Puts the original list back so the caller's context is
									// unchanged after the loop.
									scriptContext.setSelection(list);
								} else {
									if (script.isActivable(scriptContext))
										run[0] = quickfixScript.repair(scriptContext);
								}
								// CANCEL_STATUS here only informs the history; the method's result
								// is run[0].
								return run[0] ? Status.OK_STATUS : Status.CANCEL_STATUS;
							}
						};
						runOperation(operation, new NullProgressMonitor());
						return run[0];
					}
				}
				// Without a domain, repair is called directly, and isActivable is not consulted.
				run[0] = quickfixScript.repair(scriptContext);
				return run[0];
			}catch(Throwable t){
				ScriptStackTraceUtil.getInstance().printStackTrace(script,t);
			}finally{
				unsetPrintConsole();
				scriptManager.fireNotifyPostExecuteMethod(scriptContext,methodName,run);		
			}
		}
		return false;
	}

	@Override
	public void release(final ScriptContext scriptContext) {
		final String methodName = "release";
		final IAbstractScript script = scriptContext.getScript();
		Object result=null;
		try {
			scriptManager.fireNotifyPreExecuteMethod(scriptContext,methodName);
			setPrintConsole();

			script.release(scriptContext);
			if(scriptContext instanceof RuleScriptContext){
				unregisterRule((RuleScriptContext)scriptContext);
			}
		}catch(Throwable t){
			ScriptStackTraceUtil.getInstance().printStackTrace(script,t);
		}finally{
			unsetPrintConsole();
			scriptManager.fireNotifyPostExecuteMethod(scriptContext,methodName,result);		
		}
	}

	@Override
	public void createControl(ViewScriptContext sc) {
		final String methodName = "createControl";
		final IViewScript script = sc.getScript();
		Object result=null;
		try {
			scriptManager.fireNotifyPreExecuteMethod(sc,methodName);
			setPrintConsole();
			script.createControl(sc);
		}catch(Throwable t){
			ScriptStackTraceUtil.getInstance().printStackTrace(script,t);
		}finally{
			unsetPrintConsole();
			scriptManager.fireNotifyPostExecuteMethod(sc,methodName,result);		
		}
	}

	@Override
	public void paint(ViewScriptContext sc) {
		final String methodName = "paint";
		final IViewScript script = sc.getScript();
		Object result=null;
		try {
			scriptManager.fireNotifyPreExecuteMethod(sc,methodName);
			setPrintConsole();
			script.paint(sc);
		}catch(Throwable t){
			ScriptStackTraceUtil.getInstance().printStackTrace(script,t);
		}finally{
			unsetPrintConsole();
			scriptManager.fireNotifyPostExecuteMethod(sc,methodName,result);		
		}
	}

	@Override
	public void selectionChanged(ViewScriptContext sc) {
		final String methodName = "selectionChanged";
		final IViewScript script = sc.getScript();
		Object result=null;
		try {
			scriptManager.fireNotifyPreExecuteMethod(sc,methodName);
			setPrintConsole();
			script.selectionChanged(sc);
		}catch(Throwable t){
			ScriptStackTraceUtil.getInstance().printStackTrace(script,t);
		}finally{
			unsetPrintConsole();
			scriptManager.fireNotifyPostExecuteMethod(sc,methodName,result);		
		}
	}

	@Override
	public boolean onSelect(CallbackScriptContext sc) {
		final String methodName = "onSelect";
		final IAbstractScript script = sc.getScript();
		if (script instanceof ICallbackScript) {
			boolean run = false;
			try {
				final ICallbackScript callbackScript = (ICallbackScript) script;
				scriptManager.fireNotifyPreExecuteMethod(sc,methodName);
				setPrintConsole();
				run = callbackScript.onSelect(sc);
				return run;
			}catch(Throwable t){
				ScriptStackTraceUtil.getInstance().printStackTrace(script,t);
			}finally{
				unsetPrintConsole();
				scriptManager.fireNotifyPostExecuteMethod(sc,methodName, run);				
			}
		}
		return false;
	}

	@Override
	public boolean onDeselect(CallbackScriptContext sc) {
		final String methodName = "onDeselect";
		final IAbstractScript script = sc.getScript();
		if (script instanceof ICallbackScript) {
			boolean run = false;
			try {
				final ICallbackScript callbackScript = (ICallbackScript) script;
				scriptManager.fireNotifyPreExecuteMethod(sc,methodName);
				setPrintConsole();
				run = callbackScript.onDeselect(sc);
				return run;
			}catch(Throwable t){
				ScriptStackTraceUtil.getInstance().printStackTrace(script,t);
			}finally{
				unsetPrintConsole();
				scriptManager.fireNotifyPostExecuteMethod(sc,methodName, run);				
			}
		}
		return false;
	}

	@Override
	public boolean onOpen(CallbackScriptContext sc) {
		final String methodName = "onOpen";
		final IAbstractScript script = sc.getScript();
		if (script instanceof ICallbackScript) {
			boolean run = false;
			try {
				final ICallbackScript callbackScript = (ICallbackScript) script;
				scriptManager.fireNotifyPreExecuteMethod(sc,methodName);
				setPrintConsole();
				run = callbackScript.onOpen(sc);
				return run;
			}catch(Throwable t){
				ScriptStackTraceUtil.getInstance().printStackTrace(script,t);
			}finally{
				unsetPrintConsole();
				scriptManager.fireNotifyPostExecuteMethod(sc,methodName, run);				
			}
		}
		return false;
	}

	@Override
	public boolean onClose(CallbackScriptContext sc) {
		final String methodName = "onClose";
		final IAbstractScript script = sc.getScript();
		if (script instanceof ICallbackScript) {
			boolean run = false;
			try {
				final ICallbackScript callbackScript = (ICallbackScript) script;
				scriptManager.fireNotifyPreExecuteMethod(sc,methodName);
				setPrintConsole();
				run = callbackScript.onClose(sc);
				return run;
			}catch(Throwable t){
				ScriptStackTraceUtil.getInstance().printStackTrace(script,t);
			}finally{
				unsetPrintConsole();
				scriptManager.fireNotifyPostExecuteMethod(sc,methodName, run);				
			}
		}
		return false;
	}

	@Override
	public boolean onDoubleClick(CallbackScriptContext sc) {
		final String methodName = "onDoubleClick";
		final IAbstractScript script = sc.getScript();
		if (script instanceof ICallbackScript) {
			boolean run = false;
			try {
				final ICallbackScript callbackScript = (ICallbackScript) script;
				scriptManager.fireNotifyPreExecuteMethod(sc,methodName);
				setPrintConsole();
				run = callbackScript.onDoubleClick(sc);
				return run;
			}catch(Throwable t){
				ScriptStackTraceUtil.getInstance().printStackTrace(script,t);
			}finally{
				unsetPrintConsole();
				scriptManager.fireNotifyPostExecuteMethod(sc,methodName, run);				
			}
		}
		return false;
	}

	// ===============================
	// RULE MANAGEMENT
	// ===============================

	private void registerRule(RuleScriptContext scriptContext) {
		// Builds a model constraint from the rule context. It is paired with removeConstraint,
		// which release calls.
		ModelConstraintManager.getInstance().createConstraint(scriptContext);
	}

	private void unregisterRule(RuleScriptContext scriptContext) {
		ModelConstraintManager.getInstance().removeConstraint(scriptContext);
	}

}
