/*
 * Scaffolds new pluglet projects and script files for contributed workbench actions. Each is made
 * by copying a template directory from the installation's templates folder into the workspace and
 * rewriting names inside the copies. createPlugletOfType and createComStackPluglet share one path:
 * ask for a name, create and open a workspace project, copy the template, and replace the template
 * name in four known files. They then refresh, convert the project with
 * JavaProjectToPlugletConverter, and call updateEnablementActions. createComStackPluglet also
 * collects loaded module definitions, writes a generated class over the copied source, adds
 * project references through addDepedencyTo and runs two API generators. createScriptOfType copies
 * a single template source file into an existing project.
 */
package com.calveria.ecl.pluglet.dynamic.plugin.ui.actions.contributor;

import autosar21.ecucparameterdef.ModuleDef;
import autosar21.util.Autosar21ReleaseDescriptor;

import autosar3x.util.Autosar3xReleaseDescriptor;

import com.calveria.ab.common.PlatformLogUtil;
import com.calveria.ab.common.ui.dialogs.DialogToolkit;
import com.calveria.ab.common.ui.dialogs.fields.DynamicChoiceField;
import com.calveria.ab.common.ui.dialogs.fields.DynamicListField;
import com.calveria.ab.common.ui.dialogs.fields.DynamicTextField;
import com.calveria.ab.gce21.bswconfigapigen.java.GceApiGenerator;
import com.calveria.ecl.pluglet.dynamic.plugin.ui.Activator;
import com.calveria.ecl.pluglet.dynamic.plugin.ui.JavaProjectToPlugletConverter;
import com.calveria.ecl.pluglet.dynamic.plugin.ui.views.PluginView;
import com.calveria.eclipse.dialogs.IField;
import com.calveria.eclipse.dialogs.validators.ValueValidator;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.artop.aal.common.metamodel.AutosarReleaseDescriptor;
import org.artop.aal.common.resource.AutosarURIFactory;
import org.artop.ecl.emf.workspace.domain.WorkspaceEditingDomainManager;
import org.eclipse.core.filesystem.EFS;
import org.eclipse.core.filesystem.IFileStore;
import org.eclipse.core.filesystem.IFileSystem;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.emf.common.notify.Notifier;
import org.eclipse.emf.common.util.TreeIterator;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.transaction.TransactionalEditingDomain;
import org.eclipse.emf.workspace.util.WorkspaceSynchronizer;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.statushandlers.StatusManager;

/**
 * util class for contributed Action
 */
public class ActionUtil {
    /**
     * update the enablement of the actions
     */
    public static void updateEnablementActions() {
        // This needs an active workbench window and page; with none, the chained calls fail with a
        // NullPointerException before anything is refreshed.
        IWorkbenchPage activePage= PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
        IWorkbenchPart part= activePage.getActivePart();
        if (part != null) {
            ISelectionProvider provider= part.getSite().getSelectionProvider();
            if (provider != null) {
                ISelection selection= provider.getSelection();
                // Only structured selections are passed back. Handing the unchanged selection to
                // the provider again lets its selection listeners run, so selection-based
                // enablement can be recomputed without the user's selection changing.
                if ((selection != null) && (selection instanceof IStructuredSelection)) {
                    provider.setSelection(selection);
                }
            }
        }
        // The view is found by using the PluginView class name as view id. The result is null when
        // the view is not open in this page, and then only the selection refresh above applies.
        PluginView pluginView= (PluginView)activePage.findView(PluginView.class.getName());
        if (pluginView != null) {
            pluginView.updateActionEnablement();
        }
    }

	/**
     * create pluglet of type plugletType
     * 
     */
	public static void createPlugletOfType(String plugletType) {
        // The initial text of the dialog is the template type, so accepting it unchanged names the
        // project after the template. No validator is passed, so any text is accepted.
        InputDialog id = new InputDialog(PlatformUI.getWorkbench().getDisplay().getActiveShell(), "AutosarBuilder", "Give the name of the new pluglet", plugletType, null);

        id.open();
        // getValue returns null when the dialog is cancelled, which ends the action before any
        // project or file is created.
        String projectName = id.getValue();
        if (projectName == null) return;

        // pluginName is both the template folder name under the installation's templates directory
        // and the text that gets replaced in the copied files.
        String pluginName = plugletType;

        // This monitor reports nothing and cannot be cancelled from the UI. It is passed to every
        // workspace and file-store call below, and done() is only reached when no CoreException
        // occurs.
        IProgressMonitor monitor = new NullProgressMonitor();

        //---------------------------------------------------
        // create a new project in workspace
        //---------------------------------------------------
        // get a project handle
        IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(projectName);

        // create the project
        try {
            // The description starts from the project name only. An explicit location is recorded
            // only when the computed path differs from the default one.
            IProjectDescription description = ResourcesPlugin.getWorkspace().newProjectDescription(project.getName());

            IPath defaultPath = Platform.getLocation();
            // Example: with the platform location /ws and project Bar, defaultPath becomes
            // /ws/Bar.
            defaultPath = defaultPath.append(project.getName());

            // newPath is the workspace root location plus the name. When it equals defaultPath,
            // the location stays unset and the project uses the default place.
            IPath newPath = new Path(ResourcesPlugin.getWorkspace().getRoot().getLocationURI().getPath() + "/" + projectName);//$NON-NLS-1$
            if (!defaultPath.equals(newPath)) description.setLocation(newPath);

            // An existing project with the same name is reused rather than recreated. The template
            // is then copied over its content because the copy below uses OVERWRITE.
            if (!project.exists()) project.create(description, monitor);
            if (!project.isOpen()) project.open(monitor);

            // The description read from the created project is written back as it is.
            description = project.getDescription();
            project.setDescription(description, monitor);

            //---------------------------------------------------
            // create pluglet project from model
            //---------------------------------------------------
            // get a file system handle
            IFileSystem fileSystem = EFS.getLocalFileSystem();

            // get a location of model
            String pluginLocation = Platform.getInstallLocation().getURL().getPath() + "/templates/" + pluginName;
            // homeDir is the template folder inside the installation location. It is the source of
            // a recursive copy into the project's local folder.
            IFileStore homeDir = fileSystem.getStore(new Path(pluginLocation));

            // backupDir is the project's own folder on disk. All later child lookups, rewrites and
            // moves are relative to it.
            IFileStore backupDir = fileSystem.getStore(new Path(project.getLocationURI().getPath()));

            // copy the model to project
            homeDir.copy(backupDir, EFS.OVERWRITE, null);

            // replace pluginName by projectName in file
            String[] files = new String[4];
            // Only these four files get the name replacement; every other template file is copied
            // verbatim. For template Foo the last entry is src/Foo.java.
            files[0] = ("META-INF/MANIFEST.MF");
            files[1] = ("plugin.properties");
            files[2] = (".project");
            files[3] = ("src/" + pluginName + ".java");

            // Each file is handled on its own. An IOException is printed and the loop moves on to
            // the next file. A CoreException from opening or moving a store leaves the whole try
            // block and is shown through StatusManager.
            for (String element : files) {
                try {

                    IFileStore inputFile = backupDir.getChild(element);
                    // The buffer is sized from the file length in bytes. Decoding with the default
                    // charset stays within that count whenever each character takes at least one
                    // byte. An empty file gives a zero-length buffer and an empty string.
                    char[] buffer = new char[(int) inputFile.toLocalFile(EFS.NONE, monitor).length()];

                    InputStream is = inputFile.openInputStream(EFS.NONE, monitor);
                    InputStreamReader isr = new InputStreamReader(is);

                    Pattern p = null;
                    Matcher m = null;

                    int length = 0;
                    // The loop stops when read returns -1 at end of stream, or 0 once the buffer
                    // is full and a zero-length read is requested. Example: a 120-byte ASCII file
                    // fills 120 chars, then the next call asks for 0 chars and the loop ends with
                    // length 120.
                    for (int n; (n = isr.read(buffer, length, buffer.length - length)) > 0;) length += n;
                    isr.close();
                    is.close();

                    // pluginName is compiled as a regular expression, and replaceFirst changes
                    // only its first match. Example: with template Foo and name Bar, the text
                    // "Name: Foo, Foo.x" becomes "Name: Bar, Foo.x". In the replacement text, $
                    // and backslash have special meaning.
                    p = Pattern.compile(pluginName);
                    m = p.matcher(new String(buffer, 0, length));
                    String newContents = m.replaceFirst(projectName);

                    // The same file is rewritten in place using the default charset. The input was
                    // fully read and closed before the output stream is opened.
                    OutputStream os = inputFile.openOutputStream(EFS.NONE, monitor);
                    OutputStreamWriter osw = new OutputStreamWriter(os);
                    osw.write(newContents);
                    osw.close();
                    os.close();

                    // replace java classname
                    if (element.endsWith(".java")) {
                        // Only the Java source is renamed, so that its file name matches the class
                        // name replaced above. Example: src/Foo.java becomes src/Bar.java. The
                        // move happens after the writer is closed, so the rewritten content is
                        // what moves.
                        inputFile.move(backupDir.getChild(element.replaceFirst(pluginName, projectName)), EFS.OVERWRITE, monitor);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // Files were written directly through EFS, outside the resource tree. The deep refresh
            // makes the workspace see the new and renamed files.
            project.refreshLocal(IResource.DEPTH_INFINITE, monitor);

        } catch (CoreException e) {
            // The error is shown to the user, and the method returns before conversion and before
            // the action update.
            StatusManager.getManager().handle(e.getStatus(), StatusManager.SHOW);
            return;
        }

        monitor.done();

        //---------------------------------------------------
        // convert to pluglet
        //---------------------------------------------------
        if (project == null) return;

        // Conversion needs an existing, open project. A CoreException here is only printed, and
        // the enablement update below still runs.
        if (project != null && project.exists() && project.isOpen()) {
            try {
                JavaProjectToPlugletConverter.convertProjectToPluglet(project);
            } catch (CoreException e) {
                e.printStackTrace();
            }
        }

        //---------------------------------------------------
        // update enablement action
        //---------------------------------------------------
        updateEnablementActions();
    }

	/**
     * @param plugletType
     * @param project
     * @param category
     */
	public static void createScriptOfType(String plugletType, IProject project, String category) {
        //---------------------------------------------------
        // ask for name of script
        //---------------------------------------------------
        InputDialog id = new InputDialog(PlatformUI.getWorkbench().getDisplay().getActiveShell(), "AutosarBuilder", "Give the name of the new script", plugletType, null);

        id.open();
        String fileName = id.getValue();
        // Cancelling gives null and ends the method. The entered text becomes both the new file
        // name and the replacement for the template's class name.
        if (fileName == null) return;

        // The type names the template folder and its single source file src/<type>.java, the only
        // file used here.
        String pluginName = plugletType;

        IProgressMonitor monitor = new NullProgressMonitor();

        //---------------------------------------------------
        // create plug-in file from model
        //---------------------------------------------------
        try {

            // get a file system handle
            IFileSystem fileSystem = EFS.getLocalFileSystem();

            // get a location of model
            String modelFilePath = Platform.getInstallLocation().getURL().getPath() + "templates/" + pluginName + "/src/" + pluginName + ".java";
            // The model file path is built from the installation location, the templates folder
            // and the type name.
            IFileStore modelFile = fileSystem.getStore(new Path(modelFilePath));

            // get a location of new file
            String newFilePath = project.getLocationURI().getPath() + "/src/" + fileName + ".java";
            // The target is <name>.java in the given project's src folder. An existing file with
            // that name is replaced, because the copy uses OVERWRITE.
            IFileStore newFile = fileSystem.getStore(new Path(newFilePath));

            // copy model file to new file
            modelFile.copy(newFile, EFS.OVERWRITE, null);

            // replace pluginName by fileName in file
            try {

                // The same read pattern as in createPlugletOfType: a buffer sized from the byte
                // length, filled until read returns -1 or 0.
                char[] buffer = new char[(int) newFile.toLocalFile(EFS.NONE, monitor).length()];

                InputStream is = newFile.openInputStream(EFS.NONE, monitor);
                InputStreamReader isr = new InputStreamReader(is);

                Pattern p = null;
                Matcher m = null;

                int length = 0;
                for (int n; (n = isr.read(buffer, length, buffer.length - length)) > 0;) length += n;
                isr.close();
                is.close();

                p = Pattern.compile(pluginName);
                m = p.matcher(new String(buffer, 0, length));
                // Only the first regex match of the type name is replaced, normally the class
                // declaration, so the class matches the file name.
                String newContents = m.replaceFirst(fileName);

                // With a category, the first literal sc.setCategory(null) in the source becomes,
                // for category Tools, sc.setCategory("Tools"). A null category leaves that call
                // unchanged.
                if (category!=null){
                    p = Pattern.compile("sc\\.setCategory\\(null\\)");
                    m = p.matcher(newContents);
                    newContents = m.replaceFirst("sc.setCategory(\"" + category+ "\")");
                }


                OutputStream os = newFile.openOutputStream(EFS.NONE, monitor);
                OutputStreamWriter osw = new OutputStreamWriter(os);
                osw.write(newContents);
                osw.close();
                os.close();

            } catch (IOException e) {
                // An IOException is only printed, and the project refresh below still runs, so the
                // copied but unrewritten file becomes visible.
                e.printStackTrace();
            }

            // refresh local project
            project.refreshLocal(IResource.DEPTH_INFINITE, monitor);

        } catch (CoreException e) {
            // A CoreException is shown to the user. This method does not return here, so
            // monitor.done() is still reached.
            StatusManager.getManager().handle(e.getStatus(), StatusManager.SHOW);
        }

        monitor.done();
    }

    /***************************************************/
    /**                                               **/
    /**                 ComStack section              **/
    /**                                               **/
    /***************************************************/
    
	/**
     * create ComStack plug-in
     * 
     */
    public static void createComStackPluglet() {
		//---------------------------------------------------
        // ask Stack name & metamodel 
        //---------------------------------------------------
		DynamicTextField argname = new DynamicTextField("Name") {
            @Override
            protected String getDynamicValue() {
                // The dynamic value is simply the text currently in the field.
                return getValue();
            }            
        }; 
        argname.setValidator(new ValueValidator<String>() {
        	@Override
			public boolean isValid(String value) {
        		// Null and empty are rejected. The first char must be an ASCII letter, and every
        		// char must be an ASCII letter, digit or underscore, because the name becomes a
        		// project, a class and a file name. Examples: MyComStack passes, 1Com fails on its
        		// first char, and My-Stack fails on '-'.
        		if ((value==null) || (value.isEmpty())) return false;
        		char c = value.charAt(0);
        		if (((c>='a') && (c<='z')) || ((c>='A') && (c<='Z'))) {
        			
        	        StringBuffer sb = new StringBuffer(value);
        	        int l = sb.length();
        	        // The scan runs from the last char back to index 0. The first char is checked
        	        // again and always passes, since it is already known to be a letter.
        	        while (l-- > 0) {
        	            c = sb.charAt(l);
        	            if (c!='_' && (c<'a' || c>'z') && (c<'A' || c>'Z') && (c<'0' || c>'9')) {
        	                return false;
        	            }
        	        }		
        			
        			return true;
        		}
        		return false;        		
        	}

        	@Override
            public String getDefaultMessage() {
                return "Give a right name";
            }        	
        });    
        // The prefilled name passes the validator above.
        argname.setValue("MyComStack");        
        
		//---------------------------------------------------
        // define scope (metamodel) 
        //---------------------------------------------------
		final DynamicChoiceField<AutosarReleaseDescriptor> scope = new DynamicChoiceField<AutosarReleaseDescriptor>("Metamodel") {
            @Override
			public String getText(AutosarReleaseDescriptor element) {
                // Choices are labelled with the descriptor's own name.
                return element.getName();
            }

            @Override
            protected List<AutosarReleaseDescriptor> getDynamicValueRange() {
                // Only these two release descriptors are offered. The chosen one decides which
                // module definitions are listed and which generated template is written.
                List<AutosarReleaseDescriptor> ret = new ArrayList<AutosarReleaseDescriptor>();
                ret.add(Autosar21ReleaseDescriptor.INSTANCE);
                ret.add(Autosar3xReleaseDescriptor.INSTANCE);
                return ret;
            }
        };
        scope.setValue(Autosar21ReleaseDescriptor.INSTANCE);
        // The Autosar21 descriptor is preselected before the value range is filled.
        scope.refreshDynamicValueRange();                        
        
		//---------------------------------------------------
        // Get all loaded modules definitions
        //---------------------------------------------------
		List<EObject> mds = new ArrayList<EObject>();
        // Walks the whole contents of every resource set held by the workspace editing domains and
        // collects each ModuleDef of either metamodel. The list is built once, before the dialog
        // opens.
        for (final TransactionalEditingDomain editingDomain : WorkspaceEditingDomainManager.INSTANCE.getEditingDomainMapping().getEditingDomains()) {
            ResourceSet rs = editingDomain.getResourceSet();
            TreeIterator<Notifier> it = rs.getAllContents();
            while (it.hasNext()) {
                Notifier nt = it.next();
                if (nt instanceof ModuleDef) {
                	ModuleDef md = (ModuleDef)nt;
                	mds.add(md);
                }   
                // Two checks are needed because the two ModuleDef types come from different
                // metamodel packages. Each object matches at most one of them.
                if (nt instanceof autosar3x.ecucparameterdef.ModuleDef) {
                	autosar3x.ecucparameterdef.ModuleDef md = (autosar3x.ecucparameterdef.ModuleDef)nt;
                	mds.add(md);
                }                   
            }
        } 

        //---------------------------------------------------
        // ask for used module definitions  
        //---------------------------------------------------
		DynamicListField<EObject> args = new DynamicListField<EObject>("Modules definitions") {

            @Override
            public String getText(EObject element) {
            	// Entries are labelled with the absolute qualified name computed by
            	// AutosarURIFactory.
            	return AutosarURIFactory.getAbsoluteQualifiedName(element);
            }

            @Override
            protected List<EObject> getDynamicValue() {
                List<EObject> ret = new ArrayList<EObject>();
                // The scope is compared by identity with the descriptor singletons. Only
                // definitions of the chosen release pass the filter: the first loop serves
                // Autosar21 and the second serves Autosar3x.
                boolean isAutosar21  = (scope.getValue()==Autosar21ReleaseDescriptor.INSTANCE);
                boolean isAutosar3x = (scope.getValue()==Autosar3xReleaseDescriptor.INSTANCE);
                for (EObject eo : mds) {
                	if ((isAutosar21) && (eo instanceof ModuleDef)) {
                		ret.add(eo);
                	}
				}
                for (EObject eo : mds) {
                	if ((isAutosar3x) && (eo instanceof autosar3x.ecucparameterdef.ModuleDef)) {
                		ret.add(eo);
                	}
				}
                return (ret);
            }

            /**
             * @see com.calveria.ab.common.ui.dialogs.fields.DynamicMultiSelectionField#setSelections(java.util.List)
             */
            @Override
            public void setSelections(List<EObject> value) {
                // The selections are stored as a new ArrayList built from the given list.
                selections = new ArrayList<EObject>(value);
            }
        };
        args.setNumLines(10);
        args.setMultiple(true);	
        // The list shows ten rows and allows several selections. It is linked to the scope field,
        // whose value getDynamicValue reads to pick entries.
        args.refreshFor(scope);
        
        //---------------------------------------------------
        // ask parameters
        //---------------------------------------------------
		DialogToolkit toolkit = new DialogToolkit() {
        };
        try {
            // The dialog has three fields. An OperationCanceledException from it ends the action
            // with nothing created.
            toolkit.openDialog(0, "Replace references", new IField[] { argname, scope, args });
        } catch (OperationCanceledException e) {
            return;
        }
		String projectName = argname.getValue();
		// The template folder for this action is fixed. projectName names the project, the
		// generated class and its file.
		String pluginName = "SampleOfActionScript";
		if (projectName==null) return;	
        // The scope is read once after the dialog closes. It selects the template written below.
        boolean isAutosar21  = (scope.getValue()==Autosar21ReleaseDescriptor.INSTANCE);
        boolean isAutosar3x = (scope.getValue()==Autosar3xReleaseDescriptor.INSTANCE);
		List<EObject> sels = new ArrayList<EObject>();
		// The empty list created above is replaced by the field's own selections.
		sels = args.getSelections();
        IProgressMonitor monitor = new NullProgressMonitor();
        
        //---------------------------------------------------
        // create a new project in workspace
        //---------------------------------------------------
        // get a project handle
        IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(projectName);

        // create the project
        try {
            // Project creation and template copy follow the same steps as in createPlugletOfType,
            // but with the fixed template.
            IProjectDescription description = ResourcesPlugin.getWorkspace().newProjectDescription(project.getName());

            IPath defaultPath = Platform.getLocation();
            defaultPath = defaultPath.append(project.getName());

            IPath newPath = new Path(ResourcesPlugin.getWorkspace().getRoot().getLocationURI().getPath() + "/" + projectName);//$NON-NLS-1$
            if (!defaultPath.equals(newPath)) description.setLocation(newPath);

            if (!project.exists()) project.create(description, monitor);
            if (!project.isOpen()) project.open(monitor);

            description = project.getDescription();
            project.setDescription(description, monitor);

            //---------------------------------------------------
            // create pluglet project from model
            //---------------------------------------------------
            // get a file system handle
            IFileSystem fileSystem = EFS.getLocalFileSystem();

            // get a location of model
            String pluginLocation = Platform.getInstallLocation().getURL().getPath() + "/templates/" + pluginName;
            IFileStore homeDir = fileSystem.getStore(new Path(pluginLocation));

            IFileStore backupDir = fileSystem.getStore(new Path(project.getLocationURI().getPath()));

            // copy the model to project
            homeDir.copy(backupDir, EFS.OVERWRITE, null);

            // replace pluginName by projectName in file
            String[] files = new String[4];
            // The same four files are rewritten. The last one is src/SampleOfActionScript.java.
            files[0] = ("META-INF/MANIFEST.MF");
            files[1] = ("plugin.properties");
            files[2] = (".project");
            files[3] = ("src/" + pluginName + ".java");

            // An IOException on one file is printed and the loop continues. A CoreException ends
            // the whole block, is shown through StatusManager, and stops the action.
            for (String element : files) {
                try {

                    IFileStore inputFile = backupDir.getChild(element);
                    char[] buffer = new char[(int) inputFile.toLocalFile(EFS.NONE, monitor).length()];

                    InputStream is = inputFile.openInputStream(EFS.NONE, monitor);
                    InputStreamReader isr = new InputStreamReader(is);

                    Pattern p = null;
                    Matcher m = null;

                    int length = 0;
                    for (int n; (n = isr.read(buffer, length, buffer.length - length)) > 0;) length += n;
                    isr.close();
                    is.close();

                    p = Pattern.compile(pluginName);
                    m = p.matcher(new String(buffer, 0, length));
                    String newContents = m.replaceFirst(projectName);

                    OutputStream os = inputFile.openOutputStream(EFS.NONE, monitor);
                    OutputStreamWriter osw = new OutputStreamWriter(os);
                    osw.write(newContents);
                    osw.close();
                    os.close();

                    // replace java classname
                    if (element.endsWith(".java")) {
                    	// Create a new folder under src dir
                    	//---------------------------------------------------
                    	backupDir.getChild("src").getChild("ComStack").mkdir(EFS.SHALLOW, monitor);

                    	// Move the file
                    	//---------------------------------------------------
                    	inputFile.move(
                    		backupDir.getChild(element.replaceFirst(pluginName, projectName)), 
                    		EFS.OVERWRITE, monitor);
                    	// After a shallow mkdir of src/ComStack, the source is moved twice: first
                    	// src/SampleOfActionScript.java becomes src/<name>.java, then it moves to
                    	// src/ComStack/<name>.java. The final place matches the package ComStack
                    	// declaration in the generated class.
                    	backupDir.getChild(element.replaceFirst(pluginName, projectName)).move(
                    		backupDir.getChild("src").getChild("ComStack").getChild(projectName + ".java"), 
                    		EFS.OVERWRITE, monitor);
                    	
                    	// Change the content of the file
                    	//---------------------------------------------------
                    	IFileStore comStackFile = backupDir.getChild("src").getChild("ComStack").getChild(projectName + ".java");
                        // Opening the output stream without the append option replaces the moved
                        // file's content completely, so the earlier name rewrite of this file is
                        // overwritten by generated source.
                        OutputStream ficOs = comStackFile.openOutputStream(EFS.NONE, monitor);
                        if (isAutosar21) {
                            // getBytes uses the default charset. getTemplate21 casts every
                            // selection to the Autosar21 ModuleDef, which holds because the list
                            // only offered definitions of the chosen scope.
                            ficOs.write(getTemplate21(projectName, sels).getBytes());
                        }
                        if (isAutosar3x) {
                            ficOs.write(getTemplate30(projectName, sels).getBytes());
                        }
                        ficOs.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // refresh local project
            project.refreshLocal(IResource.DEPTH_INFINITE, monitor);

        } catch (CoreException e) {
            StatusManager.getManager().handle(e.getStatus(), StatusManager.SHOW);
            return;
        }

        monitor.done();
        
        //---------------------------------------------------
        // convert to pluglet
        //---------------------------------------------------
        if (project == null) return;

        if (project != null && project.exists() && project.isOpen()) {
            try {
                // After conversion, each selected definition's resource is mapped to its workspace
                // file and owning project. The Set drops duplicates, so each owning project is
                // referenced once.
                JavaProjectToPlugletConverter.convertProjectToPluglet(project);
                Set<IProject> projs = new HashSet<IProject>();
                for (EObject md : sels) {
    				// WorkspaceSynchronizer.getFile maps the definition's EMF resource to a
    				// workspace file. The project of that file becomes a referenced project.
    				IResource resource = WorkspaceSynchronizer.getFile(md.eResource());
    				projs.add(resource.getProject());
				}
                for (IProject p : projs) {
                	// The new project gains a reference to each project that owns a selected
                	// definition.
                	addDepedencyTo(project, p);
                }
            	// Both API generators run on the new project, whatever scope was chosen.
            	GceApiGenerator gce21 = new GceApiGenerator();
				gce21.generate(project);
            	com.calveria.ab.gce30.bswconfigapigen.java.GceApiGenerator gce30 = new com.calveria.ab.gce30.bswconfigapigen.java.GceApiGenerator();
				gce30.generate(project);
					
            } catch (CoreException e) {
                // The error is only printed. The enablement update below still runs.
                e.printStackTrace();
            }
        }

        //---------------------------------------------------
        // update enablement action
        //---------------------------------------------------
        updateEnablementActions();
    }  
	  
    public static void createComStackScript(IProject project, String category) {
    }    	
    
    /**
     * Builds the source of an IActionScript class named projectName in package ComStack. The
     * module-specific lines are repeated for each definition, in list order. Each element must be
     * an Autosar21 ModuleDef, or the cast throws ClassCastException. An empty list yields a class
     * with no module fields or module lines.
     */
    private static String getTemplate21(String projectName, List<EObject> eobjs) {
        StringBuffer buf = new StringBuffer();
        List<ModuleDef> mds = new ArrayList<ModuleDef>();
        for (EObject eo : eobjs) 
        	mds.add((ModuleDef)eo);
        
        // Imports 
        //---------------------------------------------------        
        buf.append("package ComStack;").append('\n');
        buf.append("").append('\n');
        // Each definition is imported by package short name and its own short name. Example:
        // package Defs holding Com gives import Defs.Com;
        for (ModuleDef md : mds) 
        	buf.append("import " + md.getARPackage().getShortName() + "." + md.getShortName() + ";").append('\n');
        buf.append("").append('\n');
        buf.append("import autosar21.ecucdescription.ModuleConfiguration;").append('\n');
        buf.append("import autosar21.genericstructure.commonpatterns.languagedatamodel.L2;").append('\n');
        buf.append("import autosar21.genericstructure.commonpatterns.languagedatamodel.L4;").append('\n');
        buf.append("import autosar21.genericstructure.commonpatterns.multilanguagedata.MlData2;").append('\n');
        buf.append("import autosar21.genericstructure.commonpatterns.multilanguagedata.MlData4;").append('\n');
        buf.append("import autosar21.genericstructure.infrastructure.autosar.ARPackage;").append('\n');
        buf.append("import autosar21.util.Autosar21Factory;").append('\n');
        buf.append("").append('\n');
        buf.append("import com.calveria.ab.gce21.bswconfigapigen.java.GCE;").append('\n');
        buf.append("import com.calveria.ecl.pluglet.scripting.context.ActionScriptContext;").append('\n');
        buf.append("import com.calveria.ecl.pluglet.scripting.iscript.IActionScript;").append('\n');
        buf.append("").append('\n');
        
        // The class definition
        //---------------------------------------------------
        buf.append("public class " + projectName + " implements IActionScript {").append('\n');
        buf.append("").append('\n');
        // One field per definition: the type is the short name and the variable is the lowercased
        // short name. Example: Com com = null; Two short names that differ only in case give the
        // same variable name.
        for (ModuleDef md : mds) 
        	buf.append("\t" + md.getShortName() + " " + md.getShortName().toLowerCase() + " = null;").append('\n');
        buf.append("").append('\n');
        buf.append("\tpublic void initialize(ActionScriptContext sc) {").append('\n');
        // The label becomes "<projectName> Configuration Assistant". Example: MyComStack
        // Configuration Assistant.
        buf.append("\t\tsc.setLabel(\"" + projectName + " Configuration Assistant\");").append('\n');
        buf.append("\t}").append('\n');
        buf.append("").append('\n');
        buf.append("\tpublic boolean isActivable(ActionScriptContext sc) {").append('\n');
        // The generated script is activable only when the selection matches ARPackage.
        buf.append("\t\treturn (sc.selectionMatches(ARPackage.class));").append('\n');
        buf.append("\t}").append('\n');
        buf.append("").append('\n');
        buf.append("\tpublic void release(ActionScriptContext arg0) {").append('\n');
        buf.append("").append('\n');
        buf.append("\t}").append('\n');
        buf.append("").append('\n');
        buf.append("\tpublic boolean run(ActionScriptContext sc) {").append('\n');
        buf.append("").append('\n');
        buf.append("\t\t// Activate configuration parameter access").append('\n');
        buf.append("\t\tGCE gce = new GCE();").append('\n');
        buf.append("").append('\n');
        buf.append("\t\t// Retrieve selected AUTOSAR Package").append('\n');
        buf.append("\t\tARPackage arp = ((ARPackage) sc.getSelection());").append('\n');
        buf.append("").append('\n');
        buf.append("\t\t// Create ECU Module Configuration from Module Definition").append('\n');
        // Example for Com: ModuleConfiguration comModuleConf =
        // gce.addModuleFromPreficonfiguredAndRecommended(arp, Com.class);
        for (ModuleDef md : mds) 
        	buf.append("\t\tModuleConfiguration " + md.getShortName().toLowerCase() + "ModuleConf = gce.addModuleFromPreficonfiguredAndRecommended(arp, " + md.getShortName() + ".class);").append('\n');
        buf.append("").append('\n');
        buf.append("\t\t// Associate with Com Module API").append('\n');
        // Example for Com: com = Com.from(comModuleConf); this links the field to the
        // configuration created in the previous loop.
        for (ModuleDef md : mds) 
        	buf.append("\t\t" + md.getShortName().toLowerCase() + " = " + md.getShortName() + ".from(" + md.getShortName().toLowerCase() + "ModuleConf);").append('\n');
        buf.append("\t\tsc.refresh();").append('\n');
        buf.append("\t\treturn true;").append('\n');
        buf.append("").append('\n');
        buf.append("\t}").append('\n');
        buf.append("").append('\n');
        buf.append("\t").append('\n');
        // The generated class also gets two private helpers that build long-name and description
        // objects through the Autosar21 factory.
        buf.append("\t/**").append('\n');
        buf.append("\t * Creates a AUTOSAR long name and initialises it with given string value.").append('\n');
        buf.append("\t * ").append('\n');
        buf.append("\t * @param value").append('\n');
        buf.append("\t *            the string value of the long name to be created").append('\n');
        buf.append("\t * @return the newly created long name initialised with provided string").append('\n');
        buf.append("\t *         value").append('\n');
        buf.append("\t */").append('\n');
        buf.append("\tprivate static MlData4 createLongName(String value) {").append('\n');
        buf.append("\t\tMlData4 result = Autosar21Factory.eINSTANCE.createMlData4();").append('\n');
        buf.append("\t\tL4 l4 = Autosar21Factory.eINSTANCE.createL4();").append('\n');
        buf.append("\t\tl4.setText(value);").append('\n');
        buf.append("\t\tresult.getL4s().add(l4);").append('\n');
        buf.append("\t\treturn result;").append('\n');
        buf.append("\t}").append('\n');
        buf.append("").append('\n');
        buf.append("\tprivate static MlData2 setLongDescriptionToObject(String name){").append('\n');
        buf.append("\t\t//\t Description").append('\n');
        buf.append("\t\tMlData2 mld2 = Autosar21Factory.eINSTANCE.createMlData2();").append('\n');
        buf.append("\t\tL2 l2 =Autosar21Factory.eINSTANCE.createL2();").append('\n');
        buf.append("\t\tl2.setText(name); ").append('\n');
        buf.append("\t\tmld2.getL2s().add(l2);").append('\n');
        buf.append("\t\treturn mld2;").append('\n');
        buf.append("\t}").append('\n');
        buf.append("\t").append('\n');
        buf.append("").append('\n');
        buf.append("}").append('\n');
        buf.append("").append('\n');

        return buf.toString();
    }
    
    /**
     * Produces the same class shape as getTemplate21, but with autosar3x imports, the
     * Autosar3xFactory and the gce30 GCE. Each element must be an autosar3x ModuleDef for the cast
     * to succeed. No blank line separates the module imports from the fixed imports.
     */
    private static String getTemplate30(String projectName, List<EObject> eobjs) {
        StringBuffer buf = new StringBuffer();
        List<autosar3x.ecucparameterdef.ModuleDef> mds = new ArrayList<autosar3x.ecucparameterdef.ModuleDef>();
        for (EObject eo : eobjs) 
        	mds.add((autosar3x.ecucparameterdef.ModuleDef)eo);
        
        // Imports 
        //---------------------------------------------------        
        buf.append("package ComStack;").append('\n');
        buf.append("").append('\n');
        for (autosar3x.ecucparameterdef.ModuleDef md : mds) 
        	buf.append("import " + md.getARPackage().getShortName() + "." + md.getShortName() + ";").append('\n');
        // The fixed imports follow the module imports directly.
        buf.append("import autosar3x.ecucdescription.ModuleConfiguration;").append('\n');
        buf.append("import autosar3x.genericstructure.commonpatterns.languagedatamodel.L2;").append('\n');
        buf.append("import autosar3x.genericstructure.commonpatterns.languagedatamodel.L4;").append('\n');
        buf.append("import autosar3x.genericstructure.commonpatterns.multilanguagedata.MlData2;").append('\n');
        buf.append("import autosar3x.genericstructure.commonpatterns.multilanguagedata.MlData4;").append('\n');
        buf.append("import autosar3x.genericstructure.infrastructure.autosar.ARPackage;").append('\n');
        buf.append("import autosar3x.util.Autosar3xFactory;").append('\n');
        buf.append("").append('\n');
        buf.append("import com.calveria.ab.gce30.bswconfigapigen.java.GCE;").append('\n');
        buf.append("import com.calveria.ecl.pluglet.scripting.context.ActionScriptContext;").append('\n');
        buf.append("import com.calveria.ecl.pluglet.scripting.iscript.IActionScript;").append('\n');
        buf.append("").append('\n');
        
        // The class definition
        //---------------------------------------------------
        buf.append("public class " + projectName + " implements IActionScript {").append('\n');
        buf.append("").append('\n');
        for (autosar3x.ecucparameterdef.ModuleDef md : mds) 
        	buf.append("\t" + md.getShortName() + " " + md.getShortName().toLowerCase() + " = null;").append('\n');
        buf.append("").append('\n');
        buf.append("\tpublic void initialize(ActionScriptContext sc) {").append('\n');
        buf.append("\t\tsc.setLabel(\"" + projectName + " Configuration Assistant\");").append('\n');
        buf.append("\t}").append('\n');
        buf.append("").append('\n');
        buf.append("\tpublic boolean isActivable(ActionScriptContext sc) {").append('\n');
        buf.append("\t\treturn (sc.selectionMatches(ARPackage.class));").append('\n');
        buf.append("\t}").append('\n');
        buf.append("").append('\n');
        buf.append("\tpublic void release(ActionScriptContext arg0) {").append('\n');
        buf.append("").append('\n');
        buf.append("\t}").append('\n');
        buf.append("").append('\n');
        buf.append("\tpublic boolean run(ActionScriptContext sc) {").append('\n');
        buf.append("").append('\n');
        buf.append("\t\t// Activate configuration parameter access").append('\n');
        buf.append("\t\tGCE gce = new GCE();").append('\n');
        buf.append("").append('\n');
        buf.append("\t\t// Retrieve selected AUTOSAR Package").append('\n');
        buf.append("\t\tARPackage arp = ((ARPackage) sc.getSelection());").append('\n');
        buf.append("").append('\n');
        buf.append("\t\t// Create ECU Module Configuration from Module Definition").append('\n');
        // The per-module creation and from(...) lines use the same naming as the Autosar21
        // variant, e.g. comModuleConf and com for Com.
        for (autosar3x.ecucparameterdef.ModuleDef md : mds) 
        	buf.append("\t\tModuleConfiguration " + md.getShortName().toLowerCase() + "ModuleConf = gce.addModuleFromPreficonfiguredAndRecommended(arp, " + md.getShortName() + ".class);").append('\n');
        buf.append("").append('\n');
        buf.append("\t\t// Associate with Com Module API").append('\n');
        for (autosar3x.ecucparameterdef.ModuleDef md : mds) 
        	buf.append("\t\t" + md.getShortName().toLowerCase() + " = " + md.getShortName() + ".from(" + md.getShortName().toLowerCase() + "ModuleConf);").append('\n');
        buf.append("\t\tsc.refresh();").append('\n');
        buf.append("\t\treturn true;").append('\n');
        buf.append("").append('\n');
        buf.append("\t}").append('\n');
        buf.append("").append('\n');
        buf.append("\t").append('\n');
        buf.append("\t/**").append('\n');
        buf.append("\t * Creates a AUTOSAR long name and initialises it with given string value.").append('\n');
        buf.append("\t * ").append('\n');
        buf.append("\t * @param value").append('\n');
        buf.append("\t *            the string value of the long name to be created").append('\n');
        buf.append("\t * @return the newly created long name initialised with provided string").append('\n');
        buf.append("\t *         value").append('\n');
        buf.append("\t */").append('\n');
        // The same two helpers as in the Autosar21 variant, built through the Autosar3xFactory.
        buf.append("\tprivate static MlData4 createLongName(String value) {").append('\n');
        buf.append("\t\tMlData4 result = Autosar3xFactory.eINSTANCE.createMlData4();").append('\n');
        buf.append("\t\tL4 l4 = Autosar3xFactory.eINSTANCE.createL4();").append('\n');
        buf.append("\t\tl4.setText(value);").append('\n');
        buf.append("\t\tresult.getL4s().add(l4);").append('\n');
        buf.append("\t\treturn result;").append('\n');
        buf.append("\t}").append('\n');
        buf.append("").append('\n');
        buf.append("\tprivate static MlData2 setLongDescriptionToObject(String name){").append('\n');
        buf.append("\t\t//\t Description").append('\n');
        buf.append("\t\tMlData2 mld2 = Autosar3xFactory.eINSTANCE.createMlData2();").append('\n');
        buf.append("\t\tL2 l2 =Autosar3xFactory.eINSTANCE.createL2();").append('\n');
        buf.append("\t\tl2.setText(name); ").append('\n');
        buf.append("\t\tmld2.getL2s().add(l2);").append('\n');
        buf.append("\t\treturn mld2;").append('\n');
        buf.append("\t}").append('\n');
        buf.append("\t").append('\n');
        buf.append("").append('\n');
        buf.append("}").append('\n');
        buf.append("").append('\n');

        return buf.toString();
    }
    
	/**
	 * Add dependency to fromPrj to toPrj.
	 * 
	 * @param toPrj
	 * @param fromPrj
	 */
	private static void addDepedencyTo(IProject toPrj, IProject fromPrj) {
		try {
			// Appends fromPrj to toPrj's referenced projects unless it is already present by
			// equals, so repeated calls add one reference. A CoreException is logged as an error
			// and not rethrown.
			IProjectDescription desc = toPrj.getDescription();
			IProject[] ref = desc.getReferencedProjects();
			boolean found = false;
			for (IProject p : ref) {
				if (p.equals(fromPrj)) {
					found = true;
					break;
				}
			}

			if (!found) {
				// Example: references [A, B] with C become [A, B, C]. With B the list stays [A, B]
				// and no description is written.
				IProject[] newRef = new IProject[ref.length + 1];
		        System.arraycopy(ref, 0, newRef, 0, ref.length);
		        newRef[ref.length] = fromPrj;
		        desc.setReferencedProjects(newRef);
		        // The description is only written back when a reference was added.
		        toPrj.setDescription(desc, new NullProgressMonitor());
		        return;
			}				
		} catch (CoreException e) {
			PlatformLogUtil.logAsError(Activator.getDefault(), e);
		}		
	}  
	    
}
