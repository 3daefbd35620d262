/*
 * Renders one dependency describer as a row of SWT widgets: an icon, a description and, where the
 * dependency allows it, buttons that start the Invert Dependency or Infer Type refactoring. The
 * constructor first checks the describer against the viewer's preferences and disposes itself if
 * the describer is hidden. Otherwise it builds its panels and then creates a hidden item for each
 * shown child, placed in the same parent composite and indented 20 pixels further. Clicking the
 * tree icon, or calling setExpanded, shows or hides those sibling items, recursing when asked. A
 * button click saves dirty editors, builds an InferTypeRefactoring from the selected dependency
 * and hands its wizard to the viewer panel.
 */
package org.alviNex.padev.ui;

import java.util.LinkedList;
import java.util.List;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.jdt.core.IPackageFragment;
import org.eclipse.jdt.core.IType;
import org.eclipse.jdt.core.dom.IBinding;
import org.eclipse.jdt.core.dom.ITypeBinding;
import org.eclipse.jdt.internal.ui.javaeditor.EditorUtility;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.alviNex.inferType3.InferTypeRefactoring;
import org.alviNex.inferType3.internal.ui.InferTypeWizard;
import org.alviNex.inferType3.internal.util.ConversionUtil;
import org.alviNex.inferType3.internal.util.RefactoringSaveHelper;
import org.alviNex.padev.Preferences;
import org.alviNex.padev.model.Padev;
import org.alviNex.padev.model.dependency.Dependency;
import org.alviNex.padev.model.dependency.DependencyDescriber;
import org.alviNex.padev.model.dependency.DependencyInformation;
import org.alviNex.padev.model.dependency.Lollipop;
import org.alviNex.padev.model.dependency.SelectedDependency;
import org.alviNex.padev.model.dependency.Socket;
import org.alviNex.padev.model.dependency.TypeDecouplingProvider;
import org.alviNex.padev.util.ImageCache;

public class DependencyListItem extends Composite implements DisposeListener {
	
	private static final String INVERT = "Invert Dependency";
	private static final String INFER_TYPE = "Infer Type";
	/**
	 * Extra left indent in pixels per tree level; for example, a grandchild of a top-level item is
	 * indented 40.
	 */
	private static final int INDENT = 20;
	
	/**
	 * Describer shown by this row; stays null when the constructor disposed the item after
	 * filtering.
	 */
	private DependencyDescriber data;
	/**
	 * Whether child items are currently shown; starts false because children are created hidden.
	 */
	private boolean expanded = false;
	private Label treeIcon;
	/**
	 * Sub-items that passed the filter. They are siblings in the same parent composite, not
	 * children of this widget, and this stays null only when the constructor returned early.
	 */
	private List<DependencyListItem> children = null;
	private DependencyViewerPanel viewer;
	

	public DependencyListItem(Composite parent, DependencyDescriber data, DependencyViewerPanel viewer) {
		this(parent, data, viewer, 0, true);
	}

	/**
	 * indent is the left offset of the description and button panels; visible is true for
	 * top-level rows and false for children until their parent expands.
	 */
	private DependencyListItem(Composite parent, DependencyDescriber data, DependencyViewerPanel viewer, int indent, boolean visible) {
		super(parent, SWT.NONE);
		this.viewer = viewer;
		// super() has to run first, so a filtered describer still yields a widget, which is
		// disposed at once and left without content or children.
		if (!showDependency(data)) {
			dispose();
			return;
		}
		this.data = data;
		GridLayout layout = new GridLayout(1, false);
		layout.horizontalSpacing = 0;
		layout.verticalSpacing = 0;
		layout.marginHeight = 0;
		setLayout(layout);
		GridData layoutData = new GridData();
		layoutData.grabExcessHorizontalSpace = true;
		setLayoutData(layoutData);
		this.setBackground(ColorConstants.listBackground);
		
		// main panel; description, tree button, Phew; but not the buttons
		Composite descriptionPanel = new Composite(this, SWT.NONE);
		GridLayout descLayout = new GridLayout(2, false);
		descLayout.marginHeight = 0;
		descriptionPanel.setLayout(descLayout);
		GridData descriptionData = new GridData();
		descriptionData.horizontalIndent = indent;
		descriptionData.grabExcessHorizontalSpace = true;
		descriptionPanel.setLayoutData(descriptionData);
		descriptionPanel.setBackground(ColorConstants.listBackground);
		descriptionPanel.addDisposeListener(this);
		// Children pass false, so sub-items stay hidden until the parent is expanded.
		setVisible(visible);
		
		if (data instanceof DependencyInformation) {
			// DependencyInformation class
			DependencyInformation depInfo = (DependencyInformation)data;
			treeIcon = new Label(descriptionPanel, SWT.NONE);
			treeIcon.setBackground(ColorConstants.listBackground);
			// The branches are tested in order and the first match picks the icon and tooltip, so
			// both single-kind cases are checked before the combined chain-and-indirect mask.
			if (depInfo.containsType(Dependency.TYPE_INDIRECT, Dependency.TYPE_CHAIN)) {
				// only indirect reference
				treeIcon.setImage(ImageCache.getImage(ImageCache.SOURCE_LIGHT));
				treeIcon.setToolTipText("Indirect Dependency");
			} else if (depInfo.containsType(Dependency.TYPE_CHAIN, Dependency.TYPE_INDIRECT)) {
				// only direct reference
				treeIcon.setImage(ImageCache.getImage(ImageCache.SOURCE_CHAIN));
				treeIcon.setToolTipText("Chained Dependency");
			} else if (depInfo.containsType(Dependency.TYPE_CHAIN | Dependency.TYPE_INDIRECT, 0)) {
				// both
				treeIcon.setImage(ImageCache.getImage(ImageCache.SOURCE_LIGHT_CHAIN));
				treeIcon.setToolTipText("Chained, Indirect Dependency");
			} else {
				treeIcon.setImage(ImageCache.getImage(ImageCache.SOURCE));
				treeIcon.setToolTipText("Dependency");
			}
			depInfo.createDescription(descriptionPanel);
			final SelectedDependency listData = getListData(depInfo);
			// The button panel is built only when at least one refactoring is possible, so rows
			// without actions get no empty panel.
			if (listData != null && (listData.canInvert() || listData.canInvokeIT())) {
				// additional buttons for inverting etc.
				Composite buttonPanel = new Composite(this, SWT.NONE);
				buttonPanel.setLayout(new GridLayout(2, false));
				GridData buttonData = new GridData();
				buttonData.horizontalIndent = indent;
				buttonData.grabExcessHorizontalSpace = true;
				buttonPanel.setLayoutData(buttonData);
				buttonPanel.setBackground(ColorConstants.listBackground);
				if (listData.canInvert()) {
					Button invertButton = new Button(buttonPanel, SWT.NONE);
					invertButton.setText(INVERT);
					invertButton.addSelectionListener(new SelectionListener() {
						public void widgetDefaultSelected(SelectionEvent e) {}
						public void widgetSelected(SelectionEvent e) {
							// true selects Invert Dependency; the Infer Type button below passes
							// false.
							startRefactoring(listData, true);
						}
					});
				}
				if (listData.canInvokeIT()) {
					Button inferTypeButton = new Button(buttonPanel, SWT.NONE);
					inferTypeButton.setText(INFER_TYPE);
					inferTypeButton.addSelectionListener(new SelectionListener() {
						public void widgetDefaultSelected(SelectionEvent e) {}
						public void widgetSelected(SelectionEvent e) {
							startRefactoring(listData, false);
						}
					});
				}
			}
		} else {
			// e.g. model or package 
			if (data.hasChildren()) {
				// create tree button if children exist
				treeIcon = new Label(descriptionPanel, SWT.NONE);
				treeIcon.setBackground(ColorConstants.listBackground);
				treeIcon.setImage(ImageCache.getImage(ImageCache.EXPAND_FILLED));
				// Only rows that are not DependencyInformation and that have children get a
				// clickable tree icon; a mouse press toggles expansion and lays out the parent
				// again.
				treeIcon.addMouseListener(new MouseAdapter() {
					public void mouseDown(MouseEvent e) {
						reverseExpanded();
					}
				});
			}
			// The returned description control also gets this dispose listener, so its own
			// children are disposed with it.
			data.createDescription(descriptionPanel).addDisposeListener(this);
			if (data instanceof TypeDecouplingProvider) {
				// add "Invert Dependency" for type decoupling
				DependencyInformation info = ((TypeDecouplingProvider)data).getTypeDecouplingInfo();
				// The invert button appears only when the decoupling info exists, carries the
				// decoupling type and can be turned into a SelectedDependency.
				if (info != null && info.containsType(Dependency.TYPE_DECOUPLING, 0)) {
					final SelectedDependency listData = getListData(info);
					if (listData != null) {
						// button panel
						Composite buttonPanel = new Composite(this, SWT.NONE);
						buttonPanel.setLayout(new GridLayout(2, false));
						GridData buttonData = new GridData();
						buttonData.horizontalIndent = indent;
						buttonData.grabExcessHorizontalSpace = true;
						buttonPanel.setLayoutData(buttonData);
						buttonPanel.setBackground(ColorConstants.listBackground);
						// "Invert Dependency"
						Button invertButton = new Button(buttonPanel, SWT.NONE);
						invertButton.setText(INVERT);
						invertButton.addSelectionListener(new SelectionListener() {
							public void widgetDefaultSelected(SelectionEvent e) {}
							public void widgetSelected(SelectionEvent e) {
								startRefactoring(listData, true);
							}
						});
						buttonPanel.addDisposeListener(this);
					}
				}
			}
		}
		addDisposeListener(this);
		// Children are added to parent, not to this item, so they form the following rows of the
		// same list; each child passes the same parent on, which keeps every level in one flat
		// grid.
		createChildren(parent, indent + INDENT);
	}

	private void reverseExpanded() {
		// only with tree button
		setExpanded(!this.expanded, false);
		this.getParent().layout();
	}

	void setExpanded(boolean expanded, boolean all) {
		// only with tree button; data.hasChildren() == true
		if (data.hasChildren() && this.expanded != expanded) {
			this.expanded = expanded;
			if (expanded) {
				treeIcon.setImage(ImageCache.getImage(ImageCache.COLLAPSE_FILLED));
				setChildrenVisible(true, all);
			} else {
				treeIcon.setImage(ImageCache.getImage(ImageCache.EXPAND_FILLED));
				// Collapsing always recurses with all=true, so grandchildren shown by an earlier
				// expand do not stay visible under a hidden parent.
				setChildrenVisible(false, true);
			}
		}
	}

	private void createChildren(Composite parent, int indent) {
		// A fresh list is assigned even when there are no children, so setChildrenVisible iterates
		// an empty list instead of null.
		children = new LinkedList<DependencyListItem>();
		if (!data.hasChildren()) {
			return;
		}
		for (DependencyDescriber info : data.getChildren()) {
			// Checking here keeps items that would dispose themselves out of children.
			if (showDependency(info)) {
				DependencyListItem child = new DependencyListItem(parent, info, viewer, indent, false);
				children.add(child);
			}
		}
	}
	
	/**
	 * For Socket and Lollipop kinds, TYPE_TO_INTERFACE is always added to the contained mask. For
	 * other kinds it goes into notContained when showLollipops is set and into contained otherwise.
	 * For example, a contained mask of TYPE_USES becomes TYPE_USES | TYPE_TO_INTERFACE.
	 */
	boolean showDependency(DependencyDescriber dep) {
		// The preference masks are copied into int locals, so adding TYPE_TO_INTERFACE below never
		// changes the stored preferences.
		Preferences pref = viewer.getPreferences();
		int contained = pref.getContained();
		int notContained = pref.getNotContained();
		if (dep instanceof Socket || dep instanceof Lollipop || 
				dep instanceof Socket.SocketInformation || dep instanceof Lollipop.LollipopInformation) {
			// Lollipops and chained sockets are also chained dependencies,
			// but should not be hidden automatically, may be hidden by preferences
			if (dep.containsType(contained | Dependency.TYPE_TO_INTERFACE, notContained)) {
				return true;
			}
		} else {
			// all other chained dependencies should be hidden
			if (pref.showLollipops) {
				notContained = notContained | Dependency.TYPE_TO_INTERFACE;
			} else {
				contained = contained | Dependency.TYPE_TO_INTERFACE;
			}
			if (dep.containsType(contained, notContained)) {
				return true;
			}
		}
		return false;
	}
	
	private void setChildrenVisible(boolean visible, boolean all) {
		for (DependencyListItem child : children) {
			child.setVisible(visible);
			if (all) {
				child.setExpanded(visible, all);
			}
		}
	}

	/**
	 * Returns null when the dependency has no binding or when reading the compilation unit's types
	 * throws; callers then show no buttons.
	 */
	private static SelectedDependency getListData(DependencyInformation info) {
		IBinding binding = info.getBinding();
		if (binding == null) {
			return null;
		}
		ITypeBinding declaringClass = info.getDeclaringClass();
		// create dependency list data
		SelectedDependency dld;
		// Type decoupling applies only to a binding of kind TYPE; every other case builds the
		// object from the info, with the declaring class when it is known.
		if (info.containsType(Dependency.TYPE_DECOUPLING, 0) && binding.getKind() == IBinding.TYPE) {
			// type decoupling
			if (declaringClass == null) {
				// Without a declaring class, the binding of the compilation unit's first type is
				// used; if the unit declares no types, declaringClass stays null.
				try {
					IType[] types = info.getCompilationUnit().getTypes();
					if (types != null && types.length > 0) {
						declaringClass = ConversionUtil.getTypeBinding(types[0]);
					}
				} catch (Exception e) {
					return null;
				}
			}
			dld = new SelectedDependency(declaringClass, info.getCompilationUnit(), info);
		} else {
			if (declaringClass != null) {
				dld = new SelectedDependency(info, declaringClass);
			} else {
				dld = new SelectedDependency(info);
			}
		}
		// Both setters run on every returned object, before the constructor reads canInvert and
		// canInvokeIT.
		dld.setCanInvert();
		dld.setCanInvokeIT();
		return dld;
	}

	private void startRefactoring(SelectedDependency listData, boolean invert) {
		// first, save all unsaved editors, as used by the RefactoringSaveHelper
		if (EditorUtility.getDirtyEditors(false).length != 0) {
			if (!new RefactoringSaveHelper().saveEditors(getShell()))
				return;
		}
		// create InferTypeRefactoring
		final InferTypeRefactoring refactoring = new InferTypeRefactoring(listData);
		// create InferTypeWizard
		String title = null;
		if (invert) {
			DependencyInformation info = listData.getDependencyInformation();
			// For inversion, the refactoring's new package name is set to the package of the
			// dependency's compilation unit when that package is found.
			IPackageFragment pkg = Padev.getPackageFragment(info.getCompilationUnit());
			if (pkg != null) {
				refactoring.setNewPackageName(pkg.getElementName());
			}
			refactoring.setIgnoreSuperfluousMethods(true);
			title = INVERT;
		} else {
			title = INFER_TYPE;
		}
		final InferTypeWizard wizard = new InferTypeWizard(refactoring);
		// The viewer panel opens the wizard; the title matches the text of the clicked button.
		viewer.startRefactoring(wizard, title);
	}

	/**
	 * Registered on this item, its description panel, the description control and the decoupling
	 * button panel; disposing any of them disposes its direct child controls. Sub-items are
	 * siblings, so they are not reached here.
	 */
	public void widgetDisposed(DisposeEvent e) {
		if (e.widget instanceof Composite) {
			for (Control child : ((Composite)e.widget).getChildren()) {
				child.dispose();
			}
		}
	}
}
