/*
 * Stand-in for the maker's AUTOSAR 2.1 configuration API generator (not available):
 * com.calveria.ab.gce21.bswconfigapigen.java.GceApiGenerator, writes into a project
 * one Java class for each module definition of the projects it references.
 */
package com.calveria.ab.gce21.bswconfigapigen.java;

import autosar21.ecucparameterdef.ModuleDef;
import autosar21.genericstructure.infrastructure.identifiable.Identifiable;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.artop.ecl.emf.workspace.domain.WorkspaceEditingDomainManager;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.transaction.TransactionalEditingDomain;
import org.eclipse.emf.workspace.util.WorkspaceSynchronizer;

/**
 * Generates the configuration API of AUTOSAR 2.1 module definitions: for the module
 * definition M of package P, the class src/P/M.java with <code>M.from(configuration)</code>
 * and one accessor per definition held by M, giving the values of that definition in the
 * configuration.
 */
public class GceApiGenerator {

	/**
	 * Writes the API class of each module definition found in the model files of the
	 * projects the given project references.
	 * 
	 * @param project
	 *            the project receiving the classes under its folder src
	 * @throws CoreException
	 *             if a file cannot be written
	 */
	public void generate(IProject project) throws CoreException {
		List<IProject> referenced = Arrays.asList(project.getReferencedProjects());
		for (TransactionalEditingDomain editingDomain : WorkspaceEditingDomainManager.INSTANCE.getEditingDomainMapping().getEditingDomains()) {
			for (Resource resource : new ArrayList<Resource>(editingDomain.getResourceSet().getResources())) {
				IFile file = WorkspaceSynchronizer.getFile(resource);
				if (file == null || !referenced.contains(file.getProject())) {
					continue;
				}
				for (Iterator<EObject> it = resource.getAllContents(); it.hasNext();) {
					EObject object = it.next();
					if (object instanceof ModuleDef) {
						write(project, (ModuleDef) object);
					}
				}
			}
		}
	}

	/**
	 * Writes the API class of a module definition.
	 */
	private void write(IProject project, ModuleDef moduleDef) throws CoreException {
		String packageName = moduleDef.getARPackage().getShortName();
		IFolder folder = project.getFolder("src").getFolder(packageName); //$NON-NLS-1$
		create(folder);
		IFile file = folder.getFile(moduleDef.getShortName() + ".java"); //$NON-NLS-1$
		InputStream source = new ByteArrayInputStream(getSource(packageName, moduleDef).getBytes(StandardCharsets.UTF_8));
		if (file.exists()) {
			file.setContents(source, true, false, null);
		} else {
			file.create(source, true, null);
		}
	}

	/**
	 * Creates a folder and its missing parents.
	 */
	private static void create(IFolder folder) throws CoreException {
		if (!folder.exists()) {
			if (folder.getParent() instanceof IFolder) {
				create((IFolder) folder.getParent());
			}
			folder.create(true, true, null);
		}
	}

	/**
	 * Returns the source of the API class of a module definition.
	 */
	private static String getSource(String packageName, ModuleDef moduleDef) {
		String name = moduleDef.getShortName();
		// the definitions held by the module definition, by short name
		Map<String, String> definitions = new LinkedHashMap<String, String>();
		for (Iterator<EObject> it = moduleDef.eAllContents(); it.hasNext();) {
			EObject object = it.next();
			if (object instanceof Identifiable && ((Identifiable) object).getShortName() != null) {
				definitions.put(((Identifiable) object).getShortName(), object.eClass().getName());
			}
		}
		StringBuilder buf = new StringBuilder();
		buf.append("package ").append(packageName).append(";\n\n"); //$NON-NLS-1$ //$NON-NLS-2$
		buf.append("import java.util.ArrayList;\nimport java.util.Iterator;\nimport java.util.List;\n\n"); //$NON-NLS-1$
		buf.append("import org.eclipse.emf.ecore.EObject;\nimport org.eclipse.emf.ecore.EStructuralFeature;\n\n"); //$NON-NLS-1$
		buf.append("/**\n * Configuration API of the module definition /").append(packageName).append('/').append(name) //$NON-NLS-1$
				.append(" (generated).\n */\n"); //$NON-NLS-1$
		buf.append("public class ").append(name).append(" {\n\n"); //$NON-NLS-1$ //$NON-NLS-2$
		buf.append("\tprivate final EObject configuration;\n\n"); //$NON-NLS-1$
		buf.append("\tprivate ").append(name).append("(EObject configuration) {\n\t\tthis.configuration = configuration;\n\t}\n\n"); //$NON-NLS-1$ //$NON-NLS-2$
		buf.append("\t/**\n\t * @param configuration\n\t *            a module configuration of ").append(name) //$NON-NLS-1$
				.append("\n\t * @return its API\n\t */\n"); //$NON-NLS-1$
		buf.append("\tpublic static ").append(name).append(" from(EObject configuration) {\n\t\treturn new ").append(name) //$NON-NLS-1$ //$NON-NLS-2$
				.append("(configuration);\n\t}\n\n"); //$NON-NLS-1$
		buf.append("\t/**\n\t * @return the module configuration\n\t */\n\tpublic EObject getModuleConfiguration() {\n\t\treturn configuration;\n\t}\n\n"); //$NON-NLS-1$
		for (Map.Entry<String, String> definition : definitions.entrySet()) {
			buf.append("\t/**\n\t * @return the values of the ").append(definition.getValue()).append(' ').append(definition.getKey()) //$NON-NLS-1$
					.append("\n\t */\n"); //$NON-NLS-1$
			buf.append("\tpublic List<EObject> get").append(definition.getKey()).append("() {\n\t\treturn valuesOf(\"") //$NON-NLS-1$ //$NON-NLS-2$
					.append(definition.getKey()).append("\");\n\t}\n\n"); //$NON-NLS-1$
		}
		buf.append("\t/**\n\t * @return the elements of the configuration whose definition has the given short name\n\t */\n"); //$NON-NLS-1$
		buf.append("\tprivate List<EObject> valuesOf(String definition) {\n"); //$NON-NLS-1$
		buf.append("\t\tList<EObject> values = new ArrayList<EObject>();\n"); //$NON-NLS-1$
		buf.append("\t\tfor (Iterator<EObject> it = configuration.eAllContents(); it.hasNext();) {\n"); //$NON-NLS-1$
		buf.append("\t\t\tEObject value = it.next();\n"); //$NON-NLS-1$
		buf.append("\t\t\tEStructuralFeature feature = value.eClass().getEStructuralFeature(\"definition\");\n"); //$NON-NLS-1$
		buf.append("\t\t\tObject def = feature == null ? null : value.eGet(feature);\n"); //$NON-NLS-1$
		buf.append("\t\t\tif (def instanceof EObject) {\n"); //$NON-NLS-1$
		buf.append("\t\t\t\tEStructuralFeature shortName = ((EObject) def).eClass().getEStructuralFeature(\"shortName\");\n"); //$NON-NLS-1$
		buf.append("\t\t\t\tif (shortName != null && definition.equals(((EObject) def).eGet(shortName))) {\n"); //$NON-NLS-1$
		buf.append("\t\t\t\t\tvalues.add(value);\n\t\t\t\t}\n\t\t\t}\n\t\t}\n\t\treturn values;\n\t}\n}\n"); //$NON-NLS-1$
		return buf.toString();
	}
}
