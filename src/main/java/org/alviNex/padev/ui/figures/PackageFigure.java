/*
 * Draws a package node as an opaque box holding a header row and an optional types section. The
 * header has the package name label, with icon and tooltip, plus a show/hide toggle when the edit
 * part reports subpackages. The types section carries a toggle and, when expanded, one label per
 * type sorted by name. Clicking the types toggle flips typesShown, rebuilds the section and calls
 * fireUpdateUI on the model wrapper; rebuild re-runs both builders. Selection thickens the border
 * and fires SELECTION_CHANGED, and hiding the figure clears it.
 */
package org.alviNex.padev.ui.figures;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.Label;
import org.eclipse.draw2d.LineBorder;
import org.eclipse.draw2d.MarginBorder;
import org.eclipse.draw2d.MouseEvent;
import org.eclipse.draw2d.MouseListener;
import org.eclipse.draw2d.ToolbarLayout;
import org.eclipse.jdt.core.IType;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.alviNex.padev.model.PackageWrapper;
import org.alviNex.padev.ui.editparts.ConnectionPart;
import org.alviNex.padev.ui.editparts.DependencyConnectionPart;
import org.alviNex.padev.ui.editparts.PackagePart;
import org.alviNex.padev.util.ImageCache;

public class PackageFigure extends Figure implements SelectableFigure {

    private static Font smallFont;

    private static Font normalFont;

    static {
        // Both fonts are made once when the class loads and are shared by every package figure.
        smallFont = new Font(null, "Arial", 7, SWT.NORMAL);//$NON-NLS-1$
        normalFont = new Font(null, "Arial", 8, SWT.NORMAL);//$NON-NLS-1$
    }

    private static final int NORMAL_LINE_WIDTH = 1;

    private static final int BOLD_LINE_WIDTH = 2;

    private static final Color BKG_COLOR = new Color(null, 255, 255, 204);

    /**
     * Starts false, so a new figure shows only the "Show Types..." toggle until it is clicked.
     */
    private boolean typesShown = false;

    private Label packageNameLabel;

    private SeparatorFigure typesFigure;

    private PackageWrapper packageWrapper;

    /**
     * Picks the icon of the subpackage toggle; it changes only through setSubpackagesHidden.
     */
    private boolean subpackagesHidden = false;

    private Figure headerFigure;

    private PackagePart packagePart;

    private boolean selected = false;

    public PackageFigure(PackagePart packagePart) {

        this.packagePart = packagePart;

        // The wrapper is read once here; later rebuilds use this same object.
        packageWrapper = packagePart.getModel();

        setBorder(new LineBorder(ColorConstants.black, NORMAL_LINE_WIDTH));

        setOpaque(true);

        setBackgroundColor(BKG_COLOR);

        // packageName

        packageNameLabel = new Label();
        packageNameLabel.setFont(normalFont);
        packageNameLabel.setText(packageWrapper.getName());
        // A tooltip is attached only when the wrapper's toString gives non-empty text.
        if (!packageWrapper.toString().equals("")) {//$NON-NLS-1$
            ToolTipFigure toolTip = new ToolTipFigure(packageWrapper.toString());
            packageNameLabel.setToolTip(toolTip);
        }

        // The header is added before any types section, so it stays the first child.
        headerFigure = new Figure();
        buildHeaderFigure();
        add(headerFigure);

        // One section figure is kept for the whole life of the figure; buildTypesFigure empties
        // and refills it.
        typesFigure = new SeparatorFigure();

        buildTypesFigure();

        addMouseListener(new MouseListener.Stub() {

            @Override
            public void mousePressed(MouseEvent me) {
                me.consume();
            }

            @Override
            public void mouseReleased(MouseEvent me) {
                me.consume();
                setSelected(true);
            }

        });

        layout();
    }

    public void rebuild() {
        buildHeaderFigure();
        buildTypesFigure();
    }

    private void buildTypesFigure() {

        // Sorting a copy leaves the order of the wrapper's own collection untouched.
        List<IType> types = new ArrayList<IType>(packageWrapper.getTypes());
        Collections.sort(types, new TypeComparator());

        // Emptying first keeps repeated rebuilds from stacking duplicate labels.
        typesFigure.removeAll();

        if (!types.isEmpty()) {
            // The expand icon shows while types are hidden and the collapse icon while they are
            // listed.
            Label l = getExpandCollapseLabel(!typesShown,
                    new MouseListener.Stub() {

                        @Override
                        public void mousePressed(MouseEvent me) {
                            me.consume();
                        }

                        @Override
                        public void mouseReleased(MouseEvent me) {
                            me.consume();
                            // The flag flips before the rebuild, so the section and label text
                            // reflect the new state.
                            typesShown = !typesShown;
                            buildTypesFigure();
                            packageWrapper.fireUpdateUI();
                        }
                    });
            l.setText(typesShown ? "Hide Types..." : "Show Types...");// $NON-NLS-1$//$NON-NLS-2$
            typesFigure.add(l);

            if (typesShown) {
                for (IType type : types) {
                    Label typeFigure = new Label(type.getTypeQualifiedName(),
                            ImageCache.getIcon(type));
                    typeFigure.setBorder(new MarginBorder(0, 5, 0, 0));
                    typesFigure.add(typeFigure);
                }
            }
            add(typesFigure);
            // The name icon tracks content: a package with types gets the plain package icon, an
            // empty one the root or empty icon.
            packageNameLabel.setIcon(ImageCache
                    .getImage(ImageCache.PACKAGE));
        } else {
            // A package that has lost all its types drops its types section.
            if (typesFigure.getParent() == this)
                remove(typesFigure);
            if (packageWrapper.isRoot()) {
                packageNameLabel.setIcon(ImageCache
                        .getImage(ImageCache.PACKAGE_SOURCE));
            } else {
                packageNameLabel.setIcon(ImageCache
                        .getImage(ImageCache.PACKAGE_EMPTY));
            }
        }
    }

    private void buildHeaderFigure() {

        // The header is cleared and its layout recreated on every call, so it can be rebuilt any
        // number of times.
        headerFigure.removeAll();

        // A horizontal layout puts the name and the toggle side by side, top-left aligned with no
        // gap.
        ToolbarLayout headerLayout = new ToolbarLayout(true);
        headerLayout.setMinorAlignment(ToolbarLayout.ALIGN_TOPLEFT);
        headerLayout.setStretchMinorAxis(false);
        headerLayout.setSpacing(0);
        headerFigure.setLayoutManager(headerLayout);
        headerFigure.setOpaque(false);

        headerFigure.add(packageNameLabel);

        // add the "Hide subpackages" button
        if (!packagePart.getSubpackages().isEmpty()) {

            MouseListener listener = new MouseListener.Stub() {

                @Override
                public void mousePressed(MouseEvent me) {
                    me.consume();
                }

                @Override
                public void mouseReleased(MouseEvent me) {
                    me.consume();
                    reverseSubpackagesDisplay();
                }
            };

            // The expand icon shows while subpackages are hidden.
            Label hideSubpackagesLabel = getExpandCollapseLabel(
                    subpackagesHidden, listener);
            hideSubpackagesLabel.setToolTip(new ToolTipFigure(
                    "Show/Hide Subpackages"));//$NON-NLS-1$
            headerFigure.add(hideSubpackagesLabel);

        }
    }

    /**
     * Shared by both toggles: picks the expand or collapse image and attaches the given listener.
     */
    private static Label getExpandCollapseLabel(boolean expand,
            MouseListener mouseListener) {
        Label l = new Label(expand ? ImageCache.getImage(ImageCache.EXPAND)
                : ImageCache.getImage(ImageCache.COLLAPSE));
        l.setFont(smallFont);
        l.addMouseListener(mouseListener);
        return l;
    }

    private void reverseSubpackagesDisplay() {
        // The request goes to the edit part using this figure's current flag; the flag is not
        // changed here, so the header rebuilt next shows the new icon only if setSubpackagesHidden
        // has been called by then.
        packagePart.setSubpackagesHidden(!subpackagesHidden);
        buildHeaderFigure();
        packageWrapper.fireUpdateUI();
    }

    @Override
    public void setVisible(boolean visible) {
        // A hidden figure is deselected, which also fires SELECTION_CHANGED if it had been
        // selected.
        super.setVisible(visible);
        if (!visible) {
            setSelected(false);
        }
    }

    public void setSubpackagesHidden(boolean hidden) {
        subpackagesHidden = hidden;
        buildHeaderFigure();
    }

    public Label getPackageNameLabel() {
        return packageNameLabel;
    }

    public void setSelected(boolean b) {
        if (selected == b) {
            return;
        }
        selected = b;
        int lineWidth = selected ? BOLD_LINE_WIDTH : NORMAL_LINE_WIDTH;
        // A new border replaces the old one because the width is fixed when a LineBorder is
        // created; repaint makes the change show at once.
        setBorder(new LineBorder(ColorConstants.black, lineWidth));
        repaint();
        firePropertyChange(SELECTION_CHANGED, !b, b);
    }

    public boolean isSelected() {
        return selected;
    }

    /**
     * @return the source and target dependency, socket and lollipop connections
     */
    public List<DependencyConnectionPart> getDependencies() {
        // A set drops a connection that shows up among both source and target connections, such as
        // one from the package to itself.
        Set<DependencyConnectionPart> conns = new HashSet<DependencyConnectionPart>();

        for (ConnectionPart conn : packagePart.getSourceConnections()) {
            if (conn.getType() == ConnectionPart.DEPENDENCY_CONNECTION
                    || conn.getType() == ConnectionPart.SOCKET_CONNECTION
                    || conn.getType() == ConnectionPart.LOLLIPOP_CONNECTION) {
                // The cast relies on these types always being DependencyConnectionParts.
                conns.add((DependencyConnectionPart) conn);
            }
        }

        for (ConnectionPart conn : packagePart.getTargetConnections()) {
            if (conn.getType() == ConnectionPart.DEPENDENCY_CONNECTION
                    || conn.getType() == ConnectionPart.SOCKET_CONNECTION
                    || conn.getType() == ConnectionPart.LOLLIPOP_CONNECTION) {
                conns.add((DependencyConnectionPart) conn);
            }
        }

        // The list's order follows the HashSet and is not sorted.
        return new ArrayList<DependencyConnectionPart>(conns);
    }

    /**
     * Orders types by plain String comparison of their type-qualified names, so the order is
     * case-sensitive, with uppercase letters before lowercase.
     */
    private class TypeComparator implements Comparator<IType> {
        public int compare(IType t1, IType t2) {
            return t1.getTypeQualifiedName().compareTo(t2.getTypeQualifiedName());
        }
    }


}
