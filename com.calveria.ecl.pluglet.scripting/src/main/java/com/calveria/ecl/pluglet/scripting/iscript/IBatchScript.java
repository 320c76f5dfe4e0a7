/*
 * Script run with named parameters, each mapped to an array of string values.
 */
package com.calveria.ecl.pluglet.scripting.iscript;

import java.util.Map;

public interface IBatchScript extends IScript {
	
		public void run(Map<String, String[]> parameters );
	
}
