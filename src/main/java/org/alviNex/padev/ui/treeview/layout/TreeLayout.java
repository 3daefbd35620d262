/*
 * Computes a top-down tree placement for the diagram's nodes and routes its connections.
 * convertFromDiagram gives each visible node its preferred size in partToBoundsMap. layoutNodes
 * then fills in positions: packages go into rows by the segment count of their path, and
 * interfaces go to the left of their package. Because interfaces may land at negative x, every
 * rectangle is shifted right by the negative of the smallest x before the figures receive their
 * bounds. Only after that does createEdge run for each source connection, since it reads the final
 * rectangles to pick visible endpoints and build center-to-center paths.
 */
package org.alviNex.padev.ui.treeview.layout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.eclipse.draw2d.Connection;
import org.eclipse.draw2d.IFigure;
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
import org.alviNex.padev.ui.layout.DiagramLayout;

/**
 * The TreeLayout is a specialized DiagramLayout. In addition to its central role, 
 * all package nodes are sorted in layers, according to their depth-level.
 * Each layer gets a line in the diagram.
 * Interfaces are placed to the left of their package. 
 */
public class TreeLayout extends DiagramLayout {

	/**
	 * Base vertical gap, multiplied by pref.gapMultiplicator between rows; layoutNodes also adds
	 * it to the horizontal gap between packages of a row.
	 */
	private static final int Y_SPACE = 5;
	/**
	 * Extra horizontal gap between neighbouring packages of a row, multiplied by
	 * pref.gapMultiplicator.
	 */
	private static final int X_SPACE = 7;

	@Override
	protected void convertFromDiagram() {
		for (NodePart part : parts) {
			// Hidden nodes get no rectangle, so layoutNodes skips them and createEdge finds no
			// bounds for connections ending on them.
			if (!part.isHidden()) {
				Rectangle rect = new Rectangle();
				Dimension dim = part.getFigure().getPreferredSize();
				rect.width = dim.width;
				rect.height = dim.height;
				partToBoundsMap.put(part, rect);
			}
			// Every package part, hidden or not, is registered in pwToPart under its model.
			if (part instanceof PackagePart) 
				pwToPart.put((((PackagePart) part).getModel()), ((PackagePart) part));
		}
		// layoutNodes returns a value of at most 0, so moveToRight is zero or positive; with a
		// smallest x of -20, every node moves right by 20.
		int moveToRight = - layoutNodes();
		
		for (NodePart part : partToBoundsMap.keySet()) {
			Rectangle rect = partToBoundsMap.get(part);
			rect.x += moveToRight;
			IFigure figure = part.getFigure();
			figure.setBounds(rect);
		}
		
		// Edges are built last because createEdge looks up the final, shifted rectangles.
		for (NodePart sourcePart : parts) 
			for (ConnectionPart connection : sourcePart.getSourceConnections()) 
				createEdge(connection);
	}
	
	/**
	 * Decides whether a connection is shown and, for dependency, lollipop and socket types,
	 * records a straight Path between the centers of its visible endpoints in connectionToPathMap.
	 */
	private void createEdge(ConnectionPart connection) {
		NodePart sourcePart = connection.getSource();
		NodePart targetPart = connection.getTarget();
		int type = connection.getType();
		
		if (type == ConnectionPart.SUBPACKAGE_CONNECTION) {
			// A sub-package edge is hidden when its target package is hidden and shown otherwise.
			if (targetPart.isHidden()) {
				Connection figure = connection.getConnectionFigure();
				figure.setVisible(false);
				return;
			}
			connection.getConnectionFigure().setVisible(true);
		} else if (type == ConnectionPart.DEPENDENCY_CONNECTION || type == ConnectionPart.LOLLIPOP_CONNECTION
				|| type == ConnectionPart.SOCKET_CONNECTION) {
			// Rejected dependency-like connections are hidden, deselected and have their used
			// connection reset before returning.
			if (!showConnection((DependencyConnectionPart) connection)) {
				Connection connectionFigure = connection.getConnectionFigure();
				connectionFigure.setVisible(false);
				if (((DependencyConnectionFigure) connectionFigure).isSelected()) ((DependencyConnectionFigure) connectionFigure).setSelected(false);
				((DependencyConnectionPart) connection).resetUsedConnection();
				return;
			}
			// Starting from the original endpoints keeps the result independent of the setSource
			// and setTarget calls further down, which replace the current endpoints with visible
			// ones.
			sourcePart = ((DependencyConnectionPart) connection).getOriginalSource();
			targetPart = ((DependencyConnectionPart) connection).getOriginalTarget();
		}
		// Package endpoints are replaced by whatever getVisiblePackage returns for them; other
		// nodes stay as they are.
		NodePart visibleSourcePart;
		if (sourcePart instanceof PackagePart)  
			visibleSourcePart = getVisiblePackage((PackagePart) sourcePart);
		else 
			visibleSourcePart = sourcePart;
		NodePart visibleTargetPart;
		if (targetPart instanceof PackagePart) 
			visibleTargetPart = getVisiblePackage((PackagePart) targetPart);
		else 
			visibleTargetPart = targetPart;
		Rectangle source = partToBoundsMap.get(visibleSourcePart);
		Rectangle target = partToBoundsMap.get(visibleTargetPart);
		// Each part has its own rectangle object, so identical references mean both ends resolved
		// to the same visible node; that case, like an end without bounds, hides the edge.
		if (source == target|| (source == null) || (target == null)) {
			Connection connectionFigure = connection.getConnectionFigure();
			connectionFigure.setVisible(false);
			if (connectionFigure instanceof DependencyConnectionFigure && ((DependencyConnectionFigure) connectionFigure).isSelected()) 
				((DependencyConnectionFigure) connectionFigure).setSelected(false);
			return;
		}
		connection.setSource(visibleSourcePart);
		connection.setTarget(visibleTargetPart);
		
		if (type == ConnectionPart.DEPENDENCY_CONNECTION || type == ConnectionPart.LOLLIPOP_CONNECTION
				|| type == ConnectionPart.SOCKET_CONNECTION) {
			Map<NodePart, Map<NodePart, DependencyConnectionPart>> map;
			// Dependency edges are split by whether their model is a uses relation; each kind has
			// its own map, which is passed to isLeech.
			if (type == ConnectionPart.DEPENDENCY_CONNECTION) {
				if (((Dependency) connection.getModel()).isUses()) map = usesConnectionMap;
				else map = superConnectionMap;
			} else if (type == ConnectionPart.LOLLIPOP_CONNECTION) {
				map = lolliConnectionMap;
			} else {
				map = socketConnectionMap;
			}
			// No path is stored when isLeech reports true for this connection and map.
			if (!isLeech((DependencyConnectionPart) connection, visibleSourcePart, visibleTargetPart, map)) {
				// Centers come from the final bounds: a source at x 10 with width 40 has its
				// center at x 30.
				Point start = new Point(source.x + source.width/2, source.y + source.height/2);
				Point end = new Point(target.x + target.width/2, target.y + target.height/2);
				Path path = new Path(start, end);
				connectionToPathMap.put(connection, path);
			}
		} else {
			// Sub-package edges get no Path and are only made visible.
			connection.getConnectionFigure().setVisible(true);
		}
	}

	/**
	 * Places the package nodes layer by layer according to their depth
	 * and puts the interface nodes to the left of their package.
	 * @return the smallest x coordinate of an interface node (at most 0), so the
	 * diagram can be moved to have no negative coordinates
	 */
	private int layoutNodes() {
		int maxWidth = 0;
		Map<Integer, List<NodePart>> layers = new HashMap<Integer, List<NodePart>>();
		List<NodePart> interfaceNodes = new LinkedList<NodePart>();
		// For each package, the y offset for its next interface, starting at 0 and growing by 25
		// per interface.
		Map<NodePart, Integer> ppToInterCount = new HashMap<NodePart, Integer>();
		
		for (NodePart part : partToBoundsMap.keySet()) {
			if (part instanceof PackagePart) {
				// The layer key is the number of path segments, so after the ascending sort, rows
				// for shorter paths are placed above rows for longer ones.
				int layer = getLayer((PackagePart) part);
				if (!layers.containsKey(layer)) {
					List<NodePart> rectList = new LinkedList<NodePart>();
					rectList.add(part);
					layers.put(layer, rectList);
				} else {
					layers.get(layer).add(part);
				}
				ppToInterCount.put(part, 0);
			} else if (part instanceof InterfacePart) {
				interfaceNodes.add(part);
			}
		}
		// layerDims follows the sorted order of keys, so index ties each row to its size: the
		// summed width of its nodes and the height of the tallest.
		Dimension[] layerDims = new Dimension[layers.size()];
		List<Integer> keys = new ArrayList<Integer>(layers.keySet());
		Collections.sort(keys);
		
		int index = 0;
		for (Integer layerNum : keys) {
			layerDims[index] = getDimension(layers.get(layerNum));
			maxWidth = Math.max(maxWidth, layerDims[index].width);
			index++;
		}
		
		int multiplicator = pref.gapMultiplicator;
		int heightAbovePackage = Y_SPACE;
		index = 0;
		for (Integer layerNum : keys) {
			List<NodePart> pps = layers.get(layerNum);
			Collections.sort(pps, new Comparator<NodePart>() {
				public int compare(NodePart o1, NodePart o2) {
					return ((PackagePart) o1).getModel().compareTo(((PackagePart) o2).getModel());
				}
			});
			int packageNum = pps.size();
			// Spare width of a narrower row is spread evenly; with maxWidth 300, a row 200 wide
			// and 3 packages, the gap is 100/4 + 5 = 30.
			int widthBetweenPackages = (maxWidth - layerDims[index].width) / (packageNum + 1) + Y_SPACE;
			int widthLeftOfPackage = widthBetweenPackages;
			for (int j = 0; j < packageNum; j++) {
				Rectangle rect = partToBoundsMap.get(pps.get(j));
				rect.x = widthLeftOfPackage;
				rect.y = heightAbovePackage;
				// Continuing the example with a multiplicator of 1, a first package 50 wide at x
				// 30 puts the next one at 30 + 50 + 30 + 7 = 117.
				widthLeftOfPackage += rect.width + widthBetweenPackages + X_SPACE * multiplicator;
			}
			// Each row starts below the tallest node of the row above, plus Y_SPACE times the
			// multiplicator.
			heightAbovePackage += layerDims[index].height + Y_SPACE * multiplicator;
			index++;
		}

		int minX = 0;
		// Sorting interfaces by model fixes the top-to-bottom order of those sharing a package.
		Collections.sort(interfaceNodes, new Comparator<NodePart>() {
			public int compare(NodePart o1, NodePart o2) {
				return ((InterfacePart) o1).getModel().compareTo(((InterfacePart) o2).getModel());
			} 
		});
		for (NodePart part : interfaceNodes) {

			PackagePart pp = getPackagePart((InterfacePart) part);
			int delta = ppToInterCount.get(pp);
			Rectangle ppRect = partToBoundsMap.get(pp);
			Rectangle iRect = partToBoundsMap.get(part);
			// The interface's right edge touches its package when the interface is at least 25
			// wide; narrower ones still reserve 25, so a 16-wide interface beside a package at x
			// 30 gets x 5.
			iRect.x = ppRect.x - Math.max(iRect.width, 25);
			iRect.y = ppRect.y + delta;
			delta += 25;
			// minX tracks the leftmost interface and may become negative; convertFromDiagram
			// negates it to shift everything right.
			minX = Math.min(iRect.x, minX);
			ppToInterCount.put(pp, delta);
		}
		return minX;
	}
	
	private static int getLayer(PackagePart packagePart) {
		return packagePart.getModel().getPackageFragment().getPath().segmentCount();
	}

	/**
	 * Sums the widths and takes the largest height of a row's rectangles, without gaps.
	 */
	private Dimension getDimension(List<NodePart> nodeParts) {
		int width = 0;
		int height = 0;
		for (NodePart part : nodeParts) {
			Rectangle rect = partToBoundsMap.get(part);
			width += rect.width;
			height = Math.max(height, rect.height);
		}
		return new Dimension(width, height);
	}
}
