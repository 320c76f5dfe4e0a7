/*
 * Places script actions into a menu tree, where each entry's label list acts as a path: labels
 * before the last name submenus, and the last becomes the action's text. Submenus are created once
 * per cumulative path and cached in menuManagers, so later insertions under the same path reuse
 * them. Both add overloads either insert before a given contribution ID (only in the main menu) or
 * append, and emit a pending separator at most once per instance.
 */
package com.calveria.ecl.pluglet.scripting.actions;

import com.calveria.ecl.pluglet.scripting.context.ScriptContext;

import java.util.HashMap;
import java.util.List;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;

/**
 * The Menu Depth Manager manages menu contributions for the plug-in and reuses submenus created for the same label path.
 * 
 * 
 * @sysdes Manage menu nodes for contributions from the scripting plugins.
 */
public class MenuDepthManager {

	/**
	 * Menu managers
	 */
	HashMap<String,IMenuManager> menuManagers = new HashMap<String,IMenuManager>();


	/**
	 * When non-null, items added directly to the main menu go before the contribution with this
	 * ID; items in submenus are appended instead.
	 */
	private String beforeContributionID;

	
	private IMenuManager mainMenuManager;
	
	/**
	 * One-shot flag: the first add of any kind, to whichever menu, consumes it.
	 */
	private boolean addSeparationBar = false;
	
	public MenuDepthManager(IMenuManager mainMenuMgr) {
		mainMenuManager = mainMenuMgr;
	}

	public MenuDepthManager(IMenuManager mainMenuMgr, String beforeConstributionID) {
		mainMenuManager = mainMenuMgr;
		beforeContributionID = beforeConstributionID;
	}

	public MenuDepthManager(IMenuManager mainMenuMgr, String beforeConstributionID, boolean addSeparationBar) {
		mainMenuManager = mainMenuMgr;
		beforeContributionID = beforeConstributionID;
		this.addSeparationBar = addSeparationBar;
	}
	
	private void add(IMenuManager mgr, IAction act) {
		if (beforeContributionID != null && mgr == mainMenuManager){
			if (addSeparationBar) {
				mgr.insertBefore(beforeContributionID, new Separator());
				addSeparationBar = false;
			}
			mgr.insertBefore(beforeContributionID, act);
		} else {
			if (addSeparationBar) {
				mgr.add(new Separator());
				addSeparationBar = false;
			}

			mgr.add(act);
		}
	}

	private void add(IMenuManager mgr, IContributionItem item) {
		if (beforeContributionID != null && mgr == mainMenuManager){
			if (addSeparationBar) {
				mgr.insertBefore(beforeContributionID, new Separator());
				addSeparationBar = false;
			}
			
			mgr.insertBefore(beforeContributionID, item);
		} else {
			if (addSeparationBar) {
				mgr.add(new Separator());
				addSeparationBar = false;
			}

			mgr.add(item);
		}
	}
	
	public void insertMenu(List<String> labels,IAction action) {
		// Use the root manager
		IMenuManager menuManager = mainMenuManager;

		// A single label adds the action at top level without setting its text.
		if (labels.size() == 1){
			if(ScriptContext.SEPARATOR_LABEL.equals(labels.get(0))){
				add(menuManager, new Separator());
			} else {
				add(menuManager, action);
			}
			return;
		}
		
		// Walk the labels, getting/creating a submenu for each entry but the last.
		String menuManagerID = "";
		for (int i = 0; i<labels.size();i++){
			String lbl = labels.get(i);
			// Null or empty labels are skipped without opening a submenu.
			if (lbl != null && lbl.length() > 0){
				if (i == labels.size() - 1 || labels.get(labels.size() - 1 ) == null || labels.get(labels.size() - 1 ).length() == 0){
					if(ScriptContext.SEPARATOR_LABEL.equals(lbl)){
						add(menuManager, new Separator());
					} else {
						action.setText(lbl);
						add(menuManager, action);
					}
				} else {
					// The ID accumulates the path, so labels ["Tools","Run","Go"] give submenus
					// "Tools/" then "Tools/Run/", and "Go" becomes the action text inside Run.
					menuManagerID = menuManagerID + lbl + "/";
					menuManager = getMenuManager(menuManager, menuManagerID, lbl);
				}
			}
		}
	}
	
	protected IMenuManager getMenuManager(IMenuManager currentMenuManager, String menuManagerID, String label) {
		// The cache is keyed by full path, so equal labels under different parents stay separate
		// menus.
		IMenuManager manager = menuManagers.get(menuManagerID);
		if (manager == null) {
			manager = new MenuManager(label, menuManagerID);
			add(currentMenuManager, manager);
			menuManagers.put(menuManagerID, manager);
		}
		return manager;
	}

	
}
