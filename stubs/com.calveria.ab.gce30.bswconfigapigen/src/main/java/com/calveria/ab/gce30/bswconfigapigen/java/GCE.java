/*
 * Stand-in for the maker's AUTOSAR 3.x configuration engine (not available):
 * com.calveria.ab.gce30.bswconfigapigen.java.GCE, adds to a package the module
 * configuration of the module definition that a generated API class stands for.
 */
package com.calveria.ab.gce30.bswconfigapigen.java;

import autosar3x.ecucdescription.ModuleConfiguration;
import autosar3x.ecucparameterdef.ModuleDef;
import autosar3x.genericstructure.infrastructure.autosar.ARPackage;
import autosar3x.util.Autosar3xPackage;

import java.util.Iterator;
import java.util.List;

import org.artop.ecl.emf.workspace.domain.WorkspaceEditingDomainManager;
import org.eclipse.emf.common.notify.Notifier;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.emf.transaction.TransactionalEditingDomain;

/**
 * Creates module configurations of AUTOSAR 3.x module definitions. The caller changes the
 * model in a write transaction of its editing domain, as the scripting engine runs an
 * action script on a model element.
 */
public class GCE {

	/**
	 * Adds to a package a configuration of the module definition whose API class
	 * {@link GceApiGenerator} wrote: the definition P/M of the workspace's models for the
	 * class P.M.
	 * 
	 * @param arPackage
	 *            the package receiving the configuration
	 * @param api
	 *            the generated API class of the module definition
	 * @return the configuration, named after the module definition
	 * @throws IllegalArgumentException
	 *             if no module definition of the workspace has that class
	 */
	@SuppressWarnings("unchecked")
	public ModuleConfiguration addModuleFromPreficonfiguredAndRecommended(ARPackage arPackage, Class<?> api) {
		ModuleDef moduleDef = find(api);
		EClass eClass = (EClass) Autosar3xPackage.eINSTANCE.getEClassifier("ModuleConfiguration"); //$NON-NLS-1$
		ModuleConfiguration configuration = (ModuleConfiguration) EcoreUtil.create(eClass);
		configuration.eSet(eClass.getEStructuralFeature("shortName"), moduleDef.getShortName()); //$NON-NLS-1$
		configuration.eSet(eClass.getEStructuralFeature("definition"), moduleDef); //$NON-NLS-1$
		((List<EObject>) arPackage.eGet(arPackage.eClass().getEStructuralFeature("elements"))).add(configuration); //$NON-NLS-1$
		return configuration;
	}

	/**
	 * Returns the module definition of the workspace's models whose API class is the given one.
	 */
	private static ModuleDef find(Class<?> api) {
		for (TransactionalEditingDomain editingDomain : WorkspaceEditingDomainManager.INSTANCE.getEditingDomainMapping().getEditingDomains()) {
			for (Iterator<Notifier> it = editingDomain.getResourceSet().getAllContents(); it.hasNext();) {
				Notifier object = it.next();
				if (object instanceof ModuleDef) {
					ModuleDef moduleDef = (ModuleDef) object;
					if (moduleDef.getARPackage() != null && api.getName().equals(moduleDef.getARPackage().getShortName() + '.' + moduleDef.getShortName())) {
						return moduleDef;
					}
				}
			}
		}
		throw new IllegalArgumentException(api.getName());
	}
}
