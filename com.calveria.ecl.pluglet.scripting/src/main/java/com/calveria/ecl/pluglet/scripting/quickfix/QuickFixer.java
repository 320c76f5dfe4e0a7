/*
 * Builds quick fixes for a marker. It returns an empty array when enabled is false or the marker
 * lacks a rule_id or URI attribute. Otherwise it makes one QuickFix for each registered quickfix
 * script context whose id equals the marker's rule_id.
 */
package com.calveria.ecl.pluglet.scripting.quickfix;

import com.calveria.ecl.pluglet.scripting.context.QuickfixScriptContext;
import com.calveria.ecl.pluglet.scripting.script.impl.ScriptManager;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IMarker;
import org.eclipse.emf.ecore.EValidator;
import org.eclipse.ui.IMarkerResolution;
import org.eclipse.ui.IMarkerResolutionGenerator;

/**
 * Quick fix generator of markers. Scripts that can be executed from
 * markers are added to the list.  
 */
public class QuickFixer implements IMarkerResolutionGenerator {

	/** When <code>false</code>, quick fix feature is disabled */
	public static boolean enabled = true;
	
	@Override
	public IMarkerResolution[] getResolutions(IMarker mk) {
		IMarkerResolution[] NONE = new IMarkerResolution[0];
		
		if (!enabled)
			return NONE;
		String ruleId = mk.getAttribute("rule_id", null);
		if (null == ruleId)
			return NONE;
		
		String uri = mk.getAttribute(EValidator.URI_ATTRIBUTE, null);
		if (null == uri)
			return NONE;
		
		List<IMarkerResolution> RESULT = new ArrayList<IMarkerResolution>();
		for (QuickfixScriptContext sc : ScriptManager.getInstance().getQuickfixScriptContexts()) {
			// Several contexts sharing an id give several resolutions; a context with a null id
			// never matches, since equals is called on ruleId.
			if (ruleId.equals(sc.getId())) {
				RESULT.add(new QuickFix(sc, mk));
			}
		}

		return RESULT.toArray(new IMarkerResolution[RESULT.size()]);
	}
}
