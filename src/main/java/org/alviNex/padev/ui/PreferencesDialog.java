package org.alviNex.padev.ui;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.IResourceChangeListener;
import org.eclipse.core.resources.IResourceDelta;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.IPackageFragment;
import org.eclipse.jdt.core.JavaModelException;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.util.Geometry;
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
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Monitor;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.alviNex.inferType3.internal.util.RefactoringSaveHelper;
import org.alviNex.padev.Preferences;
import org.alviNex.padev.model.PackageWrapper;
import org.alviNex.padev.model.Padev;
import org.alviNex.padev.model.ProjectWrapper;
import org.alviNex.padev.util.ImageCache;

/**
 * Dialog for selecting projects and package scopes of the dependency evaluation.
 * 
 */
public class PreferencesDialog extends TitleAreaDialog 
		implements SelectionListener, IResourceChangeListener, DisposeListener
{
	private static final String PAGE_NAME = "Package Dependency Viewer"; //$NON-NLS-1$
	private static final String SHOW = "&Show Dependencies"; //$NON-NLS-1$
	private static final String CANCEL = "&Cancel"; //$NON-NLS-1$
	
	private static final String EXTERNAL_PROJECTS = "Include external projects"; //$NON-NLS-1$
	private static final String SEARCH_FOR = "Search for dependencies "; //$NON-NLS-1$
	private static final String SELECTED_PACKAGES = "...selected packages"; //$NON-NLS-1$
	private static final String ALL_PACKAGES = "...all packages"; //$NON-NLS-1$
	private static final String INVERT = "Invert Selection"; //$NON-NLS-1$
	
	/** The tooltip for the external projects. */
	private static final String EXTERNAL_PROJECTS_TOOLTIP = 
			"Include Packages of the Selected Projects in the Dependency Search"; //$NON-NLS-1$
	
	/** The tooltip text for the "Selected packages" radio button. */
	private static final String SELECTED_PACKAGES_TOOLTIP = 
			"Search in the Selected Packages"; //$NON-NLS-1$
	
	/** The tooltip text for the "All packages" radio button. */
	private static final String ALL_PACKAGES_TOOLTIP = 
			"Search in all Packages of the Selected Projects"; //$NON-NLS-1$
	
	/** The tooltip text for the &lt; and &gt; ("Adopt selection") buttons. */
	private static final String ADOPT_TOOLTIP = "Adopt Selection"; //$NON-NLS-1$
	
	/** The gap to use in various layout constraints. */
	public static final int GAP = 5;
	
	private final int buttonWidthHint;
	
	/** The current instance of Padev */
	private Padev padev;
	
	/**
	 * The scope table to select the packages of the "from" scope.
	 */
	private Table fromScopeTable;
	
	/**
	 * The scope table to select the packages of the "to" scope.
	 */
	private Table toScopeTable;
	
	/** The "Selected packages" radio button for the "from" scope. */
	private Button radioFromSelected;
	
	/** The "Selected packages" radio button for the "to" scope. */
	private Button radioToSelected;
	
	/** The &lt; ("Adopt selection") button for the "from" scope. */
	private Button adoptFrom;
	
	/** The &gt; ("Adopt selection") button for the "to" scope. */
	private Button adoptTo;
	
	/** The "Invert Selection" for the "from" scope. */
	private Button fromInvert;
	
	/** The "Invert Selection" for the "to" scope. */
	private Button toInvert;
	
	/** The "Cancel" button (the "Show" button is attached to it). */
	private Button cancelButton;
	
	/** The external projects table which allows to include projects not part of the invoking one. */
	private Table externalTable;
	
	/** The currently selected projects */
	private Set<ProjectWrapper> selectedProjects;
	
	/** The currently selected packages for the "from" scope. */
	private Set<IPackageFragment> selectedFromPackages;
	
	/** The currently selected packages for the "to" scope. */
	private Set<IPackageFragment> selectedToPackages;
	
	/**
	 * Creates a new <tt>PreferencesDialog</tt> using the current instance of <tt>Padev</tt>.
	 * @param parent the parent <tt>Shell</tt>
	 * @param padev the current <tt>Padev</tt> instance
	 */
	public PreferencesDialog(Shell parent, Padev padev) 
	{
		super(parent);
		
		// The workspace listener is registered here and removed only when the shell is disposed
		// (see widgetDisposed). resourceChanged later calls getShell(), which is set only once
		// open() below has run.
		ResourcesPlugin.getWorkspace().addResourceChangeListener(this);
		this.padev = padev;
		selectedProjects = padev.getSelectedProjects();
		selectedFromPackages = padev.getScope(Padev.FROM);
		selectedToPackages = padev.getScope(Padev.TO);
		
		GC gc = new GC(parent);
		gc.setFont(parent.getFont());
		FontMetrics fontMetrics = gc.getFontMetrics();
		// This must be set before open(), because open() builds the button bar, and getButtonWidth
		// reads this hint while doing so.
		buttonWidthHint = convertHorizontalDLUsToPixels(fontMetrics, IDialogConstants.BUTTON_WIDTH);
		gc.dispose();
		
		// we override getInitialLocation ourselves to place the window at the center of the
		// primary screen.
		setBlockOnOpen(false);
		// With blocking turned off, open() returns at once after creating the shell and all
		// widgets. From here on getShell() and the radio buttons and tables are available, which
		// the rest of the constructor and checkForErrors rely on.
		open();	
		
		Shell shell = getShell();
    	shell.setText(PAGE_NAME);
    	
    	Image icon = ImageCache.getImage(ImageCache.PADEV_ICON);
		shell.setImage(icon);
		parent.setImage(icon);	
		
		shell.addDisposeListener(this);
		
    	setTitle("Select search scopes"); //$NON-NLS-1$
    	
    	checkForErrors();
	}
	
	/**
	 * Returns the point at the center of the primary screen as initial
	 * location for the dialog.
	 * @param initialSize the initial size of the dialog
	 * @return the initial location
	 */
	protected Point getInitialLocation(Point initialSize) {
		Monitor monitor = getShell().getDisplay().getPrimaryMonitor();
	    Rectangle monitorBounds = monitor.getClientArea();
        Point centerPoint= Geometry.centerPoint(monitorBounds);
        // The dialog is centred on the primary monitor's client area. For example, a 1920x1080
        // area at the origin has its centre at (960, 540), so a 600x400 dialog is placed at (660,
        // 340).
        return new Point(centerPoint.x - (initialSize.x / 2), 
        		centerPoint.y - (initialSize.y / 2));
	}

	protected Control createDialogArea(final Composite parent) 
	{
		final Composite composite = new Composite(parent, SWT.NONE);
		
		GridLayout layout = new GridLayout();
		layout.marginHeight = 5;
		layout.marginWidth = 5;
		layout.verticalSpacing = 0;
		layout.horizontalSpacing = 0;
		composite.setLayout(layout);
		composite.setLayoutData(new GridData(GridData.FILL_BOTH));
		
		composite.setFont(parent.getFont());
		
		final Label titleBarSeparator = new Label(composite, SWT.HORIZONTAL | SWT.SEPARATOR);
		GridData separatorGridData = new GridData(GridData.FILL_HORIZONTAL);	
		titleBarSeparator.setLayoutData(separatorGridData);		
		
		addDialogElements(composite);
		
		return composite;
	}
	
	/* (non-Javadoc)
	 * @see org.eclipse.jface.dialogs.Dialog#createButtonBar(org.eclipse.swt.widgets.Composite)
	 */
	protected Control createButtonBar(Composite parent) 
	{
		Composite composite = new Composite(parent, SWT.NULL);
		composite.setLayout(new FormLayout());
		composite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		composite.setFont(parent.getFont());
		Button showButton = new Button(composite, SWT.PUSH);
		showButton.setText(SHOW);
		showButton.addSelectionListener(this);
		showButton.setFocus();
		
		cancelButton = new Button(composite, SWT.PUSH);
		cancelButton.setText(CANCEL);
		cancelButton.addSelectionListener(this);
		
		FormData showData = new FormData();
		// The Show button sits GAP pixels left of Cancel, and Cancel is pinned 10 pixels from the
		// right and bottom edges.
		showData.right= new FormAttachment(cancelButton, - GAP);
		showData.bottom = new FormAttachment(100, -10);
		showData.width = getButtonWidth(showButton);
		showButton.setLayoutData(showData);
		
		FormData cancelData = new FormData();
		cancelData.right= new FormAttachment(100, -10);
		cancelData.bottom = new FormAttachment(100, -10);
		cancelData.width = getButtonWidth(cancelButton);
		cancelButton.setLayoutData(cancelData);
		
		return composite;
	}
	
	private int getButtonWidth(Button button) 
	{
		Point minSize = button.computeSize(SWT.DEFAULT, SWT.DEFAULT, true);
		
		// The button is at least as wide as the standard dialog button width, and wider if its
		// label needs more room.
		return Math.max(buttonWidthHint, minSize.x);
	}
	
	/**
	 * Adds the dialog elements to  the <tt>PreferencesDialog</tt>.
	 * @param parent the parent canvas
	 */
	private void addDialogElements(Composite parent)
	{
		Preferences prefs = padev.getPreferences();
		
		Composite scopeCanvas = new Composite(parent, SWT.NONE);
		GridData scopeData = new GridData(GridData.FILL_HORIZONTAL);
		scopeCanvas.setLayoutData(scopeData);
		scopeCanvas.addDisposeListener(this);
		scopeCanvas.setLayout(new FormLayout());
		
		// Create "from scope" canvas with scope table
		Group fromCanvas = new Group(scopeCanvas, SWT.NONE);
		fromCanvas.addDisposeListener(this);
		buildScopeTable(fromCanvas, Padev.FROM);
		
		// Create canvas to place "adopt selection" > and < buttons
		Composite adoptCanvas = new Composite(scopeCanvas, SWT.NONE);
		adoptCanvas.addDisposeListener(this);
		adoptCanvas.setLayout(new FormLayout());
		adoptFrom = new Button(adoptCanvas, SWT.PUSH);
		adoptFrom.setText("<"); //$NON-NLS-1$
		adoptFrom.setToolTipText(ADOPT_TOOLTIP);
		// The adopt button for a scope is enabled only while that scope is in "selected packages"
		// mode, matching the radio state set in buildScopeTable.
		adoptFrom.setEnabled(!prefs.useDefaultFromScope);
		adoptTo = new Button(adoptCanvas, SWT.PUSH);
		adoptTo.setText(">"); //$NON-NLS-1$
		adoptTo.setToolTipText(ADOPT_TOOLTIP);
		adoptTo.setEnabled(!prefs.useDefaultToScope);
		
		FormData aFromData = new FormData();
		aFromData.left= new FormAttachment(0, GAP);
		aFromData.right= new FormAttachment(100, -GAP);
		aFromData.top= new FormAttachment(0, GAP);
		adoptFrom.setLayoutData(aFromData);
		
		FormData aToData = new FormData();
		aToData.left = new FormAttachment(0, GAP);
		aToData.right = new FormAttachment(100, -GAP);
		aToData.top = new FormAttachment(adoptFrom, GAP);
		adoptTo.setLayoutData(aToData);
		
		SelectionListener adoptListener = new SelectionAdapter() {
				public void widgetSelected(SelectionEvent e) {
					
					if (e.getSource() == adoptTo) 
						adopt(fromScopeTable, toScopeTable, selectedToPackages);
					
					else if (e.getSource() == adoptFrom)
						adopt(toScopeTable, fromScopeTable, selectedFromPackages);
					
					checkForErrors();
				}
				
				private void adopt(Table from, Table to, Set<IPackageFragment> pkgs)
				{
					// Both scope tables are filled in pairs from the same package list, so row i
					// names the same package in each. Copying the check state by index depends on
					// that, and on both tables having the same item count.
					for (int i = 0; i < from.getItemCount(); i++) {
						boolean checked = from.getItem(i).getChecked();
						to.getItem(i).setChecked(checked);							
						if (checked) {
							pkgs.add(((PackageWrapper)to.getItem(i).getData()).getPackageFragment());
						}
						else {
							pkgs.remove(((PackageWrapper)
									to.getItem(i).getData()).getPackageFragment());
						}						
					}
				}
		};
		adoptFrom.addSelectionListener(adoptListener);
		adoptTo.addSelectionListener(adoptListener);
		
		// Create "to scope" canvas with scope table
		Group toCanvas = new Group(scopeCanvas, SWT.NONE);
		toCanvas.addDisposeListener(this);
		buildScopeTable(toCanvas, Padev.TO);
		
		Group externalProjectsGroup = new Group(parent, SWT.NONE);
		externalProjectsGroup.addDisposeListener(this);
		externalProjectsGroup.setLayout(new FormLayout());
		externalProjectsGroup.setLayoutData(
				new GridData(GridData.FILL_HORIZONTAL));
		externalProjectsGroup.setText(EXTERNAL_PROJECTS);
		externalProjectsGroup.setToolTipText(EXTERNAL_PROJECTS_TOOLTIP);
		
		externalTable = new Table(externalProjectsGroup, SWT.CHECK | SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL);
		FormData tableData = new FormData();
		tableData.left = new FormAttachment(0,  GAP);
		tableData.right = new FormAttachment(100, -GAP);
		tableData.top= new FormAttachment(0, GAP);
		tableData.bottom = new FormAttachment(100, -GAP);
		tableData.height=100;
		externalTable.setLayoutData(tableData);
		
		// Positioning of canvasses and buttons
		
		FormData fromData = new FormData();
		fromData.left = new FormAttachment(0, 0);
		fromData.top = new FormAttachment(0, GAP);
		fromData.bottom = new FormAttachment(100, -GAP);
		fromCanvas.setLayoutData(fromData);
		
		FormData adoptData = new FormData();
		adoptData.left =  new FormAttachment(fromCanvas, GAP);
		adoptData.right = new FormAttachment(toCanvas, -GAP);
		// The adopt buttons are centred vertically against the "from" group.
		adoptData.top  =  new FormAttachment(fromCanvas, GAP, SWT.CENTER);
		adoptCanvas.setLayoutData(adoptData);
				
		FormData toData = new FormData();
		toData.right = new FormAttachment(100, 0);
		toData.top = new FormAttachment(0, GAP);
		toData.bottom = new FormAttachment(100, -GAP);
		toCanvas.setLayoutData(toData);
		
		fillExternalTable();
		
		externalTable.addSelectionListener(new SelectionListener() {

			public void widgetDefaultSelected(SelectionEvent e) {
			}

			public void widgetSelected(SelectionEvent e) {
				// Only checkbox toggles count here. A plain row selection in the external table
				// leaves the project selection unchanged.
				if (e.item instanceof TableItem && e.detail == SWT.CHECK)
				{
					TableItem item = (TableItem)e.item;
					ProjectWrapper project = (ProjectWrapper)item.getData();
					
					if (item.getChecked()) {
						selectedProjects.add(project);
						selectedFromPackages.addAll(project.getScope(Padev.FROM));
						selectedToPackages.addAll(project.getScope(Padev.TO));
					} else {
						// Unchecking a project drops all of its package fragments from both scope
						// sets. Checking it again restores the scopes stored in the project, not
						// the previous dialog checks.
						selectedProjects.remove(project);
						List<IPackageFragment> packages = project.getPackageFragments();
						selectedFromPackages.removeAll(packages);
						selectedToPackages.removeAll(packages);
					}
					
					// The scope tables are rebuilt from selectedProjects, so the packages of a
					// newly checked project show up and those of an unchecked one disappear.
					fillScopeTables();
					checkForErrors();
					// This brings the dialog back to the front after the tables have been rebuilt.
					getShell().forceActive();
				}
			}
		});
		
		fillScopeTables();
	}
	
	/**
	 * Creates the widgets required to select the search scope
	 * inside the specified group.
	 * @param scopeGroup the parent canvas
	 * @param scopeType a <tt>String</tt> indicating wether the scope canvas
	 * 		is the "from" or the "to" canvas. <tt>scopeType</tt>
	 * 		has be equal to either <tt>"from"</tt> or <tt>"to"</tt>.
	 */
	private void buildScopeTable(Group scopeGroup, String scopeType) 
	{
		// Read the default settings
		boolean selectionEnabled;
		// Any scope type other than "from" takes the "to" preference.
		if (scopeType.equals(Padev.FROM))
			selectionEnabled = !padev.getPreferences().useDefaultFromScope;
		else 
			selectionEnabled = !padev.getPreferences().useDefaultToScope;
		
		scopeGroup.setLayout(new FormLayout());
		scopeGroup.setText(SEARCH_FOR + scopeType +"...");
		
		// Create "all" and "selected" radio buttons for the selection of a package to search for.
		Button radioAll = new Button(scopeGroup, SWT.RADIO);
		radioAll.setSelection(!selectionEnabled);
		radioAll.setText(ALL_PACKAGES);
		radioAll.setToolTipText(ALL_PACKAGES_TOOLTIP);			
		
		Button selected = new Button(scopeGroup, SWT.RADIO);
		selected.setSelection(selectionEnabled);
		selected.setText(SELECTED_PACKAGES);
		selected.setToolTipText(SELECTED_PACKAGES_TOOLTIP);
		
		// Create the table containing the packages of the scope, to allow
		// individual package selection
		
		final Table table = new Table(
				scopeGroup, SWT.CHECK | SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL);
		table.setEnabled(selectionEnabled);	
		
		// "Invert Selection" button is used to select all packages in the table that aren't selected, 
		// and vice versa.
		
		final Button invert = new Button(scopeGroup, SWT.PUSH);
	    invert.setText(INVERT);
	    invert.setEnabled(selectionEnabled);
	    invert.addSelectionListener(
	    		new SelectionAdapter(){
	    			public void widgetSelected(SelectionEvent e) {
	    				if (e.getSource() == toInvert) 
	    					invert(toScopeTable, selectedToPackages);
	    				else if (e.getSource() == fromInvert) 
	    					invert(fromScopeTable, selectedFromPackages);
	    				
	    				checkForErrors();
	    			}
	    			
	    			private void invert(Table table, Set<IPackageFragment> pkgs) {
	    				for (int i = 0; i < table.getItemCount(); i++) {
	    					
    						TableItem item = table.getItem(i);
    						if (item.getChecked()) {
    							item.setChecked(false);
    							pkgs.remove(((PackageWrapper)
    									item.getData()).getPackageFragment());
    						}								
    						else {
    							item.setChecked(true);
    							pkgs.add(((PackageWrapper)
    									item.getData()).getPackageFragment());
    						}
    					}
	    			}
	        });	
	    						
		SelectionListener scopeListListener = new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// A radio change delivers a selection event to both the newly selected and the
				// deselected button. Reacting only to events from the "selected" button therefore
				// covers both transitions, using its current state.
				if (e.getSource() == selected) { 
					table.setEnabled(selected.getSelection());
					// radioFromSelected, fromInvert and toInvert are assigned further down in this
					// method, before any event can reach this listener.
					if (selected == radioFromSelected) {
						adoptFrom.setEnabled(selected.getSelection());
						fromInvert.setEnabled(selected.getSelection());
					}
					else {
						adoptTo.setEnabled(selected.getSelection());
						toInvert.setEnabled(selected.getSelection());
					}
					
					checkForErrors();
				}
			}
		};
		
		radioAll.addSelectionListener(scopeListListener);
		selected.addSelectionListener(scopeListListener);
		
		if (scopeType.equals(Padev.FROM)) {
			radioFromSelected = selected;
			fromScopeTable = table;
			fromScopeTable.addSelectionListener(new SelectionListener() {
	
				public void widgetDefaultSelected(SelectionEvent e) {
				}
				public void widgetSelected(SelectionEvent e) {
					// This fires on both row selection and checkbox toggles. Each time, the set is
					// re-synced from the item's current check state.
					if (e.item instanceof TableItem) {
						TableItem item = (TableItem)e.item;
						if (item.getChecked()) 
							selectedFromPackages.add(((PackageWrapper)item.getData()).getPackageFragment());						
						else 
							selectedFromPackages.remove(((PackageWrapper)item.getData()).getPackageFragment());
						checkForErrors();
					}
				}
			});
			fromInvert = invert;
		}
		else {
			radioToSelected = selected;
			toScopeTable = table;
			toScopeTable.addSelectionListener(new SelectionListener() {

				public void widgetDefaultSelected(SelectionEvent e) {
				}

				public void widgetSelected(SelectionEvent e) {
					if (e.item instanceof TableItem) {
						TableItem item = (TableItem)e.item;
						if (item.getChecked()) 
							selectedToPackages.add(((PackageWrapper)item.getData()).getPackageFragment());						
						else 
							selectedToPackages.remove(((PackageWrapper)item.getData()).getPackageFragment());
						checkForErrors();
					}
				}
			});
			toInvert = invert;
		}
		
		FormData allData = new FormData();
		allData.left = new FormAttachment(0, GAP);
		allData.top = new FormAttachment(0, GAP);
		radioAll.setLayoutData(allData);
		
		FormData selectedData = new FormData();
		selectedData.left = new FormAttachment(0, GAP);
		selectedData.top = new FormAttachment(radioAll, GAP);
		selected.setLayoutData(selectedData);
		
		// Layouting
		
		FormData tableData = new FormData();
		tableData.left = new FormAttachment(0,  GAP);
		tableData.right = new FormAttachment(100, -GAP);
		tableData.top= new FormAttachment(selected, GAP);
		tableData.bottom = new FormAttachment(invert, -GAP);
		tableData.height=200;
		tableData.width=400;
		table.setLayoutData(tableData);
		
		FormData invertData = new FormData();
		invertData.left = new FormAttachment(0, GAP);
		invertData.bottom = new FormAttachment(100, -GAP);
		invertData.width = getButtonWidth(invert); 
		invert.setLayoutData(invertData);
	}
	
	/**
	 * Populates the external projects table with the projects other than the invoking one.
	 */
	private void fillExternalTable()
	{
		externalTable.removeAll();
		for (ProjectWrapper externalProject : getExternalProjects()) {
			TableItem item = new TableItem(externalTable, SWT.NONE);
			item.setText(externalProject.getJavaProject().getElementName());
			item.setData(externalProject);
			// New wrappers are built on every call, so whether a row is checked depends on
			// ProjectWrapper equality with the entries in selectedProjects.
			boolean checked = selectedProjects.contains(externalProject);
			item.setChecked(checked);
		}
	}
	
	/**
	 * Populates the scope tables.
	 */
	private void fillScopeTables() 
	{
		// Rebuilding drops all rows. Check states survive only through the selectedFromPackages
		// and selectedToPackages sets consulted in createItem.
		fromScopeTable.removeAll();
		toScopeTable.removeAll();
		
		for (ProjectWrapper project : selectedProjects) {
			List<PackageWrapper> packages = project.getPackageWrappers();
			Collections.sort(packages);
			for (PackageWrapper pw : packages) {
				createItem(pw, fromScopeTable, selectedFromPackages);
				createItem(pw, toScopeTable, selectedToPackages);
			}
		}
	}
	
	/**
	 * Creates and inserts a new item into the specified scope table.
	 * @param pw the package to insert into the scope table
	 * @param parent the parent table
	 * @param selection the set containing the previously selected
	 * 		package fragments to get the checkbox state from
	 */
	private void createItem(PackageWrapper pw, Table parent, Set<IPackageFragment> selection) {
		TableItem item = new TableItem(parent, SWT.NONE);
		item.setData(pw);
		// The first character of the path is dropped for display, so the path must be at least one
		// character long.
		item.setText(pw.getPath().substring(1));
		
		// restore selection
		item.setChecked(selection.contains(pw.getPackageFragment()));
		
		Image image;
		if (pw.hasErrors())
			image = ImageCache.getImage("images/package_err.gif");     //$NON-NLS-1$
		else
			image = ImageCache.getImage(ImageCache.PACKAGE);
		item.setImage(image);
	}

	public void widgetDefaultSelected(SelectionEvent e) 
	{
	}

	public void widgetSelected(SelectionEvent e) 
	{	
		if(e.getSource() instanceof Button){
			String text = ((Button) e.getSource()).getText();
			Preferences prefs = padev.getPreferences();
			
			// The pressed button is identified by its text, compared by identity with the label
			// constants that were passed to setText.
			if (text == CANCEL) {
				// Closes the parent shell, which also disposes this dialog's shell as its child.
				getParentShell().close();
			}
			
			else if(text == SHOW) {
				// If saving the editors does not succeed, nothing is transferred, no search runs
				// and the dialog stays open.
				if (!new RefactoringSaveHelper().saveEditors(getShell()))
					return;
				
				// transfer selections to Padev
				padev.setSelectedProjects(selectedProjects);
				setScopes(Padev.FROM);
				prefs.useDefaultFromScope = !radioFromSelected.getSelection();
				setScopes(Padev.TO);
				prefs.useDefaultToScope = !radioToSelected.getSelection();
				
				// search for dependencies
				ProgressMonitorDialog searchMonitor = new ProgressMonitorDialog(getShell());
				try {
					// The search is forked and cancelable. A cancel ends in InterruptedException
					// below and leaves this dialog open.
					searchMonitor.run(true, true, new IRunnableWithProgress() {
						public void run(IProgressMonitor monitor)
								throws InterruptedException {
							padev.startSearch(monitor);
						}
					});
				} 
				catch (InvocationTargetException ite) {
					searchMonitor.close();
					// The error box is parented to the parent shell rather than this dialog. The
					// method returns, so this dialog stays open and no viewer is created.
					MessageBox err = new MessageBox(getParentShell(), SWT.OK|SWT.ICON_ERROR);
                    err.setText("Error");
                    if (ite.getMessage() != null)
                    	err.setMessage("An error occured while searching for depenencies:\n" + ite.getMessage());
                    else
                    	err.setMessage("An unknown error occured while searching for dependencies.");
                    err.open();
                    return;
				}
				catch (InterruptedException e1) {
					searchMonitor.close();
					return;
				}
			
				// The viewer is created on the parent shell before this dialog's shell is closed.
				DependencyViewerPanel viewer = new GEFDependencyViewerPanel(getParentShell(), padev);
				
				getShell().close();
				viewer.open();
			}
		}
	}
	
	/**
	 * Checks for in-source compilation errors in the currently selected packages.  
	 */
	private void checkForErrors() 
	{
		Set<PackageWrapper> selectedPackages = new HashSet<PackageWrapper>();
		
		if (!radioFromSelected.getSelection()) {
			// Both tables hold the same packages, so if either scope is "all packages", every
			// listed package is in scope. Checking one whole table is then enough. Only when both
			// scopes use selection are the checked rows of both tables combined.
			for (TableItem item : fromScopeTable.getItems())
				selectedPackages.add((PackageWrapper)item.getData());
		}
		else if (!radioToSelected.getSelection()) {
			for (TableItem item : toScopeTable.getItems())
				selectedPackages.add((PackageWrapper)item.getData());
		}
		else {
			selectedPackages.addAll(getChecked(fromScopeTable));
			selectedPackages.addAll(getChecked(toScopeTable));
		}
		
		for (PackageWrapper pw : selectedPackages) {
			if (pw.hasErrors()) {
				setMessage("At least one selected package has errors. " +
					"The dependency evaluation might not be accurate.", IMessageProvider.WARNING);
				return;
			}
		}
		// A null message clears any earlier warning once no selected package has errors.
		setMessage(null, IMessageProvider.WARNING);
	}
	
	/**
	 * Determines the search scope for the specified scope and stores it in the
	 * currently selected projects.
	 * @param scopeType a <tt>String</tt> indicating wether the scope
	 * 		is the "from" or the "to" scope. <tt>scopeType</tt> has be
	 * 		equal to either <tt>"from"</tt> or <tt>"to"</tt>.
	 */
	private void setScopes(String scopeType) 
	{
		Set<PackageWrapper> checked;
		boolean useDefault;
		
		// Any scope type other than "from" or "to" leaves the projects untouched.
		if (scopeType.equals(Padev.FROM)) {
			checked = getChecked(fromScopeTable);
			useDefault = !radioFromSelected.getSelection();
		}
		else if (scopeType.equals(Padev.TO)) {
			checked = getChecked(toScopeTable);
			useDefault = !radioToSelected.getSelection();
		}
		else
			return;
			
		// With "all packages" chosen, each project gets a null scope. Otherwise it gets the
		// fragments of its own packages that are checked, which may be an empty set. Membership is
		// decided by PackageWrapper equality.
		for (ProjectWrapper project : selectedProjects) {
			if (useDefault) {
				project.setScope(null, scopeType);
			}
			else {
				Set<IPackageFragment> scopePackages = new HashSet<IPackageFragment>();
				for (PackageWrapper pw : project.getPackageWrappers())
					if (checked.contains(pw))
						scopePackages.add(pw.getPackageFragment());
				
				project.setScope(scopePackages, scopeType);
			}
		}
	}
	
	/**
	 * Returns the currently selected elements in the specified
	 * package table.
	 * @param table the package table
	 * @return a <tt>Set</tt> of objects indicating the selection 
	 * @param <T> the type of the package items
	 */
	private static <T> Set<T> getChecked(Table table) 
	{
		TableItem[] items = table.getItems();
		Set<T> selected = new HashSet<T>();
		
		for (int i = 0; i < items.length; i++) {				
			if (items[i].getChecked()) {	
				// This is an unchecked cast. The caller's element type must match what was stored
				// with setData, which in this class is always a PackageWrapper.
				selected.add((T)items[i].getData());
			}
		}
		
		return selected;
	}

	public void resourceChanged(IResourceChangeEvent event) 
	{
		final IResourceDelta change= event.getDelta();
		if (change == null)
			return;
		if (handleDelta(change)) {
			Display display= getShell().getDisplay();
			// Resource change notifications may arrive on a non-UI thread, so the widget work runs
			// on the display thread. syncExec holds the notifying thread until the tables have
			// been refreshed.
			display.syncExec(new Runnable() {
					public void run() {
						// reload affected projects and their packages
						Set<ProjectWrapper> deadProjects = new HashSet<ProjectWrapper>();
						for (ProjectWrapper project : selectedProjects) {
							if (project.getJavaProject().exists())
								project.updatePackageInformation();
							else if (padev.getPrimary().equals(project)){  // if deleted, quit.
								MessageBox err = new MessageBox(getShell(), SWT.OK|SWT.ICON_ERROR);
			                    err.setText("Error");
			                    err.setMessage("Project " + project.getJavaProject().getElementName() +
			                    	" has been deleted. Exiting.");
			                    err.open();
			                    getShell().close();
			                    return;
							}
							else
								deadProjects.add(project);
						}
						
						// remove deleted projects
						selectedProjects.removeAll(deadProjects);
						
						// fill new projects and packages into scope tables
						fillScopeTables();
						fillExternalTable();
						checkForErrors();
					}
				});	
		}
		return;
	}
	
	/**
	 * Determines whether folders or projects were added or removed
	 * in the specified delta, i.e. whether the scope tables need to be renewed.
	 * @param change the resource delta to examine
	 * @return <tt>true</tt> if a folder or project was added or removed
	 */
	private boolean handleDelta(IResourceDelta change) 
	{
		boolean changed = false;
		
		IResourceDelta[] children= change.getAffectedChildren();
		// Every child is visited even after a change has been found, so the whole delta tree is
		// walked. Only folders and projects that were added or removed count. Content changes do
		// not trigger a refresh.
		for (int i= 0; i < children.length; i++) {
			if (handleDelta(children[i]))
				changed = true;
		}
		
		IResource resource= change.getResource();
		if (resource instanceof IFolder || resource instanceof IProject) {
			if (change.getKind() == IResourceDelta.REMOVED)
				changed= true;	
		
			else if (change.getKind() == IResourceDelta.ADDED) 
				changed= true;
		}

		return changed;
	}
	
	/**
	 * Returns all projects of the currently opened <tt>IJavaModel</tt>
	 * that are not the invoking one.
	 * @return  all other projects of the current <tt>IJavaModel</tt>, sorted.
	 */
	private List<ProjectWrapper> getExternalProjects() 
	{
		List<ProjectWrapper> externals = new ArrayList<ProjectWrapper>();
		
		try {
			ProjectWrapper invokingProject = padev.getPrimary();
			IJavaProject invokingJavaProject = invokingProject.getJavaProject();
			
			// Scan the workspace for Java projects
			IJavaProject[] projects = invokingJavaProject.getJavaModel().getJavaProjects();
			for (IJavaProject project : projects) {
				if (!project.equals(invokingJavaProject)) {
					externals.add(new ProjectWrapper(padev, project, true));
				}
			}
		}
		catch(JavaModelException e) {
		}
		
		Collections.sort(externals);
		return externals;
	}
	
	public void widgetDisposed(DisposeEvent e) 
	{
		// This listener is attached to the shell and to several composites. Each disposal also
		// disposes that composite's direct children.
		if (e.getSource() instanceof Composite) {
			for (Control child : ((Composite)e.getSource()).getChildren()) {
				child.dispose();		
			}
		}
		
		// Only the shell's disposal unregisters the workspace listener, matching the registration
		// in the constructor.
		if (e.getSource() == getShell()) {
			ResourcesPlugin.getWorkspace().removeResourceChangeListener(this);
		}
	}
}
