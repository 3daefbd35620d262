package org.alviNex.padev.ui.boxview.layout;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.eclipse.draw2d.Connection;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.Label;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.draw2d.graph.Path;
import org.alviNex.padev.model.dependency.Dependency;
import org.alviNex.padev.ui.editparts.ConnectionPart;
import org.alviNex.padev.ui.editparts.DependencyConnectionPart;
import org.alviNex.padev.ui.editparts.InterfacePart;
import org.alviNex.padev.ui.editparts.NodePart;
import org.alviNex.padev.ui.editparts.PackagePart;
import org.alviNex.padev.ui.figures.DependencyConnectionFigure;
import org.alviNex.padev.ui.figures.PackageFigure;
import org.alviNex.padev.ui.figures.SeparatorFigure;
import org.alviNex.padev.ui.layout.DiagramLayout;

public class BoxLayout extends DiagramLayout {
	/**
	 * Gaps in pixels. Inside packages BIG_GAP is scaled by pref.gapMultiplicator; between
	 * top-level packages it is not.
	 */
	private static final int BIG_GAP = 4;
	
	private static final int SMALL_GAP = 2;

	protected void convertFromDiagram() {
		Dimension dim = new Dimension(0, 0);
		
		/* consecutively layout every top level PackageFigure side by side,
		 * separated by BIG_GAP.
		 */
		for (NodePart part : parts) {
			if (part instanceof PackagePart) {
				PackagePart pp = (PackagePart) part;
				if (pp.getSuperPackage() == null) {
					// Only dim.width is used here. Each top-level package starts right of the
					// previous one plus BIG_GAP. With widths 100 and 60 they sit at x=0 and x=104.
					dim.expand(layoutPackage(pp.getFigure(), dim.width, 0));
					dim.width += BIG_GAP;
				}
				
				// pwToPart must be complete before layoutInterfaces looks up declaring packages.
				pwToPart.put(pp.getModel(), pp);
			}
		}
		
		// Must follow package layout, because lollipops are placed from the declaring package
		// bounds.
		int minX = layoutInterfaces();
		
		/* get the actual size of all parts to calculate correct tracks for the
		 * nodes. Also synchronize them to the actual layout (again) by
		 * calculating.
		 */
		for (NodePart part : parts) {
			// Hidden parts get no bounds entry. createEdge routes to their visible package
			// instead.
			if (part.isHidden()) {
				continue;
			}
			
			// A lollipop left of x=0 shifts top-level packages and interfaces right by -minX.
			if (minX < 0 && (part instanceof PackagePart && ((PackagePart) part).getSuperPackage() == null || part instanceof InterfacePart)) {
				IFigure figure = part.getFigure();
				Rectangle rect = figure.getBounds();
				figure.setBounds(rect.getTranslated(-minX, 0));
			}
			
			Rectangle rect = new Rectangle();
			// A package endpoint is its name label at preferred size, matching the anchor owner
			// used by BoxDependencyConnectionPart.
			if (part instanceof PackagePart) {
				Label l = ((PackagePart) part).getFigure().getPackageNameLabel();
				Point loc = l.getBounds().getLocation();
				rect.x = loc.x;
				rect.y = loc.y;
				rect.setSize(l.getPreferredSize());
			} else if (part instanceof InterfacePart) {
				Rectangle bounds = part.getFigure().getBounds();
				rect.x = bounds.x;
				rect.y = bounds.y;
				rect.width = bounds.width;
				rect.height = bounds.height;
			}
			partToBoundsMap.put(part, rect);
		}
		
		/* calculate tracks between all visible endpoints of dependency,
		 * super, use, and lollipop connections.
		 */
		for (NodePart sourcePart : parts) {
			for (ConnectionPart connection : sourcePart.getSourceConnections()) {
				createEdge((DependencyConnectionPart) connection);
			}
		}
	}

	/**
	 * Places all lollipops near the declaring package.
	 * 
	 * @return smallest x value of an lollipop
	 */
	private int layoutInterfaces() {
		// Starts at 0, so the result is never positive.
		int minX = 0;
		List<InterfacePart> interfaceParts = new LinkedList<InterfacePart>();
		Map<PackagePart, Integer> ppToInterCount = new HashMap<PackagePart, Integer>();
		
		for (NodePart part : parts) {
			if (part instanceof PackagePart) {
				ppToInterCount.put((PackagePart) part, 0);
			} else if (part instanceof InterfacePart) {
				interfaceParts.add((InterfacePart) part);
			}
		}
		
		for (InterfacePart inter : interfaceParts) {
			// Lollipops of a hidden package stack beside its nearest visible package.
			PackagePart declaringPP = getVisiblePackage(pwToPart.get(inter.getModel().getOwner()));
			IFigure interFig = inter.getFigure();
			Rectangle declaringBounds = declaringPP.getFigure().getBounds();
			Rectangle bounds = interFig.getBounds();
			Dimension interFigDim = interFig.getPreferredSize();
			// Each lollipop sits at least 25 px left of the package, and each one stacks 25 px
			// below the previous. The third lollipop of a package lands at y+50.
			int deltaY = ppToInterCount.get(declaringPP);
			// get next free spot beside the declaring package
			bounds = new Rectangle(
					declaringBounds.x - Math.max(bounds.width, 25),
					declaringBounds.y + deltaY,
					interFigDim.width,
					interFigDim.height);
			deltaY += 25;
			ppToInterCount.put(declaringPP, deltaY);
			interFig.setBounds(bounds);
			minX = Math.min(minX, bounds.x);
		}
		
		return minX;
	}
	
	/**
	 * Recursive method to place a figure of a package. The position will be
	 * under all potential super packages and below the previous package.
	 * 
	 * @param figure the figure of the currently layouted package
	 * @param x the left position of the currently layouted package
	 * @param y the top position of the currently layouted package
	 * 
	 * @return the size of this package
	 */	
	private Dimension layoutPackage(PackageFigure figure, int x, int y) {
		Dimension dim;		
		// Padding around and between child packages.
		int big = pref.gapMultiplicator * BIG_GAP;
		
		// place the figure
		figure.setLocation(new Point(x, y));
		
		// layout the children
		List<PackageFigure> children = new LinkedList<PackageFigure>();
		dim = new Dimension(0, 0);
		
		IFigure classesFigure = null;
		// Non-package children such as labels and the separator stack at the top, each followed by
		// SMALL_GAP. Invisible child packages are skipped entirely.
		for (Object child : figure.getChildren()) {
			if (child instanceof PackageFigure) {
				if (((PackageFigure) child).isVisible()) {
					children.add((PackageFigure) child);
				}
			} else {
				IFigure childFig = (IFigure) child;
				Dimension childDim = childFig.getPreferredSize();
				childFig.setBounds(new Rectangle(x, y + dim.height, childDim.width, childDim.height));
				dim.height += childDim.height + SMALL_GAP;
				dim.width = Math.max(dim.width, childDim.width + SMALL_GAP);
				if (childFig instanceof SeparatorFigure) {
					classesFigure = childFig;
				}
			}
		}
		
		int childCount = children.size();
		if (childCount > 0) {
			dim.height += big;
			
			// get columns and rows to place child packages
			int cols = getCols(childCount);
			// One row fewer suffices when cols*(cols-1) covers all children. 5 children give 3
			// columns and 2 rows, and 7 children give 3 rows.
			int rows = (cols * (cols-1)) >= childCount ? cols-1 : cols;

			for (int i=0; i<rows; i++) {
				Dimension rowDim = new Dimension(big, big);
				// The last row may be partial; the index stops at childCount.
				for (int j=0, index; j<cols & (index = j+i*cols) < childCount; j++) {
					// Children are placed in absolute coordinates below the labels and previous
					// rows.
					Dimension childDim = layoutPackage(children.get(index), x+rowDim.width, y+dim.height);
					rowDim.width += childDim.width + big;
					rowDim.height = Math.max(rowDim.height, childDim.height);
				}
				dim.height += rowDim.height + big;
				dim.width = Math.max(dim.width, rowDim.width);
			}
		}
		
		// set the size of the childrens dimensions so word wrapping works
		// correctly
		figure.setSize(dim);
		// The separator is stretched to the full package width.
		if (classesFigure != null) {
			Rectangle cBounds = classesFigure.getBounds();
			classesFigure.setBounds(cBounds.setSize(dim.width, cBounds.height));
		}
		
		return dim;
	}
	
	/**
	 * Returns the minimum colums if the children should be as much squares as
	 * possible.
	 * 
	 * @param itemCount the number of children
	 * @return the minimum colums
	 */
	private static int getCols(int itemCount) {
		// Smallest cols with cols*cols >= itemCount, so 0 gives 0 and 5 gives 3.
		int cols = 0;
		while (cols*cols < itemCount) {
			cols++;
		}
		return cols;
	}

	private void createEdge(DependencyConnectionPart connection) {
		// A connection that is not shown is also deselected and has its used connection reset.
		if (!showConnection(connection)) {
			DependencyConnectionFigure connectionFigure = connection.getConnectionFigure();
			connectionFigure.setVisible(false);
			if (connectionFigure.isSelected()) {
				connectionFigure.setSelected(false);
			}
			connection.resetUsedConnection();
			return;
		}
		
		NodePart targetPart = connection.getOriginalTarget();
		NodePart sourcePart = connection.getOriginalSource();
				
		NodePart visibleSourcePart, visibleTargetPart;

		if (sourcePart instanceof PackagePart) {
			visibleSourcePart = getVisiblePackage((PackagePart) sourcePart);
		} else {
			visibleSourcePart = sourcePart;
		}
		
		if (targetPart instanceof PackagePart) {
			visibleTargetPart = getVisiblePackage((PackagePart) targetPart);
		} else {
			visibleTargetPart = targetPart;
		}

		Rectangle source = partToBoundsMap.get(visibleSourcePart);
		Rectangle target = partToBoundsMap.get(visibleTargetPart);

		// Each bounds entry is a distinct Rectangle, so equal references mean both ends collapsed
		// into the same visible part.
		if (source == target || source == null || target == null) {
			// same or missing endpoint --> hide the connection
			Connection connectionFigure = connection.getConnectionFigure();
			connectionFigure.setVisible(false);
			if (connectionFigure instanceof DependencyConnectionFigure &&
				((DependencyConnectionFigure) connectionFigure).isSelected()) {
				((DependencyConnectionFigure) connectionFigure).setSelected(false);
			}
			return;
		}
		
		// Endpoints are rewired to the visible parts before the leech check.
		connection.setSource(visibleSourcePart);
		connection.setTarget(visibleTargetPart);
		
		Map<NodePart, Map<NodePart, DependencyConnectionPart>> map;
		int type = connection.getType();
		// A dependency goes to the uses or super map by isUses, a lollipop to the lollipop map, and
		// anything else to the socket map.
		if (type == ConnectionPart.DEPENDENCY_CONNECTION) {
			if (((Dependency) connection.getModel()).isUses()) {
				map = usesConnectionMap;
			} else {
				map = superConnectionMap;
			}
		} else if (type == ConnectionPart.LOLLIPOP_CONNECTION) {
			map = lolliConnectionMap;
		} else {
			map = socketConnectionMap;
		}
		if (isLeech(connection, visibleSourcePart, visibleTargetPart, map)) {
			return;
		}
		
		// The path runs centre to centre. A label at (10,20) sized 40x12 starts at (30,26).
		Point start = new Point(
				source.x + source.width/2,
				source.y + source.height/2 );
		Point end = new Point(
				target.x + target.width/2,
				target.y + target.height/2 );
		
		Path path = new Path(start, end);
		connectionToPathMap.put(connection, path);
	}
}
