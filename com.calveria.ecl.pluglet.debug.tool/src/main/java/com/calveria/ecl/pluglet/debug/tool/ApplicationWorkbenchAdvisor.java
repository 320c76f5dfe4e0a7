package com.calveria.ecl.pluglet.debug.tool;

import com.calveria.ecl.pluglet.debug.tool.util.HaltException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.IBreakpointManager;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationType;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.core.ILaunchManager;
import org.eclipse.debug.core.model.IBreakpoint;
import org.eclipse.debug.core.sourcelookup.AbstractSourceLookupDirector;
import org.eclipse.debug.core.sourcelookup.ISourceContainer;
import org.eclipse.debug.core.sourcelookup.containers.ProjectSourceContainer;
import org.eclipse.equinox.app.IApplicationContext;
import org.eclipse.jdt.debug.core.IJavaExceptionBreakpoint;
import org.eclipse.jdt.debug.core.JDIDebugModel;
import org.eclipse.jdt.launching.IJavaLaunchConfigurationConstants;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.application.IWorkbenchWindowConfigurer;
import org.eclipse.ui.application.WorkbenchAdvisor;
import org.eclipse.ui.application.WorkbenchWindowAdvisor;

/**
 * This workbench advisor creates the window advisor, and specifies the
 * perspective id for the initial window.
 */
public class ApplicationWorkbenchAdvisor extends WorkbenchAdvisor {
	
	/**
	 * Parameter to read the port information.
	 */
	private static final String PORT_ARG = "port"; 
	
	/**
	 * Parameter to read the hostname argument.
	 */
	private static final String HOSTNAME_ARG = "hostname"; 
	
	/**
	 * Parameter to read the classpath argument.
	 */
	private static final String CLASSPATH_ARG = "classpath"; 
	
	/**
	 * Parameter to store the list of project to analyze for the source lookup.
	 * If not set, all projects available on the workspace will be used.
	 */
	private static final String PROJECT_ARG = "project"; 
	

	/**
	 * Perspective identifier for the debugging perspective. 
	 */
	private static final String PERSPECTIVE_ID =
		"com.calveria.ecl.pluglet.debug.tool.perspective";

	/**
	 * Application context.
	 */
	protected IApplicationContext context;
	
	/**
	 * Application parameter arguments.
	 */
	protected Map<String, String> mapArgs;
	
	/**
	 * Configuration used to launch the debugger.
	 */
	private ILaunchConfigurationWorkingCopy config;

	/**
	 * Default constructor 
	 * @param context
	 */
	public ApplicationWorkbenchAdvisor(IApplicationContext context) {
		this.context = context;
	}
	
	
	/* (non-Javadoc)
	 * @see org.eclipse.ui.application.WorkbenchAdvisor#createWorkbenchWindowAdvisor(org.eclipse.ui.application.IWorkbenchWindowConfigurer)
	 */
	@Override
	public WorkbenchWindowAdvisor createWorkbenchWindowAdvisor(
			IWorkbenchWindowConfigurer configurer) {
		return new ApplicationWorkbenchWindowAdvisor(configurer);
	}

	/* (non-Javadoc)
	 * @see org.eclipse.ui.application.WorkbenchAdvisor#getInitialWindowPerspectiveId()
	 */
	@Override
	public String getInitialWindowPerspectiveId() {
		// Opens the standard debug perspective from the debug UI plug-in.
		return "org.eclipse.debug.ui.DebugPerspective";
	}

	/**
	 * Hooks up at the application startup time to read the host and port to connect to
	 * and launch the remote debugger.
	 * 
	 * @see org.eclipse.ui.application.WorkbenchAdvisor#postStartup()
	 */
	@Override
	public void postStartup() {	
		super.postStartup();
		// The raw application arguments in the order given, e.g. {"-hostname", "localhost",
		// "-port", "8000"}.
		final String [] args = (String [])context.getArguments().get(IApplicationContext.APPLICATION_ARGS);
		
		mapArgs = parseArg(args);
	
		// A launch is attempted only when both host and port were given; otherwise the workbench
		// opens with no debug session. Classpath and project are optional.
		if( mapArgs.containsKey(PORT_ARG) && 
		    mapArgs.containsKey(HOSTNAME_ARG) ){
			try{
				createLauncher(mapArgs);
				// Debug mode, no build before launch (false), and registered with the launch
				// manager (true) so the session shows in the debug views.
				config.launch(ILaunchManager.DEBUG_MODE, new NullProgressMonitor(), false, true);
			}catch(CoreException e){
				// Failures carrying a status are shown to the user; anything else is only printed.
				// The workbench stays open either way.
				ErrorDialog.openError(Display.getCurrent().getActiveShell(), null, null, e.getStatus());
			}catch(Throwable e){
				e.printStackTrace();
			}
			
		}
		
	}
	
	/**
	 * Creates a launcher for the attach debugging application. 
	 * @param mapArgs
	 * @throws CoreException
	 */
	protected void createLauncher(Map<String, String> mapArgs) throws CoreException {
		// Builds an unsaved working copy of a remote Java application (attach) configuration. The
		// null container keeps it local rather than stored in a project.
		ILaunchConfigurationType lcType = getLaunchManager().getLaunchConfigurationType(
		        IJavaLaunchConfigurationConstants.ID_REMOTE_JAVA_APPLICATION);
		
		config = lcType.newInstance(null,  Messages.ApplicationWorkbenchAdvisor_REMOTE_DEBUGGING);
		
		// The whole argument map becomes the connect map, so the keys "hostname" and "port" must
		// stay as the socket attach connector reads them. Classpath and project entries go along
		// too.
		config.setAttribute(IJavaLaunchConfigurationConstants.ATTR_CONNECT_MAP, mapArgs);		
		
		final IWorkspaceRoot wsroot = ResourcesPlugin.getWorkspace().getRoot();
		
		String projectArg = mapArgs.get(PROJECT_ARG);
		
		// Source lookup is set on the working copy before launch, so it applies to this launch.
		configureSourceLookup(config, wsroot, projectArg);
		// These exception breakpoints are global rather than tied to this configuration, and they
		// stay in the workspace across runs.
		createNullPointerBreakPoint(wsroot);
		createHaltBreakPoint(wsroot);
		
	}
	
	/**
	 * Creates a NullPointerException breakpoint.
	 * @param wsroot
	 */
	protected void createNullPointerBreakPoint(IWorkspaceRoot wsroot) throws CoreException {
		
		final IBreakpointManager breakpointManager = DebugPlugin.getDefault ().getBreakpointManager ();
		IBreakpoint [] breakpoints = breakpointManager.getBreakpoints();
		
		// Verify that a breakpoint on NullPointer Exception already exists. 
		boolean addNullPointerBreakPoint = true;
		// Any existing exception breakpoint on this type counts, enabled or not, so repeated
		// starts never add a duplicate.
		for(IBreakpoint breakpoint : breakpoints){
			if(breakpoint instanceof IJavaExceptionBreakpoint){
				IJavaExceptionBreakpoint javaBreakPoint = 
						(IJavaExceptionBreakpoint)breakpoint;
				
				if( NullPointerException.class.getName().equals( javaBreakPoint.getTypeName() ) ){
					// Already exists
					addNullPointerBreakPoint = false;
				}
				
			}
			
		}
		
		if(addNullPointerBreakPoint){
			// Suspends on caught and on uncaught throws, with checked=false, and registers with
			// the breakpoint manager at once.
			final IBreakpoint breakpoint = 
					JDIDebugModel.createExceptionBreakpoint(wsroot, 
							NullPointerException.class.getName(), 
							true, 
							true, 
							false, 
							true, 
							null);
			// Persisted so it is saved with the workspace and found by the check above on the next
			// start.
			breakpoint.setPersisted(true);

		}
		
	}

	/**
	 * Creates a HaltException breakpoint.
	 * @param wsroot
	 */
	protected void createHaltBreakPoint(IWorkspaceRoot wsroot) throws CoreException {
		
		final IBreakpointManager breakpointManager = DebugPlugin.getDefault ().getBreakpointManager ();
		IBreakpoint [] breakpoints = breakpointManager.getBreakpoints();
		
		// Verify that a breakpoint on HaltException already exists. 
		boolean addHaltBreakPoint = true;
		for(IBreakpoint breakpoint : breakpoints){
			if(breakpoint instanceof IJavaExceptionBreakpoint){
				IJavaExceptionBreakpoint javaBreakPoint = 
						(IJavaExceptionBreakpoint)breakpoint;
				
				if( HaltException.class.getName().equals( javaBreakPoint.getTypeName() ) ){
					// Already exists
					addHaltBreakPoint = false;
				}
				
			}
			
		}
		
		if(addHaltBreakPoint){
			// Same settings as the NullPointerException breakpoint.
			final IBreakpoint breakpoint = 
					JDIDebugModel.createExceptionBreakpoint(wsroot, 
							HaltException.class.getName(), 
							true, 
							true, 
							false, 
							true, 
							null);
			breakpoint.setPersisted(true);

		}
		
	}

	/**
	 * Sets the source lookup parameters in order to find the source code 
	 * when jumping into exception.
	 * @param config
	 * @param wsroot
	 */
	protected void configureSourceLookup(ILaunchConfigurationWorkingCopy config,
			IWorkspaceRoot wsroot,
			String projectArg) throws CoreException {
		List<ISourceContainer> sourceContainers = new ArrayList<ISourceContainer>();
		List<IProject> projects = new ArrayList<IProject>();
		// Accepts "a;b" or quoted forms such as "'a';'b'". The list is split on semicolons and
		// every single and double quote is stripped from each name. Names not in the workspace are
		// dropped silently.
		if(projectArg != null){
			String[] projectsArgs = projectArg.split(";");
			for(String projectEntry : projectsArgs){
				String projectName = projectEntry.replaceAll("['\"]", "");
				IProject iproject = wsroot.getProject(projectName);
				if(iproject.exists()){
					projects.add(iproject);
				}
			}
		}
		
		// With no project given, or none of the given ones existing, every workspace project is
		// used.
		if(projects.size()==0){
			projects = Arrays.asList(wsroot.getProjects());
		}
			
		for(IProject project : projects){
			boolean isJava = true;
			try{
				// Only Java projects get a source container. getNature throws for closed or
				// missing projects, and those are skipped.
				if(project.getNature("org.eclipse.jdt.core.javanature") == null){
					isJava = false;
				}
			}catch(CoreException e){
				// Can't find the nature
				isJava = false;
			}
			if(isJava){
				// true: also searches the projects this one references.
				ProjectSourceContainer projectSourceContainer = 
						new ProjectSourceContainer(project, true);
				sourceContainers.add(projectSourceContainer);
			}
		
		}
		
		String type = config.getType().getSourceLocatorId();
		// A director for the remote Java type, filled with its default containers for this
		// configuration.
		AbstractSourceLookupDirector locator = (AbstractSourceLookupDirector)getLaunchManager().newSourceLocator(type);
		locator.initializeDefaults(config);
		
		ISourceContainer[] defaultSourceContainers = locator.getSourceContainers();
		
		// Defaults go after the project containers, so workspace sources are searched first.
		for (ISourceContainer sourceContainer : defaultSourceContainers) {
			sourceContainers.add(sourceContainer);
		}
		
		locator.setSourceContainers(
				sourceContainers.toArray( 
						new ISourceContainer[sourceContainers.size()] ) );		
		// The launch rebuilds its source locator from this memento and id.
		config.setAttribute(
				ILaunchConfiguration.ATTR_SOURCE_LOCATOR_MEMENTO, 
				locator.getMemento());
		config.setAttribute(
				ILaunchConfiguration.ATTR_SOURCE_LOCATOR_ID, 
				locator.getId());
		
		
		
	}
	
	protected ILaunchManager getLaunchManager() {
		return DebugPlugin.getDefault().getLaunchManager();
	}
	
	/**
	 * Parse application arguments 
	 * @param args
	 * @return
	 */
	protected Map<String, String> parseArg(String [] args){
		// Each flag arms a one-shot state, so the next argument becomes its value. For example
		// {"-port","8000","-hostname","h"} gives {port=8000, hostname=h}. Unknown arguments are
		// skipped, a repeated flag keeps its last value, and a trailing flag with no value adds
		// nothing. A value that itself looks like a flag is still taken as the value.
		boolean isPort = false;
		boolean isHost = false;
		boolean isClassPath = false;
		boolean isProject = false;
		
		Map<String, String> mapArgs = new HashMap<String, String>();
		
		for(String arg: args){
			if( isPort ) {
				isPort = false;
				mapArgs.put(PORT_ARG, arg);
			}else if(isHost){
				isHost = false;
				mapArgs.put(HOSTNAME_ARG, arg);
			}else if(isClassPath){
				isClassPath = false;
				mapArgs.put(CLASSPATH_ARG, arg);
			}else if(isProject){
				isProject = false;
				mapArgs.put(PROJECT_ARG, arg);
			}else{
				if(arg.equals("-"+PORT_ARG)){
					isPort = true;
				}else if(arg.equals("-"+HOSTNAME_ARG)){
					isHost = true;
				}else if(arg.equals("-"+CLASSPATH_ARG)){
					isClassPath = true;
				}else if(arg.equals("-"+PROJECT_ARG)){
					isProject = true;
				}
			}
		}
		
		return mapArgs;		
	}
	
	/**
	 * Disconnects any active debug target at shutdown time.
	 * 
	 * @see org.eclipse.ui.application.WorkbenchAdvisor#preShutdown()
	 */
	@Override
	public boolean preShutdown() {
		// The target list is read anew on every pass. A failed disconnect is ignored and shutdown
		// always proceeds.
		for(int i = 0; i < getLaunchManager().getDebugTargets().length; i++){
			try{
				getLaunchManager().getDebugTargets()[i].disconnect();
			}catch (DebugException e){
				// Keep going
			}
		}
		
		return true;
	}
	
}
