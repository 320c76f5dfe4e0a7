/*
 * Stand-in for Artop's autosar3x.util.Autosar3xFactory (not served): creates the texts
 * of the AUTOSAR 3.x metamodel, through the factory of its EMF package.
 */
package autosar3x.util;

import autosar3x.genericstructure.commonpatterns.languagedatamodel.L2;
import autosar3x.genericstructure.commonpatterns.languagedatamodel.L4;
import autosar3x.genericstructure.commonpatterns.multilanguagedata.MlData2;
import autosar3x.genericstructure.commonpatterns.multilanguagedata.MlData4;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.util.EcoreUtil;

/**
 * The factory of the AUTOSAR 3.x metamodel.
 */
public final class Autosar3xFactory {

	/**
	 * The single instance.
	 */
	public static final Autosar3xFactory eINSTANCE = new Autosar3xFactory();

	/**
	 * Only the single instance.
	 */
	private Autosar3xFactory() {
	}

	/**
	 * @return a new multi-language text
	 */
	public MlData2 createMlData2() {
		// Only texts are created here; Artop's factory creates every class of the metamodel.
		return (MlData2) create("MlData2"); //$NON-NLS-1$
	}

	/**
	 * @return a new text in one language
	 */
	public L2 createL2() {
		return (L2) create("L2"); //$NON-NLS-1$
	}

	/**
	 * @return a new multi-language long name
	 */
	public MlData4 createMlData4() {
		return (MlData4) create("MlData4"); //$NON-NLS-1$
	}

	/**
	 * @return a new long name in one language
	 */
	public L4 createL4() {
		return (L4) create("L4"); //$NON-NLS-1$
	}

	/**
	 * Creates an instance of the class of the given name.
	 */
	private static EObject create(String name) {
		return EcoreUtil.create((EClass) Autosar3xPackage.eINSTANCE.getEClassifier(name));
	}
}
