/*
 * Holds the text lines and type of one component, and joins the lines into a single string on
 * demand. getText builds that string once and caches it, and addTextLine clears the cache so the
 * next call rebuilds it. The type starts as the first enum constant until a package-private setter
 * changes it.
 */
package com.mitavik.mobile.ocr4.layout;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public final class MocrBcrComponent implements Cloneable, Serializable {
	private static final long serialVersionUID = 1L;

	private ArrayList<MocrTextLine> textLines = null;
	private MocrBcrComponentType componentType;
	private String text = null;

	public MocrBcrComponent()
	{
		this.textLines = new ArrayList<MocrTextLine>();
		componentType = MocrBcrComponentType.values()[0];
	}

	public List<MocrTextLine> getTextLines()
	{
		return this.textLines;
	}

	public MocrBcrComponentType getType()
	{
		return this.componentType;
	}

	public String getText()
	{
		// A null cache means lines changed since the last build; with no lines the cached result
		// is the empty string.
		if (this.text == null)
		{
			this.text = new String();
			int i = 0;
			for (MocrTextLine textLine : this.textLines)
			{
				// The space goes before every line but the first, so lines "A" and "B" give "A B".
				if(i++ != 0)
					this.text += ' ';
				this.text += textLine.toString();
			}
		}
		return this.text;
	}

	void addTextLine(MocrTextLine newTextLine)
	{
		this.textLines.add(newTextLine);
		this.text = null;
	}

	void setType(MocrBcrComponentType newType)
	{
		this.componentType = newType;
	}

	void setType(int newType)
	{
		// newType is an ordinal into values(), so a value outside 0 to count minus one throws
		// ArrayIndexOutOfBoundsException.
		this.componentType = MocrBcrComponentType.values()[newType];
	}

	@Override
	public String toString()
	{
		return componentType.name() + ": " + this.getText();
	}

	@Override
	public Object clone()
	{
		// Each line is cloned before it is added, so the copy shares no line objects with this
		// one.
		MocrBcrComponent clone = new MocrBcrComponent();
		for (MocrTextLine textLine : this.textLines)
		{
			clone.addTextLine((MocrTextLine) textLine.clone());
		}
		clone.componentType = this.componentType;
		return clone;
	}
}
