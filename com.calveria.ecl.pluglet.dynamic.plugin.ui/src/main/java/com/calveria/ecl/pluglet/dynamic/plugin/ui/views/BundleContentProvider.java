/*
 * Feeds a JFace tree with OSGi bundles and the script contexts each bundle's ScriptProvider holds,
 * and also supplies the labels and icons. The plugin's showByCategory flag picks one of two
 * layouts. In plain mode the bundles are sorted by symbolic name, with each bundle's scripts below
 * it, grouped into ScriptCategory nodes when they carry a category. In category mode
 * BundleCategory nodes hold BundleAndScriptContext nodes, which hold the scripts. Grouping nodes
 * live in static maps shared by all instances and are reused across refreshes: their child lists
 * are cleared and refilled on each getElements or getChildren call, so the viewer keeps seeing the
 * same node objects.
 */
package com.calveria.ecl.pluglet.dynamic.plugin.ui.views;

import com.calveria.ecl.pluglet.dynamic.plugin.ui.Activator;
import com.calveria.ecl.pluglet.plugin.dynamic.IDynamicPluginManager;
import com.calveria.ecl.pluglet.scripting.context.ActionScriptContext;
import com.calveria.ecl.pluglet.scripting.context.CallbackScriptContext;
import com.calveria.ecl.pluglet.scripting.context.QuickfixScriptContext;
import com.calveria.ecl.pluglet.scripting.context.RuleScriptContext;
import com.calveria.ecl.pluglet.scripting.context.ScriptContext;
import com.calveria.ecl.pluglet.scripting.context.ViewScriptContext;
import com.calveria.ecl.pluglet.scripting.script.impl.ScriptManager;
import com.calveria.ecl.pluglet.scripting.script.impl.ScriptProvider;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;

/**
 * Label and content provider for TreeViewer.
 * 
 */
public class BundleContentProvider implements ITreeContentProvider, ILabelProvider {

	/**
	 * Shared icons, built once at class load from image paths looked up through Messages; a bundle
	 * node shows startIcon when ACTIVE and stopIcon in any other state.
	 */
	private static Image startIcon 	= Activator.getImageDescriptor(Messages.getString("PluginView.ICON_START")).createImage();
	private static Image stopIcon 	= Activator.getImageDescriptor(Messages.getString("PluginView.ICON_STOP")).createImage();
	private static Image categoryIcon 	= Activator.getImageDescriptor("/icons/full/category.png").createImage();
	/**
	 * These script-type icons stay null until getScriptImage first draws them.
	 */
	private static Image actionImage = null, callbackImage = null, ruleImage = null, quickfixImage = null, viewImage = null;

	/**
	 * Keyed by category name; each list holds one ScriptCategory per bundle seen with that
	 * category, and is used in plain mode.
	 */
	static HashMap<String,List<ScriptCategory>> scriptCategories = new HashMap<String,List<ScriptCategory>>();
	/**
	 * One BundleCategory per category name, used in category mode.
	 */
	static HashMap<String,BundleCategory> bundleCategories = new HashMap<String,BundleCategory>();
	/**
	 * Keyed by category name; each list holds one BundleAndScriptContext per bundle, used in
	 * category mode.
	 */
	static HashMap<String,List<BundleAndScriptContext>> allBundleAndScriptContexts = new HashMap<String,List<BundleAndScriptContext>>();
	
	/**
	 * Returns the ScriptCategory for this category and bundle, creating and registering it on
	 * first request so that later refreshes hand the viewer the same object; lists are searched
	 * linearly.
	 */
	private ScriptCategory getScriptCategory(String category,Bundle bundle) {
		ScriptCategory sc = null;
		
		if (scriptCategories.get(category) == null) {
			scriptCategories.put(category, new ArrayList<ScriptCategory>());
			scriptCategories.get(category).add(sc = new ScriptCategory(category, bundle));
		} else {
			boolean found = false;
			for(ScriptCategory sca:scriptCategories.get(category)) {
				if (sca.getCategory().equals(category) && sca.getBundle().equals(bundle)) {
					found = true;
					sc = sca;
					break;
				}
			}
			if (!found) {
				scriptCategories.get(category).add(sc = new ScriptCategory(category, bundle));
			}
		}
		return sc;
	}
	
	/**
	 * Get-or-create by category name alone; unlike the other lookups it does not depend on a
	 * bundle.
	 */
	private BundleCategory getBundleCategory(String category) {
		BundleCategory bc = null;
		
		if ((bc = bundleCategories.get(category)) == null) {
			bundleCategories.put(category, bc = new BundleCategory(category));
		}
		
		return bc;
	}

	/**
	 * Get-or-create for this bundle under this category, matched by bundle equality within the
	 * category's list; setCategory on a found node rewrites the same name it is filed under.
	 */
	private BundleAndScriptContext getBundleAndScriptContext(String category,Bundle bundle) {
		BundleAndScriptContext bsc = null;
		
		if (allBundleAndScriptContexts.get(category) == null) {
			allBundleAndScriptContexts.put(category, new ArrayList<BundleAndScriptContext>());
			allBundleAndScriptContexts.get(category).add(bsc = new BundleAndScriptContext(bundle, category));
		} else {
			boolean found = false;
			for(BundleAndScriptContext bsca:allBundleAndScriptContexts.get(category)) {
				if (bsca.getBundle().equals(bundle)) {
					found = true;
					bsc = bsca;
					bsc.setCategory(category);
					break;
				}
			}
			if (!found) {
				allBundleAndScriptContexts.get(category).add(bsc = new BundleAndScriptContext(bundle, category));
			}
		}
		
		return bsc;
	}

	
	/**
	 * Empties the script lists of this bundle's category nodes across all categories before
	 * getChildren refills them; without it each expansion would append the same scripts again. The
	 * nodes themselves stay in the map.
	 */
	private void clearScriptCategory(Bundle bundle) {
		for(List<ScriptCategory> list:scriptCategories.values()) {
			for(ScriptCategory sc:list) {
				if (sc.getBundle().equals(bundle)) {
					sc.getScriptContexts().clear();
				}
			}
		}
	}

	/**
	 * Empties every category-mode node's child list before getElements rebuilds them, keeping the
	 * node objects but dropping stale scripts and bundles.
	 */
	private void clearBundleAndScriptContext() {
		for(List<BundleAndScriptContext> list:allBundleAndScriptContexts.values()) {
			for(BundleAndScriptContext sc:list) {
				sc.getSciptContexts().clear();
			}
		}
		for(BundleCategory bc:bundleCategories.values()) {
			bc.getBundleAndScriptContexts().clear();
		}
	}

	/**
	 * Children are rebuilt from the bundle's ScriptProvider on each call, and the layout follows
	 * the global flag read here, so a flag change shows only after the viewer refreshes.
	 */
	public Object[] getChildren(Object parentElement) {
		boolean normal = !Activator.getDefault().showByCategory();
		
		if (normal) {
			if (parentElement instanceof Bundle) {
				Bundle bh = (Bundle) parentElement;
		
				List<Object> result = new ArrayList<Object>();
		
				ScriptProvider sp = ScriptManager.getInstance().getScriptProvider(bh);
				
				clearScriptCategory(bh);
				for(ScriptContext asc:sp.getScriptContexts()) {
					// Categorised scripts are gathered into the bundle's node for that category,
					// which is added to the result once; uncategorised scripts appear directly.
					// For scripts a (category X), b (none), c (X) the result is [X-node holding a
					// and c, b].
					if (asc.getCategory() != null) {
						ScriptCategory sc = getScriptCategory(asc.getCategory(),bh);
						sc.getScriptContexts().add(asc);
						if (!result.contains(sc)) {
							result.add(sc);
						}
					} else {
						result.add(asc);
					}
				}
				
				return result.toArray();
			} else if (parentElement instanceof ScriptCategory) {
				ScriptCategory sc = (ScriptCategory) parentElement;
				// Returns whatever the last expansion of the owning bundle put into this node.
				return sc.getScriptContexts().toArray();
			}
		} else {
			// In category mode a raw Bundle lists all its scripts flat; the tree built by
			// getElements uses BundleAndScriptContext nodes instead.
			if (parentElement instanceof Bundle) {
				Bundle bh = (Bundle) parentElement;
		
				List<Object> result = new ArrayList<Object>();
		
				ScriptProvider sp = ScriptManager.getInstance().getScriptProvider(bh);
				
				for(ScriptContext asc:sp.getScriptContexts()) {
					result.add(asc);
				}
				
				return result.toArray();
			} else if (parentElement instanceof BundleAndScriptContext) {
				BundleAndScriptContext bundleAndScriptContext = (BundleAndScriptContext) parentElement;
				// This list is filled by getElements, not here.
				return bundleAndScriptContext.getSciptContexts().toArray();
			} else if (parentElement instanceof BundleCategory) {
				BundleCategory bc = (BundleCategory) parentElement;
				
				return bc.getBundleAndScriptContexts().toArray();
			}
			
		}
		
		// Any other element, script contexts included, is a leaf.
		return new Object[0];
	}

	public Object getParent(Object element) {
		return null;
	}

	/**
	 * Decides by computing the children, so for a bundle in plain mode this also clears and
	 * rebuilds that bundle's category nodes.
	 */
	public boolean hasChildren(Object element) {
		if (element instanceof Bundle || element instanceof ScriptCategory || element instanceof BundleCategory || element instanceof BundleAndScriptContext) {
			Object[] children = getChildren(element);
			return children.length == 0 ? false : true;			
		} else
			return false;
	}

	/**
	 * Expects a BundleContext as input; in plain mode a Bundle array is also accepted and returned
	 * as is.
	 */
	public Object[] getElements(Object inputElement) {
		boolean normal = !Activator.getDefault().showByCategory();
		
		
		if (normal) {
			if (inputElement instanceof Bundle[]) {
				return (Bundle[]) inputElement;
			}
			if (inputElement instanceof BundleContext) {
				List<Bundle> bundles = new ArrayList<Bundle>();
					for(Bundle bundle:((BundleContext) inputElement).getBundles()) {
						bundles.add(bundle);
					}
					
					// Sorted text
					Collections.sort(bundles,new Comparator<Bundle>() {
						// Bundles without a symbolic name sort after named ones; names compare
						// case-insensitively.
						public int compare(Bundle a,Bundle b) {
							if (a.getSymbolicName() == null) return b.getSymbolicName() == null ? 0 : 1;
							if (b.getSymbolicName() == null) return -1;
							return a.getSymbolicName().compareToIgnoreCase(b.getSymbolicName());
						}
					});
					
				return bundles.toArray();
			}
		} else {
			if (inputElement instanceof BundleContext) {
				BundleCategory notClassified = null;
				List<Bundle> bundles = new ArrayList<Bundle>();

				for(Bundle bundle:((BundleContext) inputElement).getBundles()) {
					bundles.add(bundle);
				}
				
				List<Object> result = new ArrayList<Object>();
						
				// Has to run before the loop, because the loop only appends to the reused nodes'
				// lists.
				clearBundleAndScriptContext();
				for(Bundle bundle:bundles) {
					ScriptProvider sp = ScriptManager.getInstance().getScriptProvider(bundle);
					
					// Becomes true as soon as the bundle has any script, whatever its category.
					boolean categoryFound = false;
					for(ScriptContext asc:sp.getScriptContexts()) {
						String category = asc.getCategory();
						
						// Scripts without a category go under the UNCLASSIFIED group.
						if (category == null) {
							category = "UNCLASSIFIED";
						}
						
						BundleCategory bc = getBundleCategory(category);
						
						categoryFound = true;
						if (!result.contains(bc)) {
							result.add(bc);
						}
						
						BundleAndScriptContext bsc =  getBundleAndScriptContext(category, bundle);  
						
						// The same node comes back for every script of this bundle in this
						// category, so this check adds it to the category only once.
						if (!bc.getBundleAndScriptContexts().contains(bsc)) {
							bc.getBundleAndScriptContexts().add(bsc);
						}
						
						bsc.getSciptContexts().add(asc); 						
					}
					
					// A bundle with no scripts still appears, under UNCLASSIFIED with an empty
					// script list; notClassified is set only on this path.
					if (!categoryFound) {
						String category = "UNCLASSIFIED";

						BundleCategory bc = getBundleCategory(category);
						if (!result.contains(bc)) {
							result.add(bc);
						}
						notClassified = bc;
						
						BundleAndScriptContext bsc =  getBundleAndScriptContext(category, bundle);  
						if (!bc.getBundleAndScriptContexts().contains(bsc)) {
							bc.getBundleAndScriptContexts().add(bsc);
						}
					}
				}
				
				// Sorted text
				Collections.sort(result,new Comparator<Object>() {
					// Here the result holds only BundleCategory objects, so entries are ordered by
					// category name, ignoring case.
					public int compare(Object a,Object b) {
						String aName = null,bName = null;
						if (a instanceof Bundle)
							aName = ((Bundle) a).getSymbolicName();
						if (b instanceof Bundle)
							bName = ((Bundle) b).getSymbolicName();

						if (a instanceof BundleCategory)
							aName = ((BundleCategory) a).getCategory();
						if (b instanceof BundleCategory)
							bName = ((BundleCategory) b).getCategory();
						 
						return aName.compareToIgnoreCase(bName);
					}
				});
			
				// Moves UNCLASSIFIED to the end after sorting, so "Build", "UNCLASSIFIED", "zeta"
				// becomes "Build", "zeta", "UNCLASSIFIED"; this happens only when a bundle without
				// scripts produced the group in this pass, otherwise it keeps its sorted place.
				if (notClassified != null) {
					result.remove(notClassified);
					result.add(notClassified);
				}
			
				return result.toArray();
			}
		}
		
		return null;
	}

	public void dispose() {
	}

	public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
	}

	public Image getImage(Object element) {
		if (element instanceof Bundle) {
			Bundle bundle = (Bundle) element;
	
			if (bundle.getState() == Bundle.ACTIVE) {
				return startIcon; 
			} else {
				return stopIcon;
			}
		}
		if (element instanceof BundleAndScriptContext) {
			BundleAndScriptContext bundleAndScriptContext = (BundleAndScriptContext) element;
	
			// A bundle-and-category node uses the same active or stopped icon as its bundle.
			if (bundleAndScriptContext.getBundle().getState() == Bundle.ACTIVE) {
				return startIcon; 
			} else {
				return stopIcon;
			}
		} else if (element instanceof ScriptContext) {
			ScriptContext sc = (ScriptContext) element;
			return getScriptImage(sc);
		} else if (element instanceof ScriptCategory) {
			return categoryIcon;
		} else if (element instanceof BundleCategory) {
			return categoryIcon;
		}
		else {
			return null;
		}
	}

	public String getText(Object element) {
		if (element instanceof Bundle || element instanceof BundleAndScriptContext) {
			Bundle bundle;
			
			if (element instanceof Bundle)
				bundle = (Bundle) element;
			else 
				bundle = ((BundleAndScriptContext)element).getBundle();
					
			String text = "";
			// The label is the symbolic name plus one marker: not-in-sync takes precedence over
			// dynamic. The location is appended in parentheses when that preference is on.
			text = bundle.getSymbolicName() + " ";
			if (isInvalidated(bundle)) {
				text += Messages.getString("BundleLabelProvider.NOT_SYNC");
			} else {
				if (isDynamic(bundle)) {
					text += Messages.getString("BundleLabelProvider.DYNAMIC");
				}
			}
			if (Activator.getDefault().showLocation()) {
				text += " (" + bundle.getLocation() + ")";
			}
			return text;
		} else {
			if (element instanceof ScriptContext) {
				ScriptContext sc = (ScriptContext) element;
				return sc.getLabel();
			} else if (element instanceof ScriptCategory) {
				return ((ScriptCategory) element).getCategory();
			} else if (element instanceof BundleCategory) {
				return ((BundleCategory) element).getCategory();
			}
			else
				return "";
		}
	}

	public void addListener(ILabelProviderListener listener) {
	}

	public boolean isLabelProperty(Object element, String property) {
		return false;
	}

	public void removeListener(ILabelProviderListener listener) {
	}

	/**
	 * The invalidated set is fetched from the plugin manager on each call.
	 */
	protected boolean isInvalidated(final Bundle bundle) {
		return getInvalidateBundles().contains(bundle);
	}

	protected boolean isDynamic(final Bundle bundle) {
		// Dynamic status is looked up by symbolic name.
		return Activator.getDefault().getPluginManager().isDynamicBundle(bundle.getSymbolicName());
	}

	protected Set<Bundle> getInvalidateBundles() {
		final IDynamicPluginManager pluginManager = Activator.getDefault().getPluginManager();

		return pluginManager.getInvalidateBundles();
	}

	/**
	 * The first call draws all five 16x16 icons, each a red letter (A, C, R, F or V) on a light
	 * green square; a non-null actionImage therefore means the other four exist as well.
	 */
	private Image getScriptImage(ScriptContext sc) {
		if (actionImage == null) {
			GC gc = null;
			Font f = null;
			
			actionImage = new Image(null,16,16);
			gc = new GC(actionImage);
			gc.setBackground(new Color(null, 177, 255, 202));
			gc.fillRectangle(0, 0, 16, 16);
			f = new Font(null, "Tahoma", 8, SWT.NORMAL);
			gc.setFont(f);
			gc.setForeground(new Color(null, 255, 0, 0));
			gc.drawString("A",5,2);
			gc.dispose();
			f.dispose();
			
			callbackImage = new Image(null,16,16);
			gc = new GC(callbackImage);
			gc.setBackground(new Color(null, 177, 255, 202));
			gc.fillRectangle(0, 0, 16, 16);
			f = new Font(null, "Tahoma", 8, SWT.NORMAL);
			gc.setFont(f);
			gc.setForeground(new Color(null, 255, 0, 0));
			gc.drawString("C",5,2);
			gc.dispose();
			f.dispose();

			ruleImage = new Image(null,16,16);
			gc = new GC(ruleImage);
			gc.setBackground(new Color(null, 177, 255, 202));
			gc.fillRectangle(0, 0, 16, 16);
			f = new Font(null, "Tahoma", 8, SWT.NORMAL);
			gc.setFont(f);
			gc.setForeground(new Color(null, 255, 0, 0));
			gc.drawString("R",5,2);
			gc.dispose();
			f.dispose();

			quickfixImage = new Image(null,16,16);
			gc = new GC(quickfixImage);
			gc.setBackground(new Color(null, 177, 255, 202));
			gc.fillRectangle(0, 0, 16, 16);
			f = new Font(null, "Tahoma", 8, SWT.NORMAL);
			gc.setFont(f);
			gc.setForeground(new Color(null, 255, 0, 0));
			gc.drawString("F",5,2);
			gc.dispose();
			f.dispose();

			viewImage = new Image(null,16,16);
			gc = new GC(viewImage);
			gc.setBackground(new Color(null, 177, 255, 202));
			gc.fillRectangle(0, 0, 16, 16);
			f = new Font(null, "Tahoma", 8, SWT.NORMAL);
			gc.setFont(f);
			gc.setForeground(new Color(null, 255, 0, 0));
			gc.drawString("V",5,2);
			gc.dispose();
			f.dispose();
		}
		
		// Any other ScriptContext subtype falls back to the action icon.
		if (sc instanceof ActionScriptContext) {
			return actionImage; 
		} else if (sc instanceof CallbackScriptContext) {
			return callbackImage;
		} else if (sc instanceof RuleScriptContext) {
			return ruleImage;
		} else if (sc instanceof QuickfixScriptContext) {
			return quickfixImage;
		} else if (sc instanceof ViewScriptContext) {
			return viewImage;
		} else
			return actionImage;
	}
}
