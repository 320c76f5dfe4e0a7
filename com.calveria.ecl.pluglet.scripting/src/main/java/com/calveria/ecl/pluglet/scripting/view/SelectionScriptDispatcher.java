/*
 * Forwards workbench selection changes and paint events from the view's composite to the current
 * view script. The last accepted selection object and text are kept across contexts, so a new
 * context starts with them. A new selection is first tried on the context and is kept only when
 * ScriptRunner reports the script as activable.
 */
package com.calveria.ecl.pluglet.scripting.view;

import com.calveria.ecl.pluglet.scripting.context.ViewScriptContext;
import com.calveria.ecl.pluglet.scripting.script.impl.ScriptRunner;

import java.util.Objects;

import org.eclipse.emf.edit.provider.WrapperItemProvider;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.ui.ISelectionListener;
import org.eclipse.ui.IWorkbenchPart;

public class SelectionScriptDispatcher implements PaintListener, ISelectionListener {
	/**
	 * Null before setContext and after dispose, and selection events are ignored while it is null.
	 */
	ViewScriptContext context;
	/**
	 * Last selection object and text that the script accepted.
	 */
	Object selection = null;
	String selectionText = null;
	
	public SelectionScriptDispatcher() {
	}
	public void setContext(ViewScriptContext context) {
		if(selection!=null){
			context.setSelection(selection);
		}
		if(selectionText!=null){
			context.setSelectionText(selectionText);
		}
		this.context = context;
	}

	public void dispose(){
		context = null;
	}
	
	@Override
	public void paintControl(PaintEvent e) {
		context.setEvent(e);
		context.getScript().paint(context);
	}

	@Override
	public void selectionChanged(IWorkbenchPart part, ISelection iselection) {
		if(context!=null){
			// Only the first element of a structured selection is used. Other selection types and
			// empty selections yield null and are ignored.
			Object selection = null;
			if(iselection instanceof IStructuredSelection) {
				selection = ((IStructuredSelection)iselection).getFirstElement();
			}
			if(selection!=null){
				String selectionText = selection.toString();
				// EMF wrapper items are unwrapped to their value, and the text comes from the
				// wrapper.
				if(selection instanceof WrapperItemProvider){
					WrapperItemProvider item = (WrapperItemProvider)selection;
					selection = item.getValue();
					selectionText = item.getText(selection);
				}
				// The object is compared by identity and the text by equality. Reselecting the
				// same object with unchanged text does nothing, while a different object or new
				// text is tried.
				if(selection != this.selection || !Objects.equals(selectionText, this.selectionText)){
					context.setSelection(selection);
					context.setSelectionText(selectionText);
					context.setTargetView(part.getSite().getId());
					// The candidate values are set on the context before this check so that
					// isActivable receives them.
					if(ScriptRunner.getInstance().isActivable(context)){
						this.selection = selection;
						this.selectionText = selectionText;
						context.getScript().selectionChanged(context);
					}
					else{
						// the script does not accept this selection: restore the last accepted one
						context.setSelection(this.selection);
						context.setSelectionText(this.selectionText);
					}
				}
			}
		}
		
	}
}
