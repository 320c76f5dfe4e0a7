/*
 * Stand-in for Artop's org.artop.ecl.emf.util.CodeBlock (not served): runs a block of
 * code in a write transaction of an editing domain, as one undoable command on the
 * domain's command stack.
 */
package org.artop.ecl.emf.util;

import org.eclipse.emf.transaction.RecordingCommand;
import org.eclipse.emf.transaction.TransactionalEditingDomain;

/**
 * Blocks of code run in a transaction of an editing domain.
 */
public final class CodeBlock {

	/**
	 * Not to be instantiated.
	 */
	private CodeBlock() {
	}

	/**
	 * A block of code without result.
	 */
	public abstract static class ReturnVoid {

		/**
		 * The editing domain the block runs in.
		 */
		protected final TransactionalEditingDomain editingDomain;

		/**
		 * @param editingDomain
		 *            the editing domain the block runs in
		 */
		public ReturnVoid(TransactionalEditingDomain editingDomain) {
			this.editingDomain = editingDomain;
		}

		/**
		 * The code of the block.
		 */
		public abstract void block();

		/**
		 * Runs the block in a read-write transaction, as a command with the given label on
		 * the command stack of the editing domain (so it can be undone).
		 * 
		 * @param label
		 *            the label of the command
		 */
		public void execRW(String label) {
			editingDomain.getCommandStack().execute(new RecordingCommand(editingDomain, label) {
				@Override
				protected void doExecute() {
					block();
				}
			});
		}
	}
}
