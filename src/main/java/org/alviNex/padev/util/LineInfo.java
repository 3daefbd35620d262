package org.alviNex.padev.util;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.JavaModelException;
import org.eclipse.swt.custom.StyleRange;

/** 
* A helper to handle offsets and lines in a simple way. 
*
* This class creates a copy of the document text and provides
* two services:
*	<ul>
* 	<li>fetching the text line(s) at an offset</li>
* 	<li>translating offsets into line numbers and line relative offsets</li>
* 	</ul>
*   
*/
public class LineInfo {

	/** the line separator used in the file */
	private String lineSeparator;
	/** a copy of the document text */
	private String text;
	
	/**
	 * Set up the LineInfo from the given ICompilationUnit.
	 * @throws JavaModelException
	 */
	public LineInfo(ICompilationUnit icu) throws JavaModelException {
		lineSeparator = icu.findRecommendedLineSeparator();
		// The text is read once here, so later changes to the compilation unit are not reflected.
		text = icu.getSource();
	}
	
	/**
	 * returns the text of the line at the given offset and the following lines such that
	 * 
	 * result.length() >= length   (ignoring leading and trailing whitespaces)
	 * 
	 * @param offset the offset indicating the position in line to get the text from
	 * @param length the asked-for minimum result-length
	 * @return the part of the text according the above rules
	 */
	public String getLines(int offset, int length) {
		String lines = "";
		// Whole lines are appended, starting at the line containing offset, until the untrimmed
		// result reaches length.
		while (lines.length() < length) {
			int lineEnd = text.indexOf(lineSeparator, offset);
			// In the first line there is no separator before offset, so the line starts at 0.
			int lineStart = Math.max(0, text.substring(0, offset).lastIndexOf(lineSeparator));
			if (lineEnd == -1) {
				// The last line has no separator after it: the rest of the text ends the result.
				return (lines + text.substring(lineStart)).trim();
			}
			lines += text.substring(lineStart, lineEnd);
			// Moving offset to just past the whole separator continues with the next line.
			offset = lineEnd + lineSeparator.length();
		}
		return lines.trim();
	}
	
	/**
	 * Returns the line number for an offset
	 * @param offset to get the line number from
	 * @return line number 
	 */
	public int getLineNumberAt(int offset) {
		// Counts separators before offset; lines are 1-based. For "a\nb\nc" at offset 4 the prefix
		// holds two separators, so the result is line 3.
		String s = text.substring(0, offset);
		int lineNumbers = 0;
		while(s.indexOf(lineSeparator) != -1) {
			lineNumbers += 1;
			s = s.substring(s.indexOf(lineSeparator)+1);
		}
		return lineNumbers + 1; // first line is line 1
	}
	

	/**
	 * returns a StyleRange for the text at start. This helper translates a document offset
	 * into an offset relative to the start of its line with leading whitespace removed,
	 * and adds the given offset to it.
	 * @param start document offset of the StyleRange
	 * @param length length of the StyleRange
	 * @param offset value added to the line relative start
	 * @return the StyleRange with updated offset
	 */
	public StyleRange getStyleRange(int start, int length, int offset) {
		// Every complete line before start is subtracted, leaving start as a column within its
		// line.
		String s = text.substring(0, start);
		while(s.indexOf(lineSeparator) != -1) {
			int lineEnd = s.indexOf(lineSeparator)+1;
			start -= s.substring(0, lineEnd).length();
			s = s.substring(lineEnd);
		}
		// Leading whitespace is removed so the column matches the trimmed line text. For "
		// foo();" with start at f: column 4 minus 4 gives 0, then offset is added.
		start -= getNumberOfLeadingSpaces(s);
		StyleRange styleRange = new StyleRange();
		styleRange.start = start + offset;
		styleRange.length = length;
		styleRange.background = ColorConstants.lightGreen;
		return styleRange;
	}
	
	/**
	 * returns the number of leading whitespace characters.
	 * @param s string to count the characters on
	 * @return number of leading whitespaces
	 */
	private static int getNumberOfLeadingSpaces(String s) {
		int spaceCount = 0;
		char[] chars = s.toCharArray();
		// Any char at or below ' ' counts as whitespace, the same rule String.trim uses.
		while(spaceCount < chars.length && (chars[spaceCount] <= ' ')) {
			spaceCount ++;
		}
		return spaceCount;
	}
}
