/*
 * Tells the tree's DefaultTreeModel that the newly selected node has changed, so that node is
 * rendered again when it is selected.
 */
package hu.telvilia.cryptosigno.app.common.gui;

import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;

class NodeRefreshListener implements TreeSelectionListener {

	private final XMLSigVerifierPanel.Tree tree;

	NodeRefreshListener(XMLSigVerifierPanel.Tree tree) {
		this.tree = tree;
	}

	public void valueChanged(TreeSelectionEvent event) {
		// When the selection is cleared, getSelectionPath returns null, and the resulting
		// exception is swallowed like any other one here.
		try {
			// refresh the newly selected node
			((DefaultTreeModel) tree.getModel()).nodeChanged((TreeNode) tree
					.getSelectionPath().getLastPathComponent());
		} catch (Throwable t) {
		}
	}
}
