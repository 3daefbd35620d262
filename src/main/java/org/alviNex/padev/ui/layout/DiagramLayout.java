package org.alviNex.padev.ui.layout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.draw2d.AbsoluteBendpoint;
import org.eclipse.draw2d.Bendpoint;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.PointList;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.draw2d.graph.Path;
import org.eclipse.draw2d.graph.ShortestPathRouter;
import org.alviNex.padev.Preferences;
import org.alviNex.padev.model.PackageWrapper;
import org.alviNex.padev.model.dependency.Dependency;
import org.alviNex.padev.model.dependency.DependencyDescriber;
import org.alviNex.padev.ui.editparts.ConnectionPart;
import org.alviNex.padev.ui.editparts.DependencyConnectionPart;
import org.alviNex.padev.ui.editparts.InterfacePart;
import org.alviNex.padev.ui.editparts.NodePart;
import org.alviNex.padev.ui.editparts.PackagePart;
import org.alviNex.padev.ui.figures.DependencyConnectionFigure;

/**
 * Base class of diagram layouts.
 * Changes aspects of the model and editparts in order to convey information
 * visually. Typical tasks are reordering nodes or drawing edges. But style
 * attributes can also be changed in order to display different options.
 *
 */
public abstract class DiagramLayout {

	/** Bounding rectangle of all bendpoint nodes.
	 * Used in LayoutManager to determine size.
	 */
	private Rectangle bendBound = new Rectangle(0, 0, 0, 0);
	
	/**
	 * Amount of space around each part.
	 * Used by the routing algorithm.
	 */
	private final static int OBSTACLE_GAP = 4;
	
	/**
	 * Layout result: absolute layout information for each node on the diagram.
	 * Created during initialization, then populated by layout code.
	 */
	protected Map<NodePart, Rectangle> partToBoundsMap;
	/**
	 * Layout input: Paths corresponding to connections (internally, routing constraints).
	 * Created during initialization, then populated by layout code.
	 */
	protected Map<ConnectionPart, Path> connectionToPathMap;
	
	/**
	 * Populated by layout implementation.
	 */
	protected Map<NodePart, Map<NodePart, DependencyConnectionPart>> usesConnectionMap;
	/**
	 * Populated by layout implementation.
	 */
	protected Map<NodePart, Map<NodePart, DependencyConnectionPart>> superConnectionMap;
	/**
	 * Populated by layout implementation.
	 */
	protected Map<NodePart, Map<NodePart, DependencyConnectionPart>> lolliConnectionMap;
	/**
	 * Populated by layout implementation.
	 */
	protected Map<NodePart, Map<NodePart, DependencyConnectionPart>> socketConnectionMap;
	
	/**
	 * Maps package models to their parts on the diagram.
	 */
	protected Map<PackageWrapper, PackagePart> pwToPart;

	/**
	 * List of parts that need to be laid out.
	 * This list is used to set values in connectionToPathMap and partToBoundsMap
	 * 
	 * @see #layout
	 */
	protected List<NodePart> parts;
	
	/** User preferences.
	 * This should be read to determine how to lay out the diagram.
	 * */
	protected Preferences pref;
	
	/**
	 * Null shows every connection; otherwise only dependency connections in this set pass
	 * showConnection, while other types ignore it.
	 */
	protected Set<DependencyConnectionPart> cycleEdges = null;
	
	/**
	 * Configures and calls layout.
	 * 
	 * @param parts parts on a diagram
	 * @param cycleEdges edges that are part of cycles, if only cycles are shown; otherwise null
	 * @param pref user preferences
	 */
	public final void layout(List<NodePart> parts, Set<DependencyConnectionPart> cycleEdges, Preferences pref) {
		this.pref = pref;
		this.parts = parts;
		this.cycleEdges = cycleEdges;
		// Order matters: init must create the maps before convertFromDiagram fills them, and
		// routing reads the filled bounds and paths.
		init();
		convertFromDiagram();
		routeConnections();
		// Runs last, after convertFromDiagram has attached leeches through isLeech.
		removeUnusedLeeches();
	}
	
	/**
	 * Creates and initializes data structures used in routing.
	 * Subclasses override this method if they have more specific data structures needed.
	 * Template method.
	 */
	protected void init() {
		partToBoundsMap = new HashMap<NodePart, Rectangle>();
		connectionToPathMap = new HashMap<ConnectionPart, Path>();
		usesConnectionMap = new HashMap<NodePart, Map<NodePart, DependencyConnectionPart>>();
		superConnectionMap = new HashMap<NodePart, Map<NodePart, DependencyConnectionPart>>();
		lolliConnectionMap = new HashMap<NodePart, Map<NodePart, DependencyConnectionPart>>();
		socketConnectionMap = new HashMap<NodePart, Map<NodePart, DependencyConnectionPart>>();
		pwToPart = new HashMap<PackageWrapper, PackagePart>();
	}
	
	/**
	 * Converts a list of parts to nodes and edges which are ready for layout.
	 * The most important responsibility of this method is to fill partToBoundsMap
	 * and connectionToPathMap. Template method.
	 */
	protected abstract void convertFromDiagram();
	
	/**
	 * Applies the routing algorithm, using the shortest path router.
	 */
	protected void routeConnections() {
		ShortestPathRouter router = new ShortestPathRouter();
		router.setSpacing(OBSTACLE_GAP);
		// Every laid-out node is an obstacle, so routed paths bend around node bounds plus
		// OBSTACLE_GAP.
		for (Rectangle rect : partToBoundsMap.values()) {
			router.addObstacle(rect);
		}

		for (Path path : connectionToPathMap.values()) {
			router.addPath(path);
		}
		router.solve();
		
		// this block applies the routing attributes to the connection figures:
		// First, convert the bendpoints of the path to AbsoluteBendpoints
		// Second, pass the bendpoints as routing constraint to the connection figure
		// extrema holds x = min x, y = max x, width = min y, height = max y
		Rectangle extrema = new Rectangle(Integer.MAX_VALUE, Integer.MIN_VALUE, Integer.MAX_VALUE, Integer.MIN_VALUE);
		// The "extrema" fields hold coordinates, not a rectangle, until converted below.
		for (ConnectionPart con : connectionToPathMap.keySet()) {
			PointList points = connectionToPathMap.get(con).getPoints();
			// Assumes each solved path holds at least its two end points; fewer makes this
			// capacity negative, and ArrayList throws.
			List<Bendpoint> bends = new ArrayList<Bendpoint>(points.size() - 2);
			// The first and last points are the anchor ends, so only interior points become
			// bendpoints.
			for (int i = 1; i < points.size() - 1; ++i) {
				Point bend = points.getPoint(i);
				bends.add(new AbsoluteBendpoint(bend));
				extrema.x = Math.min(extrema.x, bend.x);
				extrema.y = Math.max(extrema.y, bend.x);
				extrema.width = Math.min(extrema.width, bend.y);
				extrema.height = Math.max(extrema.height, bend.y);
			}
			con.getConnectionFigure().setRoutingConstraint(bends);
		}
		
		// x still at MAX_VALUE means no path had a bendpoint. Otherwise, bends at (10,20) and
		// (50,5) give bendBound (10,5,40,15).
		if (extrema.x == Integer.MAX_VALUE)
			bendBound = new Rectangle(0, 0, 0, 0);
		else
			bendBound = new Rectangle(extrema.x, extrema.width, (extrema.y - extrema.x),
				(extrema.height - extrema.width));
	}
	
	/**
	 * Determines when and when not to show connection figures when a pair of
	 * connections is condensed into a leech. Also updates leech-related data
	 * structures.
	 */
	protected boolean isLeech(DependencyConnectionPart connection, NodePart source, NodePart target,
			Map<NodePart, Map<NodePart, DependencyConnectionPart>> map) {
		// Each pair is stored in both directions, so a later connection from target back to source
		// also finds the host.
		Map<NodePart, DependencyConnectionPart> pkgToConnection = map.get(source);

		if (pkgToConnection == null) {
			Map<NodePart, DependencyConnectionPart> targetToConnection = new HashMap<NodePart, DependencyConnectionPart>();
			targetToConnection.put(target, connection);
			map.put(source, targetToConnection);
			
			// The reverse entry is what lets an opposite-direction connection be caught as a
			// leech.
			if (map.get(target) == null)
				map.put(target, new HashMap<NodePart, DependencyConnectionPart>());
			map.get(target).put(source, connection);
			
			connection.getConnectionFigure().setVisible(true);
		} else if (pkgToConnection.get(target) != null) {
			DependencyConnectionPart hostConnection = pkgToConnection.get(target);
			// A different source means the leech runs the other way, so the host also gets an
			// arrow at its source end.
			if (connection.getSource() != hostConnection.getSource())
				hostConnection.getConnectionFigure().showSourceArrow(true);
			
			DependencyConnectionFigure connectionFigure = connection.getConnectionFigure();
			connectionFigure.setVisible(false);
			DependencyConnectionFigure hostFigure = hostConnection.getConnectionFigure();

			// The host is deselected only when addLeech reports a change while the host is
			// selected.
			if (hostConnection.addLeech(connection) && hostFigure.isSelected())
				hostFigure.setSelected(false);
			
			// True only when the connection was absorbed and hidden; the first connection of a
			// pair stays visible.
			return true;
		} else {
			pkgToConnection.put(target, connection);
			
			if (map.get(target) == null)
				map.put(target, new HashMap<NodePart, DependencyConnectionPart>());
			map.get(target).put(source, connection);
			
			connection.getConnectionFigure().setVisible(true);
		}
		return false;
	}
	
	/**
	 * Walks up through super packages until one is not hidden. A hidden package with no super
	 * package would pass null and throw.
	 */
	protected static PackagePart getVisiblePackage(PackagePart packagePart) {
		return packagePart.isHidden() ? getVisiblePackage(packagePart.getSuperPackage()) : packagePart;
	}
	
	/**
	 * Remove leeches for unused lollipops.
	 * This method is generalized by looking at the source dependency, socket and lollipop
	 * connections and invoking the removeUnusedLeeches() method on each one.
	 */
	protected void removeUnusedLeeches() {
		// Casts assume every connection of these types is a DependencyConnectionPart.
		for (NodePart sourcePart : parts) {
			for (ConnectionPart connection : sourcePart.getSourceConnections()) {
				switch (connection.getType()) {
					case ConnectionPart.DEPENDENCY_CONNECTION:
					case ConnectionPart.LOLLIPOP_CONNECTION:
					case ConnectionPart.SOCKET_CONNECTION:
						((DependencyConnectionPart)connection).removeUnusedLeeches();
				}
			}
		}
	}
	
	protected PackagePart getPackagePart(InterfacePart inter) {
		PackageWrapper pw = inter.getModel().getOwner();
		// Needs pwToPart filled by convertFromDiagram for the owner; a missing entry reaches
		// getVisiblePackage as null.
		return getVisiblePackage(pwToPart.get(pw));
	}
	
	protected boolean showConnection(DependencyConnectionPart connection) {
		DependencyDescriber dep = (DependencyDescriber) connection.getModel();
		int contained = pref.getContained(), notContained = pref.getNotContained();

		// Only dependency connections are filtered by cycleEdges and by the lollipop preference.
		if (connection.getType() == ConnectionPart.DEPENDENCY_CONNECTION) {
			if (cycleEdges != null && !cycleEdges.contains(connection))
					return false;
			if (! showsDependency(dep, pref))
				return false;
		} else {
			// Other types always have TYPE_TO_INTERFACE in the included mask, whatever
			// showLollipops says.
			if (! dep.containsType(contained | Dependency.TYPE_TO_INTERFACE, notContained))
				return false;
		}
		return true;
	}

	/**
	 * The rule showConnection applies to dependency connections, cycles aside; DiagramPart builds
	 * its cycles from the connections it shows.
	 */
	public static boolean showsDependency(DependencyDescriber dep, Preferences pref) {
		// Masks are copied into locals, so the bit changes below leave pref untouched.
		int contained = pref.getContained(), notContained = pref.getNotContained();
		// TYPE_TO_INTERFACE marks lollipop dependencies
		if (pref.showLollipops)
			notContained |= Dependency.TYPE_TO_INTERFACE;
		else
			contained |= Dependency.TYPE_TO_INTERFACE;
		// With lollipops shown, TYPE_TO_INTERFACE sits in the excluded mask; otherwise it is added to
		// the included mask.
		return dep.containsType(contained, notContained);
	}

	/**
	 * Stays the zero rectangle until routeConnections has run.
	 */
	public Rectangle getBendBound() {
		return bendBound;
	}
}
