/*
 * Shows a package dependency graph in its own SWT window. The window holds a GEF viewer above a
 * sash-resizable dependency list, plus Back and Close buttons. open() turns on the model's change
 * listener, builds the widgets through addDialogElements, registers for model events and then runs
 * a local event loop until the shell is disposed. Toolbar handlers write straight into the shared
 * Preferences object and call refresh, which fires NEEDS_REFRESH on the model and lays the panel
 * out again. MODEL_CHANGED events are run on the UI thread to recompute dependencies, and
 * disposing the shell undoes the listener registration made in open().
 */
package org.alviNex.padev.ui;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.lang.reflect.InvocationTargetException;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.FigureCanvas;
import org.eclipse.gef.DragTracker;
import org.eclipse.gef.EditDomain;
import org.eclipse.gef.editparts.ScalableRootEditPart;
import org.eclipse.gef.tools.SelectionTool;
import org.eclipse.gef.ui.parts.ScrollingGraphicalViewer;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.ltk.ui.refactoring.RefactoringWizard;
import org.eclipse.ltk.ui.refactoring.RefactoringWizardOpenOperation;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.FontMetrics;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Sash;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.alviNex.inferType3.internal.util.RefactoringSaveHelper;
import org.alviNex.padev.Preferences;
import org.alviNex.padev.model.Padev;
import org.alviNex.padev.ui.boxview.editparts.BoxPartFactory;
import org.alviNex.padev.ui.editparts.PartFactory;
import org.alviNex.padev.ui.treeview.editparts.TreePartFactory;
import org.alviNex.padev.util.ImageCache;

/**
 * The inherited SWT Dialog supplies only the parent shell and the title; the visible window is a
 * separate Shell. As a DisposeListener this class receives dispose events from the view panel, the
 * canvas, the view drop-down item and the shell.
 */
public class GEFDependencyViewerPanel extends Dialog implements DisposeListener, DependencyViewerPanel,
		PropertyChangeListener {
	private static final String PAGE_TITLE = "Package Dependency Viewer";
	private static final String CLOSE_TEXT = "&Close";
	private static final String BACK_TEXT = "&Back";

	private static final String SHOW_CYCLES = "Only Cyclic";
	private static final String SHOW_USES = "Uses";
	private static final String SHOW_SUPER = "Super";
	private static final String SHOW_INDIRECT = "Indirect";
	private static final String SHOW_CHAINED = "Chained";
	private static final String SHOW_LOLLI = "Lollipop";
	private static final String SHOW_CHAINED_TOOLTIP = "Show Dependencies Originating in Chained Method Invocations or Field Accesses.";
	private static final String SHOW_INDIRECT_TOOLTIP = "Show Indirect Dependencies";
	private static final String SHOW_USES_TOOLTIP = "Show Dependencies Originating in Usages of Types.";
	private static final String SHOW_SUPER_TOOLTIP = "Show Dependencies Originating in Implements/Extends Statements.";
	private static final String SHOW_LOLLI_TOOLTIP = "Show Interfaces that are Provided/Required by Packages Using the Lollipop Notation.";
	private static final String VIEW_SELECT_TOOLTIP = "The Selected View Displays the Packages and Dependencies Between them";
	private static final String SHOW_CYCLES_TOOLTIP = "Select whether only these Dependencies will be Shown, that "
			+ "are Part of a Cycle in the Dependency Graph";
	private static final String INC_GAP_TOOLTIP = "Increase Gaps";
	private static final String DEC_GAP_TOOLTIP = "Decrease Gaps";

	/**
	 * Smallest size the shell may be resized to, in pixels: 200 wide by 300 high.
	 */
	private static final Point minSize = new Point(200, 300);

	/**
	 * Preferred height and width of the graph canvas, applied through its FormData in
	 * fillViewPanel.
	 */
	private static final int height = 200;
	private static final int width = 550;

	/**
	 * Static, so it is shared by every instance and overwritten each time addDialogElements runs.
	 * It stays 20 until the first window measures its font.
	 */
	private static int buttonWidthHint = 20;

	private Composite viewPanel;
	private Control viewCanvas;
	private ToolBar toolBar;
	private DependencyListPanel list;
	/**
	 * Created in open(); addDialogElements creates one only when none exists yet.
	 */
	private Shell shell;

	protected Padev padev;

	public GEFDependencyViewerPanel(Shell parent, Padev model) {
		super(parent);
		setText(PAGE_TITLE);
		padev = model;
	}

	/**
	 * Closing disposes the shell, which ends the loop in open() and unregisters this panel through
	 * widgetDisposed. The preferences dialog is then built on the same parent with the same model.
	 */
	protected void backToPreferences() {
		shell.close();

		new PreferencesDialog(getParent(), padev);
	}

	/**
	 * Order matters here. The shell and list must exist before fillViewPanel, which hands the list
	 * to the part factory. The toolBar must exist too, because the canvas is attached above it.
	 */
	protected void addDialogElements() {
		if (shell == null) {
			shell = new Shell(getParent(), SWT.SHELL_TRIM);
		}

		// Compute Width of Buttons for this platform and font
		GC gc = new GC(shell);
		gc.setFont(shell.getFont());
		FontMetrics fontMetrics = gc.getFontMetrics();
		gc.dispose();

		Image icon = ImageCache.getImage(ImageCache.PADEV_ICON);
		shell.setImage(icon);
		getParent().setImage(icon);

		// The standard button width in dialog units, in the shell font. Buttons get at least this
		// width whatever the platform font.
		buttonWidthHint = org.eclipse.jface.dialogs.Dialog.convertHorizontalDLUsToPixels(fontMetrics,
				IDialogConstants.BUTTON_WIDTH);

		viewPanel = new Composite(shell, SWT.BORDER);
		viewPanel.setLayout(new FormLayout());
		viewPanel.addDisposeListener(this);

		// Sash to drag the List of Dependencies size
		Sash sash = new Sash(shell, SWT.HORIZONTAL);
		FormLayout form = new FormLayout();
		shell.setLayout(form);

		list = new DependencyListPanel(shell, padev, this);
		list.setLayout(new FormLayout());

		Button backButton = new Button(shell, SWT.PUSH);
		backButton.setText(BACK_TEXT);
		backButton.addSelectionListener(new SelectionListener() {
			public void widgetDefaultSelected(SelectionEvent e) {
			}

			public void widgetSelected(SelectionEvent e) {
				backToPreferences();
			}
		});

		Button closeButton = new Button(shell, SWT.PUSH);
		closeButton.setText(CLOSE_TEXT);
		closeButton.addSelectionListener(new SelectionListener() {
			public void widgetDefaultSelected(SelectionEvent e) {
			}

			public void widgetSelected(SelectionEvent e) {
				// Closes the parent shell, not just this window; this shell is its child and goes
				// with it.
				getParent().close();
			}
		});
		closeButton.setFocus();

		toolBar = new ToolBar(viewPanel, SWT.HORIZONTAL);
		fillToolBar();

		fillViewPanel();

		// Vertical chain: the view panel runs from the top down to the sash, and the list runs
		// from the sash down to 10 pixels above the buttons.
		FormData graphData = new FormData();
		graphData.left = new FormAttachment(0, 5);
		graphData.right = new FormAttachment(100, -5);
		graphData.top = new FormAttachment(0, 5);
		graphData.bottom = new FormAttachment(sash, 0);
		viewPanel.setLayoutData(graphData);

		FormData sashData = new FormData();
		sashData.left = new FormAttachment(0, 0);
		sashData.right = new FormAttachment(100, 0);
		// The sash starts 200 pixels above the top of the Back button. The drag handler below
		// replaces this attachment.
		sashData.bottom = new FormAttachment(backButton, -200);
		sash.setLayoutData(sashData);

		FormData listData = new FormData();
		listData.left = new FormAttachment(0, 5);
		listData.right = new FormAttachment(100, -5);
		listData.top = new FormAttachment(sash, 0);
		listData.bottom = new FormAttachment(closeButton, -10);
		list.setLayoutData(listData);

		FormData toolBarData = new FormData();
		toolBarData.left = new FormAttachment(0, 5);
		toolBarData.right = new FormAttachment(100, -5);
		// The toolbar lies inside viewPanel at its bottom edge; the canvas is attached above it.
		toolBarData.bottom = new FormAttachment(100, -5);
		toolBar.setLayoutData(toolBarData);

		FormData backData = new FormData();
		backData.right = new FormAttachment(closeButton, -5);
		backData.bottom = new FormAttachment(100, -10);
		// Each button is at least buttonWidthHint wide, even when its label is shorter.
		backData.width = getButtonWidth(backButton);
		backButton.setLayoutData(backData);

		FormData closeData = new FormData();
		closeData.right = new FormAttachment(100, -10);
		closeData.bottom = new FormAttachment(100, -10);
		closeData.width = getButtonWidth(closeButton);
		closeButton.setLayoutData(closeData);

		// Clamps the drag to between 100 and 100 pixels short of the Back button. For example,
		// with backY 500 and a sash height of 3, the limit is 403: a drag to 450 becomes 403 and a
		// drag to 50 becomes 100. The bottom attachment is then rebuilt as an offset from the Back
		// button, here 403 - 500 = -97.
		sash.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event e) {
				Rectangle sashRect = sash.getBounds();
				int backY = backButton.getLocation().y;
				int bottom = backY + sashRect.height - 100;
				e.y = Math.min(Math.max(e.y, 100), bottom);
				// The installed FormData object is changed in place, so shell.layout() is enough
				// to apply it. Layout is skipped when the position did not move.
				if (e.y != sashRect.y) {
					sashData.bottom = new FormAttachment(backButton, e.y
							- backY);
					shell.layout();
				}
			}
		});

		shell.setMinimumSize(minSize);
		viewPanel.pack();
	}

	/**
	 * Items are created first so that they appear in this order: view drop-down, Only Cyclic,
	 * Indirect, Chained, Uses, Super, Lollipop, separator, then the gap buttons. Every handler
	 * mutates the same Preferences instance taken from the model.
	 */
	private void fillToolBar() {
		final Preferences pref = padev.getPreferences();

		final ToolItem viewSelect = new ToolItem(toolBar, SWT.DROP_DOWN);

		final ToolItem showCycles = new ToolItem(toolBar, SWT.CHECK);
		final ToolItem showIndirect = new ToolItem(toolBar, SWT.CHECK);
		final ToolItem showChained = new ToolItem(toolBar, SWT.CHECK);
		final ToolItem showUses = new ToolItem(toolBar, SWT.CHECK);
		final ToolItem showSuper = new ToolItem(toolBar, SWT.CHECK);
		final ToolItem showLolli = new ToolItem(toolBar, SWT.CHECK);

		// The menu entry whose factory matches the current preference puts its label on the
		// drop-down button at build time.
		DropdownListener viewListener = new DropdownListener(viewSelect);
		viewListener.add("Box View", new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// Choosing the view already in use does nothing. Otherwise a new factory replaces
				// the canvas, and the list is cleared by refresh(true).
				if (!(pref.partFactory instanceof BoxPartFactory)) {
					pref.partFactory = new BoxPartFactory();
					viewSelect.setText("Box View");
					fillViewPanel();
					refresh(true);
				}
			}
		}, pref.partFactory instanceof BoxPartFactory);
		viewListener.add("Tree View", new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				if (!(pref.partFactory instanceof TreePartFactory)) {
					pref.partFactory = new TreePartFactory();
					viewSelect.setText("Tree View");
					fillViewPanel();
					refresh(true);
				}
			}
		}, pref.partFactory instanceof TreePartFactory);
		viewSelect.addSelectionListener(viewListener);
		viewSelect.setToolTipText(VIEW_SELECT_TOOLTIP);
		viewSelect.addDisposeListener(this);

		showUses.setText(SHOW_USES);
		showUses.setSelection(pref.showUsesDependencies);
		// Each check item mirrors one boolean preference. A toggle changes which dependencies
		// exist, so the list is cleared as well.
		showUses.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				pref.showUsesDependencies = ((ToolItem) e.widget)
						.getSelection();
				refresh(true);
			}
		});
		showUses.setToolTipText(SHOW_USES_TOOLTIP);

		showSuper.setText(SHOW_SUPER);
		showSuper.setSelection(pref.showSuperDependencies);
		showSuper.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				pref.showSuperDependencies = ((ToolItem) e.widget)
						.getSelection();
				refresh(true);
			}
		});
		showSuper.setToolTipText(SHOW_SUPER_TOOLTIP);

		showCycles.setText(SHOW_CYCLES);
		showCycles.setSelection(pref.showCyclesOnly);
		showCycles.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				pref.showCyclesOnly = ((ToolItem) e.widget).getSelection();
				refresh(true);
			}
		});
		showCycles.setToolTipText(SHOW_CYCLES_TOOLTIP);

		showIndirect.setText(SHOW_INDIRECT);
		showIndirect.setSelection(pref.showIndirectDependencies);
		showIndirect.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				pref.showIndirectDependencies = ((ToolItem) e.widget)
						.getSelection();
				refresh(true);
			}
		});
		showIndirect.setToolTipText(SHOW_INDIRECT_TOOLTIP);

		showChained.setText(SHOW_CHAINED);
		showChained.setSelection(pref.showChainDependencies);
		showChained.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				pref.showChainDependencies = ((ToolItem) e.widget)
						.getSelection();
				refresh(true);
			}
		});
		showChained.setToolTipText(SHOW_CHAINED_TOOLTIP);

		showLolli.setText(SHOW_LOLLI);
		showLolli.setSelection(pref.showLollipops);
		showLolli.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				pref.showLollipops = ((ToolItem) e.widget).getSelection();
				refresh(true);
			}
		});
		showLolli.setToolTipText(SHOW_LOLLI_TOOLTIP);

		new ToolItem(toolBar, SWT.SEPARATOR);

		ToolItem incGap = new ToolItem(toolBar, SWT.PUSH);
		incGap.setImage(ImageCache.getImage("images/inc_gap.gif"));
		incGap.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// The gap multiplier stays within 1 to 18. At 18 the button leaves the value
				// unchanged and skips the refresh.
				int gap = pref.gapMultiplicator;
				if (gap < 18) {
					gap++;
				}
				if (gap != pref.gapMultiplicator) {
					pref.gapMultiplicator = gap;
					// Only spacing changed, so the list keeps its entries.
					refresh(false);
				}
			}
		});
		incGap.setToolTipText(INC_GAP_TOOLTIP);

		ToolItem decGap = new ToolItem(toolBar, SWT.PUSH);
		decGap.setImage(ImageCache.getImage("images/dec_gap.gif"));
		decGap.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				int gap = pref.gapMultiplicator;
				// Lower bound 1: at 1 the decrement is skipped and no refresh happens.
				if (gap > 1) {
					gap--;
				}
				if (gap != pref.gapMultiplicator) {
					pref.gapMultiplicator = gap;
					refresh(false);
				}
			}
		});
		decGap.setToolTipText(DEC_GAP_TOOLTIP);
	}

	/**
	 * Fires NEEDS_REFRESH on the model so its listeners can rebuild. The list is cleared only when
	 * clear is true, and the view panel is then laid out again.
	 */
	private void refresh(boolean clear) {
		padev.firePropertyChange(Padev.NEEDS_REFRESH);
		if (clear) {
			list.clearList();
		}
		viewPanel.layout();
	}

	private void fillViewPanel() {
		// Disposing the old canvas also reaches widgetDisposed, which disposes the canvas's
		// children.
		if (viewCanvas != null) {
			viewCanvas.dispose();
		}
		PartFactory partFactory = padev.getPreferences().partFactory;

		// The factory gets the list panel so the parts it creates can use it.
		partFactory.setListPanel(list);

		final ScrollingGraphicalViewer viewer;
		viewer = new ScrollingGraphicalViewer();
		viewer.setEditPartFactory(partFactory);
		viewCanvas = viewer.createControl(viewPanel);

		viewCanvas.setBackground(ColorConstants.white);
		viewCanvas.addDisposeListener(this);
		// The root edit part is set before setContents, which hands the model to the factory to
		// build the parts under that root.
		viewer.setRootEditPart(new ScalableRootEditPart());
		viewer.setContents(padev);

		// Take away selection Ability
		EditDomain editDomain = new EditDomain();
		// With getDragTracker returning null, the tool has no tracker to pass mouse presses and
		// drags on parts to.
		SelectionTool tool = new SelectionTool() {
			protected DragTracker getDragTracker() {
				return null;
			}
		};
		editDomain.setActiveTool(tool);
		viewer.setEditDomain(editDomain);
		((FigureCanvas) viewCanvas)
				.setScrollBarVisibility(FigureCanvas.AUTOMATIC);

		FormData viewCanvasData = new FormData();
		viewCanvasData.left = new FormAttachment(0, 0);
		viewCanvasData.right = new FormAttachment(100, 0);
		viewCanvasData.top = new FormAttachment(0, 0);
		// The canvas fills the panel above the toolbar with a 5-pixel gap, and prefers 550 by 200
		// pixels.
		viewCanvasData.bottom = new FormAttachment(toolBar, -5);
		viewCanvasData.width = width;
		viewCanvasData.height = height;
		viewCanvas.setLayoutData(viewCanvasData);
	}

	public Preferences getPreferences() {
		return padev.getPreferences();
	}

	/**
	 * Auto-update is turned off while the wizard runs, and updateDiagram is called explicitly once
	 * it finishes. If saveEditors returns false, the wizard is not opened at all. An
	 * InterruptedException from the wizard leads back to the preferences dialog.
	 */
	public void startRefactoring(RefactoringWizard wizard, String title) {
		padev.getPreferences().autoUpdate = false; // changed Model have to be
		// updated after the refactoring
		if (new RefactoringSaveHelper().saveEditors(shell)) {
			RefactoringWizardOpenOperation op = new RefactoringWizardOpenOperation(
					wizard);
			try {
				op.run(shell, title);
				updateDiagram();
			} catch (InterruptedException e) {
				backToPreferences();
			}
		}
		padev.getPreferences().autoUpdate = true;
	}

	/**
	 * Only MODEL_CHANGED is handled. syncExec runs updateDiagram on the UI thread and blocks the
	 * caller until it returns, so events raised off the UI thread can still touch widgets.
	 */
	public void propertyChange(PropertyChangeEvent evt) {
		if (evt.getPropertyName().equals(Padev.MODEL_CHANGED)) {
			Display display = shell.getDisplay();
			display.syncExec(new Runnable() {
				public void run() {
					updateDiagram();
				}
			});
		}
	}

	/**
	 * A null primary is treated as a deleted project: the user is told and the window closes.
	 */
	private void updateDiagram() {
		if (padev.getPrimary() == null) { // project deleted
			MessageBox err = new MessageBox(shell, SWT.ICON_ERROR | SWT.OK);
			err.setText("Error");
			err.setMessage("The project Padev was invoked on has been deleted. Exiting.");
			err.open();

			shell.close();
			return;
		}
		if (padev.hasUnprocessedChanges()) {
			// With fork and cancelable both true, updateDependencies runs off the UI thread while
			// the dialog shows progress and offers cancel. A failure arrives as
			// InvocationTargetException; both failure and cancel lead back to the preferences
			// dialog.
			try {
				new ProgressMonitorDialog(shell).run(true, true,
						new IRunnableWithProgress() {
							public void run(IProgressMonitor monitor)
									throws InterruptedException {
								padev.updateDependencies(monitor);
							}
						});
			} catch (InvocationTargetException ite) {
				MessageBox err = new MessageBox(shell, SWT.ICON_ERROR | SWT.OK);
				err.setText("Error");
				// Exceptions without a message get a generic text instead of a null message.
				if (ite.getMessage() != null) {
					err.setMessage("An error occured while updating the diagram:\n"
							+ ite.getMessage());
				} else {
					err.setMessage("An unknown error occured while "
							+ "updating the diagram.");
				}
				err.open();
				backToPreferences();
			} catch (InterruptedException e) {
				backToPreferences();
			}
		}
		padev.propagateChanges();
	}

	/**
	 * Any disposed Composite, such as the view panel, the canvas or the shell, has its children
	 * disposed explicitly. Only the shell's disposal reverses what open() set up on the model.
	 */
	public void widgetDisposed(DisposeEvent e) {
		if (e.getSource() instanceof Composite) {
			for (Control child : ((Composite) e.getSource()).getChildren()) {
				child.dispose();
			}
		}
		if (e.getSource() == shell) {
			padev.enableChangeListener(false);
			padev.removeListener(this);
		}
	}

	/**
	 * Returns the larger of the shared hint and the button's natural width. For example, a hint of
	 * 75 and a natural width of 48 give 75.
	 */
	public static int getButtonWidth(Button button) {
		Point minSize = button.computeSize(SWT.DEFAULT, SWT.DEFAULT, true);
		return Math.max(buttonWidthHint, minSize.x);
	}

	/**
	 * Each call builds a fresh shell. Its GridLayout is replaced by the FormLayout set in
	 * addDialogElements.
	 */
	public void open() {
		padev.enableChangeListener(true);

		Shell parent = getParent();
		shell = new Shell(parent, SWT.SHELL_TRIM);
		GridLayout layout = new GridLayout(1, false);
		shell.setLayout(layout);
		shell.setText(getText());

		addDialogElements();

		// Registration follows widget creation, so propertyChange always finds a shell to work
		// with.
		padev.addListener(this);

		shell.pack();
		shell.open();

		shell.addDisposeListener(this);
		Display display = parent.getDisplay();
		// Blocks the caller until the shell is disposed, dispatching events and sleeping when the
		// queue is empty.
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}
	}

	/**
	 * Drives the view drop-down. Its menu is parented on the shell, so it can only be built once
	 * the shell exists.
	 */
	private class DropdownListener extends SelectionAdapter {
		private ToolItem button;
		private Menu menu;

		public DropdownListener(ToolItem button) {
			this.button = button;
			this.menu = new Menu(shell);
		}

		public MenuItem add(String text, SelectionListener listener,
				boolean selected) {
			MenuItem menuItem = new MenuItem(menu, SWT.NONE);
			menuItem.setText(text);
			menuItem.addSelectionListener(listener);
			menuItem.setSelection(selected);
			if (selected) {
				button.setText(text);
			}
			return menuItem;
		}

		public void widgetSelected(SelectionEvent e) {
			// Only a click on the arrow opens the menu. It is placed just below the item's
			// bottom-left corner, converted to display coordinates.
			if (e.detail == SWT.ARROW) {
				ToolItem item = (ToolItem) e.widget;
				Rectangle rect = item.getBounds();
				Point pt = item.getParent().toDisplay(new Point(rect.x, rect.y));
				menu.setLocation(pt.x, pt.y + rect.height);
				menu.setVisible(true);
			}
		}
	}
}
