package org.alviNex.padev.model.dependency;

import java.util.Collections;
import java.util.List;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.dom.IBinding;
import org.eclipse.jdt.core.dom.ITypeBinding;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.widgets.Composite;
import org.alviNex.padev.util.LineInfo;

/**
 * Saves information about a direct dependency between to types.
 *
 * This includes starting position, length and infos about the referred object.
 * The information can return a description of the dependency, which supports the DependencyDetailsView.
 */
public class DependencyInformation implements Comparable<DependencyInformation>, DependencyDescriber
{
    /**
     * Character offsets into the compilation unit. The DECOUPLING constructor sets all three to
     * -1.
     */
    private int startPosition;
    private final int length;
    private final int selectionStart;

    private ICompilationUnit compilationUnit = null;
    private IBinding binding = null;
    private ITypeBinding declaringClass = null;
    private ITypeBinding paramType = null;
    private List<String> typeVariableKeys = null;
    private boolean isFromExternal = false;
    private boolean isToExternal = false;
    /**
     * A combination of the Dependency.TYPE_* bit flags.
     */
    private int type = 0;

    /**
     * Create an information entry from the compilation unit, start position, length and information about the referred
     * dependency to avoid back processing in the source code.
     *
     * @param icu The ICompilationUnit
     * @param start The start position of the reference
     * @param length The length of the reference
     * @param selectionStart The selection start of the reference
     * @param binding An <code>IBinding</code> with info about the referred type
     * @param type The dependency type flags
     */
    public DependencyInformation(ICompilationUnit icu, int start, int length, int selectionStart, IBinding binding,
            int type)
    {
        this.startPosition = start;
        this.length = length;
        this.compilationUnit = icu;
        this.binding = binding;
        this.selectionStart = selectionStart;
        this.type = type;
    }

    /**
     * An entry with no source location. The positions are -1 and the type is TYPE_DECOUPLING only.
     */
    DependencyInformation(ICompilationUnit icu, ITypeBinding binding)
    {
        this(icu, -1, -1, -1, binding, Dependency.TYPE_DECOUPLING);
    }

    public ICompilationUnit getCompilationUnit()
    {
        return compilationUnit;
    }

    /**
     * @return The <code>IBinding</code> object associated with the information.
     */
    public IBinding getBinding()
    {
        return binding;
    }

    /**
     * Compares this information to <code>other</code> by their selection start.
     *
     * @param other The other <code>DependencyInformation</code> to be compared.
     * @return A negative integer, zero, or a positive integer as this selection start is less than, equal to, or
     *         greater than the other one.
     */
    @Override
    public int compareTo(DependencyInformation other)
    {
        // Orders by selectionStart, so entries with -1 sort before all located ones. Comparing
        // boxed values cannot overflow the way subtraction can.
        return Integer.valueOf(selectionStart).compareTo(Integer.valueOf(other.selectionStart));
    }

    public void setDeclaringClass(ITypeBinding declaringClass)
    {
        this.declaringClass = declaringClass;
    }

    public ITypeBinding getDeclaringClass()
    {
        return declaringClass;
    }

    void setTypeVariableKeys(List<String> typeVariableKeys)
    {
        this.typeVariableKeys = typeVariableKeys;
    }

    List<String> getTypeVariableKeys()
    {
        return typeVariableKeys;
    }

    /**
     * Returns an empty list, this information has no children.
     *
     * @return An immutable list of <code>DependencyDescriber</code> objects.
     */
    @Override
    public List<DependencyDescriber> getChildren()
    {
        return Collections.EMPTY_LIST;
    }

    /**
     * A simple description of the information with the selection start in the source code.
     *
     * @return The String <code>Dependency at &lt;selectionStart&gt;</code>.
     */
    @Override
    public String getDescription()
    {
        return "Dependency at " + selectionStart;
    }

    /**
     * A {@link StyledText} with the information of this dependency and a marking of the cause for the dependency.
     *
     * @param parent The <code>Composite</code> that is to be the parent of this composite.
     * @return A new {@link StyledText} with a description for this dependency.
     */
    @Override
    public Composite createDescription(Composite parent)
    {
        // The text reads "Line N: " followed by the source lines. The highlight is shifted by the
        // prefix length; for example, "Line 12: " has 9 characters, so the highlight starts 9
        // characters later and covers the reference, not the prefix.
        StyledText description = new StyledText(parent, SWT.READ_ONLY);
        description.setBackground(ColorConstants.listBackground);

        try
        {
            LineInfo lineInfo = new LineInfo(compilationUnit);
            String prefix = "Line " + lineInfo.getLineNumberAt(selectionStart) + ": ";
            description.setText(prefix + lineInfo.getLines(selectionStart, length));
            description.setStyleRange(lineInfo.getStyleRange(selectionStart, length, prefix.length()));
        }
        catch (Exception e)
        {
            // On any failure while reading the source, the text falls back to the same form as
            // getDescription.
            description.setText("Dependency at " + selectionStart);
        }

        return description;
    }

    public void setFromExternal(boolean isFromExternal)
    {
        this.isFromExternal = isFromExternal;
    }

    /**
     * Returns whether <i>from</i> is external.
     *
     * @return Whether <i>from</i> is external.
     */
    public boolean isFromExternal()
    {
        return isFromExternal;
    }

    public void setToExternal(boolean isToExternal)
    {
        this.isToExternal = isToExternal;
    }

    /**
     * Returns whether <i>to</i> is external.
     *
     * @return Whether <i>to</i> is external.
     */
    public boolean isToExternal()
    {
        return isToExternal;
    }

    public int getType()
    {
        return type;
    }

    public void setType(int type)
    {
        this.type = type;
    }

    @Override
    public boolean containsType(int contained, int notContained)
    {
        // True when at least one bit of contained is set and no bit of notContained is set. For
        // example, type 65 (USES|METHOD) with contained 1 and notContained 256 gives 65&1=1 and
        // 65&256=0, so the result is true. A notContained of 0 never excludes anything; a
        // contained of 0 never matches.
        if ((type & contained) != 0 && (type & notContained) == 0)
        {
            return true;
        }
        return false;
    }

    void setParamType(ITypeBinding paramType)
    {
        this.paramType = paramType;
    }

    ITypeBinding getParameterType()
    {
        return paramType;
    }

    @Override
    public boolean hasChildren()
    {
        return false;
    }

    public void setStartPosition(int startPosition)
    {
        this.startPosition = startPosition;
    }

    public int getStartPosition()
    {
        return startPosition;
    }

}
