/*
 * Shows the dependencies of the figure selected in the diagram as a scrollable list of
 * DependencyListItem rows, with toolbar buttons to expand or collapse all of them. The panel
 * registers with the Padev model as a property listener. A selection event rebuilds the list from
 * the selected figure's dependency connections, sorted by model text; a deselection or a finished
 * refactoring clears it. The newSelected flag stops the deselection of the previous figure, made
 * while switching, from clearing the list. The inner DependencyList reports only visible rows from
 * getChildren and updates the scroll area's minimum size whenever it is laid out.
 */
package org.alviNex.padev.ui;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.lang.reflect.InvocationTargetException;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.draw2d.ColorConstants;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.progress.IProgressService;
import org.alviNex.padev.model.Padev;
import org.alviNex.padev.model.dependency.DependencyDescriber;
import org.alviNex.padev.ui.editparts.DependencyConnectionPart;
import org.alviNex.padev.ui.figures.SelectableFigure;
import org.alviNex.padev.util.ImageCache;

public class DependencyListPanel extends Composite implements DisposeListener, PropertyChangeListener {

	private static final String EXPAND_TOOLTIP = "Expand all";
	private static final String COLLAPSE_TOOLTIP = "Collapse all";
	
	private DependencyList list;
	private ToolItem expand;
	private ToolItem collapse;
	private Padev padev;
	private DependencyViewerPanel view;
	/**
	 * Figure whose dependencies are listed; null when nothing is selected.
	 */
	private SelectableFigure currentSelection = null;
	/**
	 * True while a selection event is handled, from before the old figure is deselected until
	 * buildList returns.
	 */
	private boolean newSelected = false;

	public DependencyListPanel(Composite parent, final Padev padev, final DependencyViewerPanel view) {
		super(parent, SWT.BORDER);
		this.view = view;
		this.padev = padev;
		padev.addListener(this);
		
		ScrolledComposite scrollList = new ScrolledComposite(this, SWT.V_SCROLL | SWT.H_SCROLL);
		scrollList.setExpandHorizontal(true);
		scrollList.setExpandVertical(true);
		
		list = new DependencyList(scrollList);
		GridLayout listLayout = new GridLayout(1, false);
		listLayout.horizontalSpacing = 0;
		listLayout.verticalSpacing = 0;
		list.setLayout(listLayout);
		scrollList.setContent(list);
		// The minimum size lets the scroll bars appear once the list grows past the viewport;
		// DependencyList.layout updates it.
		scrollList.setMinSize(list.computeSize(SWT.DEFAULT, SWT.DEFAULT));
		
		ToolBar toolBar = new ToolBar(this, SWT.HORIZONTAL);
		expand = new ToolItem(toolBar, SWT.NONE);
		expand.setImage(ImageCache.getImage(ImageCache.EXPAND_ALL));
		expand.setToolTipText(EXPAND_TOOLTIP);
		expand.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				expandAll(true);
			}
		});
		// Both toolbar buttons stay disabled until a figure is selected.
		expand.setEnabled(false);
		collapse = new ToolItem(toolBar, SWT.NONE);
		collapse.setImage(ImageCache.getImage(ImageCache.COLLAPSE_ALL));
		collapse.setToolTipText(COLLAPSE_TOOLTIP);
		collapse.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				expandAll(false);
			}
		});
		collapse.setEnabled(false);

		// The attachments keep the scroll area 5 pixels inside the panel's edges and 5 pixels
		// above the toolbar, which sits at the bottom left.
		FormData scrollListData = new FormData();
		scrollListData.left = new FormAttachment(0, 5);
		scrollListData.right = new FormAttachment(100, -5);
		scrollListData.top = new FormAttachment(0, 5);
		scrollListData.bottom = new FormAttachment(toolBar, -5);
		scrollList.setLayoutData(scrollListData);

		FormData toolData = new FormData();
		toolData.left = new FormAttachment(0, 5);
		toolData.bottom = new FormAttachment(100, -5);
		toolBar.setLayoutData(toolData);
		
		addDisposeListener(this);
	}
	
	void clearList() {
		// The previous figure is deselected and forgotten before the rows are disposed.
		if (currentSelection != null) {
			currentSelection.setSelected(false);
			currentSelection = null;
		}
		expand.setEnabled(false);
		collapse.setEnabled(false);
		list.disposeChildren();
		list.layout();
	}

	public void propertyChange(PropertyChangeEvent evt) {
		if (evt.getPropertyName().equals(SelectableFigure.SELECTION_CHANGED)) {
			Object source = evt.getSource();
			if (!(source instanceof SelectableFigure)) {
				// may be a (SelectableFigure)Part or EventObject
				return;
			}
			// A FALSE value means deselection; any other value is handled as a selection.
			if (evt.getNewValue() == Boolean.FALSE) {
				currentSelection = null;
				if (newSelected) {
					// different graphical part was selected before, newSelected = false
					return;
				}
				clearList();
			} else {
				newSelected = true;
				// Deselecting the old figure here may fire a FALSE event back into this method;
				// with newSelected set, that event only resets currentSelection, and the
				// assignment that follows stores the new figure.
				if (currentSelection != null && currentSelection != source) {
					currentSelection.setSelected(false);
				}
				currentSelection = (SelectableFigure)source;
				expand.setEnabled(true);
				collapse.setEnabled(true);
				buildList();
				newSelected = false;
			}
		} else if (evt.getPropertyName().equals(Padev.REFACTORING_DONE)) {
			clearList();
		}
	}
	

	private void buildList() {
		if (currentSelection == null) {
			return;
		}
		
		// Display.getCurrent is null off the UI thread, and there the list is built directly
		// without a busy cursor.
		final Display disp = Display.getCurrent();
		if (disp == null) {
			doBuildList();
			return;
		}
		
		// get main display for runnable in another thread
		try {
			IProgressService progressService = PlatformUI.getWorkbench().getProgressService();
			// The runnable only posts doBuildList to the display, so the build itself runs later
			// on the UI thread as an async task.
			progressService.busyCursorWhile(new IRunnableWithProgress() {
				public void run(IProgressMonitor monitor) {
					disp.asyncExec(new Runnable() {
						public void run() {
							doBuildList();
						}
					});
				}
			});
		} catch (InvocationTargetException e1) {
			// If the runnable fails, the list is built synchronously instead.
			doBuildList();
		} catch (InterruptedException e1) {
			// ignore
		}
		setFocus();
	}
	
	private void doBuildList() {
		// The posted build can run after the panel was disposed. Nothing is built then.
		if (list.isDisposed()) {
			return;
		}
		list.disposeChildren();
		// Rows are ordered by comparing the models' toString texts, so a dependency whose text
		// starts with A comes before one starting with B.
		List<DependencyConnectionPart> items = currentSelection.getDependencies();
		Collections.sort(items, new Comparator<DependencyConnectionPart>() {
			public int compare(DependencyConnectionPart o1, DependencyConnectionPart o2) {
				String name1 = o1.getModel().toString();
				String name2 = o2.getModel().toString();
				return name1.compareTo(name2);
			}
			
		});
		for (DependencyConnectionPart conn : items) {
			Object model = conn.getModel();
			// Connections whose model is not a DependencyDescriber get no row; a row filtered by
			// preferences disposes itself and leaves no control.
			if (model instanceof DependencyDescriber) {
				new DependencyListItem(list, (DependencyDescriber)model, view);
			}
		}
		if (!list.isDisposed())
			list.layout();
	}

	private void expandAll(boolean expand) {
		// getChildren returns only visible rows, so hidden nested rows are reached through the
		// recursion in setExpanded, not directly.
		for (Control item : list.getChildren()) {
			if (item instanceof DependencyListItem) {
				((DependencyListItem)item).setExpanded(expand, true);
			}
		}
		list.layout();
	}

	public void widgetDisposed(DisposeEvent e) {
		// Removing the listener stops model events from reaching a disposed panel.
		padev.removeListener(this);
		for (Control child : this.getChildren()) {
			child.dispose();
		}
	}
	
	private class DependencyList extends Composite {
		private DependencyList(Composite parent) {
			super(parent, SWT.NONE);
			GridData gd = new GridData();
			gd.grabExcessHorizontalSpace = true;
			gd.grabExcessVerticalSpace = true;
			gd.horizontalAlignment = SWT.FILL;
			gd.verticalAlignment = SWT.FILL;
			setLayoutData(gd);
			setLayout(new GridLayout());
			setBackground(ColorConstants.listBackground);
		}
		
		public Control[] getChildren() {
			// only visible children
			List<Control> visibleChildren = new LinkedList<Control>();
			for (Control child : super.getChildren()) {
				if (child.isVisible()) {
					visibleChildren.add(child);
				}
			}
			return visibleChildren.toArray(new Control[0]);
		}
		
		/**
		 * Before each layout, the scroll area's minimum size is reset to the list's preferred
		 * size, so expanding rows extends the scroll range; the parent is always the
		 * ScrolledComposite given to the constructor.
		 */
		public void layout() {
			((ScrolledComposite)this.getParent()).setMinSize(this.computeSize(SWT.DEFAULT, SWT.DEFAULT));
			super.layout();
		}
		
		/**
		 * Uses super.getChildren, so hidden nested rows are disposed too, not only the visible
		 * ones.
		 */
		private void disposeChildren() {
			for (Control child : super.getChildren()) {
				child.dispose();
			}
		}
	}
}
