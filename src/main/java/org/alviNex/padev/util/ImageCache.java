/*
 * Loads plugin images from paths relative to the bundle root and keeps one Image per resolved URL,
 * so repeated requests for the same path return the same instance. getIcon maps a Java type's kind
 * to one of the path constants and hands that path to getImage. When the URL cannot be built, a
 * fresh missing-image placeholder is created on every call and is not cached.
 */
package org.alviNex.padev.util;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.jdt.core.IType;
import org.eclipse.jdt.core.JavaModelException;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.graphics.Image;
import org.alviNex.padev.Activator;

public class ImageCache {
	
	/**
	 * Every image constant is this folder plus a file name, resolved against the bundle's root
	 * entry.
	 */
	public static final String PATH = "images/";
	
	public static final String EXPAND = PATH + "expand.gif";
	public static final String EXPAND_FILLED = PATH + "expand_filled.gif";
	public static final String COLLAPSE = PATH + "collapse.gif";
	public static final String COLLAPSE_FILLED = PATH + "collapse_filled.gif";
	public static final String PACKAGE = PATH + "package.gif";
	public static final String PACKAGE_EMPTY = PATH + "package_empty.gif";
	public static final String PACKAGE_SOURCE = PATH + "package_source.gif";
	public static final String COMPILATION_UNIT = PATH + "compilation_unit.gif";
	public static final String INTERFACE = PATH + "interface.gif";
	public static final String ENUM = PATH + "enum.gif";
	public static final String ANNOTATION = PATH + "annotation.gif";
	public static final String CLASS = PATH + "class.gif";
	public static final String SOURCE = PATH + "source.gif";
	public static final String SOURCE_LIGHT = PATH + "source_light.gif";
	public static final String SOURCE_CHAIN = PATH + "source_chain.gif";
	public static final String SOURCE_LIGHT_CHAIN = PATH + "source_light_chain.gif";
	public static final String COLLAPSE_ALL = PATH + "collapseall.gif";
	public static final String EXPAND_ALL = PATH + "expandall.gif";
	public static final String PADEV_ICON = PATH + "icon.gif";

	/**
	 * Keyed by the resolved URL rather than the path string, and filled lazily on the first
	 * request for each image.
	 */
	private static Map<URL,Image> imageCache = new HashMap<URL,Image>();
		
	public static Image getImage(String path) {
		Image image = null;
		try {
			// The path is resolved relative to the bundle's root entry, so the constants must not
			// start with a slash to stay under it.
			URL imageURL = new URL(Activator.getDefault().getBundle().getEntry("/"),path);
			image = imageCache.get(imageURL);
			if (image == null) {
				image = ImageDescriptor.createFromURL(imageURL).createImage();
				imageCache.put(imageURL,image);
			}
		} catch (MalformedURLException e) {
			image = ImageDescriptor.getMissingImageDescriptor().createImage();
		}
		return image;
	}
	
	public static Image getIcon(IType type) {
		String imagePath;
		try {
			// The checks run in this order and the first match wins; anything else, including a
			// type whose kind cannot be read, falls back to the class icon.
			if (type.isInterface()) {
				imagePath = ImageCache.INTERFACE;
			} else if (type.isEnum()) {
				imagePath = ImageCache.ENUM;
			} else if (type.isAnnotation()) {
			    imagePath = ImageCache.ANNOTATION;
			} else {
				imagePath = ImageCache.CLASS;
			}
		} catch (JavaModelException e) {
			imagePath = ImageCache.CLASS;
		}
		return getImage(imagePath);
	}
}
