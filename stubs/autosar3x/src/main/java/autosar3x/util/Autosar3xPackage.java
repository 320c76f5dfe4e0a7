/*
 * Stand-in for Artop's AUTOSAR 3.x metamodel (not served): the EMF package of the
 * classes the pluglet plug-ins read, built in code and registered under its namespace
 * URI, with its factory and the classes' implementations. Model files hold an ARPackage
 * (shortName, desc, elements) whose elements are ModuleDefs, ModuleConfigurations (with
 * their definition, a ModuleDef) or ARPackages; a desc holds l2s, each with l (the
 * language) and text; a long name (MlData4) holds l4s, each with text.
 */
package autosar3x.util;

import autosar3x.ecucdescription.ModuleConfiguration;
import autosar3x.ecucparameterdef.ModuleDef;
import autosar3x.genericstructure.commonpatterns.languagedatamodel.L2;
import autosar3x.genericstructure.commonpatterns.languagedatamodel.L4;
import autosar3x.genericstructure.commonpatterns.languagedatamodel.LEnum;
import autosar3x.genericstructure.commonpatterns.multilanguagedata.MlData2;
import autosar3x.genericstructure.commonpatterns.multilanguagedata.MlData4;
import autosar3x.genericstructure.infrastructure.autosar.ARPackage;
import autosar3x.genericstructure.infrastructure.identifiable.Identifiable;

import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EClassifier;
import org.eclipse.emf.ecore.EDataType;
import org.eclipse.emf.ecore.EEnum;
import org.eclipse.emf.ecore.EEnumLiteral;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.ecore.EcoreFactory;
import org.eclipse.emf.ecore.EcorePackage;
import org.eclipse.emf.ecore.impl.DynamicEObjectImpl;
import org.eclipse.emf.ecore.impl.EFactoryImpl;

/**
 * The EMF package of the AUTOSAR 3.x metamodel.
 */
public final class Autosar3xPackage {

	/**
	 * The namespace URI of the package.
	 */
	public static final String eNS_URI = "http://autosar.org/3.x"; //$NON-NLS-1$

	/**
	 * The package, registered under {@link #eNS_URI}.
	 */
	public static final EPackage eINSTANCE = EcoreFactory.eINSTANCE.createEPackage();

	/**
	 * This stub defines only these eight classes and one enumeration, with just the features added
	 * below, unlike the AUTOSAR 3.x metamodel, which defines many more classes and features;
	 * elements or features of any other kind have no counterpart here.
	 */
	private static final EClass IDENTIFIABLE = createEClass("Identifiable", Identifiable.class, null); //$NON-NLS-1$
	private static final EClass AR_PACKAGE = createEClass("ARPackage", ARPackage.class, IDENTIFIABLE); //$NON-NLS-1$
	private static final EClass MODULE_DEF = createEClass("ModuleDef", ModuleDef.class, IDENTIFIABLE); //$NON-NLS-1$
	private static final EClass ML_DATA2 = createEClass("MlData2", MlData2.class, null); //$NON-NLS-1$
	private static final EClass L2_CLASS = createEClass("L2", L2.class, null); //$NON-NLS-1$
	private static final EClass MODULE_CONFIGURATION = createEClass("ModuleConfiguration", ModuleConfiguration.class, IDENTIFIABLE); //$NON-NLS-1$
	private static final EClass ML_DATA4 = createEClass("MlData4", MlData4.class, null); //$NON-NLS-1$
	private static final EClass L4_CLASS = createEClass("L4", L4.class, null); //$NON-NLS-1$
	private static final EEnum L_ENUM = EcoreFactory.eINSTANCE.createEEnum();
	private static final EAttribute IDENTIFIABLE__SHORT_NAME = EcoreFactory.eINSTANCE.createEAttribute();
	private static final EReference IDENTIFIABLE__DESC = EcoreFactory.eINSTANCE.createEReference();
	private static final EReference AR_PACKAGE__ELEMENTS = EcoreFactory.eINSTANCE.createEReference();
	private static final EReference ML_DATA2__L2S = EcoreFactory.eINSTANCE.createEReference();
	private static final EAttribute L2__L = EcoreFactory.eINSTANCE.createEAttribute();
	private static final EAttribute L2__TEXT = EcoreFactory.eINSTANCE.createEAttribute();
	private static final EReference MODULE_CONFIGURATION__DEFINITION = EcoreFactory.eINSTANCE.createEReference();
	private static final EReference ML_DATA4__L4S = EcoreFactory.eINSTANCE.createEReference();
	private static final EAttribute L4__TEXT = EcoreFactory.eINSTANCE.createEAttribute();

	static {
		eINSTANCE.setName("autosar3x"); //$NON-NLS-1$
		eINSTANCE.setNsPrefix("autosar3x"); //$NON-NLS-1$
		eINSTANCE.setNsURI(eNS_URI);
		IDENTIFIABLE.setAbstract(true);
		L_ENUM.setName("LEnum"); //$NON-NLS-1$
		L_ENUM.setInstanceClass(LEnum.class);
		for (LEnum language : LEnum.values()) {
			EEnumLiteral literal = EcoreFactory.eINSTANCE.createEEnumLiteral();
			literal.setName(language.getName());
			literal.setLiteral(language.getLiteral());
			literal.setValue(language.getValue());
			literal.setInstance(language);
			L_ENUM.getELiterals().add(literal);
		}
		eINSTANCE.getEClassifiers().add(L_ENUM);
		addFeature(IDENTIFIABLE, IDENTIFIABLE__SHORT_NAME, "shortName", EcorePackage.Literals.ESTRING, 1); //$NON-NLS-1$
		addFeature(IDENTIFIABLE, IDENTIFIABLE__DESC, "desc", ML_DATA2, 1); //$NON-NLS-1$
		addFeature(AR_PACKAGE, AR_PACKAGE__ELEMENTS, "elements", IDENTIFIABLE, -1); //$NON-NLS-1$
		addFeature(ML_DATA2, ML_DATA2__L2S, "l2s", L2_CLASS, -1); //$NON-NLS-1$
		addFeature(L2_CLASS, L2__L, "l", L_ENUM, 1); //$NON-NLS-1$
		addFeature(L2_CLASS, L2__TEXT, "text", EcorePackage.Literals.ESTRING, 1); //$NON-NLS-1$
		addFeature(MODULE_CONFIGURATION, MODULE_CONFIGURATION__DEFINITION, "definition", MODULE_DEF, 1); //$NON-NLS-1$
		MODULE_CONFIGURATION__DEFINITION.setContainment(false);
		addFeature(ML_DATA4, ML_DATA4__L4S, "l4s", L4_CLASS, -1); //$NON-NLS-1$
		addFeature(L4_CLASS, L4__TEXT, "text", EcorePackage.Literals.ESTRING, 1); //$NON-NLS-1$
		eINSTANCE.setEFactoryInstance(new EFactoryImpl() {
			@Override
			public EObject create(EClass eClass) {
				if (eClass == AR_PACKAGE) {
					return new ARPackageImpl(eClass);
				}
				if (eClass == MODULE_DEF) {
					return new ModuleDefImpl(eClass);
				}
				if (eClass == ML_DATA2) {
					return new MlData2Impl(eClass);
				}
				if (eClass == L2_CLASS) {
					return new L2Impl(eClass);
				}
				if (eClass == MODULE_CONFIGURATION) {
					return new ModuleConfigurationImpl(eClass);
				}
				if (eClass == ML_DATA4) {
					return new MlData4Impl(eClass);
				}
				if (eClass == L4_CLASS) {
					return new L4Impl(eClass);
				}
				return super.create(eClass);
			}

			@Override
			public Object createFromString(EDataType eDataType, String value) {
				Object result = super.createFromString(eDataType, value);
				return result instanceof EEnumLiteral ? ((EEnumLiteral) result).getInstance() : result;
			}
		});
		EPackage.Registry.INSTANCE.put(eNS_URI, eINSTANCE);
	}

	/**
	 * Not to be instantiated.
	 */
	private Autosar3xPackage() {
	}

	/**
	 * Creates a class of the package.
	 */
	private static EClass createEClass(String name, Class<?> instanceClass, EClass superType) {
		EClass eClass = EcoreFactory.eINSTANCE.createEClass();
		eClass.setName(name);
		eClass.setInstanceClass(instanceClass);
		if (superType != null) {
			eClass.getESuperTypes().add(superType);
		}
		eINSTANCE.getEClassifiers().add(eClass);
		return eClass;
	}

	/**
	 * Adds a feature to a class; references are containments.
	 */
	private static void addFeature(EClass eClass, EStructuralFeature feature, String name, EClassifier type, int upperBound) {
		feature.setName(name);
		feature.setEType(type);
		feature.setUpperBound(upperBound);
		if (feature instanceof EReference) {
			((EReference) feature).setContainment(true);
		}
		eClass.getEStructuralFeatures().add(feature);
	}

	/**
	 * Identifiable.
	 */
	private static class IdentifiableImpl extends DynamicEObjectImpl implements Identifiable {
		IdentifiableImpl(EClass eClass) {
			super(eClass);
		}

		@Override
		public String getShortName() {
			return (String) eGet(IDENTIFIABLE__SHORT_NAME);
		}

		@Override
		public MlData2 getDesc() {
			return (MlData2) eGet(IDENTIFIABLE__DESC);
		}
	}

	/**
	 * ARPackage.
	 */
	private static class ARPackageImpl extends IdentifiableImpl implements ARPackage {
		ARPackageImpl(EClass eClass) {
			super(eClass);
		}
	}

	/**
	 * ModuleDef.
	 */
	private static class ModuleDefImpl extends IdentifiableImpl implements ModuleDef {
		ModuleDefImpl(EClass eClass) {
			super(eClass);
		}

		@Override
		public ARPackage getARPackage() {
			return eContainer() instanceof ARPackage ? (ARPackage) eContainer() : null;
		}
	}

	/**
	 * MlData2.
	 */
	private static class MlData2Impl extends DynamicEObjectImpl implements MlData2 {
		MlData2Impl(EClass eClass) {
			super(eClass);
		}

		@Override
		@SuppressWarnings("unchecked")
		public EList<L2> getL2s() {
			return (EList<L2>) eGet(ML_DATA2__L2S);
		}
	}

	/**
	 * L2.
	 */
	private static class L2Impl extends DynamicEObjectImpl implements L2 {
		L2Impl(EClass eClass) {
			super(eClass);
		}

		@Override
		public LEnum getL() {
			return (LEnum) eGet(L2__L);
		}

		@Override
		public String getText() {
			return (String) eGet(L2__TEXT);
		}

		@Override
		public void setText(String value) {
			eSet(L2__TEXT, value);
		}
	}

	/**
	 * ModuleConfiguration.
	 */
	private static class ModuleConfigurationImpl extends IdentifiableImpl implements ModuleConfiguration {
		ModuleConfigurationImpl(EClass eClass) {
			super(eClass);
		}
	}

	/**
	 * MlData4.
	 */
	private static class MlData4Impl extends DynamicEObjectImpl implements MlData4 {
		MlData4Impl(EClass eClass) {
			super(eClass);
		}

		@Override
		@SuppressWarnings("unchecked")
		public EList<L4> getL4s() {
			return (EList<L4>) eGet(ML_DATA4__L4S);
		}
	}

	/**
	 * L4.
	 */
	private static class L4Impl extends DynamicEObjectImpl implements L4 {
		L4Impl(EClass eClass) {
			super(eClass);
		}

		@Override
		public void setText(String value) {
			eSet(L4__TEXT, value);
		}
	}
}
